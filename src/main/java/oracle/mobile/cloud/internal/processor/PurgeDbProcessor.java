/*
 * Clears the whole sync store in one call to its purge when executed.
 */
package oracle.mobile.cloud.internal.processor;

import oracle.mobile.cloud.internal.storage.SyncStoreManager;

/**
 * Drops every cached resource and file.
 */
public class PurgeDbProcessor extends AbstractProcessor {

    @Override
    public void execute() throws Exception {
        SyncStoreManager.getManager().getSyncStore().purge();
    }
}
