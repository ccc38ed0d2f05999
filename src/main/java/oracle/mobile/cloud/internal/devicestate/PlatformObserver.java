package oracle.mobile.cloud.internal.devicestate;

/**
 * Observes the platform's device events.
 */
public interface PlatformObserver {

    void startListening();

    void stopListening();
}
