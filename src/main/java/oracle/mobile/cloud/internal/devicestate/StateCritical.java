package oracle.mobile.cloud.internal.devicestate;

/**
 * The critical state, on a low battery: charging, or a battery back at 15% or more, makes the
 * device regular again.
 */
public class StateCritical extends StateDeviceBase {

    public StateCritical(InternalStateAgent agent) {
        super(agent);
    }

    @Override
    public void onBatteryChanged(EventData data) {
        if (isCharging(data) || batteryLevel(data) >= CRITICAL_BATTERY_LEVEL) {
            agent.changeState("REGULAR");
        }
    }
}
