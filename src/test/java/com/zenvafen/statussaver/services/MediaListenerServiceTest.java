/*
 * Tests that the service, started through the boot or connectivity receiver and the JobScheduler,
 * watches the WhatsApp status folder and copies each finished file into the saved folder only
 * while the switch for its kind is on, posting a notification for each copy. The switches are set
 * through HelpSettingsActivity rows, before or while the observer runs. The observer is held in
 * MediaListenerService's static field, so it and JobIntentService's static enqueuer cache are
 * reset around each test to keep the tests apart.
 */
package com.zenvafen.statussaver.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.FileObserver;

import androidx.core.app.JobIntentService;

import com.zenvafen.statussaver.AppTest;
import com.zenvafen.statussaver.R;
import com.zenvafen.statussaver.activities.HelpSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

public class MediaListenerServiceTest extends AppTest {
    /**
     * Saved videos are compared byte for byte with this array, so its content only needs to be
     * distinct.
     */
    private static final byte[] VIDEO = "fake mp4 bytes".getBytes();

    /** JobIntentService caches its enqueuer, with the JobScheduler of the first app that enqueued, across tests. */
    @Before
    public void forgetEnqueuersOfEarlierTests() {
        // Without clearing, a later test's enqueue would reach an earlier app's scheduler, and
        // getPendingJob(1) would find nothing.
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
    }

    /**
     * The observer lives in a static field, so one left watching would go on reacting in later
     * tests.
     */
    @After
    public void stopObserver() {
        if (MediaListenerService.mediaObserver != null) {
            MediaListenerService.mediaObserver.stopWatching();
            MediaListenerService.mediaObserver = null;
        }
    }

    /**
     * Each click flips that row's switch, so a second click on the same row turns it off again.
     * The idle lets the main looper finish before the test goes on.
     */
    private void clickSettingsRow(int row) {
        Robolectric.buildActivity(HelpSettingsActivity.class).setup().get().findViewById(row).performClick();
        idle();
    }

    /** The receiver enqueues the watcher job, and the system then runs the service's work. */
    private FileObserver startWatchingThrough(BroadcastReceiver receiver, String action) {
        receiver.onReceive(app, new Intent(action));
        // The receiver is expected to schedule the job under id 1 and to point it at
        // MediaListenerService.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1);
        assertNotNull("no job reached the JobScheduler", job);
        assertEquals(MediaListenerService.class.getName(), job.getService().getClassName());
        // Calls onHandleWork directly on a created service, as the system would for the job, and
        // then returns the static observer that this work sets up.
        Robolectric.buildService(MediaListenerService.class).create().get().onHandleWork(new Intent());
        return MediaListenerService.mediaObserver;
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Polls up to 10 times, 50 ms apart, idling the main looper each time. A check that nothing
     * was saved thus waits about half a second before it passes.
     */
    private static boolean savedWithinHalfASecond(File file) throws InterruptedException {
        for (int i = 0; i < 10 && !file.exists(); i++) {
            idle();
            Thread.sleep(50);
        }
        return file.exists();
    }

    @Test
    public void afterBootANewPictureIsSavedInItsOwnFormatWithANotificationWhenPictureAutoSaveIsOn() throws Exception {
        clickSettingsRow(R.id.linearLayout_image_status);
        picture(statusFolder("WhatsApp"), "new.png", 1000);
        FileObserver observer = startWatchingThrough(new BootReceiver(), Intent.ACTION_BOOT_COMPLETED);

        // CLOSE_WRITE is the event for a file whose writing has finished.
        observer.onEvent(FileObserver.CLOSE_WRITE, "new.png");

        // The save runs asynchronously, so the test waits for its notification before reading the
        // copy.
        assertTrue(idleUntil(() -> notifications().size() == 1));
        byte[] saved = Files.readAllBytes(new File(savedFolder(), "new.png").toPath());
        // These bytes start the PNG signature, so the copy kept the picture's own format.
        assertEquals((byte) 0x89, saved[0]);
        assertEquals((byte) 'P', saved[1]);
        Notification notification = notifications().get(0);
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New Image Status Saved (Auto Save)", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void eachKindIsSavedOnlyWhileItsSwitchIsOn() throws Exception {
        File folder = statusFolder("WhatsApp");
        picture(folder, "off.png", 1000);
        file(folder, "on.mp4", VIDEO, 2000);
        file(folder, "later.mp4", VIDEO, 3000);
        // Only the video switch is on here, so the picture below must not be saved.
        clickSettingsRow(R.id.linearLayout_video_status);
        FileObserver observer = startWatchingThrough(new InternetReceiver(), ConnectivityManager.CONNECTIVITY_ACTION);

        observer.onEvent(FileObserver.CLOSE_WRITE, "off.png");
        assertFalse(savedWithinHalfASecond(new File(savedFolder(), "off.png")));

        observer.onEvent(FileObserver.CLOSE_WRITE, "on.mp4");
        assertTrue(idleUntil(() -> notifications().size() == 1));
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(savedFolder(), "on.mp4").toPath()));
        assertEquals("New Video Status Saved (Auto Save)", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        // Turning the video switch off while the observer runs must stop later videos from being
        // saved.
        clickSettingsRow(R.id.linearLayout_video_status);
        observer.onEvent(FileObserver.CLOSE_WRITE, "later.mp4");
        assertFalse(savedWithinHalfASecond(new File(savedFolder(), "later.mp4")));
    }

    @Test
    public void eachSaveTaskSavesTheFileOfItsOwnEvent() throws Exception {
        File folder = statusFolder("WhatsApp");
        picture(folder, "fresh.jpg", 1000);
        file(folder, "fresh.mp4", VIDEO, 2000);
        clickSettingsRow(R.id.linearLayout_image_status);
        FileObserver observer = startWatchingThrough(new BootReceiver(), Intent.ACTION_BOOT_COMPLETED);
        // The paused executor holds both save tasks until runAll. Both events are therefore queued
        // before either task reads its file name, which shows that each task keeps its own event's
        // file.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);

        observer.onEvent(FileObserver.CLOSE_WRITE, "fresh.jpg");
        observer.onEvent(FileObserver.CLOSE_WRITE, "fresh.mp4");
        idle();
        tasks.runAll();

        assertTrue(idleUntil(() -> notifications().size() == 1));
        byte[] saved = Files.readAllBytes(new File(savedFolder(), "fresh.jpg").toPath());
        // These bytes open a JPEG file. The mp4 must be absent because only the image switch is
        // on.
        assertEquals((byte) 0xFF, saved[0]);
        assertEquals((byte) 0xD8, saved[1]);
        assertFalse(new File(savedFolder(), "fresh.mp4").exists());
    }
}
