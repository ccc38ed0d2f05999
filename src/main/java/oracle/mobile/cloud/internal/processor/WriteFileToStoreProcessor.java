package oracle.mobile.cloud.internal.processor;

import java.util.Date;

import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.rest.Response;

/**
 * Writes a file resource to the store after the callback. Filled by the issue "Requests through the REST worker".
 */
public class WriteFileToStoreProcessor extends AbstractProcessor {

    private static final String TODO = "Requests through the REST worker";

    public WriteFileToStoreProcessor(ResourceFile cloudObject, String path, Response response, Date date,
                                     FileHandler handler) {
    }

    public void enqueue() {
        throw new UnsupportedOperationException(TODO);
    }

    @Override
    public void execute() throws Exception {
        throw new UnsupportedOperationException(TODO);
    }
}
