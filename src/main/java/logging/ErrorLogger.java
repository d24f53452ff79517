/*
 * Writes each exception with its stack trace to the Android error log under tag SmartAlbum, and
 * never rethrows it.
 */
package logging;

import android.util.Log;

/**
 * Logs exceptions the screens catch. signatureHash keeps the app's signing hash.
 */
public class ErrorLogger {
    public static String signatureHash;

    public static void logException(Exception e) {
        Log.e("SmartAlbum", "error", e);
    }
}
