package oracle.mobile.cloud.internal;

import java.net.URL;

/**
 * Finds the policy and the redirected address of a URL. Filled by the issue "Settings files and URL policies".
 */
public class UrlPolicyHelper {

    private static final String TODO = "Settings files and URL policies";

    public UrlPolicyHelper(String syncBaseUrl) {
    }

    public void setSyncBaseUrl(String syncBaseUrl) {
        throw new UnsupportedOperationException(TODO);
    }

    public void setDefaultPolicy(SyncPolicy policy) {
        throw new UnsupportedOperationException(TODO);
    }

    public void add(String uriPattern, SyncPolicy policy) {
        throw new UnsupportedOperationException(TODO);
    }

    public SyncPolicy getPolicy(URL url) {
        throw new UnsupportedOperationException(TODO);
    }

    public void addRedirectRule(URL from, String to) {
        throw new UnsupportedOperationException(TODO);
    }

    public URL getRedirectedUrl(URL url, String baseURL) {
        throw new UnsupportedOperationException(TODO);
    }
}
