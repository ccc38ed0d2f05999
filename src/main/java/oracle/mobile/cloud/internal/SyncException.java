package oracle.mobile.cloud.internal;

/**
 * Unchecked exception raised by the sync client.
 */
public class SyncException extends RuntimeException {

    public SyncException(String message) {
        super(message);
    }

    public SyncException(Exception cause) {
        super(cause);
    }
}
