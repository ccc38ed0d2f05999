package oracle.mobile.cloud.internal;

/**
 * An error handed to SynchronizerRequestCallback.onError: the HTTP status (-1 when the request
 * failed before a response) and a message.
 */
public class SyncError {

    private final int statusCode;
    private final String message;

    public SyncError(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
