/*
 * Writes a parsed collection and then its member objects into the sync store in small steps on the
 * worker scheduler. Pending writers live in two static structures shared by all instances: a map
 * from collection URI to its latest processor, and a list of those URIs in arrival order. enqueue
 * registers a writer and starts the chain only when no writer is pending. Each scheduled run
 * executes the head's processor, which replaces the stored collection once, may first have the raw
 * body parsed on the lazy scheduler, then writes up to BatchSize objects and reschedules while
 * writers remain.
 */
package oracle.mobile.cloud.internal.processor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.rest.Response;
import oracle.mobile.cloud.internal.storage.StorageResourceHelper;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Writes a collection and then its objects to the store, at most BatchSize objects per
 * scheduled run, across as many runs as needed.
 * @hide
 */    
public class WriteCollectionToStoreProcessor extends AbstractProcessor {

    private static String TAG = WriteCollectionToStoreProcessor.class.getName().substring(
            WriteCollectionToStoreProcessor.class.getPackage().getName().length() + 1);
    private ResourceCollection collection;
    private String baseUri;
    private Class objectClass;
    private Date date;
    private String path;
    private Response response;
    private CollectionHandler handler;
    private boolean collectionNeedsLazyDeserialization;
    /**
     * Per-instance flag, so the collection row is rewritten only in this writer's first run and
     * not in every batch.
     */
    private boolean storedCollectionCleared = false;

    /**
     * Maximum objects written per run. With 25 objects the runs write 10, 10 and 5; with exactly
     * 10, a second run finds the list empty and only dequeues.
     */
    private static int BatchSize = 10;
    /**
     * Collection URI to its most recent processor; an empty map means no chain is running.
     */
    private static HashMap processors = new HashMap();
    /**
     * Pending URIs in arrival order; the head is the one the next run serves.
     */
    private static ArrayList processorQueue = new ArrayList();

    public WriteCollectionToStoreProcessor(ResourceCollection collection, String baseUri, Class objectClass, Date date,
            String path, Response response, CollectionHandler handler, boolean collectionNeedsLazyDeserialization) {
        this.collection = collection;
        this.baseUri = baseUri;
        this.objectClass = objectClass;
        this.date = date;
        this.path = path;
        this.response = response;
        this.handler = handler;
        this.collectionNeedsLazyDeserialization = collectionNeedsLazyDeserialization;
    }

    public void enqueue() {
        boolean schedule = false;

        // A chain is started only from an empty map; otherwise the running chain reaches this
        // entry by itself.
        if (processors.size() == 0)
            schedule = true;

        // Re-enqueuing a URI that is still pending keeps its place in the queue but swaps in the
        // newer processor, whose cleared flag starts false, so the collection row is rewritten
        // again.
        if (!processors.containsKey(collection.getUri()))
            processorQueue.add(collection.getUri());
        processors.put(collection.getUri(), this);

        if (schedule)
            schedule();
    }

    @Override
    public void execute() throws Exception {
        // With no pending URI there is nothing to do.
        if (processorQueue.size() == 0)
            return;

        if (!storedCollectionCleared)
        {
            // Clear the stored collection before writing the new one
            SyncStoreManager.getManager().getSyncStore().clearResourceCollection(path);

            // The create-or-update choice uses a read made after the clear. This step runs before
            // any lazy parse, so the collection written is the one given to the constructor.
            ResourceCollection cachedCollection = SyncStoreManager.getManager().getSyncStore()
                    .readResourceCollection(path, objectClass, false);

            if (cachedCollection != null) {
                SyncStoreManager.getManager().getSyncStore().updateResourceCollection(collection);
                // when updating, delete the file associated with the cached collection
				CollectionHandler.deleteCachedCollectionFile(cachedCollection);
            }
            else {
                // otherwise create the collection in the store
                SyncStoreManager.getManager().getSyncStore().createResourceCollection(collection);
            }

            // Remove pending status of this collection
            CollectionHandler.removePendingCollection(path);

            storedCollectionCleared = true;
        }

        // The raw body is parsed on the lazy scheduler, and the parsed collection replaces this
        // one but keeps its cache file path. The write then restarts through schedule(). This run
        // writes no objects. A parse failure is logged and the write goes on with the objects
        // this collection already holds.
        if (collectionNeedsLazyDeserialization) {
            SynchronizerWorkerManager.getManager().getSynchronizerWorker().getLazyScheduler().schedule(new Runnable() {
                public void run() {
                    try
                    {
                        // lower the priority of this thread
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                        // The stored response bytes are decoded as UTF-8 and must hold a JSON
                        // object at the top level.
                        final String responseBody = new String(collection.getResponseData(), "UTF-8");
                        JSONObject json = (JSONObject) new JSONTokener(responseBody).nextValue();
                        String cachedFilePath = collection.getCacheFilePath();
                        collection  = StorageResourceHelper.createResourceCollectionFromJSon(baseUri, collection.getClass(),
                                objectClass, json, path, date, collection.getETag(), collection.getEntriesPropertyName(), response.getHeaders(), response);
                        collection.setCacheFilePath(cachedFilePath);
                        collectionNeedsLazyDeserialization = false;
                        schedule();
                    }
                    catch (Exception e)
                    {
                        if (Logger.isLoaggable(2))
                            Logger.error(TAG, "Exception performing operation!", e);
                        collectionNeedsLazyDeserialization = false;
                        schedule();
                    }
                }
            });
            // No reschedule here, because the lazy task calls schedule() once parsing ends,
            // whether it succeeds or fails.
            return;
        }

        final List cloudObjects = collection.getObjects();
        // Objects are taken from the end of the list, last first, and removed as they go; an empty
        // list ends this writer.
        for (int i = 0; i < BatchSize; i++) {
            if (cloudObjects.size() == 0) {
                if (Logger.isLoaggable(1))
                {
                    Logger.info(TAG, "Done updating SQL for collection: " + collection.getUri());
                }
                // Removing index 0 drops this writer's URI, since schedule() only ever runs the
                // processor of the head URI.
                processorQueue.remove(0);
                processors.remove(collection.getUri());
                break;
            } else {
                ResourceObject cloudObject = (ResourceObject) cloudObjects.get(cloudObjects.size() - 1);
                cloudObjects.remove(cloudObjects.size() - 1);
                // Tombstoned objects are skipped, neither written nor deleted.
                if (!cloudObject.isTombstone())
                {
                    ResourceObject cachedObject = SyncStoreManager.getManager().getSyncStore()
                            .readResourceObject(cloudObject.getUri(), objectClass);

                    handler.applyPolicyToResource(cloudObject, response, date);
                    if (cachedObject != null)
                    {
                        // cache entry is old
                        if (cachedObject.getLastSyncTime().before(cloudObject.getLastSyncTime()))
                        {
                            SyncStoreManager.getManager().getSyncStore().updateResourceObject(cloudObject,
                            		cloudObject.getUri(),path);
                        }
                        else
                        {
                            if (Logger.isLoaggable(1))
                            {
                                Logger.info(TAG, "Not updating as the store version is newer: " +
                                        cloudObject.getUri());
                            }
                        }
                    }
                    else
                    {
                        SyncStoreManager.getManager().getSyncStore().createResourceObject(cloudObject,
                        		cloudObject.getUri(),path);
                    }
                }
            }
        }

        // Rescheduling goes on while any writer is pending, including when this one just finished
        // and others wait behind it.
        if (processors.size() != 0)
            schedule();
    }

    private void schedule() {
        // Each run looks up the head URI afresh, so a processor swapped in by enqueue is the one
        // executed.
        SynchronizerWorkerManager.getManager().getSynchronizerWorker().getScheduler().schedule(new Runnable() {
            public void run() {
                try {
                    String uri = (String) processorQueue.get(0);
                    WriteCollectionToStoreProcessor processor = (WriteCollectionToStoreProcessor) processors.get(uri);
                    if (processor != null)
                        processor.execute();
                } catch (Exception e) {
                    if (Logger.isLoaggable(2))
                        Logger.error(TAG, "Exception performing operation!", e);
                    // The failed processor leaves the queue, so the ones behind it still run.
                    if (!processorQueue.isEmpty())
                        processors.remove(processorQueue.remove(0));
                    if (processors.size() != 0)
                        schedule();
                }
            }
        });
    }
}
