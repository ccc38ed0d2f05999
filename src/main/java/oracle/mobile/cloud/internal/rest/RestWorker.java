/*
 * Performs the HTTP exchange for the processors through one shared instance. sendRequest
 * configures an HttpURLConnection from the synchronizer settings and the given headers, and writes
 * a body for POST and PUT. It then collects the status and the first value of each header, and
 * routes the body to a store file, an in-memory stream or a string. Every call is counted in
 * running under the instance lock, which lets stop refuse new requests and, if asked, block until
 * those in flight finish.
 */
package oracle.mobile.cloud.internal.rest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.mobile.cloud.SynchronizerSettings;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.internal.processor.AbstractRestProcessor;
import oracle.mobile.cloud.internal.processor.RestProcessorCallback;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;

/**
 * Sends requests to the service on HttpURLConnection and reads the responses.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class RestWorker {

    private static String TAG = RestWorker.class.getName().substring(RestWorker.class.getPackage().getName().length() + 1);
    private static final RestWorker WORKER = new RestWorker();

    // Both fields are guarded by this instance's monitor; nothing in this class sets stopped back
    // to false, so a stop lasts for the life of the shared worker.
    private boolean stopped = false;
    private int running = 0;

    private RestWorker() {
    }

    public static RestWorker getWorker() {
        return WORKER;
    }

    public boolean getIsOffline() {
        return Platform.getInstance().isDeviceOffline();
    }

    /** Refuses later requests; with wait, waits for the running ones. */
    public synchronized void stop(boolean wait) {
        // An interrupt while waiting restores the thread's interrupt flag and returns early, while
        // requests may still be running.
        stopped = true;
        while (wait && running > 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Sends one request. A POST or PUT without a body stream gets its body from the callback's
     * onPopulateBodyStream. A 2xx body goes to the file the processor names for its content type
     * when it may be cached, else it stays in memory: as a stream when a file path was named, as
     * a string otherwise.
     */
    public Response sendRequest(String method, URL url, Map headers, InputStream body, long bodyLength,
                                boolean noCache, AbstractRestProcessor processor, RestProcessorCallback callback)
            throws Exception {
        // The stop check and the increment happen under one lock, so stop(true) cannot see zero
        // while a request it allowed is about to start.
        synchronized (this) {
            if (stopped) {
                throw new IOException("The REST worker is stopped");
            }
            running++;
        }
        HttpURLConnection connection = null;
        try {
            final SynchronizerSettings settings = SynchronizerWorkerManager.getManager().getSynchronizerWorker()
                    .getSettings();
            if (Logger.isLoaggable(0)) {
                Logger.debug(TAG, method + " " + url);
            }
            connection = (HttpURLConnection) url.openConnection();
            // The setting is in seconds, e.g. 30 becomes 30000 ms for both connect and read.
            connection.setConnectTimeout(settings.getNetworkTimeoutInterval() * 1000);
            connection.setReadTimeout(settings.getNetworkTimeoutInterval() * 1000);
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            // headers must be non-null, with String keys and values.
            final Iterator it = headers.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry entry = (Map.Entry) it.next();
                connection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
            }

            if (method.equals("POST") || method.equals("PUT")) {
                connection.setDoOutput(true);
                // A negative length leaves the connection in its default mode for the body.
                if (bodyLength >= 0) {
                    Platform.getInstance().setFixedLengthStreamingMode(connection, (int) bodyLength);
                }
                final OutputStream out = connection.getOutputStream();
                // A given stream is copied without progress reports and is closed by copy; a null
                // stream needs a non-null callback to write the body.
                if (body != null) {
                    copy(body, out, -1, null);
                } else {
                    callback.onPopulateBodyStream(out);
                }
                out.close();
            }

            // Reading the status completes the request and makes the response headers available.
            final int statusCode = connection.getResponseCode();
            final Map responseHeaders = new HashMap();
            final Iterator hit = connection.getHeaderFields().entrySet().iterator();
            while (hit.hasNext()) {
                final Map.Entry entry = (Map.Entry) hit.next();
                final List values = (List) entry.getValue();
                // Only the first value of each header is kept, and the null-keyed status line is
                // skipped.
                if (entry.getKey() != null && values != null && values.size() > 0) {
                    responseHeaders.put(entry.getKey(), values.get(0));
                }
            }

            // For 400 and above the error stream is used, which can be null; the null check below
            // covers that case.
            final InputStream in = (statusCode >= 400) ? connection.getErrorStream() : connection.getInputStream();
            String filePath = null;
            if (statusCode >= 200 && statusCode < 300) {
                filePath = processor.getFileStoragePath(connection.getContentType());
            }
            final long total = connection.getContentLengthLong();

            // An unknown content length (-1) passes the size check, so such a body is still
            // written to the store file.
            if (filePath != null && !noCache && total <= settings.getMaxCachedFileSize()) {
                final OutputStream out = SyncStoreManager.getManager().getSyncFileStore().openOutputStream(filePath);
                try {
                    copy(in, out, total, callback);
                } finally {
                    out.close();
                }
                return new Response(processor.getPath(), statusCode, responseHeaders, null, null, filePath);
            }

            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                // Progress is reported only when the processor named a file, that is, for a 2xx
                // body kept in memory because of noCache or its size.
                copy(in, out, total, (filePath != null) ? callback : null);
            }
            if (filePath != null) {
                // An empty body becomes a null stream rather than an empty one.
                final InputStream stream = (out.size() > 0) ? new ByteArrayInputStream(out.toByteArray()) : null;
                return new Response(processor.getPath(), statusCode, responseHeaders, null, stream, null);
            }
            return new Response(processor.getPath(), statusCode, responseHeaders, out.toString("UTF-8"), null, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Decrementing and notifying here wakes a stop(true) that is waiting for the last
            // request, including when the request threw.
            synchronized (this) {
                running--;
                notifyAll();
            }
        }
    }

    // Copies in 8 KB chunks, reporting the running byte count against total (which may be -1). It
    // closes in but leaves out to the caller.
    private void copy(InputStream in, OutputStream out, long total, RestProcessorCallback callback)
            throws IOException {
        final byte[] buffer = new byte[8192];
        long received = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            received += count;
            if (callback != null) {
                callback.onFileDownloadProgressUpdate(received, total);
            }
        }
        in.close();
    }
}
