/*
 * Stores a downloaded file resource in the sync store unless the store was purged since the
 * handler's request. It lets the handler apply its policy to the resource first. It then creates
 * the entry when nothing is cached at path, or else updates it and deletes the file the earlier
 * entry pointed to.
 */
package oracle.mobile.cloud.internal.processor;

import java.io.File;
import java.util.Date;

import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.rest.Response;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;

/**
 * Writes a file resource to the store after the callback, as FileHandler does when not lazy: an
 * update removes the previously cached file.
 */
public class WriteFileToStoreProcessor extends AbstractProcessor {

    /**
     * Class name without the package prefix, used as the log tag.
     */
    private static String TAG = WriteFileToStoreProcessor.class.getName()
            .substring(WriteFileToStoreProcessor.class.getPackage().getName().length() + 1);

    private ResourceFile cloudObject;
    private String path;
    private Response response;
    private Date date;
    private FileHandler handler;

    public WriteFileToStoreProcessor(ResourceFile cloudObject, String path, Response response, Date date,
                                     FileHandler handler) {
        this.cloudObject = cloudObject;
        this.path = path;
        this.response = response;
        this.date = date;
        this.handler = handler;
    }

    @Override
    public void execute() throws Exception {
        // a purge after the request drops the write
        if (SyncStore.isDBGenerationChanged(handler.getDBGeneration()))
            return;

        final SyncStore store = SyncStoreManager.getManager().getSyncStore();
        handler.applyPolicyToResource(cloudObject, response, date);
        // The previous entry is read before the update so its file path is still known afterwards.
        final ResourceFile cachedObject = store.readFileResource(path);
        if (cachedObject == null) {
            store.createFileResource(cloudObject);
        } else {
            store.updateFileResource(cloudObject);
            final File oldFile = new File(cachedObject.getFilePath());
            // A file that can't be deleted is only logged, never thrown, so the store update
            // stands.
            if (oldFile.exists() && !oldFile.delete()) {
                if (Logger.isLoaggable(2))
                    Logger.error(TAG, oldFile.getName() + " is old but couldn't be deleted!");
            }
        }
    }
}
