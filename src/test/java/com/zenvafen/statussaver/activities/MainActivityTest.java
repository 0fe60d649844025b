package com.zenvafen.statussaver.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.zenvafen.statussaver.AppTest;
import com.zenvafen.statussaver.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsDrawerHeaderAndTabsOnceStorageIsGranted() {
        MainActivity activity = startMain(null).get();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Images", tabs.getTabAt(0).getText());
        assertEquals("Videos", tabs.getTabAt(1).getText());
        assertNotNull(tabs.getTabAt(0).getIcon());
        assertNotNull(tabs.getTabAt(1).getIcon());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        TextView version = nav.getHeaderView(0).findViewById(R.id.MenuDrawerAppVersion);
        assertEquals("Version: " + activity.getString(R.string.app_version), version.getText().toString());
    }

    @Test
    public void deniedStorageShowsToastAndCloses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());

        activity.onRequestPermissionsResult(12, new String[]{"w", "r"},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertEquals(activity.getString(R.string.storage_permission_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
