package oracle.mobile.cloud.internal.processor;

import java.io.OutputStream;

import oracle.mobile.cloud.internal.rest.RestMethodResult;

/**
 * Receives the result of a processor, download progress, and writes a request body on demand.
 */
public abstract class RestProcessorCallback {

    public abstract void onComplete(Object sender, RestMethodResult result);

    public void onFileDownloadProgressUpdate(long bytesReceived, long totalExpectedBytes) {
    }

    public void onPopulateBodyStream(OutputStream output) throws Exception {
    }
}
