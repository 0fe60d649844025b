/*
 * Exercises the Videos tab, reached by selecting tab 1 after start. The files are random bytes
 * saved with video extensions in a status folder. The tests cover listing, refresh, returning to
 * the tab, multi-select share, save and delete. As with images, modification times set the grid
 * order, newest first.
 */
package com.zenvafen.statussaver.images;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zenvafen.statussaver.R;
import com.zenvafen.statussaver.activities.ActivitySlideVideo;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class VideosFragmentTest extends GridTest {
    private final Class<VideosFragment> videos = VideosFragment.class;

    /**
     * 2500 bytes from a seeded Random, so the same seed reproduces a file's exact contents for
     * comparing saved copies.
     */
    private static byte[] video(int seed) {
        byte[] bytes = new byte[2500];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    @Test
    public void videosGridListsVideosNewestFirstAndTapOpensPlayerWithListAndPosition() throws IOException {
        File folder = statusFolder("WhatsApp");
        file(folder, "old.mp4", video(1), T);
        file(folder, "new.3gp", video(2), T + 2000);
        file(folder, "mid.mp4", video(3), T + 1000);
        start();
        selectTab(1);

        assertEquals(3, listed(videos));
        // Position 2 is old.mp4, the oldest of the three.
        Intent player = opened(videos, 2);
        assertEquals(ActivitySlideVideo.class.getName(), player.getComponent().getClassName());
        assertEquals(2, player.getIntExtra("POSITION_ID", -1));
        assertEquals(Arrays.asList("new.3gp", "mid.mp4", "old.mp4"), names(player));
    }

    @Test
    public void emptyFolderShowsNoStatusViewUntilPullToRefreshOrComingBackFindsVideos() throws IOException {
        // Here the folder exists but is empty, and the no-status view still shows.
        File folder = statusFolder("WhatsApp");
        start();
        selectTab(1);
        assertEquals(0, listed(videos));

        file(folder, "a.mp4", video(1), T);
        pullToRefresh(videos);
        assertEquals(1, listed(videos));

        file(folder, "b.mp4", video(2), T + 1000);
        // Leaving and returning to the tab reloads the grid, picking up b.mp4.
        selectTab(0);
        selectTab(1);
        assertEquals(2, listed(videos));
    }

    @Test
    public void selectedVideosAreSharedAsVideoContentUrisAndSavedAsIdenticalCopies() throws IOException {
        File folder = statusFolder("WhatsApp");
        file(folder, "a.mp4", video(1), T);
        file(folder, "b.mp4", video(2), T + 1000);
        start();
        selectTab(1);

        longPress(videos, 0);
        tap(videos, 1);
        assertEquals("2", VideosFragment.actionMode.getTitle());
        act(VideosFragment.actionMode, R.id.menu_share);
        Intent send = sentByChooser(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Videos are shared with the generic video type even though both files are mp4.
        assertEquals("video/*", send.getType());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals("com.zenvafen.statussaver.provider", uris.get(0).getAuthority());

        longPress(videos, 1);
        // A plain file now sits at the saved folder's path, so the save cannot write there and
        // must report failure. That file is removed before the retry.
        assertTrue(savedFolder().createNewFile());
        act(VideosFragment.actionMode, R.id.menu_save);
        assertTrue(idleUntil(() -> app.getString(R.string.save_failed).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(savedFolder().delete());

        // Position 1 is a.mp4, the older file; its copy must match video(1) byte for byte.
        longPress(videos, 1);
        act(VideosFragment.actionMode, R.id.menu_save);
        assertArrayEquals(video(1), Files.readAllBytes(awaitSaved("a.mp4").toPath()));
        assertFalse(new File(savedFolder(), "b.mp4").exists());
    }

    @Test
    public void deleteAsksFirstThenRemovesVideosFromDiskAndGridWhileNoKeepsThem() throws IOException {
        File folder = statusFolder("WhatsApp");
        File a = file(folder, "a.mp4", video(1), T);
        File b = file(folder, "b.3gp", video(2), T + 1000);
        start();
        selectTab(1);

        // Grid order is b.3gp then a.mp4, so position 1 is a.mp4.
        longPress(videos, 1);
        act(VideosFragment.actionMode, R.id.menu_remove);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.exists());
        assertEquals(2, listed(videos));

        longPress(videos, 1);
        act(VideosFragment.actionMode, R.id.menu_remove);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(a.exists());
        assertTrue(b.exists());
        // After the delete, the grid lists only b.3gp.
        assertEquals(Arrays.asList("b.3gp"), names(opened(videos, 0)));
    }
}
