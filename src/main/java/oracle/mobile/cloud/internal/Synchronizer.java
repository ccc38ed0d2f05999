/*
 * Declares the application-facing operations: setup with settings and credentials, requests that
 * report through a SynchronizerRequestCallback rather than a return value, offline-queue
 * inspection, cache eviction and purge, policy and redirect lookups by URL, observer registration
 * and stop. The example shows the expected order: the platform is initialized, then initialize is
 * called with settings, then requests follow, each finishing in exactly one of onSuccess or
 * onError.
 */
package oracle.mobile.cloud.internal;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

import oracle.mobile.cloud.SynchronizerSettings;
import oracle.mobile.cloud.maf.ResourceObserver;

/**
 * The synchronizer that an application calls: requests for cached REST resources, eviction,
 * purge, policies and observers.
 */
@SuppressWarnings("rawtypes")
public interface Synchronizer {

    /**
     * In the example this runs once, before any request, with a base URL and a name.
     */
    void initialize(SynchronizerSettings settings);

    void setCredentials(String tenantName, String username, String password);

    void clearCredentials();

    List queuedOfflineOperations();

    void cancelOfflineOperation(OfflineOperation offlineOperation);

    boolean isOffline();

    /**
     * In the example a null policy is passed, and onSuccess receives a JsonResourceObject carrying
     * URI and JSON.
     */
    void getJsonObject(String path, SyncPolicy policy, SynchronizerRequestCallback completionCallback);

    void getObject(Class objectClass, String path, SyncPolicy policy,
                   SynchronizerRequestCallback completionCallback);

    /**
     * In the example onSuccess receives a ResourceCollection whose getObjects lists the entries.
     */
    void getCollectionOfJsonObjects(String path, SyncPolicy policy,
                                    SynchronizerRequestCallback completionCallback);

    void getCollectionOfObjects(Class objectClass, String path, SyncPolicy policy,
                                SynchronizerRequestCallback completionCallback);

    void getCollectionOfObjects(Class collectionClass, Class objectClass, String path, SyncPolicy policy,
                                SynchronizerRequestCallback completionCallback);

    /**
     * In the example onSuccess receives a ResourceFile whose content is then read through
     * getInputStream.
     */
    void getFile(String path, SyncPolicy policy, SynchronizerRequestCallback completionCallBack);

    /**
     * In the example the response is a JsonResourceObject whose URI is then used to read the
     * object back.
     */
    void postObject(ResourceObject object, String collectionURI, SyncPolicy policy,
                    SynchronizerRequestCallback completionCallback);

    void putObject(ResourceObject object, SyncPolicy policy, SynchronizerRequestCallback completionCallback);

    void deleteObject(ResourceObject object, SyncPolicy policy, SynchronizerRequestCallback completionCallback);

    void getResource(String path, Map headers, SyncPolicy policy,
                     SynchronizerRequestCallback completionCallback);

    void getResource(String path, Map headers, SyncPolicy policy, boolean lazyLoad,
                     SynchronizerRequestCallback completionCallback);

    void putResource(String path, Map headers, SyncPolicy policy,
                     SynchronizerRequestCallback completionCallback);

    void postResource(String path, Map headers, SyncPolicy policy,
                      SynchronizerRequestCallback completionCallback);

    void patchResource(String path, Map headers, SyncPolicy policy,
                       SynchronizerRequestCallback completionCallback);

    void deleteResource(String path, Map headers, SyncPolicy policy,
                        SynchronizerRequestCallback completionCallback);

    void evictObject(ResourceObject object);

    void evictCollection(ResourceCollection collection);

    void evictFile(ResourceFile file);

    void evictResource(String uri);

    void evictAllExpiredResources();

    void clearCacheForUser(String username);

    void purge();

    /**
     * The returned SyncPolicy carries the fetch, expiration and eviction constants and the noCache
     * flag.
     */
    SyncPolicy getSyncPolicyForUrl(URL url);

    URL getRedirectedUrl(URL url);

    void registerResourceObserver(ResourceObserver observer);

    void unregisterResourceObserver(ResourceObserver observer);

    void registerStoreObserver(SyncStoreObserver storeObserver);

    void unregisterStoreObserver(SyncStoreObserver storeObserver);

    Date getLastSyncTime(String uri);

    void setUpRefreshConfig(Map headers);

    void stop(boolean wait);
}
