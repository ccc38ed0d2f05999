/*
 * Process-wide holder that creates a single SynchronizerWorker lazily.
 */
package oracle.mobile.cloud.internal;

/**
 * Holds the one SynchronizerWorker, made on first use.
 */
public final class SynchronizerWorkerManager {

    private static final SynchronizerWorkerManager MANAGER = new SynchronizerWorkerManager();

    private SynchronizerWorker worker;

    private SynchronizerWorkerManager() {
    }

    public static SynchronizerWorkerManager getManager() {
        return MANAGER;
    }

    /**
     * Synchronized, so concurrent first calls still create only one worker, which every later call
     * returns.
     */
    public synchronized SynchronizerWorker getSynchronizerWorker() {
        if (worker == null) {
            worker = new SynchronizerWorker();
        }
        return worker;
    }
}
