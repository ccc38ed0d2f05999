/*
 * Handles REST responses for a single JSON resource object of a given class. parseResponse parses
 * the body into a ResourceObject and keeps the raw JSON for two resource formats.
 * onRequestComplete then reconciles the result with the store by status code: 200 or 201 creates
 * or updates the entry keyed by the object's own URI (directly, or through
 * WriteObjectToStoreProcessor when lazyLoad is set), 304 serves and refreshes the cached copy, and
 * 404 deletes the entry for the request path.
 */
package oracle.mobile.cloud.internal.processor;

import java.util.Date;

import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncException;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.rest.Response;
import oracle.mobile.cloud.internal.rest.RestMethodResult;
import oracle.mobile.cloud.internal.storage.StorageResourceHelper;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Handler class for HTTP request/response for a single JSON resource object.
 *
 */
public final class ObjectHandler extends AbstractHandler {

    private static String TAG = ObjectHandler.class.getName()
            .substring(GetProcessor.class.getPackage().getName().length() + 1);

    /**
     * Class passed to every store read and to JSON conversion, so stored and parsed objects share
     * one type.
     */
    private Class objectClass;

    /**
     * @hide
     */
    boolean lazyLoad;

    public ObjectHandler(Identity identity, Class objectClass, String path, SyncPolicy policy, int method, boolean lazyLoad) {
        super(identity, path, policy, method);

        this.objectClass = objectClass;
        this.lazyLoad = lazyLoad;
    }

    /**
     * @hide
     */    
    @Override
    public SyncResource loadCachedResource() throws Exception {
        // Keyed by the request path, which can differ from the URI the object is later written
        // under.
        return SyncStoreManager.getManager().getSyncStore().readResourceObject(getPath(), objectClass);
    }

    /**
     * @hide
     */    
    @Override
    public void onRequestComplete(RestMethodResult result, Response response) throws Exception {
        Logger.debug(TAG, "Enter Object onRequestComplete");
        if (Logger.isLoaggable(0))
        {
            Logger.debug(TAG, "Enter Object onRequestComplete");
        }

        // cancelled request by db generation change
        if (SyncStore.isDBGenerationChanged(getDBGeneration())) {
            if (Logger.isLoaggable(1))
            {
                Logger.info(TAG, "Database generation changed OR database purged after your request. Your request's response is discarded.");
            }
            // Later branches test this replacement's status code instead of the server's.
            result = new RestMethodResult(new SyncException("Database generation changed OR database purged after your request. Your request's response is discarded."));
        }

        final Date date = new Date();

        // Read by request path before any write, so newLocalEntry reports whether an entry existed
        // beforehand.
        ResourceObject cachedObject = SyncStoreManager.getManager().getSyncStore()
                .readResourceObject(getPath(), objectClass);

        if (cachedObject != null)
        {
            result.setNewLocalEntry(false);
        }
        else
        {
            result.setNewLocalEntry(true);
        }

        if ((result.getStatusCode() == 200) || (result.getStatusCode() == 201)) {
            final ResourceObject cloudObject = (ResourceObject) result.getResource();
            if (cloudObject != null) {
                // Unlike the file handler, no file path is required; only the policy's noCache
                // flag stops the write, and the cache miss count below rises either way.
                if (!getPolicy().getNoCache())
                {
                    if (!lazyLoad)
                    {
                        applyPolicyToResource(cloudObject, response, date);

                        // The object is stored under its own URI, which may differ from the
                        // request path, so the create-or-update choice uses a fresh read by that
                        // URI rather than cachedObject.
                        cachedObject = SyncStoreManager.getManager().getSyncStore()
                                .readResourceObject(cloudObject.getUri(), objectClass);
                        if (cachedObject == null)
                        {
                            SyncStoreManager.getManager().getSyncStore()
                                    .createResourceObject(cloudObject, cloudObject.getUri());
                        }
                        else
                        {
                            SyncStoreManager.getManager().getSyncStore()
                                    .updateResourceObject(cloudObject, cloudObject.getUri());
                        }

                        // If a collection is cached for this path, update the object once more
                        final ResourceCollection cachedCollection = SyncStoreManager.getManager().getSyncStore()
                                .readResourceCollection(getPath(), cloudObject.getClass(), false);
                        if (cachedCollection != null)
                        {
                            SyncStoreManager.getManager().getSyncStore()
                                    .updateResourceObject(cloudObject, cloudObject.getUri());
                        }
                    }
                    else
                    {
                        if (Logger.isLoaggable(0))
                        {
                            Logger.debug(TAG, "Asynchrnously updating SQL...");
                        }

                        // The write is deferred to the processor along with this response and
                        // date; enqueue does not wait for it.
                        final WriteObjectToStoreProcessor writeProcessor = new WriteObjectToStoreProcessor(cloudObject, getPath(), objectClass, response, date, this);
                        writeProcessor.enqueue();
                    }
                }

                SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
            }
            else
            {
                // Reached only for getMethod() 4 with a 200 or 201 that carried no object.
                if (getMethod() == 4)
                {
                    // No object was returned.
                    // Delete cache that relates to this path, if any.
                    SyncStoreManager.getManager().getSyncStore().deleteResourceObject(getPath());
                }
            }
        } else
        {
            if (result.getStatusCode() == 304) {
                // A 304 becomes 200 and is answered from the cache; the resource is null if
                // nothing was cached.
                result.setStatusCode(200);

                result.setResource(cachedObject);

                // refresh the cached entry with the policy of this response
                if ((cachedObject != null) && (!getPolicy().getNoCache())) {
                    // The refreshed clone is written under its URI, while the result keeps the
                    // object as it was read.
                    final ResourceObject clonedObject = cachedObject.cloneForWrite();

                    applyPolicyToResource(clonedObject, response, date);

                    SyncStoreManager.getManager().getSyncStore()
                            .updateResourceObject(clonedObject, clonedObject.getUri());
                }
                SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
            } else if (result.getStatusCode() == 404) {
                SyncStoreManager.getManager().getSyncStore().deleteResourceObject(getPath());
            }
        }
    }
    /**
     * @hide
     */    
    @Override
    public SyncResource parseResponse(Response response) throws Exception {
        // The whole body is read as one string, and its top-level JSON value must be an object,
        // because the cast below throws for anything else.
        final String responseBody = response.getResponseString();

        // Resource object is Json. We need to keep it for later consumption
        final JSONObject json = (JSONObject) new JSONTokener(responseBody).nextValue();
        // Timestamp given to the resource built from the JSON.
        Date date = new Date();
        ResourceObject resourceObject = StorageResourceHelper.createResourceObjectFromJSon(getIdentity().getBaseURL(),
                objectClass, json, date, response);

        if (resourceObject instanceof JsonResourceObject)
        {
            // The raw body is kept only for JsonResourceObject results in the ADFbc or MCS
            // formats; other formats keep just the parsed object.
            if ((getResourceFormat() == ResourceFormat_ADFbc) || (getResourceFormat() == ResourceFormat_MCS))
                ((JsonResourceObject) resourceObject).setJson(responseBody);
        }

        return resourceObject;
    }    
}
