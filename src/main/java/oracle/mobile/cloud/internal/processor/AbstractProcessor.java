package oracle.mobile.cloud.internal.processor;

import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.concrete.Logger;

/**
 * A unit of work run on the synchronizer's scheduler.
 */
public abstract class AbstractProcessor {

    private static String TAG = AbstractProcessor.class.getName()
            .substring(AbstractProcessor.class.getPackage().getName().length() + 1);

    public abstract void execute() throws Exception;

    /**
     * Runs execute on the synchronizer's scheduler, after the tasks already queued; a failure is logged.
     */
    public void enqueue() {
        SynchronizerWorkerManager.getManager().getSynchronizerWorker().getScheduler().schedule(new Runnable() {
            public void run() {
                try {
                    execute();
                } catch (Exception e) {
                    if (Logger.isLoaggable(2))
                        Logger.error(TAG, "Exception performing operation!", e);
                }
            }
        });
    }
}
