package oracle.mobile.cloud.internal.processor;

import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.maf.SyncCacheLifeCycleListener;

/**
 * Fetches every expired cached resource again. Filled by the issue "Eviction, refresh and stop".
 */
public class RefreshStorageProcessor {

    private static final String TODO = "Eviction, refresh and stop";

    public RefreshStorageProcessor(Identity identity, SyncCacheLifeCycleListener listener) {
    }

    public void execute(RestProcessorCallback callback) throws Exception {
        throw new UnsupportedOperationException(TODO);
    }
}
