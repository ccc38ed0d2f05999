/*
 * Leaves the platform services to subclasses and supplies two shared pieces: an application folder
 * path set from outside, and a random-string helper. The core code reaches these services through
 * Platform.getInstance(), for example to choose the request headers or to name cache files.
 */
package oracle.mobile.cloud.internal.platform;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.SecureRandom;

import oracle.mobile.cloud.internal.ConfigFileHelper;
import oracle.mobile.cloud.internal.storage.SyncStore;

/**
 * The platform-dependent services that the core logic uses.
 */
public abstract class PlatformBase {

    /**
     * 62 characters. At 32 picks each, a string carries about 32 × log2(62) ≈ 190 bits.
     */
    private static final String RANDOM_CHARACTERS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int RANDOM_STRING_LENGTH = 32;

    /**
     * Null until setApplicationFolderPath is called; holds whatever value was set last.
     */
    protected String applicationFolderPath;

    public void setApplicationFolderPath(String path) {
        this.applicationFolderPath = path;
    }

    protected String generateRandomString() {
        // A new generator is made on every call; nothing is kept between strings.
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder(RANDOM_STRING_LENGTH);
        for (int i = 0; i < RANDOM_STRING_LENGTH; i++) {
            // nextInt(62) gives an index from 0 to 61, so every character is equally likely.
            builder.append(RANDOM_CHARACTERS.charAt(random.nextInt(RANDOM_CHARACTERS.length())));
        }
        return builder.toString();
    }

    /**
     * The processor uses this to choose bearer-token headers over Basic credentials, and handlers
     * use it to pick the resource format.
     */
    public abstract boolean isInMCSMode();

    public abstract String getOAuthToken();

    public abstract String getMBEVersion();

    public abstract String getMBEName();

    public abstract SyncStore createSyncStore();

    public abstract void setFixedLengthStreamingMode(HttpURLConnection connection, int length);

    public abstract String base64EncodeToString(byte[] input);

    public abstract String loadApplicationFolderPath();

    public abstract String getUniqueId();

    public abstract void stopRefreshTimer();

    public abstract String getAppFolderPath();

    public abstract ConfigFileHelper loadXML(InputStream inputStream, String rootElement);

    public abstract void startCountCacheSizeTimer(long firstTimeDelay, long interval);

    public abstract boolean isDeviceOffline();

    public abstract String getFileEncryptedKey();
}
