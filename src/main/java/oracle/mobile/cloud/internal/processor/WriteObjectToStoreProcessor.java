package oracle.mobile.cloud.internal.processor;

import java.util.Date;

import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.rest.Response;

/**
 * Writes an object to the store after the callback. Filled by the issue "Requests through the REST worker".
 */
@SuppressWarnings("rawtypes")
public class WriteObjectToStoreProcessor extends AbstractProcessor {

    private static final String TODO = "Requests through the REST worker";

    public WriteObjectToStoreProcessor(ResourceObject cloudObject, String path, Class objectClass, Response response,
                                       Date date, ObjectHandler handler) {
    }

    public void enqueue() {
        throw new UnsupportedOperationException(TODO);
    }

    @Override
    public void execute() throws Exception {
        throw new UnsupportedOperationException(TODO);
    }
}
