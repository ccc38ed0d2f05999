package oracle.mobile.cloud.internal.concrete;

/**
 * The interface for developers to implement the essential data required for MCS logic:
 * mbeVersion, mbeName, oAuthToken
 * <P>
 * These are necessary for the SDK to invoke MCS REST APIs
 */
public interface MCSHeaderHandler {
    
    /**
     * Get the OAuthToken that will be pushed into the http request header
     * @return  The token
     */
    public String getOAuthToken();
    
    
    
    /**
     * Get the mobile backend version that will be pushed into the http request header
     * @return  The version
     */
    public String getMBEVersion();
    
    
    /**
     *  Get the mobile backend name that will be pushed into the http request header
     * @return  The name
     */
    public String getMBEName();
}
