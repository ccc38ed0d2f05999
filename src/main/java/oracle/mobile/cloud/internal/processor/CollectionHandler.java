package oracle.mobile.cloud.internal.processor;

import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.internal.rest.Response;
import oracle.mobile.cloud.internal.rest.RestMethodResult;

/**
 * Handles a collection response. Filled by the issue "Requests through the REST worker".
 */
@SuppressWarnings("rawtypes")
public final class CollectionHandler extends AbstractHandler {

    private static final String TODO = "Requests through the REST worker";

    public CollectionHandler(Identity identity, Class objectClass, String path, SyncPolicy policy, int method,
                             boolean lazyLoad) {
        super(identity, path, policy, method);
    }

    public static void deleteCachedCollectionFile(ResourceCollection collection) {
        throw new UnsupportedOperationException(TODO);
    }

    public static void removePendingCollection(String path) {
        throw new UnsupportedOperationException(TODO);
    }

    @Override
    protected SyncResource loadCachedResource() throws Exception {
        throw new UnsupportedOperationException(TODO);
    }

    @Override
    public void onRequestComplete(RestMethodResult result, Response response) throws Exception {
        throw new UnsupportedOperationException(TODO);
    }

    @Override
    public SyncResource parseResponse(Response response) throws Exception {
        throw new UnsupportedOperationException(TODO);
    }
}
