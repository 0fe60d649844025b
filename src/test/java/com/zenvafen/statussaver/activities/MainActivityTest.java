/*
 * Drives MainActivity under Robolectric through its start, permission result, drawer, options
 * menu, back press and Remote Config update paths. Each test checks views, started intents, toasts
 * and dialogs. Started intents are read off the activity's shadow in the order they were launched.
 * Remote Config values are written into the activated cache before the activity starts, and the
 * cleanup hook wipes those caches after each test. Dialog checks go through shownDialog, so a null
 * result means nothing is on screen.
 */
package com.zenvafen.statussaver.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.internal.ConfigCacheClient;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.google.firebase.remoteconfig.internal.ConfigStorageClient;
import com.zenvafen.statussaver.AppTest;
import com.zenvafen.statussaver.R;
import com.zenvafen.statussaver.images.ImagesFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsDrawerHeaderAndTabsOnceStorageIsGranted() {
        // Started through startMain with no intent, so the activity is in its regular,
        // non-business mode. The tab setup has already run by the time get() returns; compare the
        // denied test, where a bare build has no tabs.
        MainActivity activity = startMain(null).get();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Exactly two tabs: Images at index 0 and Videos at index 1. The grid tests rely on this
        // order when they select tab 1 for videos.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Images", tabs.getTabAt(0).getText());
        assertEquals("Videos", tabs.getTabAt(1).getText());
        assertNotNull(tabs.getTabAt(0).getIcon());
        assertNotNull(tabs.getTabAt(1).getIcon());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // The version line lives in the drawer's first header view, not in the menu. It is built
        // from the bundled app_version resource behind a fixed prefix.
        TextView version = nav.getHeaderView(0).findViewById(R.id.MenuDrawerAppVersion);
        assertEquals("Version: " + activity.getString(R.string.app_version), version.getText().toString());
    }

    @Test
    public void deniedStorageShowsToastAndCloses() {
        // Built straight through Robolectric rather than startMain; before any permission result
        // arrives, the tab bar is still empty.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());

        // Only the second entry is denied, yet that single denial is enough for the denial toast
        // and for the activity to finish.
        activity.onRequestPermissionsResult(12, new String[]{"w", "r"},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertEquals(activity.getString(R.string.storage_permission_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** Remote Config keeps its caches in static maps; without this, activated values reach later tests. */
    @After
    public void clearRemoteConfigStorage() {
        ConfigStorageClient.clearInstancesForTest();
        ConfigCacheClient.clearInstancesForTest();
    }

    /** Activates the values as an earlier successful fetch would have, in the app's own config cache. */
    private void activateRemoteConfig(String version, String email) throws Exception {
        // Both keys go into one container, which a single put writes as the whole activated set.
        Map<String, String> values = new HashMap<>();
        values.put("app_version_android", version);
        values.put("support_email", email);
        // Called only for its side effect; the returned instance is not used here.
        FirebaseRemoteConfig.getInstance();
        // The name is built from the default app's application id, so this write lands in the
        // store the activity reads activated values from.
        String file = "frc_" + FirebaseApp.getInstance().getOptions().getApplicationId() + "_firebase_activate.json";
        // Runnable::run has the cache run its work on the calling thread. The put still reports
        // through a Task, so idleUntil waits for isComplete instead of assuming it finished.
        Task<ConfigContainer> put = ConfigCacheClient.getInstance(Runnable::run, ConfigStorageClient.getInstance(app, file))
                .put(ConfigContainer.newBuilder().replaceConfigsWith(values).build());
        assertTrue(idleUntil(put::isComplete));
    }

    /**
     * Returns the root view of the Images fragment held by the activity's fragment manager. A
     * start that never attached one fails the test with an AssertionError.
     */
    private static View imagesTab(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ImagesFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no images tab");
    }

    private static int gridCount(MainActivity activity) {
        RecyclerView grid = imagesTab(activity).findViewById(R.id.recycler_view);
        // Counts 0 both before an adapter is attached and while the grid is hidden. A caller
        // polling for 1 therefore waits through the load and through the empty-state view.
        return grid.getAdapter() == null || grid.getVisibility() != View.VISIBLE ? 0 : grid.getAdapter().getItemCount();
    }

    private static Dialog shownDialog() {
        // Robolectric keeps reporting the latest dialog after it is dismissed, so it is filtered
        // by isShowing and a dismissed dialog comes back as null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void businessDrawerItemRestartsOnBusinessFolderAndHeaderSwitchesBack() throws Exception {
        // Only the business folder holds a picture and the regular folder is empty. The grid count
        // therefore tells which folder each started activity reads: 1 for business, 0 for regular.
        picture(statusFolder("WhatsApp Business"), "business.png", 1000);
        statusFolder("WhatsApp");
        MainActivity normal = startMain(null).get();
        ((NavigationView) normal.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_business_status, 0);

        // The drawer item does not switch folders in place. It starts a new MainActivity carrying
        // the mode extra and finishes this one, so the next instance is built from that exact
        // intent.
        Intent restart = shadowOf(normal).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // With a default of false, this passes only if the extra is present and true.
        assertTrue(restart.getBooleanExtra("isBusinessStatusMode", false));
        assertTrue(normal.isFinishing());
        MainActivity business = startMain(restart).get();
        // The business grid loads asynchronously, so the count is polled until the single business
        // picture shows.
        assertTrue(idleUntil(() -> gridCount(business) == 1));

        ((NavigationView) business.findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        Intent back = shadowOf(business).getNextStartedActivity();
        // Here the default is true, so passing needs the extra explicitly set to false, not merely
        // absent.
        assertFalse(back.getBooleanExtra("isBusinessStatusMode", true));
        MainActivity again = startMain(back).get();
        // Back in regular mode, the empty folder must show the no-status view and an empty grid.
        assertTrue(idleUntil(() -> imagesTab(again).findViewById(R.id.ll_no_status).getVisibility() == View.VISIBLE));
        assertEquals(0, gridCount(again));
    }

    @Test
    public void menuAndDrawerShareRateAndOpenHelpAndFaqs() {
        MainActivity activity = startMain(null).get();
        // The share text and the rate link must both carry this store address.
        String storeLink = "https://play.google.com/store/apps/details?id=com.zenvafen.statussaver";

        shadowOf(activity).clickMenuItem(R.id.action_share_app);
        // The shared intent must be a plain-text send whose text contains the store address.
        Intent send = sentByChooser(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(storeLink));

        shadowOf(activity).clickMenuItem(R.id.action_rate_app);
        // Rating starts a view intent at the store address with no chooser in between.
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(storeLink, rate.getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(HelpSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_faqs, 0);
        assertEquals(FAQActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backClosesDrawerFirstThenAsksStayOrExit() {
        MainActivity activity = startMain(null).get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is fully open before the first back press.
        drawer.openDrawer(GravityCompat.START, false);

        // This back press only starts closing the drawer. The loop advances the main looper one 16
        // ms frame at a time and calls computeScroll so the closing slide moves on. It stops when
        // the drawer is closed, or after at most 60 frames (about 960 ms).
        activity.onBackPressed();
        for (int frame = 0; frame < 60 && drawer.isDrawerOpen(GravityCompat.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Closing the drawer used up that back press, so no exit dialog has appeared.
        assertNull(shownDialog());

        activity.onBackPressed();
        // With the drawer closed, back opens the exit dialog; Stay dismisses it and keeps the
        // activity running.
        shownDialog().findViewById(R.id.tv_stay).performClick();
        assertNull(shownDialog());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // Exit both dismisses the dialog and finishes the activity.
        shownDialog().findViewById(R.id.tv_exit).performClick();
        assertNull(shownDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dontAskAgainToggledOnSkipsTheExitDialogNextTimeAndToggledOffKeepsIt() {
        MainActivity first = startMain(null).get();
        first.onBackPressed();
        View box = shownDialog().findViewById(R.id.linearLayout_ignore_exit_popup);
        TextView glyph = shownDialog().findViewById(R.id.checkbox_ignore_exit_popup);
        // Two clicks toggle the box on and back off, so the glyph must show the empty check and
        // the choice stays unset.
        box.performClick();
        box.performClick();
        assertEquals(first.getString(R.string.material_icon_check_empty), glyph.getText().toString());
        // Stay dismisses without exiting, so the unset choice is what carries over to the next
        // start.
        shownDialog().findViewById(R.id.tv_stay).performClick();

        // A fresh activity still asks, so the toggled-off state was not stored as on.
        MainActivity second = startMain(null).get();
        second.onBackPressed();
        assertNotNull(shownDialog());
        // One click turns the box on; leaving with Stay still records it, as the third start
        // shows.
        shownDialog().findViewById(R.id.linearLayout_ignore_exit_popup).performClick();
        assertEquals(second.getString(R.string.material_icon_checked_full),
                ((TextView) shownDialog().findViewById(R.id.checkbox_ignore_exit_popup)).getText().toString());
        shownDialog().findViewById(R.id.tv_stay).performClick();

        MainActivity third = startMain(null).get();
        third.onBackPressed();
        // The stored choice outlives the activity: a new instance's back press finishes at once
        // with no dialog.
        assertNull(shownDialog());
        assertTrue(third.isFinishing());
    }

    @Test
    public void newerRemoteVersionShowsUpdateDialogWhoseUpdateOpensStoreAndCloses() throws Exception {
        // An activated version newer than the bundled one; the email value plays no part in this
        // test.
        activateRemoteConfig("9.9", "remote@example.org");
        MainActivity activity = startMain(null).get();
        // The update check runs after start, so the dialog is polled for rather than expected at
        // once.
        assertTrue(idleUntil(() -> shownDialog() != null));

        // Update opens the store, dismisses the dialog and finishes the activity.
        shownDialog().findViewById(R.id.btnUpdateAppYes).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.zenvafen.statussaver", store.getDataString());
        assertNull(shownDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateDialogNoDismissesAndKeepsTheAppOpen() throws Exception {
        activateRemoteConfig("9.9", "remote@example.org");
        MainActivity activity = startMain(null).get();
        assertTrue(idleUntil(() -> shownDialog() != null));

        // No only dismisses: nothing is started and the activity stays open.
        shownDialog().findViewById(R.id.btnUpdateAppNo).performClick();
        assertNull(shownDialog());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sameRemoteVersionShowsNoDialogAndRemoteSupportEmailIsWhatEmailUsSendsTo() throws Exception {
        // Activates the bundled version itself, so the versions match and no update dialog may
        // appear.
        activateRemoteConfig(app.getString(R.string.app_version), "remote@example.org");
        startMain(null);
        // Waits until the activity has at least attempted a fetch before the help screen is read.
        assertTrue(idleUntil(() -> FirebaseRemoteConfig.getInstance().getInfo().getLastFetchStatus()
                != FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET));
        // A one-element array, so the polling lambda can hand back the last activity it built.
        HelpSettingsActivity[] help = new HelpSettingsActivity[1];
        // Each attempt builds a new help screen, since its email text is read during setup.
        // Polling stops once the screen shows the remotely activated address.
        assertTrue(idleUntil(() -> {
            help[0] = Robolectric.buildActivity(HelpSettingsActivity.class).setup().get();
            return ((TextView) help[0].findViewById(R.id.text_view_email)).getText().toString().equals("remote@example.org");
        }));
        assertNull(shownDialog());

        // The Email Us row must send a SENDTO mailto intent whose recipient, parsed with MailTo,
        // is the remote address.
        help[0].findViewById(R.id.ll_EmailUSNow).performClick();
        Intent mail = shadowOf(help[0]).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("remote@example.org", MailTo.parse(mail.getDataString()).getTo());
    }
}
