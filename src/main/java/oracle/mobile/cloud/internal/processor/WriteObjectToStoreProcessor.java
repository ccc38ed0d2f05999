/*
 * Stores a fetched object in the sync store unless a purge has happened since the handler's
 * request. After the handler applies its policy, the object is created or updated under its own
 * URI, depending on whether the store already holds one of objectClass there.
 */
package oracle.mobile.cloud.internal.processor;

import java.util.Date;

import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.rest.Response;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;

/**
 * Writes an object to the store after the callback, as ObjectHandler does when not lazy.
 */
@SuppressWarnings("rawtypes")
public class WriteObjectToStoreProcessor extends AbstractProcessor {

    private ResourceObject cloudObject;
    private String path;
    private Class objectClass;
    private Response response;
    private Date date;
    private ObjectHandler handler;

    public WriteObjectToStoreProcessor(ResourceObject cloudObject, String path, Class objectClass, Response response,
                                       Date date, ObjectHandler handler) {
        this.cloudObject = cloudObject;
        this.path = path;
        this.objectClass = objectClass;
        this.response = response;
        this.date = date;
        this.handler = handler;
    }

    @Override
    public void execute() throws Exception {
        // a purge after the request drops the write
        if (SyncStore.isDBGenerationChanged(handler.getDBGeneration()))
            return;

        final SyncStore store = SyncStoreManager.getManager().getSyncStore();
        handler.applyPolicyToResource(cloudObject, response, date);
        // Existence is checked under the object's URI, not under path, which is only used for the
        // collection check below.
        if (store.readResourceObject(cloudObject.getUri(), objectClass) == null)
            store.createResourceObject(cloudObject, cloudObject.getUri());
        else
            store.updateResourceObject(cloudObject, cloudObject.getUri());

        // When a collection is cached at path for the object's class, the object is written again
        // with updateResourceObject.
        if (store.readResourceCollection(path, cloudObject.getClass(), false) != null)
            store.updateResourceObject(cloudObject, cloudObject.getUri());
    }
}
