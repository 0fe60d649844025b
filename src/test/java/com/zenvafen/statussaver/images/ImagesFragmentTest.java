/*
 * Exercises the Images tab of MainActivity on picture files written into a status folder: listing,
 * refresh, returning to the tab, multi-select share, save and delete. Files get modification times
 * offset from T, and the grid shows newest first. Each test's grid positions therefore follow
 * those times, not the order the files were written.
 */
package com.zenvafen.statussaver.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.GridLayoutManager;

import com.zenvafen.statussaver.R;
import com.zenvafen.statussaver.activities.ActivitySlideImage;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImagesFragmentTest extends GridTest {
    private final Class<ImagesFragment> images = ImagesFragment.class;

    @Test
    public void imagesGridListsPicturesNewestFirstAndTapOpensViewerWithListAndPosition() throws IOException {
        File folder = statusFolder("WhatsApp");
        picture(folder, "old.jpg", T);
        picture(folder, "new.png", T + 2000);
        picture(folder, "mid.jpeg", T + 1000);
        start();

        assertEquals(3, listed(images));
        // The layout manager makes the grid two columns wide.
        assertEquals(2, ((GridLayoutManager) grid(images).getLayoutManager()).getSpanCount());
        // Position 1 is mid.jpeg in newest-first order; the viewer gets that index plus the whole
        // list.
        Intent viewer = opened(images, 1);
        assertEquals(ActivitySlideImage.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("POSITION_ID", -1));
        assertEquals(Arrays.asList("new.png", "mid.jpeg", "old.jpg"), names(viewer));
    }

    @Test
    public void missingFolderShowsNoStatusViewUntilPullToRefreshFindsPictures() throws IOException {
        // No status folder exists yet, so the tab shows its no-status view.
        start();
        assertEquals(0, listed(images));

        picture(statusFolder("WhatsApp"), "a.jpg", T);
        pullToRefresh(images);
        assertEquals(1, listed(images));
    }

    @Test
    public void comingBackToImagesTabReloadsTheList() throws IOException {
        File folder = statusFolder("WhatsApp");
        picture(folder, "a.jpg", T);
        start();
        // Written after the first load, so only a reload on returning to the tab can list it.
        picture(folder, "b.jpg", T + 1000);

        selectTab(1);
        selectTab(0);
        assertEquals(2, listed(images));
    }

    @Test
    public void selectionCountsInActionModeTitleAndShareSendsContentUris() throws IOException {
        File folder = statusFolder("WhatsApp");
        picture(folder, "a.jpg", T);
        picture(folder, "b.png", T + 1000);
        picture(folder, "c.jpg", T + 2000);
        start();

        // Grid order is c, b, a; the long press selects c and opens the action mode titled with
        // the selection count.
        longPress(images, 0);
        assertEquals("1", ImagesFragment.actionMode.getTitle());
        tap(images, 2);
        // b is tapped twice and ends deselected, leaving c and a, so the title reads 2.
        tap(images, 1);
        tap(images, 1);
        assertEquals("2", ImagesFragment.actionMode.getTitle());

        act(ImagesFragment.actionMode, R.id.menu_share);
        Intent send = sentByChooser(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/jpeg", send.getType());
        List<String> sent = new ArrayList<>();
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            // Files are shared as content URIs through the app's provider; their last segments
            // name a.jpg and c.jpg.
            assertEquals("com.zenvafen.statussaver.provider", uri.getAuthority());
            sent.add(uri.getLastPathSegment());
        }
        assertEquals(Arrays.asList("a.jpg", "c.jpg"), sent);
        // Sharing ends the action mode.
        assertNull(ImagesFragment.actionMode);
    }

    @Test
    public void saveWritesSelectedPictureInItsOwnFormatIntoSavedFolderAndReportsWhatFailed() throws IOException {
        File folder = statusFolder("WhatsApp");
        picture(folder, "a.png", T);
        picture(folder, "b.png", T + 1000);
        start();

        // Position 1 is a.png, the older picture; b.png must not be saved.
        longPress(images, 1);
        act(ImagesFragment.actionMode, R.id.menu_save);

        byte[] saved = Files.readAllBytes(awaitSaved("a.png").toPath());
        // The copy still begins with the PNG header bytes, so it was written in its own format.
        assertEquals((byte) 0x89, saved[0]);
        assertEquals((byte) 'P', saved[1]);
        assertFalse(new File(savedFolder(), "b.png").exists());
        assertTrue(idleUntil(() -> app.getString(R.string.saved_successfully).equals(ShadowToast.getTextOfLatestToast())));

        // Three bytes that are not a picture; as the newest file, it becomes position 0 after the
        // refresh.
        file(folder, "broken.jpg", new byte[]{1, 2, 3}, T + 2000);
        pullToRefresh(images);
        longPress(images, 0);
        act(ImagesFragment.actionMode, R.id.menu_save);
        // The failure toast reports it, and no copy is left in the saved folder.
        assertTrue(idleUntil(() -> app.getString(R.string.save_failed).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(new File(savedFolder(), "broken.jpg").exists());
    }

    @Test
    public void deleteAsksFirstThenRemovesFilesFromDiskAndGridWhileNoKeepsThem() throws IOException {
        File folder = statusFolder("WhatsApp");
        File a = picture(folder, "a.jpg", T);
        File b = picture(folder, "b.jpg", T + 1000);
        File c = picture(folder, "c.jpg", T + 2000);
        start();

        // Position 0 is c.jpg.
        longPress(images, 0);
        act(ImagesFragment.actionMode, R.id.menu_remove);
        // Answering No leaves the file on disk and all three items in the grid.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(c.exists());
        assertEquals(3, listed(images));

        longPress(images, 0);
        // Selects c and a; Yes deletes both from disk while b stays.
        tap(images, 2);
        act(ImagesFragment.actionMode, R.id.menu_remove);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(a.exists());
        assertFalse(c.exists());
        assertTrue(b.exists());
        // The reloaded list that a tap opens holds only b.jpg.
        assertEquals(Arrays.asList("b.jpg"), names(opened(images, 0)));
    }
}
