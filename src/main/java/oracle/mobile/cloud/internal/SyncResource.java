/*
 * Holds the fields every cached resource shares, such as URI, ETag, sync time, expiration, two
 * policy flags and response headers. copyTo is the base of the copy chain that subclasses extend.
 */
package oracle.mobile.cloud.internal;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A cached REST resource: its URI, ETag, sync time, expiration, the policy flags it was stored
 * with and the headers of the response it came from.
 */
@SuppressWarnings("rawtypes")
public abstract class SyncResource {

    private String uri;
    private String eTag;
    private Date lastSyncTime;
    /** null: never expires */
    private Date expiration;
    private boolean evictOnExpiryAtStartup;
    private boolean expireOnRestart;
    /**
     * getHeaders returns this map itself, so callers change it in place.
     */
    private Map headers = new HashMap();

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public Date getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(Date lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public Date getExpiration() {
        return expiration;
    }

    public void setExpiration(Date expiration) {
        this.expiration = expiration;
    }

    public boolean isExpired() {
        // Expired once the expiration is now or past: a resource expiring at 10:00 and checked at
        // exactly 10:00 is expired, since after() is false for equal times.
        return expiration != null && !expiration.after(new Date());
    }

    public boolean isEvictOnExpiryAtStartup() {
        return evictOnExpiryAtStartup;
    }

    public void setEvictOnExpiryAtStartup(boolean evictOnExpiryAtStartup) {
        this.evictOnExpiryAtStartup = evictOnExpiryAtStartup;
    }

    public boolean isExpireOnRestart() {
        return expireOnRestart;
    }

    public void setExpireOnRestart(boolean expireOnRestart) {
        this.expireOnRestart = expireOnRestart;
    }

    public Map getHeaders() {
        return headers;
    }

    /**
     * Copies the fields held here to another resource.
     */
    protected void copyTo(SyncResource target) {
        // Subclasses override copyTo, call super first and then copy their own fields, as
        // JsonResourceObject and ResourceObject do.
        target.uri = uri;
        target.eTag = eTag;
        target.lastSyncTime = lastSyncTime;
        target.expiration = expiration;
        target.evictOnExpiryAtStartup = evictOnExpiryAtStartup;
        target.expireOnRestart = expireOnRestart;
        // Headers get a new map so the copy's headers can change apart from the source's; the
        // other fields, including the Date objects, are shared references.
        target.headers = new HashMap(headers);
    }
}
