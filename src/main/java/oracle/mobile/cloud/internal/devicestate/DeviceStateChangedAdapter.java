/*
 * Implements the state-change listener with empty bodies, so a subclass overrides only the
 * callbacks it needs and the rest do nothing.
 */
package oracle.mobile.cloud.internal.devicestate;

public class DeviceStateChangedAdapter implements OnDeviceChangeStateListener {

	public void onStateChange(DeviceStateChangeEventData data) {
	}
	
	public void onBusyState(DeviceStateChangeEventData data) {
	}
	
	public void onCriticalState(DeviceStateChangeEventData data) {
	}
	
	public void onRegularState(DeviceStateChangeEventData data) {
	}
	
	public void onExcelentState(DeviceStateChangeEventData data) {
	}
}
