package oracle.mobile.cloud.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import oracle.mobile.cloud.internal.storage.SyncStoreManager;

/**
 * A file resource: saved under the file cache folder, or carried as a stream when it is not cached.
 */
public class ResourceFile extends SyncResource {

    private String contentType;
    private String filePath;
    private InputStream inputStream;

    public ResourceFile(String uri, String contentType, String filePath, String eTag, Date syncTime) {
        setUri(uri);
        this.contentType = contentType;
        this.filePath = filePath;
        setETag(eTag);
        setLastSyncTime(syncTime);
    }

    public ResourceFile(String uri, String contentType, InputStream inputStream, String eTag, Date syncTime) {
        setUri(uri);
        this.contentType = contentType;
        this.inputStream = inputStream;
        setETag(eTag);
        setLastSyncTime(syncTime);
    }

    public String getContentType() {
        return contentType;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * @return the carried stream, or the saved file, decrypted when encryption is on
     */
    public InputStream getInputStream() throws IOException {
        if (inputStream != null) {
            return inputStream;
        }
        return SyncStoreManager.getManager().getSyncFileStore().openInputStream(filePath);
    }
}
