package oracle.mobile.cloud.internal.devicestate;

import android.telephony.TelephonyManager;

/**
 * The busy state, during a call: the end of the call makes the device regular again.
 */
public class StateBusy extends StateDeviceBase {

    public StateBusy(InternalStateAgent agent) {
        super(agent);
    }

    @Override
    public void onCallEvent(EventData data) {
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(data.getString("STATE_KEY"))) {
            agent.changeState("REGULAR");
        }
    }
}
