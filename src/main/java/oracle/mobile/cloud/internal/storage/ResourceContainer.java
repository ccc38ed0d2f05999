/*
 * Lists the resource classes the store can hold, split into object types (JsonResourceObject,
 * ItemResource) and collection types (ResourceCollection). Each call returns a new list, so
 * callers may change it freely.
 */
package oracle.mobile.cloud.internal.storage;

import java.util.ArrayList;
import java.util.List;

import oracle.mobile.cloud.files.ItemResource;
import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.ResourceCollection;

/**
 * The resource classes that the store can hold.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class ResourceContainer {

    private ResourceContainer() {
    }

    public static List getResourceTypes() {
        List types = new ArrayList();
        types.add(JsonResourceObject.class);
        types.add(ItemResource.class);
        return types;
    }

    public static List getResourceCollectionTypes() {
        List types = new ArrayList();
        types.add(ResourceCollection.class);
        return types;
    }
}
