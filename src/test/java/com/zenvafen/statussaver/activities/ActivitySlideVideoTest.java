/*
 * Tests the video viewer, which puts the whole list of status videos into one player, starting at
 * the chosen position. Its buttons save, share, repost and delete the current video. Missing files
 * and failed saves are reported by toast, and the viewer closes when nothing is left to play.
 * Videos here are plain byte files, because the tests check copying, intents and file handling,
 * not playback.
 */
package com.zenvafen.statussaver.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;


import com.google.android.exoplayer2.ui.PlayerView;
import com.zenvafen.statussaver.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class ActivitySlideVideoTest extends ViewerTestBase {
    /**
     * Any bytes will do; the save check compares the copy with them byte for byte.
     */
    private static final byte[] VIDEO = "fake mp4 bytes".getBytes();

    @Test
    public void playsFromTheTappedVideoAndSavesSharesAndRepostsIt() throws Exception {
        File folder = statusFolder("WhatsApp");
        File first = file(folder, "a.mp4", new byte[]{1, 2, 3}, 3000);
        File tapped = file(folder, "b.mp4", VIDEO, 2000);
        ActivitySlideVideo activity = open(ActivitySlideVideo.class, 1, first, tapped);
        PlayerView playerView = activity.findViewById(R.id.player_view);
        // Window index 1 shows the player got the whole list and starts on the tapped video,
        // already set to play.
        assertEquals(1, playerView.getPlayer().getCurrentWindowIndex());
        assertTrue(playerView.getPlayer().getPlayWhenReady());

        click(activity, R.id.bottom_save);
        assertTrue(idleUntil(() -> "Video saved successfully".equals(ShadowToast.getTextOfLatestToast())));
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(savedFolder(), "b.mp4").toPath()));

        click(activity, R.id.bottom_share);
        Intent share = sentByChooser(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zenvafen.statussaver.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/b.mp4"));

        click(activity, R.id.bottom_repost);
        Intent repost = sentByChooser(activity);
        assertEquals(Intent.ACTION_SEND, repost.getAction());
        assertEquals("com.whatsapp", repost.getPackage());
        assertEquals("video/*", repost.getType());
        assertEquals(uri, repost.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteKeepsTheVideoOnNoAndOnConfirmDeletesItAndCloses() throws Exception {
        File video = file(statusFolder("WhatsApp"), "a.mp4", VIDEO, 1000);
        ActivitySlideVideo activity = open(ActivitySlideVideo.class, 0, video);

        click(activity, R.id.bottom_delete);
        answerDialog(NO);
        assertTrue(video.exists());
        assertFalse(activity.isFinishing());

        click(activity, R.id.bottom_delete);
        answerDialog(YES);
        assertFalse(video.exists());
        assertEquals("Video Deleted", ShadowToast.getTextOfLatestToast());
        // Deleting the only video closes the viewer.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingVideoShowsVideoNotFoundOpenedOnItClosesThePlayerAndFailedSaveSaysSo() throws Exception {
        File folder = statusFolder("WhatsApp");
        File video = file(folder, "a.mp4", VIDEO, 1000);
        // gone.mp4 was never written. Opened at index 1, the player still lands on a.mp4, so the
        // missing file before it does not move the start onto c.mp4.
        ActivitySlideVideo afterMissing = open(ActivitySlideVideo.class, 1, new File(folder, "gone.mp4"), video,
                file(folder, "c.mp4", VIDEO, 500));
        PlayerView playerView = afterMissing.findViewById(R.id.player_view);
        assertTrue(playerView.getPlayer().getCurrentMediaItem().playbackProperties.uri.getPath().endsWith("/a.mp4"));

        ActivitySlideVideo playing = open(ActivitySlideVideo.class, 0, video);
        // A plain file where the saved folder should be makes the copy fail.
        assertTrue(savedFolder().createNewFile());
        click(playing, R.id.bottom_save);
        assertTrue(idleUntil(() -> "Could not save".equals(ShadowToast.getTextOfLatestToast())));
        video.delete();
        click(playing, R.id.bottom_share);
        assertEquals("Video not found", ShadowToast.getTextOfLatestToast());
        // After the file is deleted, share reports it and starts no activity.
        assertNull(shadowOf(playing).getNextStartedActivity());

        // Reset so the next assertion sees only the toast shown when the viewer opens.
        ShadowToast.reset();
        // Opening straight onto a missing video reports it and closes the viewer at once.
        ActivitySlideVideo opened = open(ActivitySlideVideo.class, 0, video);
        assertEquals("Video not found", ShadowToast.getTextOfLatestToast());
        assertTrue(opened.isFinishing());
    }
}
