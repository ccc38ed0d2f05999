package oracle.mobile.cloud.internal;

/**
 * How a resource is fetched, when it expires, when it is evicted and whether it is cached at all.
 */
public class SyncPolicy {

    /** Serve an unexpired cached copy without a request. */
    public static final int FETCH_FROM_CACHE = 1;
    /** Ask the service, sending the cached ETag so that a 304 serves the cached copy. */
    public static final int FETCH_FROM_SERVICE = 2;

    /** Expire expireAfter seconds after the last sync. */
    public static final int EXPIRE_AFTER = 1;
    /** Expire when the synchronizer starts again. */
    public static final int EXPIRE_ON_RESTART = 2;
    /** Never expire. */
    public static final int NEVER_EXPIRE = 3;

    /** Evict expired resources when the synchronizer starts. */
    public static final int EVICT_ON_EXPIRY_AT_STARTUP = 1;
    /** Evict only on request. */
    public static final int MANUAL_EVICTION = 2;

    private int fetchPolicy = FETCH_FROM_SERVICE;
    private int expirationPolicy = NEVER_EXPIRE;
    private long expireAfter = 0;
    private int evictionPolicy = MANUAL_EVICTION;
    private boolean noCache = false;

    public int getFetchPolicy() {
        return fetchPolicy;
    }

    public void setFetchPolicy(int fetchPolicy) {
        this.fetchPolicy = fetchPolicy;
    }

    public int getExpirationPolicy() {
        return expirationPolicy;
    }

    public void setExpirationPolicy(int expirationPolicy) {
        this.expirationPolicy = expirationPolicy;
    }

    /** @return seconds after the last sync, for EXPIRE_AFTER */
    public long getExpireAfter() {
        return expireAfter;
    }

    public void setExpireAfter(long expireAfter) {
        this.expireAfter = expireAfter;
    }

    public int getEvictionPolicy() {
        return evictionPolicy;
    }

    public void setEvictionPolicy(int evictionPolicy) {
        this.evictionPolicy = evictionPolicy;
    }

    public boolean getNoCache() {
        return noCache;
    }

    public void setNoCache(boolean noCache) {
        this.noCache = noCache;
    }
}
