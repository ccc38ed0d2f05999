/*
 * Streams an upload request body without loading the file into memory. It reads a UTF-8 header
 * chunk that holds the item's JSON part and the file part's headers, then the raw file bytes, then
 * the closing boundary, one after another.
 */
package oracle.mobile.cloud.internal.processor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.mobile.cloud.files.ItemResource;

/**
 * A multipart/form-data body with boundary Sync123x: a part with the item's JSON, then a part with
 * the bytes of its upload file.
 */
public class FileMultiPartInputStream extends InputStream {

    private static final String BOUNDARY = "Sync123x";

    private final long fileSize;
    private final InputStream[] parts;
    private int current = 0;

    public FileMultiPartInputStream(ItemResource item) throws IOException {
        final File file = new File(item.getUploadFilePath());
        // Only the file's length, without the header and trailer bytes; File.length gives 0 for a
        // missing file, but the FileInputStream below then throws FileNotFoundException.
        fileSize = file.length();
        final String head = "--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"item\"\r\n"
                + "Content-Type: application/json\r\n\r\n"
                + item.getJson() + "\r\n"
                + "--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n";
        final String tail = "\r\n--" + BOUNDARY + "--\r\n";
        parts = new InputStream[] { new ByteArrayInputStream(head.getBytes("UTF-8")), new FileInputStream(file),
                new ByteArrayInputStream(tail.getBytes("UTF-8")) };
    }

    /** @return the size of the upload file */
    public long getFileSize() {
        return fileSize;
    }

    @Override
    public int read() throws IOException {
        // Each part is closed as soon as it is exhausted and the index moves on; once all three
        // are done, every later read returns -1. Only this single-byte read is overridden, so bulk
        // reads fall back to InputStream's byte-by-byte loop.
        while (current < parts.length) {
            final int b = parts[current].read();
            if (b != -1) {
                return b;
            }
            parts[current].close();
            current++;
        }
        return -1;
    }
}
