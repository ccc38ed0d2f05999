package oracle.mobile.cloud.internal;

import java.util.List;

import oracle.mobile.cloud.internal.concrete.XmlNode;

/**
 * Reads the values of a Settings element. Filled by the issue "Settings files and URL policies".
 */
@SuppressWarnings("rawtypes")
public class ConfigFileHelper {

    private static final String TODO = "Settings files and URL policies";

    public ConfigFileHelper(XmlNode root) {
    }

    public int getInt(String key, int defaultValue) {
        throw new UnsupportedOperationException(TODO);
    }

    public long getLong(String key, long defaultValue) {
        throw new UnsupportedOperationException(TODO);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        throw new UnsupportedOperationException(TODO);
    }

    public String getString(String key, String defaultValue) {
        throw new UnsupportedOperationException(TODO);
    }

    public SyncPolicy getDefaultPolicy() {
        throw new UnsupportedOperationException(TODO);
    }

    public List getServerGroups() {
        throw new UnsupportedOperationException(TODO);
    }

    public ServerGroup getServerGroup(String name) {
        throw new UnsupportedOperationException(TODO);
    }

    /**
     * A ServerGroup element: a name, a base URI, an optional redirect URL and path policies.
     */
    public static class ServerGroup {

        public String getName() {
            throw new UnsupportedOperationException(TODO);
        }

        public String getBasrUri() {
            throw new UnsupportedOperationException(TODO);
        }

        public void setBasrUri(String baseUri) {
            throw new UnsupportedOperationException(TODO);
        }

        public boolean needRedirect() {
            throw new UnsupportedOperationException(TODO);
        }

        public String getRedirectUrl() {
            throw new UnsupportedOperationException(TODO);
        }

        public List getPolicies() {
            throw new UnsupportedOperationException(TODO);
        }
    }

    /**
     * A PathPolicy element: a path pattern and its policy.
     */
    public static class PathPolicy {

        public String getPathPattern() {
            throw new UnsupportedOperationException(TODO);
        }

        public SyncPolicy getPolicy() {
            throw new UnsupportedOperationException(TODO);
        }
    }
}
