/*
 * Two small helpers: one reads the stored dark-mode switch through a new AppPreferences on each
 * call, the other shows a progress dialog.
 */
package com.zenvafen.statussaver.utilities;

import android.app.ProgressDialog;
import android.content.Context;

public class ThemeHelper {

    /**
     * Whether the dark theme is chosen, as stored by AppPreferences.setDarkModeEnabled.
     */
    public static boolean isDarkModeEnabled(Context context) {
        return new AppPreferences(context).isDarkModeEnabled();
    }

    public static ProgressDialog showProgressDialog(Context context, String title, String message, boolean cancelable) {
        // The fourth argument, true, makes the dialog's progress indeterminate.
        return ProgressDialog.show(context, title, message, true, cancelable);
    }
}
