/*
 * Reads and writes the app's settings in one private SharedPreferences file. The file is opened
 * through the application context, so every instance, whatever Context built it, sees the same
 * values. Each setter writes one key and saves it with apply, which returns before the disk write
 * ends. A getter called right after a setter already sees the new value. Getters return false, or
 * null for the email, for a key that was never written.
 */
package com.zenvafen.statussaver.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings. Every switch is off and the support email empty until set.
 */
public class AppPreferences {
    /**
     * Renaming this file name or any key below would leave values already stored on devices
     * unread, so every setting would read as its default.
     */
    private static final String PREFS_NAME = "status_saver_settings";
    private static final String KEY_SUPPORT_EMAIL = "support_email";
    private static final String KEY_EXIT_POPUP_IGNORED = "exit_popup_ignored";
    private static final String KEY_IMAGE_AUTO_DOWNLOAD = "image_auto_download";
    private static final String KEY_VIDEO_AUTO_DOWNLOAD = "video_auto_download";
    private static final String KEY_DARK_MODE = "dark_mode";

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        // The application context keeps this object from holding on to the Activity that created
        // it.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setSupportEmail(String email) {
        preferences.edit().putString(KEY_SUPPORT_EMAIL, email).apply();
    }

    /**
     * The support email stored by setSupportEmail, or null.
     */
    public String getEmailId() {
        return preferences.getString(KEY_SUPPORT_EMAIL, null);
    }

    public void setExitPopupIgnored(boolean ignored) {
        preferences.edit().putBoolean(KEY_EXIT_POPUP_IGNORED, ignored).apply();
    }

    public boolean isExitPopupIgnored() {
        return preferences.getBoolean(KEY_EXIT_POPUP_IGNORED, false);
    }

    public void setImageAutoDownload(boolean enabled) {
        preferences.edit().putBoolean(KEY_IMAGE_AUTO_DOWNLOAD, enabled).apply();
    }

    public boolean isImageAutoDownloadEnabled() {
        return preferences.getBoolean(KEY_IMAGE_AUTO_DOWNLOAD, false);
    }

    public void setVideoAutoDownload(boolean enabled) {
        preferences.edit().putBoolean(KEY_VIDEO_AUTO_DOWNLOAD, enabled).apply();
    }

    public boolean isVideoAutoDownloadEnabled() {
        return preferences.getBoolean(KEY_VIDEO_AUTO_DOWNLOAD, false);
    }

    public void setDarkModeEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_DARK_MODE, enabled).apply();
    }

    public boolean isDarkModeEnabled() {
        return preferences.getBoolean(KEY_DARK_MODE, false);
    }
}
