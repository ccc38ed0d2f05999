package oracle.mobile.cloud.internal.processor;

import java.util.Date;

import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.internal.rest.Response;
import oracle.mobile.cloud.internal.rest.RestMethodResult;
import oracle.mobile.cloud.internal.storage.SyncStore;

/**
 * Parses the response of one kind of resource and keeps the cache in step with it.
 */
public abstract class AbstractHandler {

    static final int ResourceFormat_ADFbc = 1;
    static final int ResourceFormat_MCS = 2;

    private Identity identity;
    private String path;
    private SyncPolicy policy;
    private int method;
    private int dbGeneration;

    public AbstractHandler(Identity identity, String path, SyncPolicy policy, int method) {
        this.identity = identity;
        this.path = path;
        this.policy = policy;
        this.method = method;
        this.dbGeneration = SyncStore.getDBGeneration();
    }

    public Identity getIdentity() {
        return identity;
    }

    public String getPath() {
        return path;
    }

    public SyncPolicy getPolicy() {
        return policy;
    }

    /** @return GET 1, POST 2, PUT 3, DELETE 4, PATCH 5 */
    public int getMethod() {
        return method;
    }

    /** @return the store generation when this handler was made */
    public int getDBGeneration() {
        return dbGeneration;
    }

    public int getResourceFormat() {
        if (Platform.getInstance().isInMCSMode()) {
            return ResourceFormat_MCS;
        }
        return ResourceFormat_ADFbc;
    }

    /** The response's headers are kept with case-insensitive names. */
    public String getHeaderValue(Response response, String name) {
        return (String) response.getHeaders().get(name);
    }

    /**
     * Sets the sync time, the expiration and the policy flags, and the response's ETag when it
     * has one.
     */
    public void applyPolicyToResource(SyncResource resource, Response response, Date date) {
        resource.setLastSyncTime(date);
        if (policy.getExpirationPolicy() == SyncPolicy.EXPIRE_AFTER) {
            resource.setExpiration(new Date(date.getTime() + policy.getExpireAfter() * 1000));
        } else {
            resource.setExpiration(null);
        }
        resource.setExpireOnRestart(policy.getExpirationPolicy() == SyncPolicy.EXPIRE_ON_RESTART);
        resource.setEvictOnExpiryAtStartup(policy.getEvictionPolicy() == SyncPolicy.EVICT_ON_EXPIRY_AT_STARTUP);
        final String eTag = getHeaderValue(response, "ETag");
        if (eTag != null) {
            resource.setETag(eTag);
        }
    }

    public String getFileStoragePath(String contentType) {
        return null;
    }

    protected abstract SyncResource loadCachedResource() throws Exception;

    public abstract void onRequestComplete(RestMethodResult result, Response response) throws Exception;

    public abstract SyncResource parseResponse(Response response) throws Exception;
}
