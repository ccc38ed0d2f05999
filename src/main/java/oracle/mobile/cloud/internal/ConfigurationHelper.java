/*
 * Loads properties once, at construction, and answers string lookups with a fallback default.
 */
package oracle.mobile.cloud.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Key-value settings loaded from a properties stream.
 */
public class ConfigurationHelper {

    private final Properties properties = new Properties();

    public ConfigurationHelper(InputStream input) throws IOException {
        try {
            // The stream is closed even when loading fails; an IOException reaches the caller.
            properties.load(input);
        } finally {
            input.close();
        }
    }

    public String getString(String key, String defaultValue) {
        // A null key would make Properties.getProperty throw, so it yields the default.
        if (key == null) {
            return defaultValue;
        }
        return properties.getProperty(key, defaultValue);
    }
}
