/*
 * Returns the synchronizer worker obtained from SynchronizerWorkerManager.getManager(). The method
 * is synchronized on the class, so concurrent callers go through it one at a time.
 */
package oracle.mobile.cloud.internal.concrete;

import oracle.mobile.cloud.internal.Synchronizer;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;

public class SynchronizerFactory {
    /**
     * Returns a synchronizer
     * @return Synchronizer
     */
    public static synchronized Synchronizer getSynchronizer() {
        return SynchronizerWorkerManager.getManager().getSynchronizerWorker();
    }
}
