/*
 * Tracks device readings (connectivity, call state, battery level and charging) from incoming
 * events, and holds a named device state whose changes are pushed to registered listeners. The
 * readings live in static fields of a nested holder, so every reader in the process sees the same
 * values. Battery and call events update those readings first and are then forwarded to the state
 * object registered under the current state name. One instance, created lazily through a holder
 * class, serves as both the agent and the controller.
 */
package oracle.mobile.cloud.internal.devicestate;

import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.mobile.cloud.internal.concrete.Logger;

public class DeviceManager implements InternalStateAgent, DeviceStateAgent, DeviceController {

    @Override
    public synchronized void addStateChangeListener(OnDeviceChangeStateListener listener) {
        // Duplicates are not checked, so a listener added twice is notified twice on each change.
        mListeners.add(listener);
    }

    @Override
    public synchronized void removeStateChangeListener(OnDeviceChangeStateListener listener) {
        if (mListeners.contains(listener)) {
            // Only the first matching entry is removed, so a listener added twice stays registered
            // once.
            mListeners.remove(listener);
        }
    }

    @Override
    public void onAppStateEvent(EventData data) {
        updateAppStatus(data);

    }

    @Override
    public void onBatteryChanged(EventData data) {
        // Readings are stored before the event is forwarded, so any getter called while the
        // current state object handles it returns the new values.
        updateBatteryStatus(data);
        ((StateDeviceBase) this.mStates.get(this.mDevCurrState)).onBatteryChanged(data);
    }

    @Override
    public void onCallEvent(EventData data) {
        // The call state is stored first so the forwarded handler sees the new value through
        // callStatus().
        updateCallStatus(data);
        ((StateDeviceBase) this.mStates.get(this.mDevCurrState)).onCallEvent(data);

    }

    @Override
    public void onCommEvent(EventData data) {
        // When connected but neither the WiFi nor the 3G flag is set, no branch runs and the
        // previous status is kept.
        boolean isDisconnected = data.getBoolean("noConnectivity");
        boolean is3g = data.getBoolean("3G");
        boolean isWifi = data.getBoolean("WiFi");

        if (Logger.isLoaggable(0)) {
            Logger.debug(TAG, "Comm status isDisconnected " + isDisconnected + " isWifi " + isWifi
                    + " is3G " + is3g);
        }

        // 0 = offline, 1 = online over WiFi, 2 = online over 3G
        if (isDisconnected) {
            DeviceStatusData.mCommStatus = 0;
        } else if (isWifi) {
            DeviceStatusData.mCommStatus = 1;
        } else if (is3g) {
            DeviceStatusData.mCommStatus = 2;
        }

    }

    /**
     * The old name becomes the previous state before switching. The new name should be a key in
     * mStates (BUSY, CRITICAL or REGULAR), because battery and call events look up the state
     * object by it.
     */
    public synchronized void changeState(String newState) {
        if (Logger.isLoaggable(0)) {
            Logger.debug(TAG, "changeState new state " + newState + " oldState " + this.mDevCurrState);
        }
        this.mDevPrevState = this.mDevCurrState;
        this.mDevCurrState = newState;

        // Each listener gets its own event object carrying the previous and current names. The
        // loop runs under the same lock as add and remove, so the list cannot change during
        // notification.
        for (int i = 0; i < this.mListeners.size(); i++) {
            /*
             * notify listener
             */
            ((OnDeviceChangeStateListener) (this.mListeners.get(i)))
                    .onStateChange(new DeviceStateChangeEventData(this.mDevPrevState,
                            this.mDevCurrState, null));
        }
    }

    @Override
    public int commStatus() {
        return DeviceStatusData.mCommStatus;
    }

    @Override
    public int chargingStatus() {

        return DeviceStatusData.mChargingStatus;
    }

    @Override
    public float battetyLevel() {
        return DeviceStatusData.mBatteryLevel;
    }

    @Override
    public String callStatus() {
        return DeviceStatusData.mCallStatus;
    }

    @Override
    public String deviceState() {

        return mDevCurrState;

    }

    @Override
    public boolean isOffline() {
        if (DeviceStatusData.mCommStatus == -1) {
            checkCommStatus();
        }

        // Both 0 and -1 count as offline, while 1 (WiFi) or 2 (3G) returns false.
        return ((DeviceStatusData.mCommStatus == 0) || (DeviceStatusData.mCommStatus == -1));
    }

    private void checkCommStatus() {

        if (Logger.isLoaggable(0)) {
            Logger.debug(TAG, "checking comm status");
        }
    }

    // inner class to hold status data
    private static class DeviceStatusData {
        /**
         * Starts at 0, so isOffline reports true until a comm event reports WiFi or 3G.
         */
        public static int mCommStatus = 0; //the current comm status we have
        public static String mCallStatus = "IDLE";
        public static float mBatteryLevel = -1.0F;
        public static int mChargingStatus = BatteryManager.BATTERY_STATUS_NOT_CHARGING;
    }

    /**
     * Each of the three state objects is given this manager.
     */
    private DeviceManager() {
        // initialize the list of states
        this.mStates.put("BUSY", new StateBusy(this));
        this.mStates.put("CRITICAL", new StateCritical(this));
        this.mStates.put("REGULAR", new StateRegular(this));

    }

    static DeviceManager getManagerInstance() {
        // The holder class is initialized on the first call, and JVM class initialization
        // guarantees INSTANCE is created exactly once.
        return SingletonHolder.INSTANCE;
    }

    private List mListeners = new ArrayList<OnDeviceChangeStateListener>();

    /**
     * Keyed by the same state names that mDevCurrState holds.
     */
    private HashMap mStates = new HashMap<String, StateDeviceBase>();

    private static class SingletonHolder {
        public static final DeviceManager INSTANCE = new DeviceManager();
    }

    private void updateAppStatus(EventData data) {
    }


    /*
    returns a class that knows how to react to different device states
    Currently, it's a singleton.
     */
    public static DeviceStateAgent getAgent() {
        //returns device agent
        return DeviceManager.getManagerInstance();
    }

    /**
     * Returns the same instance as getAgent, viewed through the controller interface.
     */
    public static DeviceController getController() {
        return DeviceManager.getManagerInstance();
    }


    private static final String TAG = DeviceManager.class.getName().substring(
            DeviceManager.class.getPackage().getName().length() + 1);


    private String mDevCurrState = "REGULAR";
    private String mDevPrevState = "REGULAR";

    private void updateCallStatus(EventData data) {

        DeviceStatusData.mCallStatus = data.getString("STATE_KEY");

        if (Logger.isLoaggable(0)) {
            Logger.debug(TAG, "Call status updated " + DeviceStatusData.mCallStatus);
        }
    }

    private void updateBatteryStatus(EventData data) {

        int batteryLevel = data.getInt(BatteryManager.EXTRA_LEVEL);
        int batteryScale = data.getInt(BatteryManager.EXTRA_SCALE);
        // Stored as a fraction of the scale, e.g. level 45 with scale 100 gives 0.45.
        DeviceStatusData.mBatteryLevel = (float) batteryLevel / batteryScale;
        DeviceStatusData.mChargingStatus = data.getInt(BatteryManager.EXTRA_STATUS);

        if (Logger.isLoaggable(0)) {
            Logger.debug(TAG, "Battery status updated level " + DeviceStatusData.mBatteryLevel + " charging " + DeviceStatusData.mChargingStatus);
        }
    }

}
