package oracle.mobile.cloud.internal.devicestate;

/**
 * Tells the device state and status, and keeps the listeners of state changes.
 */
public interface DeviceStateAgent {

    void addStateChangeListener(OnDeviceChangeStateListener listener);

    void removeStateChangeListener(OnDeviceChangeStateListener listener);

    /** @return 0 offline, 1 WiFi, 2 3G */
    int commStatus();

    int chargingStatus();

    /** @return the battery level as a fraction of its scale */
    float battetyLevel();

    String callStatus();

    String deviceState();

    boolean isOffline();
}
