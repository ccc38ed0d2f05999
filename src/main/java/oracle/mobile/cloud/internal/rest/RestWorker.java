package oracle.mobile.cloud.internal.rest;

/**
 * Sends requests to the service. Filled by the issue "Requests through the REST worker".
 */
public final class RestWorker {

    private static final String TODO = "Requests through the REST worker";
    private static final RestWorker WORKER = new RestWorker();

    private RestWorker() {
    }

    public static RestWorker getWorker() {
        return WORKER;
    }

    public boolean getIsOffline() {
        throw new UnsupportedOperationException(TODO);
    }

    /** Refuses later requests; with wait, waits for the running ones. */
    public void stop(boolean wait) {
        throw new UnsupportedOperationException(TODO);
    }
}
