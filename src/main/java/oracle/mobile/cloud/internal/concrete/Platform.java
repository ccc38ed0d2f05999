/*
 * Supplies the Android-specific services the sync core calls through PlatformBase, as one lazily
 * created singleton: storage creation, Base64 text, random IDs, the offline check, reading the
 * sync settings from XML, two Handler-driven timers and a per-application key kept in keys.json.
 * Header values (token, backend name and version) come from whichever MCSHeaderHandler the
 * MBEHandler holds as current, and adding any handler switches config loading to the mobileBackend
 * layout. init(Context) must run before any method that uses the context or the folder path. Each
 * timer start stops the runnable of the previous start and posts a fresh one, so at most one chain
 * per timer keeps re-posting.
 */
package oracle.mobile.cloud.internal.concrete;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.mobile.cloud.internal.ConfigFileHelper;
import oracle.mobile.cloud.internal.SyncError;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.platform.PlatformBase;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;
import oracle.mobile.cloud.maf.SyncCacheLifeCycleListener;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * 
 * Implementation of the functionality that is platform-dependent in 
 * comparison with the core logic.
 * 
 */
public final class Platform extends PlatformBase {
    
    private Context context;
    /**
     * new Handler() binds to the Looper of the thread that builds the singleton, so the first
     * getInstance call must come from a thread with a Looper, and every timer round runs on that
     * thread.
     */
    private Handler refreshHandler = new Handler();
    /**
     * Runnable of the latest refresh chain; stopping it ends that chain, since rounds re-post only
     * the runnable of their own chain.
     */
    private StoppableRunnable refreshRunnable;
    private Handler checkCacheSizeHandler = new Handler();
    private StoppableRunnable checkCacheSizeRunnable;
    /**
     * Holds every header handler added so far and which one is current; the header getters below
     * and MCS config lookup both read it.
     */
    private MBEHandler mbeHandler = new MBEHandler();
    
    /**
     * Cache of the per-application key, filled on the first getFileEncryptedKey call by reading
     * keys.json or by generating and writing it.
     */
    private String mEncryptedKey = null;
    /**
     * JSON property name under which the key is stored in keys.json.
     */
    private final String mAlias = "alias";
    
    private Platform() { }
    
    
    public static Platform getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * The holder class is loaded only on the first getInstance call, and class initialisation
     * gives one instance even with concurrent callers.
     */
    private static class SingletonHolder {
        public static final Platform INSTANCE = new Platform();
    }
    
    /**
     * The folder path set here is also where getFileEncryptedKey looks for keys.json, which
     * matches the directory openFileOutput writes to.
     */
    public void init(Context ctx) {
        context = ctx;
        applicationFolderPath = ctx.getFilesDir().getPath();
    }
    
    /**
     * Each call appends the handler and makes it current at once, after the 100 ms pause inside
     * MBEHandler.
     */
    public void initMCSHeaderHandler(MCSHeaderHandler handler) {
        mbeHandler.addNewMBE(handler);
    }
    
    /**
     * Switches only to a handler already added with the same name and version; an unknown pair
     * leaves the current handler unchanged.
     */
    public void refreshMBE(String mbeName, String mbeVersion) {
        mbeHandler.refreshCurrentMBE(mbeName, mbeVersion);
    }
    
    @Override
    public boolean isInMCSMode() {
        // True as soon as one handler has been added; loadXML uses this to choose between the
        // plain and the mobileBackend config layout.
        return !mbeHandler.isMBEListEmpty();
    }
    
    @Override
    public String getOAuthToken() {
        // The current handler stays null until initMCSHeaderHandler runs, so these three getters
        // throw NullPointerException before that.
        return mbeHandler.getCurrentMBE().getOAuthToken();
    }

    @Override
    public String getMBEVersion() {
        return mbeHandler.getCurrentMBE().getMBEVersion();
    }

    @Override
    public String getMBEName() {
        return mbeHandler.getCurrentMBE().getMBEName();
    }

    @Override
    public SyncStore createSyncStore() {
        return new SQLiteSyncStore();
    }

    public char[] getGeneratedPassword(String key) {
        // The key string is used as the password unchanged, one char per char.
        return key.toCharArray();
    }

    @Override
    public void setFixedLengthStreamingMode(HttpURLConnection connection, int length) {
        connection.setFixedLengthStreamingMode(length);
    }

    @Override
    public String base64EncodeToString(byte[] input) {
        // NO_WRAP keeps the output on a single line, with no line breaks inside long encodings.
        return Base64.encodeToString(input, Base64.NO_WRAP);
    }

    @Override
    public String loadApplicationFolderPath() {
        return this.applicationFolderPath;
    }

    @Override
    public String getUniqueId() {
        // A new random UUID on every call, so callers that need a stable ID must keep the first
        // result.
        return UUID.randomUUID().toString();
    }
    
    /**
     * Start the timer to refresh SQLite cache storage periodically in background
     * @param interval delay between refresh rounds
     * @param callback listener notified about the refresh progress, may be null
     */
    public void startRefreshTimer(final long interval, SyncCacheLifeCycleListener callback){
        if (Logger.isLoaggable(0)) {
            Logger.debug("startRefreshTimer", "===Thread=" + Thread.currentThread());
        } 
        if (refreshHandler == null){
            refreshHandler = new Handler();
        }
        if (refreshRunnable != null){
            refreshRunnable.stop();
        }
        // the runnable of this chain, so that a round still running from an older chain does not
        // post the new runnable a second time
        final StoppableRunnable[] chainRunnable = new StoppableRunnable[1];
        // Each listener call is wrapped in try/catch so that an exception from the application's
        // listener is logged and cannot stop onCacheRefreshCompleted from posting the next round.
        final SyncCacheLifeCycleListener wrapCallback = new SyncCacheLifeCycleListener() {
            
            @Override
            public void onResourceRefreshed(SyncResource res) {
                if (callback != null){
                    try {
                        callback.onResourceRefreshed(res);
                    } catch (Exception e) {
                        if (Logger.isLoaggable(2)) {
                            Logger.error("startRefreshTimer", "Exception invoking SynchronizerCallback!", e);
                        }
                    }

                }
            }
            
            @Override
            public void onResourceUpdatedInBackground(SyncResource updatedResource, SyncError error) {
            	
            	Logger.info("AFDM", "onResourceUpdatedInBackground===send");
                if (callback != null){
                    try {
                        callback.onResourceUpdatedInBackground(updatedResource, error);
                    } catch (Exception e) {
                        if (Logger.isLoaggable(2)) {
                            Logger.error("startRefreshTimer", "Exception invoking SynchronizerCallback!", e);
                        }
                    }

                }
            }
            
            @Override
            public void onCacheRefreshCompleted() {
                // Notify the application with callback
                if (callback != null){
                    try {
                        callback.onCacheRefreshCompleted();
                    } catch (Exception e) {
                        if (Logger.isLoaggable(2)) {
                            Logger.error("startRefreshTimer", "Exception invoking SynchronizerCallback!", e);
                        }
                    }

                }
                
                // Fire another refresh round
                if (!chainRunnable[0].isStopped()) {
                    // The next round is posted only after the previous one completes; with an
                    // interval of 60000 the first round starts 60 s after this call and each later
                    // one 60 s after the last completion, so rounds drift by the refresh time.
                    refreshHandler.postDelayed(chainRunnable[0], chainRunnable[0].getInterval());
                }
            }
        };
        // fire only starts a refresh; the chain continues solely through onCacheRefreshCompleted,
        // so a round that never reports completion ends the chain.
        refreshRunnable = new StoppableRunnable() {
            
            @Override
            public void fire() {
                SynchronizerWorkerManager.getManager().getSynchronizerWorker()
                        .refreshStorage(wrapCallback);
            }
            
            @Override
            public long getInterval() {
                return interval;
            }
        };
        // Set before the first post so the completion callback can always read its own chain's
        // runnable.
        chainRunnable[0] = refreshRunnable;
        //start first refresh with an interval of delay 
        refreshHandler.postDelayed(refreshRunnable, interval);
    }
    
    @Override
    public void stopRefreshTimer() {
        // Stopping only sets the flag: an already posted run skips fire, and a round in progress
        // still calls back but does not re-post.
        if (refreshRunnable != null) {
            refreshRunnable.stop();
        }
    }
    
    /**
     * A posted task that can be cancelled by a flag; once stopped an instance never resumes, so
     * each timer start builds a new one. The flag is volatile so a stop from one thread is seen by
     * run on another.
     */
    private abstract class StoppableRunnable implements Runnable {
        private volatile boolean mIsStopped = false;
        
        public abstract void fire() ;
        
        public abstract long getInterval();
        
        @Override
        public void run () {
          if (!isStopped()) {
             fire();
          }
        }
        
        public boolean isStopped() {
          return mIsStopped;
        }
        
        /**
         * Private and only reached through stop with true, so the flag only ever changes from
         * false to true.
         */
        private void setStopped(boolean isStop) {
          if (mIsStopped != isStop) {
              mIsStopped = isStop;
          } 
        }
        
        public void stop() {
          setStopped(true);
        }
    }

    @Override
    public String getAppFolderPath() {
        // loadApplicationFolderPath returns this same field, so the path stays null when init was
        // never called.
        if (this.applicationFolderPath == null){
            this.applicationFolderPath = loadApplicationFolderPath();
        }
        return this.applicationFolderPath;
    }

    @Override
    public ConfigFileHelper loadXML(InputStream inputStream, String rootElement) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(inputStream);
            // normalize merges adjacent text nodes, so a child's text comes back as one piece. Any
            // parse or lookup exception is logged below and the method returns null.
            doc.getDocumentElement().normalize();
            
            if (!isInMCSMode()) {
                return loadSettings(doc, rootElement);
            } else {
                return loadMCSSettings(doc, rootElement);
            }
        } catch (Exception e) {
            if (Logger.isLoaggable(2)) {
                Logger.error("loadXML", "" + e);
            }
            e.printStackTrace();
        }
        return null;
    }
    
    private ConfigFileHelper loadSettings(Document doc, String rootElement) {
        NodeList nodeList = doc.getElementsByTagName(rootElement);
        // Exactly one element with the root name is required; none or several gives null.
        if (nodeList.getLength() != 1) {
            return null;
        }
        XmlNode rootNode = new XmlNode(nodeList.item(0));
        return new ConfigFileHelper(rootNode);
    }
    
    private ConfigFileHelper loadMCSSettings(Document doc, String rootElement) {
        // MCS layout: mobileBackend, then its Synchronization child, then the child named by
        // rootElement.
        XmlNode mbe = getMCSConfigNode(doc);
        XmlNode syncNode = mbe.getChild("Synchronization");
        if (syncNode == null) {
            Logger.debug("Platform", "Node Synchronization is empty");
            return null;
        }
        XmlNode syncSetting = syncNode.getChild(rootElement);
        return new ConfigFileHelper(syncSetting);
    }
    
    // Get this MBE's MCS config node 
    private XmlNode getMCSConfigNode(Document doc) {
        // Returns the first mobileBackend whose mbeName text equals the current handler's name;
        // the version is not compared, and null comes back when none match.
        NodeList mbeList = doc.getElementsByTagName("mobileBackend");
        if (mbeList.getLength() < 1) {
            return null;
        }
        
        for (int i = 0; i < mbeList.getLength(); i++) {
            XmlNode mbe = new XmlNode(mbeList.item(i));
            String mbeName = getCurrentMBEName(mbe);
            
            // Without a current handler no backend can match, so the search stops at the first
            // element.
            if (mbeHandler.getCurrentMBE() == null) {
                Logger.error("Platform", "Header Handler is NULL");
                return null;
            }
            
            if (mbeName != null && mbeName.equals(mbeHandler.getCurrentMBE().getMBEName())) {
                return mbe;
            }
         }
        
        return null;
    }
    
    
    private String getCurrentMBEName(XmlNode mbe) {
        XmlNode node = mbe.getChild("mbeName");
        if (node == null) {
            Logger.error("Platform", "Node MBEName is empty");
            return null;
        }
        return node.getText();
    }

    @Override
    public void startCountCacheSizeTimer(final long firstTimeDelay, final long interval) {
        if (checkCacheSizeHandler == null){
            checkCacheSizeHandler = new Handler();
        }
        if (checkCacheSizeRunnable != null){
            checkCacheSizeRunnable.stop();
        }
        checkCacheSizeRunnable = new StoppableRunnable() {
            
            @Override
            public void fire() {
                if (Logger.isLoaggable(0)) {
                    Logger.debug("startCountCacheSizeTimer", "=== Android fire === Thread=" + Thread.currentThread());
                }
                 SyncStoreManager.getManager().getSyncFileStore().checkCacheSize();
                 // Re-checks the flag after the size check, so a stop during a check still ends
                 // the chain.
                 if (!isStopped()) {
                     checkCacheSizeHandler.postDelayed(this, getInterval());
                 }
            }
            
            @Override
            public long getInterval() {
                return interval;
            }
        };
        //start first check size after the given first delay 
        checkCacheSizeHandler.postDelayed(checkCacheSizeRunnable, firstTimeDelay);
    }
    
    public void stopCountCacheSizeTimer() {
        if (checkCacheSizeRunnable != null) {
            checkCacheSizeRunnable.stop();
        }
    }

    @Override
    public boolean isDeviceOffline() {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is consulted; a null result, meaning no default network, counts
        // as offline.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network counts as offline here, as it does in updateCommStatus in
        // AndroidObserver.
        boolean isConnected = (activeNetwork != null && 
                                activeNetwork.isConnectedOrConnecting());
        return !isConnected;
    }
    
    private String getInputStreamContent(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int buff_size = 2048;
        byte[] buff = new byte[buff_size];
        int bytesRead = -1;
        try {
            // Copies in 2048-byte chunks until read returns -1; on IOException the bytes read so
            // far are still returned.
            while ((bytesRead = inputStream.read(buff)) != -1){
                outputStream.write(buff, 0, bytesRead);
            }
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Decodes with the platform default charset, which keys.json must also be written in.
        return outputStream.toString();
    }

    @Override
    public String getFileEncryptedKey() {
        //This function is used to get the encrypted password for each application. 
        //When creating the file, a random string is generated for the password.
        //The password is saved into a file, and this file will be used when creating the DB file. 
        
        try {
        	// Once cached, the key is returned without touching the file.
        	if(mEncryptedKey != null)
        		return mEncryptedKey;
        	
            String fileName = "keys.json"; 
            File file = new File(applicationFolderPath + File.separator + fileName);
            if(!file.exists()){
        		// MODE_PRIVATE limits the file to this application; the random key is written as a
        		// single JSON property under mAlias.
        		FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            	mEncryptedKey = generateRandomString();
            	
            	JSONObject object = new JSONObject();
            	object.put(mAlias, mEncryptedKey);
            	
            	outputStream.write(object.toString().getBytes());
            	outputStream.close();
            }
            else{
            	InputStream inputStream = context.openFileInput(fileName);
            	String content = getInputStreamContent(inputStream);
            	inputStream.close();
            	JSONObject json = new JSONObject(content);
            	// Reads back the value stored under mAlias; a missing property throws and leaves
            	// the cache empty.
            	mEncryptedKey = json.getString(mAlias);
            }
        } catch (Exception e) {
            // On any failure the key may stay null, and null is what the caller then gets.
            e.printStackTrace();
        }
        return mEncryptedKey;
    }
}
