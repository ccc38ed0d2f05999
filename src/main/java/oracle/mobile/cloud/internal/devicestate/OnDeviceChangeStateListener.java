package oracle.mobile.cloud.internal.devicestate;

/**
 * Hears each change of the device state.
 */
public interface OnDeviceChangeStateListener {

    void onStateChange(DeviceStateChangeEventData data);
}
