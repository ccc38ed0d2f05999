/*
 * execute builds the URL from the base URL and path, takes the policy and any redirect from the
 * synchronizer settings, and picks a handler by kind. It then answers from the cache, fails
 * because the device is offline, or sends the request with auth and custom headers. The handler
 * parses and stores the response before the callback runs. For an uncached pass-through GET, the
 * handler may instead be created during the transfer by getFileStoragePath. The callback must be
 * set before enqueue, since every path that returns normally ends in callback.onComplete.
 */
package oracle.mobile.cloud.internal.processor;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import oracle.mobile.cloud.SynchronizerSettings;
import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.SyncException;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.SynchronizerWorker;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.internal.rest.Response;
import oracle.mobile.cloud.internal.rest.RestMethodResult;
import oracle.mobile.cloud.internal.rest.RestWorker;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;

/**
 * Sends one request and hands its result to the callback. A GET with a cached copy may be served
 * from the cache; a handler of the resource's kind parses the response and keeps the cache in step.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class AbstractRestProcessor extends AbstractProcessor {

    // Cuts the package name and its dot off the class name, leaving AbstractRestProcessor.
    private static String TAG = AbstractRestProcessor.class.getName()
            .substring(AbstractRestProcessor.class.getPackage().getName().length() + 1);

    // Indexed by method code, with index 0 unused. PATCH (5) goes out as POST, and execute adds
    // the override header for it.
    private static final String[] METHOD_NAMES = { null, "GET", "POST", "PUT", "DELETE", "POST" };

    private Identity identity;
    // Null makes createHandler use JsonResourceObject.
    private Class objectClass;
    /** the class that a collection response is made as */
    private Class collectionClass = ResourceCollection.class;
    private String path;
    private SyncPolicy policy;
    /** 0 for a pass-through call */
    private int kind;
    private boolean lazyLoad;
    private int method;
    private Map customHeaders;
    private RestProcessorCallback callback;
    private AbstractHandler handler;
    // Set true only on the branch that answers from the cache without sending a request.
    private boolean servicedFromCache = false;

    /** The request body; null for none, or for a pass-through body written by the callback. */
    protected InputStream body;
    /** The body's length, -1 when not known */
    protected long bodyLength = -1;

    protected AbstractRestProcessor(Identity identity, Class objectClass, String path, SyncPolicy policy, int kind,
                                    boolean lazyLoad, int method) {
        this.identity = identity;
        this.objectClass = objectClass;
        this.path = path;
        this.policy = policy;
        this.kind = kind;
        this.lazyLoad = lazyLoad;
        this.method = method;
    }

    public void setCalback(RestProcessorCallback callback) {
        this.callback = callback;
    }

    public void setCollectionClass(Class collectionClass) {
        this.collectionClass = collectionClass;
    }

    public void setCustomHeaders(Map headers) {
        this.customHeaders = headers;
    }

    /** @return GET 1, POST 2, PUT 3, DELETE 4, PATCH 5 */
    public int getMethodType() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public boolean servicedFromCache() {
        return servicedFromCache;
    }

    /**
     * Called by the REST worker once the headers of a 2xx response are in: the file that the
     * body goes to, or null to keep it in memory. An uncached pass-through GET picks its handler
     * here: an object for a JSON answer, else a file.
     */
    public String getFileStoragePath(String contentType) throws Exception {
        // Runs only when execute got no handler from the kind cached at the path, for a
        // pass-through GET.
        if (handler == null && kind == 0 && method == 1) {
            // For example, "application/json; charset=utf-8" contains "json" and gets an object
            // handler, while "image/png" gets a file handler.
            if (contentType != null && contentType.indexOf("json") != -1) {
                handler = new ObjectHandler(identity, JsonResourceObject.class, path, policy, method, lazyLoad);
            } else {
                handler = new FileHandler(identity, path, policy, method, lazyLoad);
            }
        }
        // a DELETE answer is not kept as a file
        return (handler != null && method != 4) ? handler.getFileStoragePath(contentType) : null;
    }

    private AbstractHandler createHandler(int resourceKind) throws Exception {
        final Class cls = (objectClass != null) ? objectClass : JsonResourceObject.class;
        if (resourceKind == ResourceKind.ResourceKindObject) {
            return new ObjectHandler(identity, cls, path, policy, method, lazyLoad);
        }
        if (resourceKind == ResourceKind.ResourceKindCollection) {
            return new CollectionHandler(identity, collectionClass, cls, path, policy, method, lazyLoad);
        }
        if (resourceKind == ResourceKind.ResourceKindFile) {
            return new FileHandler(identity, path, policy, method, lazyLoad);
        }
        // Any other kind gives no handler, so the response is passed to the callback without
        // parsing or caching.
        return null;
    }

    @Override
    public void execute() throws Exception {
        final SynchronizerWorker worker = SynchronizerWorkerManager.getManager().getSynchronizerWorker();
        final SynchronizerSettings settings = worker.getSettings();
        URL url = new URL(identity.getBaseURL() + path);
        // When no policy was given, it is looked up by the URL. The policy must be non-null past
        // this point, because its fetch policy and no-cache flag are read below.
        if (policy == null) {
            policy = settings.getSyncPolicyForUrl(url);
        }
        // The redirect is applied after the policy lookup, so the policy follows the URL before
        // redirection.
        final URL redirected = settings.getRedirectedUrl(url);
        if (redirected != null) {
            url = redirected;
        }

        // a pass-through call uses the kind cached at its path
        handler = createHandler((kind != 0) ? kind
                : SyncStoreManager.getManager().getSyncStore().getCachedResourceKind(path));

        final Map headers = new HashMap();
        final boolean offline = RestWorker.getWorker().getIsOffline();
        SyncResource cached = null;
        // Only GETs look at the cache; other methods always go to the network unless the device is
        // offline.
        if (method == 1 && handler != null) {
            cached = handler.loadCachedResource();
        }
        if (cached != null) {
            // When offline, a cached copy is served even if it has expired or the fetch policy is
            // not cache-first.
            if (offline || (policy.getFetchPolicy() == SyncPolicy.FETCH_FROM_CACHE && !cached.isExpired())) {
                if (Logger.isLoaggable(0)) {
                    Logger.debug(TAG, "Served from the cache: " + path);
                }
                servicedFromCache = true;
                worker.incrementCacheHitCount(path);
                // A synthetic 200 carrying the cached resource, with no network call.
                final RestMethodResult result = new RestMethodResult((Exception) null);
                result.setStatusCode(200);
                result.setResource(cached);
                callback.onComplete(this, result);
                return;
            }
            // A conditional GET: a 304 answer lets the handler reuse the cached copy.
            if (cached.getETag() != null) {
                headers.put("If-None-Match", cached.getETag());
            }
        }
        // With no usable cached copy, being offline is reported through the callback as a result
        // rather than thrown.
        if (offline) {
            callback.onComplete(this, new RestMethodResult(new SyncException("The device is offline: " + path)));
            return;
        }

        if (Platform.getInstance().isInMCSMode()) {
            headers.put("Authorization", "Bearer " + Platform.getInstance().getOAuthToken());
            headers.put("X-Sync-MBE-Name", Platform.getInstance().getMBEName());
            headers.put("X-Sync-MBE-Version", Platform.getInstance().getMBEVersion());
        } else {
            // Sends "user:password", encoded as UTF-8 and then Base64. The password is added even
            // if null, which gives the text "null".
            if (identity.getUsername() != null && identity.getUsername().length() != 0) {
                final String credentials = identity.getUsername() + ":" + identity.getPassword();
                headers.put("Authorization", "Basic "
                        + Platform.getInstance().base64EncodeToString(credentials.getBytes("UTF-8")));
            }
            if (identity.getAppId() != null && identity.getAppId().length() != 0) {
                headers.put("X-Sync-App-Key", identity.getAppId());
            }
            if (identity.getTenantName() != null && identity.getTenantName().length() != 0) {
                headers.put("X-Sync-Tenant", identity.getTenantName());
            }
        }
        // Content-Type is set only when this processor holds a body stream.
        if (body != null) {
            headers.put("Content-Type", "application/json");
        }
        if (method == 5) {
            headers.put("X-HTTP-Method-Override", "PATCH");
        }
        // Added last, so a custom header replaces any same-named header set above, Authorization
        // included.
        if (customHeaders != null) {
            headers.putAll(customHeaders);
        }

        // Passing this lets the REST worker call getFileStoragePath once the response headers
        // arrive.
        final Response response = RestWorker.getWorker().sendRequest(METHOD_NAMES[method], url, headers, body,
                bodyLength, policy.getNoCache(), this, callback);
        final RestMethodResult result = new RestMethodResult(response);
        if (handler != null) {
            // The body may have come back as a stream, a saved file or a string; any one of these
            // counts.
            final boolean hasBody = (response.getBodyStream() != null) || (response.getSavedFilePath() != null)
                    || (response.getResponseString() != null && response.getResponseString().length() != 0);
            // Only a 2xx response with a body is parsed. A 304, a 404 or an empty DELETE answer
            // reaches onRequestComplete with no resource.
            if (response.getStatusCode() >= 200 && response.getStatusCode() < 300 && hasBody) {
                result.setResource(handler.parseResponse(response));
            }
            // Runs for every status, so the handler can refresh on 304 or delete on 404.
            handler.onRequestComplete(result, response);
        }
        callback.onComplete(this, result);
    }
}
