/*
 * Runs the app's main screen: a side drawer, a toolbar menu and a two-tab pager of image and video
 * fragments. onCreate applies the saved theme, builds the drawer and toolbar, configures Firebase
 * Remote Config and Analytics, then checks storage permission. setupContent, which fills the
 * pager, fetches remote config and starts MediaListenerService, runs only once permission is held:
 * either directly from onCreate or from onRequestPermissionsResult for request code 12. The
 * businessMode flag is passed through an intent extra when the activity restarts itself, and
 * getStatusFolderPath reads it to pick a folder. The update and exit dialogs are kept in fields,
 * so each new one replaces and dismisses the old one.
 */
package com.zenvafen.statussaver.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.zenvafen.statussaver.R;
import com.zenvafen.statussaver.images.ImagesFragment;
import com.zenvafen.statussaver.images.VideosFragment;
import com.zenvafen.statussaver.font.MaterialDesignIconsTextView;
import com.zenvafen.statussaver.services.MediaListenerService;
import com.zenvafen.statussaver.utilities.AppLogger;
import com.zenvafen.statussaver.utilities.AppPreferences;
import com.zenvafen.statussaver.utilities.PermissionHelper;
import com.zenvafen.statussaver.utilities.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set to this activity at the very start of onCreate, before anything else reads it; the
     * helpers use it for intents, toasts and dialogs.
     */
    Context context;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    private FirebaseAnalytics analytics;
    /**
     * Chooses which status folder getStatusFolderPath returns. It is carried into the next
     * instance through the "isBusinessStatusMode" extra that restartActivity sets.
     */
    private Boolean businessMode = false;
    private TextView appNameView, appVersionView;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Indexed by tab position, so the order must match the order of the fragments added in
     * setupViewPager: images first, then videos.
     */
    private int[] tabIcons = {
            R.drawable.ic_images,
            R.drawable.ic_playlist
    };
    /**
     * The app-outdated dialog currently open, if any. dismissUpdateDialog sets it back to null
     * only when it was showing.
     */
    private Dialog updateDialog;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Created in onCreate before the theme is applied. It stores the exit-popup choice and the
     * support email taken from remote config.
     */
    private AppPreferences preferences;

    /**
     * Held by this activity alone, so it goes with it. Each showExitDialog call dismisses the
     * previous one first.
     */
    private Dialog exitDialog;

    /**
     * Runs on completion whether or not the fetch succeeded, so the getString calls return
     * activated values, earlier values or the XML defaults. Registering with this activity ties
     * the listener to its lifecycle.
     */
    private void fetchRemoteConfig() {
        remoteConfig.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    Log.d("MainActivity", "Config params updated: " + task.getResult());
                }
                String remoteVersion = remoteConfig.getString("app_version_android");

                String support_email = remoteConfig.getString("support_email");

                AppLogger.log("TAG", "GetAndroidVersion Response : Appversion not null " + remoteVersion);
                // A blank value or the literal text "null" counts as no version, and nothing is
                // compared.
                if (remoteVersion != null && !TextUtils.isEmpty(remoteVersion) && !remoteVersion.equalsIgnoreCase("null")) {
                    AppLogger.log("TAG", "GetAndroidVersion Response : app version not empty 2 ");

                    AppLogger.log("TAG", "GetAndroidVersion Response : App version status true");
                    // This is a plain string comparison that ignores case, not a numeric one. Any
                    // difference from the bundled app_version, in either direction, shows the
                    // dialog; for example "2.1" against "2.0" does.
                    if (!remoteVersion.equalsIgnoreCase(getString(R.string.app_version))) {
                        AppLogger.log("TAG", "GetAndroidVersion Response : App not updated");
                        // The fetch completes asynchronously and may finish after the activity has
                        // started finishing, so no dialog is shown then.
                        if (!isFinishing()) {
                            showAppOutdatedDialog();
                        }
                    } else {
                        AppLogger.log("TAG", "GetAndroidVersion Response : App updated");
                    }
                }

                if (support_email != null) {
                    AppLogger.log("TAG", "support_email Response : " + support_email);
                    // Uses the same blank and "null" rules as the version check, so only a real
                    // address overwrites the stored support email.
                    if (support_email != null && !TextUtils.isEmpty(support_email) && !support_email.equalsIgnoreCase("null")) {
                        preferences.setSupportEmail(support_email);
                    }
                }
            }
        });
    }

    private void openHelpSettings() {
        startActivity(new Intent(context, HelpSettingsActivity.class));
    }

    private void openFaq() {
        startActivity(new Intent(context, FAQActivity.class));
    }

    private void rateApp() {
        String url = "https://play.google.com/store/apps/details?id=" + context.getPackageName();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Does nothing when the dialog is already hidden. In that case the field keeps its reference
     * until showAppOutdatedDialog replaces it.
     */
    private void dismissUpdateDialog() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
            updateDialog = null;
        }
    }

    /**
     * NEW_TASK with CLEAR_TASK removes the current task's activities and starts a fresh
     * MainActivity that carries the mode flag. finish() then closes this instance, so the
     * fragments are rebuilt for the new mode.
     */
    private void restartActivity() {
        Intent mIntent = new Intent(context, MainActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mIntent.putExtra("isBusinessStatusMode", businessMode);
        startActivity(mIntent);
        finish();
    }

    /**
     * Assumes the pager supplied at least two tabs. getTabAt returns null for a missing index, and
     * setIcon would then throw.
     */
    private void setupTabIcons() {
        tabLayout.getTabAt(0).setIcon(tabIcons[0]);
        tabLayout.getTabAt(1).setIcon(tabIcons[1]);
    }

    /**
     * The titles given here become the tab labels through getPageTitle once setupContent links the
     * TabLayout to the pager.
     */
    private void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new ImagesFragment(), "Images");
        adapter.addFragment(new VideosFragment(), "Videos");
        viewPager.setAdapter(adapter);
    }

    private void shareApp() {
        String linkTemp = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        // Fills the "{app_link}" placeholder in the share template with the store page URL built
        // from this package name.
        String shareContentTemp = getString(R.string.text_share_app_content).replace("{app_link}", linkTemp);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "" + shareContentTemp);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " App !");
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, getString(R.string.text_share_app)));
    }

    /**
     * A dismissed earlier instance is replaced rather than stacked. The transparent background and
     * WRAP_CONTENT layout let the custom layout set the dialog's visible shape.
     */
    private void showAppOutdatedDialog() {
        if (updateDialog != null) {
            updateDialog.dismiss();
        }
        updateDialog = new Dialog(context, R.style.MyDialog);
        updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        updateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        updateDialog.setContentView(R.layout.dialog_app_outdated);
        Window window = updateDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        // Back presses and outside touches cannot close the dialog, so it is closed only through
        // one of its two buttons.
        updateDialog.setCancelable(false);
        updateDialog.setCanceledOnTouchOutside(false);

        Button updateButtonYes = (AppCompatButton) updateDialog.findViewById(R.id.btnUpdateAppYes);
        Button updateButtonNo = (AppCompatButton) updateDialog.findViewById(R.id.btnUpdateAppNo);

        updateButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store listing, then closes both the dialog and the activity, so the
                // user does not come back to the outdated screen.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                startActivity(intent);
                dismissUpdateDialog();

                //Finish MainActivity
                finish();
            }
        });

        updateButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissUpdateDialog();
            }
        });

        updateDialog.show();
    }

    /**
     * The context is cast to Activity below. The only caller, onBackPressed, passes this activity,
     * and any other Context type would throw ClassCastException.
     */
    private void showExitDialog(Context context) {
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
        exitDialog = new Dialog(context);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setContentView(R.layout.dialog_window);
        exitDialog.setCancelable(true);
        exitDialog.setCanceledOnTouchOutside(true);

        LinearLayout layoutIgnore = exitDialog.findViewById(R.id.linearLayout_ignore_exit_popup);
        TextView stayButton = exitDialog.findViewById(R.id.tv_stay);
        TextView exitButton = exitDialog.findViewById(R.id.tv_exit);
        TextView ignoreText = exitDialog.findViewById(R.id.text_ignore_exit_popup);
        final MaterialDesignIconsTextView ignoreCheckBox = exitDialog.findViewById(R.id.checkbox_ignore_exit_popup);

        stayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (exitDialog != null) {
                    exitDialog.dismiss();
                }
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (exitDialog != null) {
                    exitDialog.dismiss();
                    finish();
                }
            }
        });

        // Toggles the icon-font checkbox and stores whether the exit popup is skipped
        layoutIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox is an icon-font TextView, so its state is read from the glyph it
                // shows. The empty glyph switches to checked and stores true, and any other glyph
                // switches to empty and stores false. onBackPressed reads this value later.
                if (TextUtils.equals(ignoreCheckBox.getText(), getString(R.string.material_icon_check_empty))) {
                    ignoreCheckBox.setText(getString(R.string.material_icon_checked_full));
                    preferences.setExitPopupIgnored(true);
                } else {
                    ignoreCheckBox.setText(getString(R.string.material_icon_check_empty));
                    preferences.setExitPopupIgnored(false);
                }
            }
        });

        // Showing a dialog for an activity that is already finishing would attach a window to a
        // closing activity, so this case is skipped.
        if (!((Activity) context).isFinishing()) {
            exitDialog.show();
        }
    }

    /**
     * Called only after storage permission is confirmed, because the fragments and the media
     * listener service read the status folders. The null checks let it run even if the layout
     * lacks the pager or the tabs.
     */
    private void setupContent() {
        if (viewPager != null)
            setupViewPager(viewPager);
        if (tabLayout != null) {
            tabLayout.setupWithViewPager(viewPager);
            setupTabIcons();
        }
        fetchRemoteConfig();

        MediaListenerService.startService(getBaseContext(), new Intent(getBaseContext(), MediaListenerService.class));
    }

    /**
     * Returns a path relative to external storage; it does not include the storage root.
     */
    public String getStatusFolderPath() {
        if (businessMode) {
            return "/WhatsApp Business/Media/.Statuses";
        }
        return "/WhatsApp/Media/.Statuses";
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Switching to business mode requires a full restart, so the pager and fragments are
        // rebuilt with the new flag.
        if (id == R.id.nav_business_status) {
            businessMode = true;
            restartActivity();
        } else if (id == R.id.nav_faqs) {
            openFaq();
        } else if (id == R.id.nav_share_app) {
            shareApp();
        } else if (id == R.id.nav_rate_app) {
            rateApp();
        } else if (id == R.id.nav_help_support) {
            openHelpSettings();
        }

        // The drawer is closed for every item, including ids that match no branch, and returning
        // true marks the item as selected.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back presses close an open drawer first. Otherwise the activity exits at once if the
        // user chose to skip the exit popup, or the popup is shown.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (preferences.isExitPopupIgnored()) {
                finish();
            } else {
                showExitDialog(context);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.context = MainActivity.this;
        this.preferences = new AppPreferences(this);
        // The theme must be set before super.onCreate and setContentView so that the views
        // inflated below use it.
        setTheme(ThemeHelper.isDarkModeEnabled(context) ? R.style.darktheme : R.style.daytheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        drawerLayout = findViewById(R.id.drawer_layout);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);

        NavigationView navigationView = findViewById(R.id.nav_view);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        // Hiding the default hamburger drawable lets the custom mipmap icon appear instead. The
        // click listener then opens or closes the drawer itself, since the toggle no longer does
        // this automatically.
        drawerToggle.setDrawerIndicatorEnabled(false);

        drawerToggle.setHomeAsUpIndicator(R.mipmap.ic_menu_nav_white);
        drawerToggle.syncState();
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
        navigationView.setNavigationItemSelectedListener(this);

        //Header View
        View headerView = navigationView.getHeaderView(0);
        appNameView = headerView.findViewById(R.id.MenuDrawerAppName);
        appVersionView = headerView.findViewById(R.id.MenuDrawerAppVersion);
        appNameView.setText(getString(R.string.app_name));
        appVersionView.setText("Version: " + getString(R.string.app_version));

        // Tapping the drawer header returns to normal mode by restarting with businessMode false.
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                businessMode = false;
                restartActivity();
            }
        });

        drawerToggle.setHomeAsUpIndicator(R.mipmap.ic_menu_nav_white);
        drawerToggle.syncState();
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });

        analytics = FirebaseAnalytics.getInstance(this);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
        // Fetches that happen less than an hour after the last successful one are served from the
        // cache instead of the network.
        configSettings.setMinimumFetchIntervalInSeconds(3600);

        FirebaseRemoteConfigSettings configs = configSettings.build();
        remoteConfig.setConfigSettingsAsync(configs);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);


        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, getResources().getString(R.string.analytics_item_id_1));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getResources().getString(R.string.analytics_item_name_1));
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Activity");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabs);
        // Request code 12 must match the case handled in onRequestPermissionsResult, which calls
        // setupContent once both permissions are granted.
        if (PermissionHelper.hasPermissions(this)) {
            setupContent();
        } else {
            PermissionHelper.requestPermissions(this, 12, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The static action modes belong to the fragments. Only one is finished per page
                // change, and images is checked first when both are open.
                if (ImagesFragment.actionMode != null) {
                    ImagesFragment.actionMode.finish();
                } else if (VideosFragment.actionMode != null) {
                    VideosFragment.actionMode.finish();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        if (getIntent().getExtras() != null) {
            Intent intent = getIntent();
            if (intent.hasExtra("isBusinessStatusMode")) {
                // restartActivity stores a boxed Boolean, so getSerializableExtra returns it and
                // the cast works. This runs after setupContent has already been called above.
                businessMode = (Boolean) intent.getSerializableExtra("isBusinessStatusMode");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_share_app) {
            shareApp();
            return true;
        } else if (id == R.id.action_rate_app) {
            rateApp();
            return true;
        } else if (id == R.id.action_settings) {
            openHelpSettings();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 12:
                // An empty result array, which happens when the request is interrupted, counts as
                // denied. Otherwise every entry must be granted; for example GRANTED then DENIED
                // gives true, then true, then false.
                boolean isPermissionGranted = grantResults.length > 0;
                for (int result : grantResults) {
                    isPermissionGranted &= result == PackageManager.PERMISSION_GRANTED;
                }

                if (isPermissionGranted) {
                    setupContent();
                } else {
                    // Without storage access the screen has nothing to show, so the user is told
                    // and the activity closes.
                    Toast.makeText(context, getString(R.string.storage_permission_denied), Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The two lists are parallel: addFragment appends to both, so a position gives a fragment and
     * its title. A position outside the list throws IndexOutOfBoundsException.
     */
    static class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        public void addFragment(Fragment fragments, String titleName) {
            this.fragments.add(fragments);
            this.titles.add(titleName);
        }
    }
}
