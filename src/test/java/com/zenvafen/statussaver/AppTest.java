/*
 * Gives every test the same start and clean-up. Before each test, it takes the Robolectric
 * application and creates the Firebase provider as a device would. After each test, it resets
 * static state that would otherwise carry into the next test. Helpers make status folders in the
 * emulated external storage, write picture and raw files with chosen modification times, and start
 * MainActivity with permissions granted. Another helper runs the main looper until a condition
 * holds. Subclasses read their results from toasts, files and started intents.
 */
package com.zenvafen.statussaver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.zenvafen.statussaver.activities.MainActivity;
import com.zenvafen.statussaver.images.ImagesFragment;
import com.zenvafen.statussaver.images.VideosFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: starts Firebase as Android does at app start, makes status files in the
 * emulated external storage and clears the app's static state after each test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected Application app;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // Run in every test, so the provider exists before any activity starts.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.zenvafen.statussaver.firebaseinitprovider");
    }

    @After
    public void clearStaticState() {
        // Firebase keeps its apps in static state that would outlast this test.
        FirebaseApp.clearInstancesForTest();
        // FileProvider caches the roots it resolved in this test's external storage.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Both fragments hold their action mode in a static field, which would otherwise carry a
        // selection into the next test.
        ImagesFragment.actionMode = null;
        VideosFragment.actionMode = null;
        // Turning on dark mode changes the process-wide default night mode. Resetting it here
        // keeps later tests in the day theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    protected static File statusFolder(String root) {
        // The root names the app folder, so root "X" gives X/Media/.Statuses. mkdirs also makes
        // any missing parents and leaves an existing folder as it is.
        File folder = new File(Environment.getExternalStorageDirectory(), root + "/Media/.Statuses");
        folder.mkdirs();
        return folder;
    }

    protected static File savedFolder() {
        // The folder is not created here, and its name comes from a string resource, so tests
        // follow the resource if it changes.
        return new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.saved_folder_name));
    }

    /** A real PNG picture of one colour, with the given modification time. */
    protected static File picture(File folder, String name, long lastModified) throws IOException {
        File file = new File(folder, name);
        // Eight by eight pixels is enough for a file that decodes as a picture.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Set after the write, because writing the file would otherwise replace it with the
        // current time.
        file.setLastModified(lastModified);
        return file;
    }

    /** A file of the given bytes, with the given modification time. */
    protected static File file(File folder, String name, byte[] content, long lastModified) throws IOException {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        file.setLastModified(lastModified);
        return file;
    }

    /** Starts MainActivity through its launcher intent, the storage permissions already granted. */
    protected ActivityController<MainActivity> startMain(Intent intent) {
        // Granted before the build, so a check made while the activity starts already sees both
        // permissions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A null intent means a normal launcher start. A given intent, such as the restart from
        // the help screen, is used as it is.
        if (intent == null) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs tasks posted during setup, so the screen has settled when the caller gets it.
        idle();
        return controller;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static boolean idleUntil(BooleanSupplier condition) {
        // 200 passes of 50 ms give the ten-second limit. The condition is checked before each
        // pass, so a condition that already holds costs no idling.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Checked once more, so the caller gets false after a timeout and true if the last pass
        // made the condition hold.
        return condition.getAsBoolean();
    }

    /** The intent that the activity handed to the system chooser it started last. */
    protected static Intent sentByChooser(Activity activity) {
        // Takes the next intent from the shadow's queue, so each call uses up one started intent.
        // Any action other than the chooser fails the assertion.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
