/*
 * Holds the tenant, user name, password, app id and base URL that requests are built from, each
 * set once by the constructor and only read afterwards.
 */
package oracle.mobile.cloud.internal.auth;

/**
 * The credentials and service address that requests are sent with.
 */
public class Identity {

    private final String tenantName;
    private final String username;
    private final String password;
    private final String appId;
    /**
     * Empty or null user name, app id or tenant makes the processor leave out the matching header.
     */
    private final String baseURL;

    public Identity(String tenantName, String username, String password, String appId, String baseURL) {
        this.tenantName = tenantName;
        this.username = username;
        this.password = password;
        this.appId = appId;
        this.baseURL = baseURL;
    }

    public String getTenantName() {
        return tenantName;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * AbstractRestProcessor appends the request path to this value directly, with no separator
     * added between them.
     */
    public String getBaseURL() {
        return baseURL;
    }
}
