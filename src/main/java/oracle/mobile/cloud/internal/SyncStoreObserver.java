package oracle.mobile.cloud.internal;

import java.util.Observer;

/**
 * Hears each write and delete of the sync store, with the resource URI as the argument.
 */
@SuppressWarnings("deprecation")
public interface SyncStoreObserver extends Observer {
}
