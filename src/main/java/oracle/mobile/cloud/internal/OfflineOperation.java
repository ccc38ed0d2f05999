package oracle.mobile.cloud.internal;

/**
 * An operation queued while offline.
 */
public interface OfflineOperation {
}
