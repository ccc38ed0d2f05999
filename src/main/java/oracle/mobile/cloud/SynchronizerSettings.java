package oracle.mobile.cloud;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.mobile.cloud.internal.ConfigFileHelper;
import oracle.mobile.cloud.internal.SyncException;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.UrlPolicyHelper;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.maf.SyncCacheLifeCycleListener;

/**
 * Class to manage the settings required to configure the Oracle Synchronization manager instance.
 *
 */
@SuppressWarnings("unchecked")
public final class SynchronizerSettings {


    /**
     * Value indicating that this instance will not be used to synchronize to an Oracle MCS resource collection or object.
     */
    public static final int PERIODIC_REFRESH_POLICY_REFRESH_NONE = 1;
    /**
     * Value indicating that this instance will be used to synchronize to an Oracle MCS resource collection or object but will not synchronize with MCS except when SyncCacheManager#refreshCachedObjects is called.
     */
    public static final int PERIODIC_REFRESH_POLICY_REFRESH_EXPIRED_ITEM_ON_START_UP = 2;
    /**
     * Value indicating that this instance will be used to synchronize to an Oracle MCS resource collection or object and will synchronize changes with MCS periodically according to SynchronizerSettings#getRefreshInterval.
     */
    public static final int PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS = 3;

    private String baseURL; // Enterprise Server base URL.
    private String appId; // MCS mobilebackend id
    private String tenantName;
    private String username;
    private String password; // MCS password
    private boolean purgeStorage = false;
    private boolean lazyPersistence = true;
    private int refreshPolicy = PERIODIC_REFRESH_POLICY_REFRESH_NONE;
    /**
     * In seconds. The default of 60 stays above the 30-second floor that setRefreshInterval
     * enforces.
     */
    private int refreshInterval = 60;
    private int minRefreshInterval = 30;	// sec
    private int networkTimeoutInterval = 30;	// sec

    private SyncCacheLifeCycleListener synchronizerCallback;
    /**
     * The getters return these sets directly, so callers register classes by adding to them. They
     * are never null.
     */
    private Set resourceObjects = new HashSet();
    private Set resourceCollections = new HashSet();

    /**
     * Computed in int arithmetic before widening to long: 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    private long maxCachedFileSize = 50 * 1024 * 1024; // 50MB
    /**
     * 500 * 1024 * 1024 = 524,288,000 still fits in an int; a product above 2,147,483,647 would
     * overflow before being widened.
     */
    private long maxCacheSize = 500 * 1024 * 1024; // 500MB

    private String dbStorageFolderPath;
    private String fileStorageFolderPath;
    
    // Policy configuration
    private UrlPolicyHelper urlPolicyHelper;
    private ConfigFileHelper configFile;
    /**
     * Static table of { key, field, setter[, parameter type] } entries, shared by all instances
     * and filled by importSettingsFromFile.
     */
    private static ArrayList fields;
    private static HashMap policyDictionary;

    private boolean enableEncryption = false;
    private String fileEncryptionKey = "<FILE_ENCRYPTION_KEY>";
    
    
    // The following defines which persistence providers are enabled.
    private static ArrayList persistenceProviders;
    /**
     * Strips the package name and its dot from the class name, leaving "SynchronizerSettings". The
     * package "oracle.mobile.cloud" is 19 characters long, so the substring starts at index 20.
     */
    private static String TAG = SynchronizerSettings.class.getName().substring(SynchronizerSettings.class.getPackage().getName().length() + 1);


    /**
     * Class constructor.
     *
     * @param baseURL    URL to the Enterprise Server.
     * @param appId      Application id.
     * @param tenantName name of tenant
     * @param username   Username to authenticate with the Enterprise Server.
     * @param password   Password to authenticate with the Enterprise Server.
     */
    public SynchronizerSettings(String baseURL, String appId, String tenantName, String username, String password)
    {
        // Validate this information.
        if ((baseURL == null) || (baseURL.length() == 0))
        {
            throw new IllegalArgumentException("baseURL must be specified");
        }
        if ((appId == null) || (appId.length() == 0))
        {
            throw new IllegalArgumentException("appId must be specified");
        }
        if ((tenantName == null) || (tenantName.length() == 0))
        {
            throw new IllegalArgumentException("tenantName must be specified");
        }
        if ((username == null) || (username.length() == 0))
        {
            throw new IllegalArgumentException("username must be specified");
        }
        if ((password == null) || (password.length() == 0))
        {
            throw new IllegalArgumentException("password must be specified");
        }

        this.appId = appId;
        setBaseURL(baseURL);
        this.tenantName = tenantName;
        this.username = username;
        this.password = password;
    }

    /**
     * Class constructor.
     *
     * @param baseURL URL to the backend.
     * @param appId   Application id.
     */
    public SynchronizerSettings(String baseURL, String appId)
    {
        // Validate this information.
        if ((baseURL == null) || (baseURL.length() == 0))
        {
            throw new IllegalArgumentException("baseURL must be specified");
        }
        if ((appId == null) || (appId.length() == 0))
        {
            throw new IllegalArgumentException("appId must be specified");
        }

        this.appId = appId;
        // As above, setBaseURL runs after appId is stored so that a SyncAppKey in baseURL
        // overrides the appId argument.
        setBaseURL(baseURL);
        // This constructor stores empty strings, not null, for the missing credentials.
        this.tenantName = "";
        this.username = "";
        this.password = "";
    }

    /**
     * Class constructor.
     * @param filePath   Settings information is read from config file; the file path must be in the platform's local file system.
     * @throws java.io.IOException File not found.
     */
    public SynchronizerSettings(String filePath) throws IOException
    {
        final File f = new File(filePath);
        final URL myUrl = f.toURL();
        // A missing file surfaces as an IOException from openStream before any setting is read.
        final InputStream input = myUrl.openStream();
        importSettingsFromFile(input);
        
    }
    
    /**
     * Class constructor.
     * @param inputStream InputStream of settings xml resource.
     * @throws IOException
     */
    public SynchronizerSettings(InputStream inputStream) throws IOException
    {
        // Without a BaseUri or AppId key in the file, baseURL and appId stay null. tenantName,
        // username and password always stay null with this constructor.
        importSettingsFromFile(inputStream);
        
    }
    
    /**
     * Class constructor.
     * @param baseURL URL to the backend.
     * @param appId   Application id; null is stored as an empty string.
     * @param inputStream InputStream of settings xml resource.
     * @throws IOException
     */
    public SynchronizerSettings(String baseURL, String appId, InputStream inputStream) throws IOException
    {
        // Validate this information.
        if ((baseURL == null) || (baseURL.length() == 0))
        {
            throw new IllegalArgumentException("baseURL must be specified");
        }
        // An empty appId is accepted here; a SyncAppKey in baseURL or an AppId key in the file can
        // fill it in.
        if (appId == null)
        {
            this.appId = "";
        }
        else{
            this.appId = appId;
        }
        // Runs after appId is set so that a SyncAppKey in the URL wins. The settings file read
        // next can override both through its BaseUri and AppId keys.
        setBaseURL(baseURL);
        this.tenantName = "";
        this.username = "";
        this.password = "";
       
        importSettingsFromFile(inputStream);
    }
    
    /**
     * Applies each table entry by reflection through its setter, so file values pass the same
     * checks as direct calls. A key that fails is logged and skipped while the others still load.
     * The URL policy rules are then built from the server groups.
     */
    private void importSettingsFromFile(final InputStream input) throws MalformedURLException{
        // The table is shared by every instance and is rebuilt whenever it is null or does not
        // hold 10 entries.
        if(fields == null || fields.size() != 10){
        	fields = new ArrayList();

        	try
        	{
        		// Each entry: { settings key, field name, setter name, optional setter parameter type }
        		fields.add(new Object[] { "BaseUri", "baseURL", "setBaseURL" }); // Enterprise Server Base URL
        		fields.add(new Object[] { "AppId", "appId", "setAppId" });  // Application id
        		// The fourth element makes the loop look up a setter that takes a String instead
        		// of the field's int type, because the file names the policy rather than giving
        		// its number.
        		fields.add(new Object[] { "RefreshPolicy", "refreshPolicy", "setRefreshPolicyFromString", String.class }); // Refresh Policy
        		fields.add(new Object[] { "RefreshInterval", "refreshInterval", "setRefreshInterval" }); // Refresh interval in seconds. Refresh interval can not smaller than 30 seconds (default:60sec)
        		fields.add(new Object[] { "LazyPersistence", "lazyPersistence", "setLazyPersistence" }); // Lazy persistence
        		fields.add(new Object[] { "NetworkTimeoutInterval", "networkTimeoutInterval", "setNetworkTimeoutInterval" }); // Network timeout interval in seconds
        		// This entry must stay after AppId. setMaxCachedFileSize requires a non-empty
        		// appId outside MCS mode, and the loop calls it even when the key is absent, so an
        		// AppId from the file has to be loaded first.
        		fields.add(new Object[] { "MaxCachedFileSize", "maxCachedFileSize", "setMaxCachedFileSize" }); // Max cached file size in bytes (default:50 MB)
        		fields.add(new Object[] { "MaxCacheSize", "maxCacheSize", "setMaxCacheSize" }); // Max cache size in bytes (default:500 MB)
        		fields.add(new Object[] { "DbStorageFolderPath", "dbStorageFolderPath", "setDbStorageFolderPath" }); // Database Storage Folder Path
        		fields.add(new Object[] { "FileStorageFolderPath", "fileStorageFolderPath", "setFileStorageFolderPath" }); // Filesystem Storage Folder Path
        		fields.add(new Object[] { "EnableEncryption", "enableEncryption", "setEnableEncryption" }); // Enable Encryption
        	} catch (Exception e)
        	{
        		if(Logger.isLoaggable(0)){
        			Logger.debug(TAG, "SynchronizerSettings.fields init exception: " + e);
        		}
        	}
        }

        // Load the configuration file.
        configFile = Platform.getInstance().loadXML(input, "Settings");
        // When no Settings section is parsed, the method returns before urlPolicyHelper is
        // created. getSyncPolicyForUrl then returns a default SyncPolicy and getRedirectedUrl
        // returns null.
        if (configFile == null)
        {
        	return;
        }

        // Read in the values for each of the fields.
        for (int x = 0; x < fields.size(); x++)
        {
        	final Object[] values = (Object[]) fields.get(x);
        	final String key = (String) values[0];                       // Key name
        	final String variableName = (String) values[1];                  // Variable name
        	final String setterName = (String) values[2];                    // Setter method name
        	Field field = null;
        	Method method = null;
        	Class type = null;
        	// Any fourth element switches the type to String, whatever that element's value is.
        	if (values.length > 3){
        		type = String.class;
        	}

        	// Discover the data type.
        	try
        	{
        		// Field names must match the declarations exactly. A renamed field fails this
        		// lookup, and that key is skipped with only a log entry.
        		field = SynchronizerSettings.class.getDeclaredField(variableName); // get fields via Reflection

        		if (type == null){
        			type = field.getType();
        		}

        		// The setter must be declared in this class with exactly the field's primitive
        		// type (long for maxCacheSize, not Long). Private setters such as setAppId are
        		// found and invoked because the call comes from this class.
        		method = SynchronizerSettings.class.getDeclaredMethod(setterName, new Class[] { type });
        	}
        	catch (final Exception e)
        	{
        		e.printStackTrace();
        		if(Logger.isLoaggable(2)){
        			Logger.error(TAG,"Settings File field Exception:"+e);
        		}
        	}

        	if ((type == null) || (method == null) || (field == null))
        	{
        		if(Logger.isLoaggable(2)){
        			Logger.error(TAG,"Settings File field/method/type null");
        		}
        		continue;
        	}

        	// Handle the supported datatypes.
        	if (type.equals(int.class)) // int field, e.g., refresh_interval
        	{
        		try
        		{
        			// The current field value is the fallback, so an absent key re-applies the
        			// existing value through the setter, and the setter's checks still run.
        			final int value = configFile.getInt(key, field.getInt(this));
        			// File values go through setter validation. A RefreshInterval of 10 makes
        			// setRefreshInterval throw; invoke wraps that exception, it is logged, and
        			// refreshInterval keeps 60.
        			method.invoke(this, new Object[] { new Integer(value) }); // Wrapper class
        		}
        		catch (final Exception e)
        		{
        			if(Logger.isLoaggable(2)){
        				Logger.error(TAG,"Settings File int Exception:"+e);
        			}
        		}
        	}
        	else if (type.equals(long.class))
        	{
        		try
        		{
        			// A MaxCacheSize outside setMaxCacheSize's range is logged, and the previous
        			// value (500 MB by default) is kept.
        			final long value = configFile.getLong(key, field.getLong(this));
        			method.invoke(this, new Object[] { new Long(value) }); // Wrapper class
        		}
        		catch (final Exception e)
        		{
        			if(Logger.isLoaggable(2)){
        				Logger.error(TAG,"Settings File long Exception:"+e);
        			}
        		}
        	}
        	else if (type.equals(boolean.class))
        	{
        		try
        		{
        			final boolean value = configFile.getBoolean(key, field.getBoolean(this));
        			method.invoke(this, new Object[] { new Boolean(value) }); // Wrapper class
        		}
        		catch (final Exception e)
        		{
        			if(Logger.isLoaggable(2)){
        				Logger.error(TAG,"Settings File boolean Exception:"+e);
        			}
        		}
        	}
        	else if (type.equals(String.class))
        	{
        		String value = "";
        		try
        		{
        			// With a null fallback, an absent String key skips the setter altogether.
        			// setBaseURL and setAppId are then never called with null, and the fields keep
        			// their constructor values.
        			value = configFile.getString(key, null);
        			if (value != null) // Update only if not null
        			{
        				method.invoke(this, new Object[] { value });
        			}
        		}
        		catch (final Exception e)
        		{
        			if(Logger.isLoaggable(2)){
        				Logger.error(TAG,"Settings File String Exception:"+e);
        			}
        		}
        	}
        } // end fields for loop       
        
        // Created after the field loop so that it uses a BaseUri read from the file, not only the
        // one from the constructor.
        urlPolicyHelper = new UrlPolicyHelper(getBaseURL());
        urlPolicyHelper.setDefaultPolicy(configFile.getDefaultPolicy());
        
        // the __SyncServer group always uses the sync base URL
        ConfigFileHelper.ServerGroup sg = configFile.getServerGroup("__SyncServer");
        if(sg != null){
        	// The __SyncServer group's base URI is replaced before the loop below registers group
        	// policies. Its paths are therefore rooted at the sync base URL, with the query
        	// already stripped.
        	sg.setBasrUri(baseURL);
        }
        
        List list = configFile.getServerGroups();
        for(int i = 0; i < list.size(); i++){
        	ConfigFileHelper.ServerGroup sg2 = (ConfigFileHelper.ServerGroup) list.get(i);
        	if(sg2.getBasrUri() != null && sg2.getBasrUri().length() > 0){
        		// A base URI that is not a valid URL throws MalformedURLException here. That is an
        		// IOException, so construction from a settings file fails. Groups with a null or
        		// empty base URI are skipped.
        		setUriForServerGroup(sg2.getName(), sg2.getBasrUri());	
        	}
        }
    }
    
    
    /**
     * Method that will store a configuration setting for a persistence provider.
     * @param providerSettings settings of the persistence provider.
     * @throws InvalidParameterException if providerSettings is null.
     */   
    public void setPersistenceProvider(HashMap providerSettings) throws InvalidParameterException {
        // Providers go into a static list, so they accumulate across every SynchronizerSettings
        // instance. The list is never cleared here, and duplicates are kept.
        if (providerSettings == null)
            throw new InvalidParameterException("Parameter must be a valid HashMap");
            if (persistenceProviders == null) {
                persistenceProviders = new ArrayList();
            }
            persistenceProviders.add(providerSettings);
    }
    
    /** Returns the list of persistence providers.
     * 
     * @return list of persistence provider settings, or null if none was set.
     */
    public static ArrayList persistenceProviders()
    {
        // Returns the shared list itself, or null before the first provider is added.
        return persistenceProviders;
    }
    
    /**
     * This method reads in items from the PathPolicy section of the Settings.xml file and adds them
     * to the UriPolicy instance variable.
     * @param groupName String
     * @param baseUri   String
     */
    public void setUriForServerGroup(String groupName, String baseUri) throws MalformedURLException{
        // Does nothing until a settings file has been loaded, and also does nothing when either
        // argument is null.
        if(groupName == null || baseUri == null || configFile == null)
            return ;
        
        // A group name not found in the settings file is ignored.
        ConfigFileHelper.ServerGroup sg = configFile.getServerGroup(groupName);
        if(sg != null){
        	URL url = new URL(baseUri);
        	String protocal = "";
        	String hostname = "";
        	//add/update redirect rule
        	if(sg.needRedirect()){
            	URL baseUrl = new URL(baseUri);
            	// The redirect rule is keyed by the group's full base URL, path included.
            	urlPolicyHelper.addRedirectRule(baseUrl, sg.getRedirectUrl());
            }


        	protocal = url.getProtocol();
        	hostname = url.getAuthority();

        	List list = sg.getPolicies();
        	for(int i = 0; i < list.size(); i++){
        		ConfigFileHelper.PathPolicy pathPolicy = (ConfigFileHelper.PathPolicy) list.get(i);
        		String uriString = protocal + "://" + hostname;
        		// A slash is inserted only when the pattern lacks one, so "/items" and "items"
        		// produce the same rule.
        		if(!pathPolicy.getPathPattern().startsWith("/")){
        			uriString += "/";
        		}
        		uriString += pathPolicy.getPathPattern();
        		if(Logger.isLoaggable(1)){
        			Logger.info(TAG, "uriString:" + uriString);
        		}
        		urlPolicyHelper.add(uriString, pathPolicy.getPolicy());
        	}
        }
    }

    /**
     * Returns the URL to the backend.
     *
     * @return String instance representing URL to the backend.
     */
    public String getBaseURL()
    {
        return this.baseURL;
    }

    /**
     * Sets the URL to the backend. A SyncAppKey query parameter, if present, sets the application id and the query is stripped from the stored URL.
     *
     * @param baseURL baseUrl for the backend.
     */
    public void setBaseURL(String baseURL)
    {
        // Validate this information.
        if ((baseURL == null) || (baseURL.length() == 0))
        {
            throw new IllegalArgumentException("baseURL must be specified");
        }
        
        //extract SyncAppKey from the query string
        try{
	        if(baseURL.indexOf('?') != -1){
	            // If the URI cannot be parsed, the exception is thrown here before the query is
	            // cut off, so the whole string, query included, is stored as baseURL.
	            URI uri = new URI(baseURL);
	            baseURL = baseURL.substring(0, baseURL.indexOf('?'));
	            String query = uri.getRawQuery();
	            // The raw query is used, so values are not percent-decoded: "SyncAppKey=a%20b"
	            // yields the appId "a%20b".
	            String [] pairs = splitString(query, "&");
	            for(int i = 0; i < pairs.length; i++){
	            	String pair = pairs[i];
	                pair = pair.trim();
	                // A pair without "=" gets an empty value.
	                int index = pair.indexOf("=");
	                if(index == -1){
	                    index = pair.length();
	                }
	                String key = pair.substring(0, index).trim();
	                String value = "";
	                if(index < pair.length()){
	                    value = pair.substring(index+1).trim();
	                }
	                // The key match is case-sensitive, and the first SyncAppKey found wins.
	                if(key != null && key.compareTo("SyncAppKey") == 0){
	                   // Only URISyntaxException is caught, so an empty SyncAppKey value (for
	                   // example "?SyncAppKey" or "?SyncAppKey=") makes setAppId throw
	                   // IllegalArgumentException out of setBaseURL and out of any constructor
	                   // that calls it.
	                   setAppId(value);
	                   Logger.info(TAG, "Got AppKey from BaseURL: " + value + ", setting base to: " + baseURL);
	                    break;
	                }
	
	            }
	        }
        } catch(URISyntaxException e){
        }// unparsable query: keep the URL without it
        this.baseURL = baseURL;
    }
    
    // Splits a string on a delimiter, skipping empty parts.
    private String[] splitString(String str, String delimiter){
        List list = new ArrayList();
        int preIndex = 0;
        int nextIndex = 0;
        while(preIndex < str.length() && 
        		(nextIndex = str.indexOf(delimiter, preIndex)) != -1){
        	String temp = str.substring(preIndex, nextIndex);
        	// Empty parts are dropped: "a&&b&" splits into "a" and "b", and "" gives an empty
        	// array. A null string throws NullPointerException.
        	if(temp.length() != 0){
        		list.add(temp);
        	}
        	preIndex = nextIndex + 1;
        }
        // Picks up the text after the last delimiter.
        if(preIndex < str.length()){
        	String temp = str.substring(preIndex);
        	if(temp.length() != 0){
        		list.add(temp);
        	}
        }
        String[] array = new String[list.size()];
        for(int i = 0; i < list.size(); i++){
        	array[i] = (String)list.get(i);
        }
        return array;
    }

    /**
     * Returns the application identifier.
     *
     * @return String representing the application identifier.
     */
    public String getAppId()
    {
        return this.appId;
    }

    /**
     * Sets the name of the application id.
     *
     * @param appId String value indicating the application identifier.
     */
    private void setAppId(String appId)
    {
        // Validate this information.
        if ((appId == null) || (appId.length() == 0))
        {
            throw new IllegalArgumentException("appId must be specified");
        }

        this.appId = appId;
    }

    /**
     * Returns the name of the tenant.
     *
     * @return String name.
     */
    public String getTenantName()
    {
        return this.tenantName;
    }

    /**
     * Sets the name of the tenant.
     *
     * @param tenantName String value indicating the name of the tenant.
     */
    private void setTenantName(String tenantName)
    {
        // Validate this information.
        if ((username == null) || (username.length() == 0))
        {
            throw new IllegalArgumentException("tenantName must be specified");
        }

        this.tenantName = tenantName;
    }

    /**
     * Returns the name of the username to authenticate with Enterprise Server.
     *
     * @return String instance representing the name of the username to authenticate with Enterprise Server.
     */
    public String getUsername()
    {
        return this.username;
    }

    /**
     * Sets the name of the username to authenticate with the Oracle Enterprise Server instance.
     *
     * @param username String value indicating the name of the username to authenticate with Oracle Enterprise Server.
     */
    private void setUsername(String username)
    {
        // Validate this information.
        if ((username == null) || (username.length() == 0))
        {
            throw new IllegalArgumentException("username must be specified");
        }

        this.username = username;
    }

    /**
     * Returns the password used to authenticate with Oracle Enterprise Server.
     *
     * @return String instance representing the name of the password used to authenticate with Oracle Enterprise Server.
     */
    public String getPassword()
    {
        return this.password;
    }

    /**
     * Sets the password used to authenticate with the Oracle Enterprise Server instance.
     *
     * @param password String value indicating the name of the password to authenticate with Oracle Enterprise Server.
     */
    private void setPassword(String password)
    {
        // Validate this information.
        if ((password == null) || (password.length() == 0))
        {
            throw new IllegalArgumentException("password must be specified");
        }

        this.password = password;
    }

    /**
     * Boolean indicating whether the storage and network status entries should be purged when this instance of the Oracle Synchronization manager is created.
     *
     * @default false
     */
    public boolean getPurgeStorage()
    {
        return purgeStorage;
    }

    /**
     * Set the flag that indicates whether the storage and network status entries should be purged when this instance of the Oracle Mobile Enterprise Application Synchronizer is created. The default value is false.
     * @param purgeStorage boolean value indicating that storage status should be purged when the Synchronizer instance is created.
     */
    public void setPurgeStorage(boolean purgeStorage)
    {
        this.purgeStorage = purgeStorage;
    }

    /**
     * Returns the refresh policy for synchronizing data with Oracle MCS.
     *
     * @return int the refresh policy for synchronizing data.
     */
    public int getRefreshPolicy()
    {
        return refreshPolicy;
    }

    /**
     * Sets the refresh policy for synchronizing data with Oracle MCS. This may be one of the SynchronizerSettings#PERIODIC_REFRESH_POLICY_REFRESH_NONE value constants.
     * @param refreshPolicy Policy value to set.
     */
    public void setRefreshPolicy(int refreshPolicy)
    {
        this.refreshPolicy = refreshPolicy;
    }

    /**
     * Sets the refresh policy from the name of its constant, as a settings file gives it.
     * @param refreshPolicy one of the PERIODIC_REFRESH_POLICY_* constant names.
     * @throws IllegalArgumentException for any other name.
     */
    private void setRefreshPolicyFromString(String refreshPolicy)
    {
        if ("PERIODIC_REFRESH_POLICY_REFRESH_NONE".equals(refreshPolicy))
        {
            this.refreshPolicy = PERIODIC_REFRESH_POLICY_REFRESH_NONE;
        }
        else if ("PERIODIC_REFRESH_POLICY_REFRESH_EXPIRED_ITEM_ON_START_UP".equals(refreshPolicy))
        {
            this.refreshPolicy = PERIODIC_REFRESH_POLICY_REFRESH_EXPIRED_ITEM_ON_START_UP;
        }
        else if ("PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS".equals(refreshPolicy))
        {
            this.refreshPolicy = PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS;
        }
        else
        {
            throw new IllegalArgumentException("Unknown refresh policy: " + refreshPolicy);
        }
    }

    /**
     * Interval between refreshes with Oracle MCS if the refresh policy is SynchronizerSettings#PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS.
     *
     * @return int interval.
     */
    public int getRefreshInterval()
    {
        return refreshInterval;
    }

    /**
     * Sets the interval between refreshes with Oracle MCS if the refresh policy is SynchronizerSettings#PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS.
     *
     * @param refreshInterval Interval between refreshes with Oracle MCS.
     * @throws SyncException if parameter is an invalid refresh interval
     */
    public void setRefreshInterval(int refreshInterval) throws SyncException
    {
        // Refresh interval can not smaller than minRefreshInterval
        if (refreshInterval < minRefreshInterval)
        {
            // Only a lower bound is enforced, and the minimum is 30 seconds.
            throw new SyncException("refreshInterval can not shorter than "
                                       + minRefreshInterval + " seconds");
        }

        this.refreshInterval = refreshInterval;
    }

    /**
     * Returns the interval (in seconds) that the application will wait for a response from the Oracle MCS instance before giving up.
     *
     * @return int Time to wait for connection before error reported (in seconds).
     */
    public int getNetworkTimeoutInterval()
    {
        return networkTimeoutInterval;
    }

    /**
     * Sets the interval (in seconds) that the application will wait for a response from the Oracle MCS instance before giving up. The default value is 30 seconds.
     *
     * @param networkTimeoutInterval Time to wait for connection before error reported (in seconds).
     */
    public void setNetworkTimeoutInterval(int networkTimeoutInterval)
    {
        this.networkTimeoutInterval = networkTimeoutInterval;
    }

    // Start Callback

    /**
     * Methods that will be invoked on Resource Objects and Resource Collections when synchronizing to or from MCS. May be null indicating there should be no callback to the Resource Objects or Resource Collections.
     *
     * @see SyncCacheLifeCycleListener
     */
    public SyncCacheLifeCycleListener getSynchronizerCallback()
    {
        return synchronizerCallback;
    }

    /**
     * Sets the callback methods that will be invoked on Resource Objects and Resource Collections when synchronizing to or from MCS. May be null indicating there should be no callback to the Resource Objects or Resource Collections.
     *
     * @param cbSynchronizerCallback instance that will receive object synchronization callbacks.
     */
    public void setSynchronizerCallback(SyncCacheLifeCycleListener cbSynchronizerCallback)
    {
        this.synchronizerCallback = cbSynchronizerCallback;
    }

    // End Callback

    /**
     * Returns the set of Resource Objects that should be monitored for synchronization with the corresponding type from MCS. On entry, this will not return null but will reflect an empty set of Resource Objects.
     *
     * @return Set set of classes implementing the ResourceObject interface.
     */
    public Set getResourceObjectClasses()
    {
        return resourceObjects;
    }

    /**
     * Returns the set of Resource Collections that should be monitored for synchronization with the corresponding type from MCS. On entry, this will not return null but will reflect an empty set of Resource Collections.
     *
     * @return Set set of classes implementing the ResourceObject interface.
     */
    public Set getResourceCollectionClasses()
    {
        return resourceCollections;
    }

    /**
     * Returns the maximum file size that will be cached to local storage. The default size is 50 MB.
     *
     * @return long maximum file size that will be cached to local storage.
     */
    public long getMaxCachedFileSize()
    {
        return maxCachedFileSize;
    }

    /**
     * Sets the maximum file size that will be cached to local storage. The default size is 50 MB.
     *
     * @param maxCachedFileSize being set
     */
    public void setMaxCachedFileSize(long maxCachedFileSize)
    {
        boolean MCSMode = Platform.getInstance().isInMCSMode();
        // Verify that the appID has been set unless running in MCS mode.
        if (((this.appId == null) || (this.appId.length() == 0)) && !MCSMode)
        {
            throw new IllegalArgumentException("appId must be specified");
        }

        this.maxCachedFileSize = maxCachedFileSize;
    }

    /**
     * The maximum size that will be cached by the Oracle Synchronization manager. The default size is 500 MB.
     *
     * @return The maximum size that will be cached by the Oracle Synchronization manager.
     */
    public long getMaxCacheSize()
    {
        return maxCacheSize;
    }

    /**
     * Sets the maximum size that will be cached by the Oracle Synchronization manager. The default size is 500 MB.
     *
     * @param maxCacheSize being set
     * @throws SyncException if the parameter is an invalid cache size.
     */
    public void setMaxCacheSize(long maxCacheSize)
    {
        // The accepted range is 500 bytes to 5000 MB inclusive; any value outside it throws
        // SyncException.
        if (maxCacheSize > 5000L * 1024 * 1024)
        {
            throw new SyncException("Max cache size can not greater than 5GB");
        }

        /* minimum 500bytes*/
        if (maxCacheSize < 500)
        {
            throw new SyncException("Max cache size can not smaller than 500 bytes");
        }

        this.maxCacheSize = maxCacheSize;
    }

    /**
     * Sets the database storage folder in the local storage.
     *
     * @param dbPath The location of the database.
     */
    public void setDbStorageFolderPath(String dbPath)
    {
        dbStorageFolderPath = dbPath;
    }

    /**
     * Returns the folder path to local storage where databases will be created.
     *
     * @return String instance representing the folder path to local storage where databases will be created.
     */
    public String getDbStorageFolderPath()
    {
        return dbStorageFolderPath;
    }

    /**
     * Sets the file storage folder path in the local storage.
     *
     * @param filePath String value representing the folder path to local storage where files will be stored.
     */
    public void setFileStorageFolderPath(String filePath)
    {
        fileStorageFolderPath = filePath;
    }

    /**
     * Returns the folder path to local storage where files will be stored.
     *
     * @return String instance representing the folder path to local storage where files will be stored.
     */
    public String getFileStorageFolderPath()
    {
        return fileStorageFolderPath;
    }

    /**
     * Method that will return SyncPolicy for given url.
     * It will match the url against settings xml and apply appropriate policy.
     * If it does not find any policy, it will return SyncPolicy default value.
     *
     * @param url the url to look up.
     * @return the matching SyncPolicy, or a default SyncPolicy.
     */
    public SyncPolicy getSyncPolicyForUrl(final URL url)
    {
        // A fresh default is returned when no settings file was loaded or when no rule matches.
        SyncPolicy returnPolicy = new SyncPolicy();

        if (urlPolicyHelper != null){
        	SyncPolicy policy = urlPolicyHelper.getPolicy(url);
        	if (policy != null){
        		returnPolicy = policy;        	
        	}
        }
        return returnPolicy;
    }

    /**
     * This method translates a url based on the settings xml file.
     *
     * @param aUrl the url to translate.
     * @return Translated url, or null if no settings file was loaded.
     */
    public URL getRedirectedUrl(URL aUrl)
    {
        if (urlPolicyHelper == null){
            return null;
        }

        // The sync base URL is refreshed on each call, so a later setBaseURL is reflected in
        // redirects.
        urlPolicyHelper.setSyncBaseUrl(getBaseURL());

        return urlPolicyHelper.getRedirectedUrl(aUrl, baseURL);
    }

    /**
     * This determines the default persistence. True means settings in synch cache dao will be lazy - persistence on change field immediately versus on flush all.
     * @return boolean value.
     */
    public boolean isLazyPersistence() {
        return lazyPersistence;
    }

    /**
     * Sets the default persistence. True means settings in synch cache dao will be lazy - persistence on change field immediately versus on flush all.
     * @param lazyPersistence True or false value.
     */
    public void setLazyPersistence(boolean lazyPersistence) {
        this.lazyPersistence = lazyPersistence;
    }
    
   
    /**
     * Returns the flag indicating whether file data will be encrypted when writing to and reading from local file system.
     * @return boolean true if file encryption is enabled.
     */
 
    public boolean isEnableEncryption() {
        return enableEncryption;
    }

    /**
     * Sets the flag indicating whether file data will be encrypted when writing to and reading from local file system.
     * The default value is false.
     * @param enableEncryption Boolean value.
     */
    public void setEnableEncryption(boolean enableEncryption) {
        this.enableEncryption = enableEncryption;
    }

 
    /**
     * Returns the encryption key used to encrypt or decrypt data written to or read from local file system.
     * @return String
     */
    public String getFileEncryptionKey() {
        return Platform.getInstance().getFileEncryptedKey();
    }

}
