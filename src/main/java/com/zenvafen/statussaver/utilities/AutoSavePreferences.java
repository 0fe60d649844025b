/*
 * Gives the inherited auto-download getters second names. Both names read the same keys, so a
 * switch set through either class shows in the other.
 */
package com.zenvafen.statussaver.utilities;

import android.content.Context;

/**
 * The auto-save switches as the media listener reads them: the same stored values that the help
 * and settings screen writes through AppPreferences.
 */
public class AutoSavePreferences extends AppPreferences {

    public AutoSavePreferences(Context context) {
        super(context);
    }

    public boolean isImageAutoSaveEnabled() {
        return isImageAutoDownloadEnabled();
    }

    public boolean isVideoAutoSaveEnabled() {
        return isVideoAutoDownloadEnabled();
    }
}
