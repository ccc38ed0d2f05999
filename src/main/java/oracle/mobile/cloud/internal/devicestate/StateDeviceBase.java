package oracle.mobile.cloud.internal.devicestate;

import android.os.BatteryManager;

/**
 * One device state. It reacts to battery and call events by moving the device to another state.
 */
public abstract class StateDeviceBase {

    /** Below this fraction of a full battery, a battery that is not charging is critical. */
    protected static final float CRITICAL_BATTERY_LEVEL = 0.15f;

    protected final InternalStateAgent agent;

    public StateDeviceBase(InternalStateAgent agent) {
        this.agent = agent;
    }

    public void onBatteryChanged(EventData data) {
    }

    public void onCallEvent(EventData data) {
    }

    protected boolean isCharging(EventData data) {
        return data.getInt(BatteryManager.EXTRA_STATUS) == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    /**
     * @return the battery level as a fraction of its scale, or -1 when the event does not tell it
     */
    protected float batteryLevel(EventData data) {
        int level = data.getInt(BatteryManager.EXTRA_LEVEL);
        int scale = data.getInt(BatteryManager.EXTRA_SCALE);
        if (scale <= 0 || level < 0) {
            return -1;
        }
        return (float) level / scale;
    }
}
