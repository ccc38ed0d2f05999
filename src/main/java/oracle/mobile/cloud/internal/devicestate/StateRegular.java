package oracle.mobile.cloud.internal.devicestate;

import android.telephony.TelephonyManager;

/**
 * The regular state: a call makes the device busy, a low battery that is not charging makes it critical.
 */
public class StateRegular extends StateDeviceBase {

    public StateRegular(InternalStateAgent agent) {
        super(agent);
    }

    @Override
    public void onBatteryChanged(EventData data) {
        float level = batteryLevel(data);
        if (level >= 0 && level < CRITICAL_BATTERY_LEVEL && !isCharging(data)) {
            agent.changeState("CRITICAL");
        }
    }

    @Override
    public void onCallEvent(EventData data) {
        String state = data.getString("STATE_KEY");
        if (state != null && !TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            agent.changeState("BUSY");
        }
    }
}
