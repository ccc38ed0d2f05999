package oracle.mobile.cloud.internal;

import java.io.OutputStream;

/**
 * Receives the outcome of a synchronizer request.
 */
public abstract class SynchronizerRequestCallback {

    /**
     * @param response a SyncResource, or the body string of an uncached pass-through call
     */
    public abstract void onSuccess(Object response, int statusCode);

    public abstract void onError(SyncError error);

    public void onFileDownloadProgressUpdate(long bytesReceived, long totalExpectedBytes) {
    }

    /**
     * Writes the request body of a pass-through call.
     */
    public void onPopulateBodyStream(OutputStream output) throws Exception {
    }
}
