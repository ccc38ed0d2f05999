package oracle.mobile.cloud.internal.devicestate;

/**
 * Lets a device state move the device to another state.
 */
public interface InternalStateAgent {

    void changeState(String newState);
}
