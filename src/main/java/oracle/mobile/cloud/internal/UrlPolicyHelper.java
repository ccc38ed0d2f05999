package oracle.mobile.cloud.internal;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.mobile.cloud.internal.concrete.Logger;

/**
 * Finds the policy and the redirected address of a URL.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class UrlPolicyHelper {

    private static final String TAG = UrlPolicyHelper.class.getName().substring(UrlPolicyHelper.class.getPackage().getName().length() + 1);

    private String syncBaseUrl;
    private SyncPolicy defaultPolicy;
    /** URI pattern to SyncPolicy. */
    private Map policies = new LinkedHashMap();
    /** Redirect rules, each a { from, to } pair. */
    private List redirectRules = new ArrayList();
    /** The rule made for the sync base URL; its from follows setSyncBaseUrl. */
    private String[] syncBaseRule;

    public UrlPolicyHelper(String syncBaseUrl) {
        this.syncBaseUrl = syncBaseUrl;
    }

    public void setSyncBaseUrl(String syncBaseUrl) {
        this.syncBaseUrl = syncBaseUrl;
        if (syncBaseRule != null) {
            syncBaseRule[0] = syncBaseUrl;
        }
    }

    public void setDefaultPolicy(SyncPolicy policy) {
        defaultPolicy = policy;
    }

    /**
     * @param uriPattern scheme://authority/path; a trailing * matches any URL starting with what
     *                   comes before it
     */
    public void add(String uriPattern, SyncPolicy policy) {
        policies.put(uriPattern, policy);
    }

    /**
     * @return the policy of the longest pattern matching the URL without its query, else the
     *         default policy (may be null)
     */
    public SyncPolicy getPolicy(URL url) {
        String address = url.getProtocol() + "://" + url.getAuthority() + url.getPath();
        String best = null;
        for (Object key : policies.keySet()) {
            String pattern = (String) key;
            boolean matches;
            if (pattern.endsWith("*")) {
                matches = address.startsWith(pattern.substring(0, pattern.length() - 1));
            } else {
                matches = address.equals(pattern);
            }
            if (matches && (best == null || pattern.length() > best.length())) {
                best = pattern;
            }
        }
        if (best == null) {
            return defaultPolicy;
        }
        return (SyncPolicy) policies.get(best);
    }

    /**
     * Adds a rule, or updates the target of the rule with the same from.
     */
    public void addRedirectRule(URL from, String to) {
        String fromString = from.toString();
        for (int i = 0; i < redirectRules.size(); i++) {
            String[] rule = (String[]) redirectRules.get(i);
            if (rule[0].equals(fromString)) {
                rule[1] = to;
                return;
            }
        }
        String[] rule = new String[] { fromString, to };
        redirectRules.add(rule);
        if (fromString.equals(syncBaseUrl)) {
            syncBaseRule = rule;
        }
    }

    /**
     * @param baseURL the sync base URL, which the caller has already given to setSyncBaseUrl
     * @return the URL with the from part of the first matching rule replaced by its to, or the
     *         URL itself when no rule matches
     */
    public URL getRedirectedUrl(URL url, String baseURL) {
        String address = url.toString();
        for (int i = 0; i < redirectRules.size(); i++) {
            String[] rule = (String[]) redirectRules.get(i);
            if (rule[0] != null && address.startsWith(rule[0])) {
                try {
                    return new URL(rule[1] + address.substring(rule[0].length()));
                } catch (MalformedURLException e) {
                    if (Logger.isLoaggable(2)) {
                        Logger.error(TAG, "Invalid redirect of " + address + " to " + rule[1], e);
                    }
                    return url;
                }
            }
        }
        return url;
    }
}
