package oracle.mobile.cloud.maf;

import oracle.mobile.cloud.internal.SyncError;
import oracle.mobile.cloud.internal.SyncResource;

/**
 * Hears about resources refreshed from the service and about background cache refreshes.
 */
public interface SyncCacheLifeCycleListener {

    void onResourceRefreshed(SyncResource resource);

    void onResourceUpdatedInBackground(SyncResource updatedResource, SyncError error);

    void onCacheRefreshCompleted();
}
