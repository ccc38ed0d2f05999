package oracle.mobile.cloud.internal.processor;

import java.util.Date;

import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.internal.rest.Response;
import oracle.mobile.cloud.internal.rest.RestMethodResult;

/**
 * Parses the response of one kind of resource and keeps the cache in step with it.
 * Filled by the issue "Requests through the REST worker".
 */
public abstract class AbstractHandler {

    private static final String TODO = "Requests through the REST worker";

    static final int ResourceFormat_ADFbc = 1;
    static final int ResourceFormat_MCS = 2;

    public AbstractHandler(Identity identity, String path, SyncPolicy policy, int method) {
    }

    public Identity getIdentity() {
        throw new UnsupportedOperationException(TODO);
    }

    public String getPath() {
        throw new UnsupportedOperationException(TODO);
    }

    public SyncPolicy getPolicy() {
        throw new UnsupportedOperationException(TODO);
    }

    public int getMethod() {
        throw new UnsupportedOperationException(TODO);
    }

    public int getDBGeneration() {
        throw new UnsupportedOperationException(TODO);
    }

    public int getResourceFormat() {
        throw new UnsupportedOperationException(TODO);
    }

    public String getHeaderValue(Response response, String name) {
        throw new UnsupportedOperationException(TODO);
    }

    public void applyPolicyToResource(SyncResource resource, Response response, Date date) {
        throw new UnsupportedOperationException(TODO);
    }

    public String getFileStoragePath(String contentType) {
        return null;
    }

    protected abstract SyncResource loadCachedResource() throws Exception;

    public abstract void onRequestComplete(RestMethodResult result, Response response) throws Exception;

    public abstract SyncResource parseResponse(Response response) throws Exception;
}
