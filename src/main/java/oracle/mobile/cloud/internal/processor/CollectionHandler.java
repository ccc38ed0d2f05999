/*
 * On a 200 or 201 it stamps the policy on the parsed collection, writes the raw body to a new file
 * in the cache folder, marks the path pending, and enqueues a WriteCollectionToStoreProcessor.
 * removePendingCollection clears the mark. A 304 answers with the stored collection, while a 404,
 * or a DELETE with no parsed body, drops the stored collection and its file. The pending set is
 * static, so every handler sees the same marks.
 */
package oracle.mobile.cloud.internal.processor;

import java.io.File;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.SyncException;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.internal.rest.Response;
import oracle.mobile.cloud.internal.rest.RestMethodResult;
import oracle.mobile.cloud.internal.storage.StorageResourceHelper;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Handles a collection response. The raw body is kept in a cache file and the collection and its
 * objects are written by a WriteCollectionToStoreProcessor; until it has stored the collection, the
 * path is pending and nothing is served from the cache for it.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class CollectionHandler extends AbstractHandler {

    // Cuts the package name and its dot off the class name, leaving CollectionHandler.
    private static String TAG = CollectionHandler.class.getName()
            .substring(CollectionHandler.class.getPackage().getName().length() + 1);

    // The JSON property that holds the collection's entries.
    private static final String ENTRIES_PROPERTY = "items";
    // Paths whose collection has been parsed but not yet written to the store. Adding a path
    // already present changes nothing.
    private static Set pendingCollections = new HashSet();

    private Class collectionClass;
    private Class objectClass;

    public CollectionHandler(Identity identity, Class collectionClass, Class objectClass, String path,
                             SyncPolicy policy, int method, boolean lazyLoad) {
        super(identity, path, policy, method);
        this.collectionClass = collectionClass;
        this.objectClass = objectClass;
    }

    public static void deleteCachedCollectionFile(ResourceCollection collection) {
        // A file that fails to delete is only logged; the store entry is still removed by the
        // caller.
        if (collection.getCacheFilePath() != null && !new File(collection.getCacheFilePath()).delete()) {
            if (Logger.isLoaggable(2))
                Logger.error(TAG, collection.getCacheFilePath() + " couldn't be deleted!");
        }
    }

    public static void removePendingCollection(String path) {
        pendingCollections.remove(path);
    }

    @Override
    protected SyncResource loadCachedResource() throws Exception {
        // A pending path reads as uncached, so a GET goes to the network without an If-None-Match
        // header.
        if (pendingCollections.contains(getPath()))
            return null;
        // The same read that the 304 branch below uses to answer the caller.
        return SyncStoreManager.getManager().getSyncStore().readResourceCollection(getPath(), objectClass, true);
    }

    @Override
    public void onRequestComplete(RestMethodResult result, Response response) throws Exception {
        // cancelled request by db generation change
        if (SyncStore.isDBGenerationChanged(getDBGeneration())) {
            if (Logger.isLoaggable(1))
                Logger.info(TAG, "Database generation changed OR database purged after your request. Your request's response is discarded.");
            result = new RestMethodResult(new SyncException("Database generation changed OR database purged after your request. Your request's response is discarded."));
        }

        final Date date = new Date();
        final SyncStore store = SyncStoreManager.getManager().getSyncStore();
        // Read before any change, to decide whether this response makes a new local entry.
        final ResourceCollection cachedCollection = store.readResourceCollection(getPath(), objectClass, false);
        result.setNewLocalEntry(cachedCollection == null);

        if ((result.getStatusCode() == 200) || (result.getStatusCode() == 201)) {
            final ResourceCollection collection = (ResourceCollection) result.getResource();
            if (collection != null) {
                // With no-cache, nothing is stored; only the cache miss is counted.
                if (!getPolicy().getNoCache()) {
                    applyPolicyToResource(collection, response, date);
                    saveCacheFile(collection);
                    // Marked before enqueueing, so a GET that arrives before the write finishes
                    // does not read a partly stored collection.
                    pendingCollections.add(getPath());
                    new WriteCollectionToStoreProcessor(collection, getIdentity().getBaseURL(), objectClass, date,
                            getPath(), response, this, true).enqueue();
                }
                SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
            } else if (getMethod() == 4) {
                deleteCachedCollection(cachedCollection);
            }
        } else if (result.getStatusCode() == 304) {
            // A 304 reaches the caller as 200 with the cached collection and its objects
            result.setStatusCode(200);
            result.setResource(store.readResourceCollection(getPath(), objectClass, true));
            // The stored collection gets a new sync time, expiration and ETag, so a 304 extends
            // its life.
            if ((cachedCollection != null) && (!getPolicy().getNoCache())) {
                applyPolicyToResource(cachedCollection, response, date);
                store.updateResourceCollection(cachedCollection);
            }
            SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
        } else if (result.getStatusCode() == 404) {
            // A 404 means the collection is gone at the server, so the local copy and its file are
            // dropped.
            deleteCachedCollection(cachedCollection);
        }
    }

    private void deleteCachedCollection(ResourceCollection cachedCollection) throws Exception {
        if (cachedCollection == null)
            return;
        deleteCachedCollectionFile(cachedCollection);
        SyncStoreManager.getManager().getSyncStore().deleteResourceCollection(getPath());
    }

    /** Saves the raw body to a new file in the file cache folder. */
    private void saveCacheFile(ResourceCollection collection) throws Exception {
        final String folder = SyncStoreManager.getManager().getSyncFileStore().getFileCacheFolderPath();
        // Creates the cache folder if it is missing. Its result is not checked; a failure shows up
        // as an error when the stream is opened.
        new File(folder).mkdirs();
        // The folder and file name are joined with no separator added, giving folder + id +
        // ".json".
        final String filePath = folder + Platform.getInstance().getUniqueId() + ".json";
        final OutputStream out = SyncStoreManager.getManager().getSyncFileStore().openOutputStream(filePath);
        try {
            out.write(collection.getResponseData());
        } finally {
            out.close();
        }
        // Set only after a complete write, since any exception from the write or close leaves the
        // path unset.
        collection.setCacheFilePath(filePath);
    }

    @Override
    public SyncResource parseResponse(Response response) throws Exception {
        final String responseBody = response.getResponseString();
        // The body must be a JSON object at its top level. An array fails the cast with
        // ClassCastException.
        final JSONObject json = (JSONObject) new JSONTokener(responseBody).nextValue();
        final ResourceCollection collection = StorageResourceHelper.createResourceCollectionFromJSon(
                getIdentity().getBaseURL(), collectionClass, objectClass, json, getPath(), new Date(),
                getHeaderValue(response, "ETag"), ENTRIES_PROPERTY, response.getHeaders(), response);
        // Keeps the raw body as UTF-8 bytes, which saveCacheFile later writes out unchanged.
        collection.setResponseData(responseBody.getBytes("UTF-8"));
        return collection;
    }
}
