/*
 * Holds a single SyncStore, created on first request by the platform, and a single SyncFileStore
 * created with the manager.
 */
package oracle.mobile.cloud.internal.storage;

import oracle.mobile.cloud.internal.concrete.Platform;

/**
 * Holds the sync store, made once by the platform, and the file store.
 */
public final class SyncStoreManager {

    private static final SyncStoreManager MANAGER = new SyncStoreManager();

    private SyncStore syncStore;
    private final SyncFileStore syncFileStore = new SyncFileStore();

    private SyncStoreManager() {
    }

    public static SyncStoreManager getManager() {
        return MANAGER;
    }

    /**
     * Synchronized so that concurrent first calls create only one store; each later call returns
     * that same instance.
     */
    public synchronized SyncStore getSyncStore() {
        if (syncStore == null) {
            syncStore = Platform.getInstance().createSyncStore();
        }
        return syncStore;
    }

    public SyncFileStore getSyncFileStore() {
        return syncFileStore;
    }
}
