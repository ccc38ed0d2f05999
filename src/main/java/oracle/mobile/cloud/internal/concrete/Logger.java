/*
 * Static wrappers over android.util.Log. isLoaggable checks one fixed tag, but the write methods
 * log under whatever tag the caller passes, so callers guard each write with an isLoaggable check.
 */
package oracle.mobile.cloud.internal.concrete;

import android.util.Log;

/**
 * Logging through android.util.Log. Levels: 0 debug, 1 info, 2 error, 3 warn.
 */
public final class Logger {

    /**
     * Only the level checks use this tag. The write methods below use the tag they are given.
     */
    private static final String LOG_TAG = "SyncClient";

    private Logger() {
    }

    /**
     * The codes are not in priority order: 2 is error and 3 is warn. Any other code returns false,
     * so a log guarded by it is skipped.
     */
    public static boolean isLoaggable(int level) {
        switch (level) {
            case 0:
                return Log.isLoggable(LOG_TAG, Log.DEBUG);
            case 1:
                return Log.isLoggable(LOG_TAG, Log.INFO);
            case 2:
                return Log.isLoggable(LOG_TAG, Log.ERROR);
            case 3:
                return Log.isLoggable(LOG_TAG, Log.WARN);
            default:
                return false;
        }
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
