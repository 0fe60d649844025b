/*
 * Opens an image or video viewer the way a grid tap does: the MediaItem list goes under
 * IMAGE_ARRAY and the tapped index under POSITION_ID. Helpers then press the viewer's buttons and
 * answer its confirm dialog, idling the main looper after each step so posted work has run before
 * assertions.
 */
package com.zenvafen.statussaver.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.zenvafen.statussaver.AppTest;
import com.zenvafen.statussaver.media.MediaItem;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

/** Opens a viewer with the intent a grid tap gives it, and works its bottom buttons. */
abstract class ViewerTestBase extends AppTest {
    /**
     * Button ids passed to answerDialog to pick No or Yes.
     */
    protected static final int NO = DialogInterface.BUTTON_NEGATIVE;
    protected static final int YES = DialogInterface.BUTTON_POSITIVE;

    protected <T extends Activity> T open(Class<T> viewer, int position, File... files) {
        ArrayList<MediaItem> items = new ArrayList<>();
        for (File file : files) {
            items.add(new MediaItem(file));
        }
        Intent intent = new Intent(app, viewer);
        intent.putExtra("IMAGE_ARRAY", items);
        intent.putExtra("POSITION_ID", position);
        // The viewer runs through its full setup lifecycle before the returned instance is used.
        T activity = Robolectric.buildActivity(viewer, intent).setup().get();
        idle();
        return activity;
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Answers the most recent dialog; the cast fails if that dialog is not an AlertDialog.
     */
    protected static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }
}
