package oracle.mobile.cloud.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.concrete.XmlNode;

/**
 * Reads the values of a Settings element: simple values from its child elements, the
 * DefaultPolicy element and the ServerGroup elements with their PathPolicy rules.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ConfigFileHelper {

    private static final String TAG = ConfigFileHelper.class.getName().substring(ConfigFileHelper.class.getPackage().getName().length() + 1);

    private XmlNode root;
    /**
     * Read once, so that a change made through setBasrUri is seen by later getServerGroups calls.
     */
    private List serverGroups = new ArrayList();

    public ConfigFileHelper(XmlNode root) {
        this.root = root;
        List nodes = root.getChildren("ServerGroup");
        for (int i = 0; i < nodes.size(); i++) {
            serverGroups.add(new ServerGroup((XmlNode) nodes.get(i)));
        }
    }

    /**
     * A NumberFormatException from a value that is not a number reaches the caller.
     */
    public int getInt(String key, int defaultValue) {
        String value = getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        return Integer.parseInt(value);
    }

    public long getLong(String key, long defaultValue) {
        String value = getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        return Long.parseLong(value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        return Boolean.valueOf(value).booleanValue();
    }

    /**
     * @return the trimmed text of the child element named key, or defaultValue when there is none
     */
    public String getString(String key, String defaultValue) {
        XmlNode node = root.getChild(key);
        if (node == null) {
            return defaultValue;
        }
        return node.getText().trim();
    }

    /**
     * @return the policy of the DefaultPolicy element, or null when there is none
     */
    public SyncPolicy getDefaultPolicy() {
        XmlNode node = root.getChild("DefaultPolicy");
        if (node == null) {
            return null;
        }
        return readPolicy(node);
    }

    public List getServerGroups() {
        return serverGroups;
    }

    public ServerGroup getServerGroup(String name) {
        for (int i = 0; i < serverGroups.size(); i++) {
            ServerGroup group = (ServerGroup) serverGroups.get(i);
            if (name.equals(group.getName())) {
                return group;
            }
        }
        return null;
    }

    /**
     * Builds a policy from the child elements of a policy element. An absent field, or one whose
     * value cannot be read (logged), keeps the SyncPolicy default.
     */
    private static SyncPolicy readPolicy(XmlNode node) {
        Map map = node.getMap();
        SyncPolicy policy = new SyncPolicy();
        policy.setFetchPolicy((int) readValue(map, "FetchPolicy", policy.getFetchPolicy()));
        policy.setExpirationPolicy((int) readValue(map, "ExpirationPolicy", policy.getExpirationPolicy()));
        policy.setExpireAfter(readValue(map, "ExpireAfter", policy.getExpireAfter()));
        policy.setEvictionPolicy((int) readValue(map, "EvictionPolicy", policy.getEvictionPolicy()));
        if (map.containsKey("NoCache")) {
            policy.setNoCache(Boolean.valueOf(((String) map.get("NoCache")).trim()).booleanValue());
        }
        return policy;
    }

    /**
     * @return the number, or the value of the SyncPolicy constant of that name, given for key
     */
    private static long readValue(Map map, String key, long defaultValue) {
        String value = (String) map.get(key);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim();
        try {
            if (key.equals("ExpireAfter")) {
                return Long.parseLong(value);
            }
            return SyncPolicy.class.getField(value).getInt(null);
        } catch (Exception e) {
            if (Logger.isLoaggable(2)) {
                Logger.error(TAG, "Invalid " + key + " value: " + value);
            }
            return defaultValue;
        }
    }

    /**
     * A ServerGroup element: a name, a base URI, an optional redirect URL and path policies.
     */
    public static class ServerGroup {

        private String name;
        private String baseUri;
        private String redirectUrl;
        private List policies = new ArrayList();

        private ServerGroup(XmlNode node) {
            name = node.getAttributeValue("name");
            baseUri = node.getAttributeValue("baseUri");
            redirectUrl = node.getAttributeValue("redirectUrl");
            List nodes = node.getChildren("PathPolicy");
            for (int i = 0; i < nodes.size(); i++) {
                XmlNode policyNode = (XmlNode) nodes.get(i);
                policies.add(new PathPolicy(policyNode.getAttributeValue("path"), readPolicy(policyNode)));
            }
        }

        public String getName() {
            return name;
        }

        public String getBasrUri() {
            return baseUri;
        }

        public void setBasrUri(String baseUri) {
            this.baseUri = baseUri;
        }

        public boolean needRedirect() {
            return redirectUrl != null && redirectUrl.length() > 0;
        }

        public String getRedirectUrl() {
            return redirectUrl;
        }

        public List getPolicies() {
            return policies;
        }
    }

    /**
     * A PathPolicy element: a path pattern and its policy.
     */
    public static class PathPolicy {

        private String pathPattern;
        private SyncPolicy policy;

        private PathPolicy(String pathPattern, SyncPolicy policy) {
            this.pathPattern = pathPattern;
            this.policy = policy;
        }

        public String getPathPattern() {
            return pathPattern;
        }

        public SyncPolicy getPolicy() {
            return policy;
        }
    }
}
