/*
 * Re-downloads every resource that the sync store reports as expired, synchronously and in list
 * order. For each one it builds a GetProcessor that matches the resource's type and captures the
 * result its callback delivers into a one-slot array. It then hands that result to notifyListener,
 * which turns it into either an updated resource or a SyncError for the lifecycle listener. A
 * failure in one resource is recorded and the loop goes on; the caller's callback gets onComplete
 * with a null result after the last one.
 */
package oracle.mobile.cloud.internal.processor;

import java.util.List;

import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.SyncError;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.rest.RestMethodResult;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;
import oracle.mobile.cloud.maf.SyncCacheLifeCycleListener;

/**
 * Fetches every expired cached resource again, one after another, and tells the listener of each
 * outcome. The callback hears once when all are done.
 */
@SuppressWarnings("rawtypes")
public class RefreshStorageProcessor {

    private static String TAG = RefreshStorageProcessor.class.getName()
            .substring(RefreshStorageProcessor.class.getPackage().getName().length() + 1);

    private Identity identity;
    private SyncCacheLifeCycleListener listener;

    public RefreshStorageProcessor(Identity identity, SyncCacheLifeCycleListener listener) {
        this.identity = identity;
        this.listener = listener;
    }

    public void execute(RestProcessorCallback callback) throws Exception {
        final List expired = SyncStoreManager.getManager().getSyncStore().getExpiredResources();
        if (Logger.isLoaggable(0)) {
            Logger.debug(TAG, "Refreshing " + expired.size() + " expired resources");
        }

        for (int i = 0; i < expired.size(); i++) {
            final SyncResource resource = (SyncResource) expired.get(i);
            // A one-element array because the anonymous callback cannot assign a local variable;
            // if execute returns without calling back, the slot stays null.
            final RestMethodResult[] outcome = new RestMethodResult[1];
            try {
                final GetProcessor processor = createProcessor(resource);
                processor.setCalback(new RestProcessorCallback() {
                    @Override
                    public void onComplete(Object sender, RestMethodResult result) {
                        outcome[0] = result;
                    }
                });
                processor.execute();
            } catch (Exception e) {
                outcome[0] = new RestMethodResult(e);
            }
            notifyListener(resource, outcome[0]);
        }

        callback.onComplete(this, null);
    }

    /**
     * Files need no object class. A collection takes the class of its first object, or
     * JsonResourceObject when empty, and keeps its own concrete class through setCollectionClass.
     * Anything else is fetched as a single object. All three pass a null policy.
     */
    private GetProcessor createProcessor(SyncResource resource) throws Exception {
        if (resource instanceof ResourceFile) {
            return new GetProcessor(identity, null, resource.getUri(), null, ResourceKind.ResourceKindFile, false);
        }
        if (resource instanceof ResourceCollection) {
            final List objects = ((ResourceCollection) resource).getObjects();
            final Class objectClass = objects.isEmpty() ? JsonResourceObject.class : objects.get(0).getClass();
            final GetProcessor processor = new GetProcessor(identity, objectClass, resource.getUri(), null,
                    ResourceKind.ResourceKindCollection, false);
            processor.setCollectionClass(resource.getClass());
            return processor;
        }
        return new GetProcessor(identity, resource.getClass(), resource.getUri(), null,
                ResourceKind.ResourceKindObject, false);
    }

    private void notifyListener(SyncResource resource, RestMethodResult result) {
        if (listener == null) {
            return;
        }
        SyncError error = null;
        SyncResource updated = resource;
        // Errors are checked in this order: no result at all, then an exception or a non-empty
        // error message, with the message preferred over the exception text. An exception-only
        // result keeps the default status -1, so a timeout yields SyncError(-1, exception text).
        // Only a clean result that carries a resource replaces the original.
        if (result == null) {
            error = new SyncError(-1, "No result for " + resource.getUri());
        } else if (result.getException() != null
                || (result.getErrorMessage() != null && result.getErrorMessage().length() != 0)) {
            final String message = result.getErrorMessage() != null ? result.getErrorMessage()
                    : result.getException().toString();
            error = new SyncError(result.getStatusCode(), message);
        } else if (result.getResource() != null) {
            updated = result.getResource();
        }
        listener.onResourceUpdatedInBackground(updated, error);
    }
}
