package oracle.mobile.cloud.internal.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The folder of cached files. Filled by the issue "Cache store, purge and encryption".
 */
public class SyncFileStore {

    private static final String TODO = "Cache store, purge and encryption";

    /** @return the settings' file storage folder, else the app folder plus /SyncFiles, ending in / */
    public String getFileCacheFolderPath() throws IOException {
        throw new UnsupportedOperationException(TODO);
    }

    /** Evicts file resources, least recently synced first, until the files fit the max cache size. */
    public void checkCacheSize() {
        throw new UnsupportedOperationException(TODO);
    }

    public OutputStream openOutputStream(String path) throws IOException {
        throw new UnsupportedOperationException(TODO);
    }

    public InputStream openInputStream(String path) throws IOException {
        throw new UnsupportedOperationException(TODO);
    }
}
