/*
 * Caches file resources fetched over REST as files in a local folder, each with a store entry. The
 * constructor makes sure the cache folder exists. parseResponse turns a response into a
 * ResourceFile that either holds the streamed body or names a path picked by getFileStoragePath.
 * onRequestComplete then reconciles that result with the store by status code: 200 or 201 creates
 * or updates the entry (directly, or through WriteFileToStoreProcessor when lazyLoad is set), 304
 * serves and refreshes the cached copy, and 404 or 204 drop the entry and its file. The storage
 * path is memoized, so every call on one handler returns the same path.
 */
package oracle.mobile.cloud.internal.processor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import oracle.mobile.cloud.internal.ConfigurationHelper;
import oracle.mobile.cloud.internal.ResourceFile;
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

public final class FileHandler extends AbstractHandler {

    /**
     * Class name with the package prefix cut off; GetProcessor is used without an import, so it
     * sits in this package and the result is the simple class name.
     */
    private static String TAG = FileHandler.class.getName()
        .substring(GetProcessor.class.getPackage().getName().length()+1);

    /**
     * Cache folder from the sync file store. getFileStoragePath appends file names to it directly
     * with no separator, so the stored value must already end in one for files to land inside the
     * folder.
     */
    private String mFileStorageFolderPath = null;
    /**
     * Maps content types to file extensions. It is static, so one copy loaded from mime.properties
     * serves every instance, and it stays null until the first getFileStoragePath call.
     */
    private static ConfigurationHelper extensionMappings = null;
    /**
     * Path chosen by the first getFileStoragePath call; once set, it is returned for any later
     * content type.
     */
    private String mFilePath;

    /**
     * @hide
     */    
    boolean lazyLoad;

    /**
     * @hide
     */    
    public FileHandler(Identity identity, String path, SyncPolicy policy, int method, boolean lazyLoad) throws java.io.IOException
    {
        super(identity, path, policy, method);
        this.lazyLoad = lazyLoad;
        // The folder is created before it is recorded, so a constructor that returns normally has
        // a usable folder; otherwise the IOException from createFolderAtPath escapes.
        final String filePath = SyncStoreManager.getManager().getSyncFileStore().getFileCacheFolderPath();
        createFolderAtPath(filePath);
        this.mFileStorageFolderPath = filePath;
    }

    private void createFolderAtPath(String filePath) throws IOException {
        final File file = new File(filePath);
        // The result of mkdirs is ignored and the second isDirectory check decides, so an existing
        // folder passes and a path held by a regular file fails.
        if (!file.isDirectory())
            file.mkdirs();
        if (!file.isDirectory())
        {
            if (Logger.isLoaggable(2))
                Logger.error(TAG, "Unable to create the SyncFileFolder in " + filePath);
            throw new IOException("Unable to create the SyncFileFolder in " + filePath);
        }
    }

    /**
     * @hide
     */    
    @Override
    protected SyncResource loadCachedResource() throws Exception {
        // Keyed by the request path, the same key that onRequestComplete reads and deletes by.
        return SyncStoreManager.getManager().getSyncStore().readFileResource(getPath());
    }
    
    /**
     * @hide
     */    
    @Override
    public void onRequestComplete(RestMethodResult result, Response response) throws Exception {

        // cancelled request by db generation change
        if (SyncStore.isDBGenerationChanged(getDBGeneration()))
        {
            if (Logger.isLoaggable(2))
                Logger.error(TAG, "Database generation changed OR database purged after your request. Your request's response is discarded.");
            // The rest of the method runs on this replacement, so its status code rather than the
            // server's picks the branch below.
            result = new RestMethodResult(new SyncException("Database generation changed OR database purged after your request. Your request's response is discarded."));
        }
        
        // One timestamp shared by every policy application in this call.
        final Date date = new Date();
        
        // Read before any write, so newLocalEntry tells whether an entry existed before this
        // response.
        final ResourceFile cachedObject = SyncStoreManager.getManager().getSyncStore()
                .readFileResource(getPath());
        
        if (cachedObject != null) {
            result.setNewLocalEntry(false);
        } else {
            result.setNewLocalEntry(true);
        }

        if (Logger.isLoaggable(0))
            Logger.debug(TAG, "===onRequestComplete:" + result.getStatusCode());

        if ((result.getStatusCode() == 200) || (result.getStatusCode() == 201)) {
            final ResourceFile cloudObject = (ResourceFile) result.getResource();
            if (cloudObject != null) {
                // Nothing is stored when the policy forbids caching or the resource names no file,
                // yet the cache miss count below still rises.
                if ((!getPolicy().getNoCache()) && (cloudObject.getFilePath() != null) && cloudObject.getFilePath().length() != 0)
                {
                    if (!lazyLoad)
                    {
                        applyPolicyToResource(cloudObject, response, date);

                        if (cachedObject == null)
                            SyncStoreManager.getManager().getSyncStore().createFileResource(cloudObject);
                        else {
                            // The entry is updated to the new resource first, and then the file of
                            // the previous entry is removed; a failed delete is only logged and
                            // leaves that file on disk.
                            SyncStoreManager.getManager().getSyncStore().updateFileResource(cloudObject);
                            File oldFile = new File(cachedObject.getFilePath());
                            if (oldFile.exists()) {
                                if (oldFile.delete())
                                {
                                    if (Logger.isLoaggable(0))
                                        Logger.debug(TAG, oldFile.getName() + " is old and deleted!");
                                }
                                else
                                {
                                    if (Logger.isLoaggable(2))
                                        Logger.error(TAG, oldFile.getName() + " id old but couldn't be deleted!");
                                }
                            }
                        }                    
                    }
                    else
                    {
                        if (Logger.isLoaggable(0))
                            Logger.debug(TAG, "Asynchrnously updating SQL...");                        
                        // The store write is handed to the processor with this response and date;
                        // enqueue returns without waiting for it.
                        WriteFileToStoreProcessor writeProcessor = new WriteFileToStoreProcessor(cloudObject, getPath(), response, date, this);
                        writeProcessor.enqueue();
                    }
                }                
                SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
            } else {
                // Only when getMethod() is 4 and no resource came back is anything removed in this
                // branch.
                if (getMethod() == 4)
                {
                    // With a cached entry, its store row and recorded file are removed; without
                    // one, the row for the path and the file the response was saved to are removed
                    // instead.
                    if (cachedObject != null)
                    {
                        // delete the local copy
                        deleteFile(cachedObject);
                    }
                    else
                    {
                        // Delete the file the response was saved to
                        deleteFile(response.getSavedFilePath());
                    }
                }
            }
        } else {
            if (result.getStatusCode() == 304) {
                // A 304 is rewritten to 200 and answered from the cache; if nothing was cached,
                // the resource is set to null.
                result.setStatusCode(200);

                result.setResource(cachedObject);

                // refresh the cached entry with the policy of this response
                if ((cachedObject != null) && (!getPolicy().getNoCache())) {
                    // The clone is refreshed and written, while the result keeps the cached object
                    // as it was read.
                    final ResourceFile clonedObject = StorageResourceHelper.cloneResourceFileForWrite(cachedObject);

                    applyPolicyToResource(clonedObject, response, date);

                    SyncStoreManager.getManager().getSyncStore().updateFileResource(clonedObject);
                }
                SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
            } else {
                // deleteFile returns at once on a null entry, so a 404 or 204 with nothing cached
                // changes nothing; any other status leaves the store alone.
                if ((result.getStatusCode() == 404) || (result.getStatusCode() == 204)) {
                    deleteFile(cachedObject);
                }
            }
        }
    }

    /**
     * Removes the store entry by the handler's path, not by the object's URI, then the file named
     * by the entry; a failed file delete is only logged.
     */
    private void deleteFile(ResourceFile cachedObject) throws Exception {
        // return if resource object is null
        if(cachedObject == null) {
            return;
        }
        SyncStoreManager.getManager().getSyncStore().deleteFileResource(getPath());
        final File realFile = new File(cachedObject.getFilePath());
        if (realFile.delete())
        {
            if (Logger.isLoaggable(0))
                Logger.debug(TAG, realFile.getName() + " is deleted!");
        }
        else
        {
            if (Logger.isLoaggable(2))
                Logger.error(TAG, realFile.getName() + " couldn't be deleted!");
        }
    }
    /**
     * This variant, for a bare file path, removes the store entry for the handler's path even when
     * nothing was cached.
     */
    private void deleteFile(String path) throws Exception {
        SyncStoreManager.getManager().getSyncStore().deleteFileResource(getPath());
        final File realFile = new File(path);
        if (realFile.delete())
        {
            if (Logger.isLoaggable(0))
                Logger.debug(TAG, realFile.getName() + " is deleted!");
        }
        else
        {
            if (Logger.isLoaggable(2))
                Logger.error(TAG, realFile.getName() + " couldn't be deleted!");
        }
    }
    
    /**
     * @hide
     */    
    @Override
    public SyncResource parseResponse(Response response) throws Exception {
        final String contentType = getHeaderValue(response, "Content-Type");
        final String etag = getHeaderValue(response, "ETag");
        String location = getHeaderValue(response, "Location");
               
        // Location becomes a path relative to the identity's base URL; when it is absent or empty
        // afterwards, the request path is used instead.
        if (location != null)
            location = StorageResourceHelper.getPathFromLocation(getIdentity().getBaseURL(), location);
        if ((location == null) || (location.length() == 0))
            location = getPath();

        // Since getFileStoragePath is memoized, calling it here for the log and again below yields
        // the same path.
        if (response.getBodyStream() != null)
        {
            if (Logger.isLoaggable(0))
                Logger.debug(TAG, "File streamed with: etag: "+etag+ " content-type: "+contentType+" with location "+location);
        } else
        {
            if (Logger.isLoaggable(0))
                Logger.debug(TAG, "File saved in: "+getFileStoragePath(contentType)+" etag: "+etag+ " content-type: "+contentType+" with location "+location);
        }

        ResourceFile resourceFile;
        // Without a body stream, the ResourceFile names the storage path; with one, it holds the
        // stream instead.
        if (response.getBodyStream() == null)        
            resourceFile = new ResourceFile(location, contentType, getFileStoragePath(contentType), etag, new Date());
        else
            resourceFile = new ResourceFile(location, contentType, response.getBodyStream(), etag, new Date());

        StorageResourceHelper.copyHeadersToResource(response.getHeaders(), resourceFile);
        
        return resourceFile;
    }
    
    /**
     * @hide
     */   
    @Override
    public String getFileStoragePath(String contentType) {        
        if (mFilePath != null)
            return mFilePath;

        // Loaded once for the class; on an IOException the stack trace is printed and the mapping
        // stays null.
        if (extensionMappings == null)
        {
            InputStream is;
            try {
                // A relative resource name, so the file is looked up in this class's package.
                URL url = getClass().getResource("mime.properties");
                is = url.openStream();
                extensionMappings = new ConfigurationHelper(is);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // Content types with no mapping get the extension dat.
        final String extension = extensionMappings.getString(contentType, "dat");
        final String fileName = Platform.getInstance().getUniqueId();

        // The platform's unique id is the base name, and the path is taken at once if no such file
        // exists; for example, folder /cache/, id abc and a type mapped to jpg give
        // /cache/abc.jpg.
        mFilePath = mFileStorageFolderPath + fileName + "." + extension;
        if (!new File(mFilePath).exists())
            return mFilePath;
        
        // On a clash, a counter starting at 1 goes between the id and the extension, giving
        // /cache/abc1.jpg, then /cache/abc2.jpg, until the name is free. Only existence is checked
        // and no file is created here.
        int suffix = 1;
        do
        {
            mFilePath = mFileStorageFolderPath + fileName + suffix + "." + extension;
            suffix++;
        } while (new File(mFilePath).exists());
        
        return mFilePath;
    }            
}
