package oracle.mobile.cloud.internal.devicestate;

/**
 * Receives the device events that a PlatformObserver reports.
 */
public interface DeviceController {

    void onAppStateEvent(EventData data);

    void onBatteryChanged(EventData data);

    void onCallEvent(EventData data);

    void onCommEvent(EventData data);
}
