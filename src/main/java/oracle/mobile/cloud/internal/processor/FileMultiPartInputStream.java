package oracle.mobile.cloud.internal.processor;

import java.io.IOException;
import java.io.InputStream;

import oracle.mobile.cloud.files.ItemResource;

/**
 * A multipart/form-data body: the item's JSON, then its upload file.
 * Filled by the issue "Requests through the REST worker".
 */
public class FileMultiPartInputStream extends InputStream {

    private static final String TODO = "Requests through the REST worker";

    public FileMultiPartInputStream(ItemResource item) throws IOException {
        throw new UnsupportedOperationException(TODO);
    }

    public long getFileSize() {
        throw new UnsupportedOperationException(TODO);
    }

    @Override
    public int read() throws IOException {
        throw new UnsupportedOperationException(TODO);
    }
}
