package oracle.mobile.cloud.internal.storage;

import java.util.Date;
import java.util.List;
import java.util.Map;

import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.rest.Response;

import org.json.JSONObject;

/**
 * Builds resources from responses. Filled by the issue "Cache store, purge and encryption".
 */
@SuppressWarnings("rawtypes")
public final class StorageResourceHelper {

    private static final String TODO = "Cache store, purge and encryption";

    private StorageResourceHelper() {
    }

    public static void init(List resourceTypes, List resourceCollectionTypes) {
    }

    public static String getPathFromLocation(String baseURL, String location) {
        throw new UnsupportedOperationException(TODO);
    }

    public static void copyHeadersToResource(Map headers, SyncResource resource) {
        throw new UnsupportedOperationException(TODO);
    }

    public static ResourceFile cloneResourceFileForWrite(ResourceFile file) {
        throw new UnsupportedOperationException(TODO);
    }

    public static ResourceObject createResourceObjectFromJSon(String baseURL, Class objectClass, JSONObject json,
                                                              Date date, Response response) throws Exception {
        throw new UnsupportedOperationException(TODO);
    }

    public static ResourceCollection createResourceCollectionFromJSon(String baseUri, Class collectionClass,
                                                                      Class objectClass, JSONObject json,
                                                                      String path, Date date, String eTag,
                                                                      String entriesPropertyName, Map headers,
                                                                      Response response) throws Exception {
        throw new UnsupportedOperationException(TODO);
    }
}
