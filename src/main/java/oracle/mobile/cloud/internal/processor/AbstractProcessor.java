package oracle.mobile.cloud.internal.processor;

/**
 * A unit of work run on the synchronizer's scheduler.
 */
public abstract class AbstractProcessor {

    public abstract void execute() throws Exception;
}
