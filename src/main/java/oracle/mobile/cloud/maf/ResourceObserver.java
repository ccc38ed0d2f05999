package oracle.mobile.cloud.maf;

import oracle.mobile.cloud.internal.SyncResource;

/**
 * Hears about resources created, updated and deleted through the synchronizer.
 */
public interface ResourceObserver {

    void onCreate(SyncResource resource);

    void onUpdate(SyncResource resource);

    void onDelete(String uri);
}
