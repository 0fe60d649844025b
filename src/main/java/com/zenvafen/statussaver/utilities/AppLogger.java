/*
 * Writes a message to the Android log at debug level under the given tag.
 */
package com.zenvafen.statussaver.utilities;

import android.util.Log;

/**
 * The app's debug log.
 */
public class AppLogger {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
