package oracle.mobile.cloud.internal.processor;

import java.util.Map;

/**
 * Sends one request and hands its result to the callback. Filled by the issue "Requests through the REST worker".
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractRestProcessor extends AbstractProcessor {

    static final String TODO = "Requests through the REST worker";

    public void setCalback(RestProcessorCallback callback) {
        throw new UnsupportedOperationException(TODO);
    }

    public void setCustomHeaders(Map headers) {
        throw new UnsupportedOperationException(TODO);
    }

    /** @return GET 1, POST 2, PUT 3, DELETE 4, PATCH 5 */
    public int getMethodType() {
        throw new UnsupportedOperationException(TODO);
    }

    public String getPath() {
        throw new UnsupportedOperationException(TODO);
    }

    public boolean servicedFromCache() {
        throw new UnsupportedOperationException(TODO);
    }

    @Override
    public void execute() throws Exception {
        throw new UnsupportedOperationException(TODO);
    }
}
