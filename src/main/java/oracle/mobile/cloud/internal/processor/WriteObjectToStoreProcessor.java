package oracle.mobile.cloud.internal.processor;

import java.util.Date;

import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.rest.Response;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;

/**
 * Writes an object to the store after the callback, as ObjectHandler does when not lazy.
 */
@SuppressWarnings("rawtypes")
public class WriteObjectToStoreProcessor extends AbstractProcessor {

    private static String TAG = WriteObjectToStoreProcessor.class.getName()
            .substring(WriteObjectToStoreProcessor.class.getPackage().getName().length() + 1);

    private ResourceObject cloudObject;
    private String path;
    private Class objectClass;
    private Response response;
    private Date date;
    private ObjectHandler handler;

    public WriteObjectToStoreProcessor(ResourceObject cloudObject, String path, Class objectClass, Response response,
                                       Date date, ObjectHandler handler) {
        this.cloudObject = cloudObject;
        this.path = path;
        this.objectClass = objectClass;
        this.response = response;
        this.date = date;
        this.handler = handler;
    }

    public void enqueue() {
        SynchronizerWorkerManager.getManager().getSynchronizerWorker().getScheduler().schedule(new Runnable() {
            public void run() {
                try {
                    execute();
                } catch (Exception e) {
                    if (Logger.isLoaggable(2))
                        Logger.error(TAG, "Exception performing operation!", e);
                }
            }
        });
    }

    @Override
    public void execute() throws Exception {
        // a purge after the request drops the write
        if (SyncStore.isDBGenerationChanged(handler.getDBGeneration()))
            return;

        final SyncStore store = SyncStoreManager.getManager().getSyncStore();
        handler.applyPolicyToResource(cloudObject, response, date);
        if (store.readResourceObject(cloudObject.getUri(), objectClass) == null)
            store.createResourceObject(cloudObject, cloudObject.getUri());
        else
            store.updateResourceObject(cloudObject, cloudObject.getUri());

        if (store.readResourceCollection(path, cloudObject.getClass(), false) != null)
            store.updateResourceObject(cloudObject, cloudObject.getUri());
    }
}
