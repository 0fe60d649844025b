/*
 * Tests the full-screen picture viewer, which opens on a list of status files at a chosen
 * position. The save, share, repost, use-as and delete buttons must act on the picture shown.
 * Pictures removed from disk are dropped with a toast. The slideshow steps forward and stops by
 * itself. Files come from the AppTest helpers and the viewer from ViewerTestBase.open. Results are
 * read from toasts, the saved folder, the pager and the started intents.
 */
package com.zenvafen.statussaver.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

import com.zenvafen.statussaver.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class ActivitySlideImageTest extends ViewerTestBase {

    /** Two seconds of a screen drawing ten frames a second: ViewPager moves and ends its page scroll in draws. */
    private static void twoSecondsOnScreen(ActivitySlideImage activity) {
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Twenty frames of 100 ms move the looper's clock forward by two seconds, one slideshow
        // step. idleFor runs the timed tasks that fall due within each frame.
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            screen.draw(canvas);
        }
        // A last idle runs any tasks posted by the final draw.
        idle();
    }

    @Test
    public void bottomButtonsSaveShareRepostAndUseAsTheTappedPictureAndAFailedSaveSaysSo() throws Exception {
        File folder = statusFolder("WhatsApp");
        File first = picture(folder, "a.png", 3000);
        File tapped = picture(folder, "b.png", 2000);
        // Index 1 opens on the second file, the tapped b.png, so every button below must act on
        // b.png, not a.png.
        ActivitySlideImage activity = open(ActivitySlideImage.class, 1, first, tapped);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.image_slider)).getCurrentItem());

        click(activity, R.id.bottom_save);
        // The test waits up to ten seconds for the toast rather than checking right after the
        // click.
        assertTrue(idleUntil(() -> "Saved successfully".equals(ShadowToast.getTextOfLatestToast())));
        byte[] saved = Files.readAllBytes(new File(savedFolder(), "b.png").toPath());
        // The copy starts with the same header bytes as the PNG that picture wrote.
        assertEquals((byte) 0x89, saved[0]);
        assertEquals((byte) 'P', saved[1]);

        click(activity, R.id.bottom_share);
        Intent share = sentByChooser(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // image/jpeg is asserted for a .png file, so the share type does not follow the file's
        // extension.
        assertEquals("image/jpeg", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file leaves the app as a content URI from the app's FileProvider authority, not as a
        // file path.
        assertEquals("com.zenvafen.statussaver.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/b.png"));
        // No package is set, so the chooser may offer any app, unlike repost below.
        assertNull(share.getPackage());

        click(activity, R.id.bottom_repost);
        Intent repost = sentByChooser(activity);
        assertEquals(Intent.ACTION_SEND, repost.getAction());
        // Repost fixes one target package and sends the very same URI that share sent.
        assertEquals("com.whatsapp", repost.getPackage());
        assertEquals(uri, repost.getParcelableExtra(Intent.EXTRA_STREAM));

        click(activity, R.id.bottom_use_as);
        Intent useAs = sentByChooser(activity);
        // Use-as passes the URI as the intent's data, not as a stream extra.
        assertEquals(Intent.ACTION_ATTACH_DATA, useAs.getAction());
        assertEquals(uri, useAs.getData());

        // Three bytes do not make a picture. Saving them must fail with a toast and leave no copy
        // behind.
        File broken = file(folder, "broken.jpg", new byte[]{1, 2, 3}, 1000);
        ActivitySlideImage brokenViewer = open(ActivitySlideImage.class, 0, broken);
        click(brokenViewer, R.id.bottom_save);
        assertTrue(idleUntil(() -> "Could not save".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(new File(savedFolder(), "broken.jpg").exists());
    }

    @Test
    public void deleteKeepsThePictureOnNoAndDeletesItOnConfirm() throws Exception {
        File folder = statusFolder("WhatsApp");
        File first = picture(folder, "a.png", 3000);
        File second = picture(folder, "b.png", 2000);
        // Opened at index 0, so delete targets a.png.
        ActivitySlideImage activity = open(ActivitySlideImage.class, 0, first, second);

        click(activity, R.id.bottom_delete);
        // NO keeps the file, so the same button can be tapped again to confirm.
        answerDialog(NO);
        assertTrue(first.exists());

        click(activity, R.id.bottom_delete);
        answerDialog(YES);
        assertFalse(first.exists());
        assertTrue(second.exists());
        assertEquals("Image Deleted", ShadowToast.getTextOfLatestToast());
        // After the delete the pager's adapter shrinks from two pages to one.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.image_slider)).getAdapter().getCount());
    }

    @Test
    public void pictureGoneFromDiskIsDroppedWithImageNotFoundAndTheLastOneClosesTheViewer() throws Exception {
        File folder = statusFolder("WhatsApp");
        File first = picture(folder, "a.png", 3000);
        File second = picture(folder, "b.png", 2000);
        ActivitySlideImage activity = open(ActivitySlideImage.class, 0, first, second);
        ViewPager pager = activity.findViewById(R.id.image_slider);

        // The file is removed from disk while the viewer is open. The viewer only finds out when a
        // button is used.
        first.delete();
        click(activity, R.id.bottom_share);
        assertEquals("Image not found", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The missing picture is dropped from the pager, two pages to one, but the viewer stays
        // open while a picture remains.
        assertEquals(1, pager.getAdapter().getCount());
        assertFalse(activity.isFinishing());

        second.delete();
        click(activity, R.id.bottom_save);
        assertEquals("Image not found", ShadowToast.getTextOfLatestToast());
        // Once the last picture is gone, the button closes the viewer and nothing is saved.
        assertTrue(activity.isFinishing());
        assertFalse(new File(savedFolder(), "b.png").exists());
    }

    @Test
    public void slideshowStepsEveryTwoSecondsStopsOnTheLastPictureHoweverReachedAndDeletesThePictureAskedAbout() throws Exception {
        File folder = statusFolder("WhatsApp");
        ActivitySlideImage activity = open(ActivitySlideImage.class, 0, picture(folder, "a.png", 3000),
                picture(folder, "b.png", 2000), picture(folder, "c.png", 1000));
        ViewPager pager = activity.findViewById(R.id.image_slider);
        View slideshow = activity.findViewById(R.id.bottom_slideshow);

        // Starting at index 0 of three: one step later the pager is on 1, two steps later on 2,
        // the last. There the show stops itself and hides its button.
        click(activity, R.id.bottom_slideshow);
        assertEquals("Slide show started", ShadowToast.getTextOfLatestToast());
        twoSecondsOnScreen(activity);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, slideshow.getVisibility());

        twoSecondsOnScreen(activity);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Last Image, slide show stopped.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, slideshow.getVisibility());

        // Moving back by hand does not restart the show. Four more seconds leave the pager on 0,
        // and only two toasts have been shown: start and stop.
        pager.setCurrentItem(0);
        twoSecondsOnScreen(activity);
        twoSecondsOnScreen(activity);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(2, ShadowToast.shownToastCount());

        // Restarted, then moved to the last picture by hand. The next step still stops the show
        // and clears the keep-screen-on flag.
        click(activity, R.id.bottom_slideshow);
        pager.setCurrentItem(2);
        twoSecondsOnScreen(activity);
        assertEquals("Last Image, slide show stopped.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        pager.setCurrentItem(0);
        twoSecondsOnScreen(activity);
        click(activity, R.id.bottom_slideshow);
        // The dialog asks about a.png at index 0. While it stays open the show moves on to index
        // 1, yet YES must still delete a.png, the picture asked about, and keep b.png.
        click(activity, R.id.bottom_delete);
        twoSecondsOnScreen(activity);
        assertEquals(1, pager.getCurrentItem());
        answerDialog(YES);
        assertFalse(new File(folder, "a.png").exists());
        assertTrue(new File(folder, "b.png").exists());
    }
}
