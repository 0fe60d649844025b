/*
 * Runs the whole app in Robolectric on a folder of real status files named by the statuses system
 * property. The files are copied into the emulated external storage before MainActivity starts.
 * The activity is then handed the permission result by hand. The main looper runs for a while so
 * loading can finish. Last, the test draws the screen to a PNG and prints each tab's title with
 * the number of items its grid shows.
 */
package com.zenvafen.statussaver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.provider.FirebaseInitProvider;
import com.zenvafen.statussaver.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Starts the app in Robolectric the way a phone would, on a folder of status files:
 * mvn -B -ntp test -Dtest=AppStart -Dstatuses=DIR
 * (the name keeps it out of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This is the folder MainActivity finds when it starts, so the copies must be in place
        // before the build below.
        File statuses = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
        statuses.mkdirs();
        // Without -Dstatuses the property is null and the File constructor throws. Files.copy also
        // fails if a file of the same name is already in the status folder.
        for (File file : new File(System.getProperty("statuses")).listFiles()) {
            Files.copy(file.toPath(), new File(statuses, file.getName()).toPath());
        }
        // Android creates the manifest's FirebaseInitProvider at app start; Robolectric does not.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.zenvafen.statussaver.firebaseinitprovider");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The user taps Allow on the storage permission request.
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(app).grantPermissions(permissions);
        // The request code comes from the activity's last permission request, so the result always
        // matches the code MainActivity used.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        View screen = activity.getWindow().getDecorView();
        // About five seconds in all, 100 passes of 50 ms. Each pass runs the main looper's due
        // tasks and then waits, so background work can post its results back before the screen is
        // drawn.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory the test runs in.
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Assumes the fragment manager lists one fragment per tab, in tab order.
            Fragment fragment = activity.getSupportFragmentManager().getFragments().get(i);
            RecyclerView grid = fragment.getView().findViewById(R.id.recycler_view);
            // A grid with no adapter yet counts as zero items.
            int count = grid.getAdapter() == null ? 0 : grid.getAdapter().getItemCount();
            System.out.println(tabs.getTabAt(i).getText() + " " + count);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
