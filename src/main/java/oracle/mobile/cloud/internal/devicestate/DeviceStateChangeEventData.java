package oracle.mobile.cloud.internal.devicestate;

/**
 * A change of the device state: the previous and the new state, and the event's data if any.
 */
public class DeviceStateChangeEventData {

    private final String previousState;
    private final String currentState;
    private final EventData data;

    public DeviceStateChangeEventData(String previousState, String currentState, EventData data) {
        this.previousState = previousState;
        this.currentState = currentState;
        this.data = data;
    }

    public String getPreviousState() {
        return previousState;
    }

    public String getCurrentState() {
        return currentState;
    }

    public EventData getData() {
        return data;
    }
}
