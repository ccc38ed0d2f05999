/*
 * A typed key/value bag for one device event, backed by a HashMap. Each read checks the stored
 * type, so a value put with another type reads like an absent key.
 */
package oracle.mobile.cloud.internal.devicestate;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of one device event, by key. An absent key reads as false, -1 or null.
 */
public class EventData {

    /**
     * Putting an existing key again replaces its value, even with a value of another type.
     */
    private final Map<String, Object> values = new HashMap<String, Object>();

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public boolean getBoolean(String key) {
        Object value = values.get(key);
        // A key that was put with putInt reads as false here, because only a Boolean matches.
        return value instanceof Boolean && (Boolean) value;
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public int getInt(String key) {
        Object value = values.get(key);
        // A stored -1 reads the same as a missing key. StateDeviceBase.batteryLevel treats any
        // negative level as unknown.
        return value instanceof Integer ? (Integer) value : -1;
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }
}
