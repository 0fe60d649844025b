/*
 * Shows the help and settings screen. It picks a day or night theme before inflating the layout,
 * logs an analytics event, and wires click handlers for rating, sharing, emailing, FAQs and three
 * toggles. The toggles read and write AppPreferences. refreshToggleStates runs last in onCreate to
 * paint each checkbox glyph and hint text from the stored values. After that, each click compares
 * the glyph text with the empty-box string to decide which way to flip. The dark mode toggle also
 * sets the AppCompat night mode and calls applyTheme, which relaunches MainActivity in a cleared
 * task and finishes this screen.
 */
package com.zenvafen.statussaver.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvafen.statussaver.R;
import com.zenvafen.statussaver.font.MaterialDesignIconsTextView;
import com.zenvafen.statussaver.utilities.AppPreferences;
import com.zenvafen.statussaver.utilities.ThemeHelper;

public class HelpSettingsActivity extends AppCompatActivity {
    /**
     * Set to this activity at the start of onCreate; the anonymous click listeners use it to build
     * intents and read the package name.
     */
    Context context;
    /**
     * Decided in onCreate from ThemeHelper, not from settings, and later read by
     * refreshToggleStates to pick day or night icons.
     */
    private Boolean darkMode = false;
    private FirebaseAnalytics analytics;
    private LinearLayout rateAppLayout, shareAppLayout, emailUsLayout, faqsLayout;
    private ImageView appVersionImage, rateAppImage, shareImage, faqsImage, emailImage;
    private LinearLayout imageStatusLayout, videoStatusLayout, darkModeLayout;
    private MaterialDesignIconsTextView imageStatusCheckbox, videoStatusCheckbox, darkModeCheckbox;
    private TextView emailTextView;
    private TextView imageStatusText, videoStatusText, darkModeText;

    /**
     * Created first in onCreate; every toggle read and write goes through this one instance.
     */
    private AppPreferences settings;

    /**
     * Shows a progress dialog, then relaunches the main screen so that every activity is rebuilt
     * with the theme chosen by the dark mode toggle.
     */
    private void applyTheme() {
        ThemeHelper.showProgressDialog(context, "Applying Theme", "", false);

        // Restart the main screen in a fresh task so the new theme takes effect
        Intent i = new Intent(context, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every existing activity in the task, this one
        // included, so no screen keeps the old theme; finish then ends this instance.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    private void sendEmail() {
        // Falls back to the support address when the stored id is null, empty, or the literal text
        // "null" in any case, so a stored "NULL" also yields the support email.
        String mailTo = settings.getEmailId() == null || TextUtils.isEmpty(settings.getEmailId()) || settings.getEmailId().equalsIgnoreCase("null") ? getString(R.string.support_email) : settings.getEmailId();
        // The address and subject pass through Uri.encode so characters such as spaces or '@'
        // survive parsing; an app name with a space becomes "%20" in the subject, and cc and body
        // stay empty.
        String uriText = "mailto:" + Uri.encode(mailTo) +
                "?cc=" + "" +
                "&subject=" + Uri.encode(getString(R.string.app_name) + " App") +
                "&body=";

        Uri uri = Uri.parse(uriText);

        // ACTION_SENDTO with mailto data limits the handlers to apps that accept the mailto
        // scheme.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(uri);
        // With no mail app installed, ActivityNotFoundException is swallowed, so the tap silently
        // does nothing.
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            // Ignore
        }

    }

    /**
     * Paints the email label and the three toggles from stored preferences and picks icons for the
     * current theme; it needs the views assigned in onCreate, so it must run after them.
     */
    private void refreshToggleStates() {
        // The label is replaced only for a real stored id; otherwise the layout's default text
        // stays.
        String emailId = settings.getEmailId();
        if (emailId != null && !TextUtils.isEmpty(emailId) && !emailId.equalsIgnoreCase("null")) {
            emailTextView.setText(emailId);
        }

        boolean imageSetting = settings.isImageAutoDownloadEnabled();
        boolean videoSetting = settings.isVideoAutoDownloadEnabled();
        boolean turnOnDarkMode = settings.isDarkModeEnabled();

        // The glyph strings set here must match the ones the click handlers compare against, since
        // those handlers read the state back from the glyph text.
        if (imageSetting == true) {
            imageStatusCheckbox.setText(getString(R.string.material_icon_checked_full));
            imageStatusText.setText("Click here to disable image status auto download");
        } else {
            imageStatusCheckbox.setText(getString(R.string.material_icon_check_empty));
            imageStatusText.setText("Click here to enable image status auto download");
        }

        if (videoSetting == true) {
            videoStatusCheckbox.setText(getString(R.string.material_icon_checked_full));
            videoStatusText.setText("Click here to disable video status auto download");
        } else {
            videoStatusCheckbox.setText(getString(R.string.material_icon_check_empty));
            videoStatusText.setText("Click here to enable video status auto download");
        }

        if (turnOnDarkMode == true) {
            darkModeCheckbox.setText(getString(R.string.material_icon_checked_full));
            darkModeText.setText("Click here to disable dark mode");
        } else {
            darkModeCheckbox.setText(getString(R.string.material_icon_check_empty));
            darkModeText.setText("Click here to enable dark mode");
        }

        // These views were already looked up in onCreate; looking them up again yields the same
        // instances.
        appVersionImage = (ImageView) findViewById(R.id.img_app_version);
        rateAppImage = (ImageView) findViewById(R.id.img_rate_app);
        shareImage = (ImageView) findViewById(R.id.img_share);
        faqsImage = (ImageView) findViewById(R.id.img_faqs);
        emailImage = (ImageView) findViewById(R.id.img_email);

        // Icons follow the theme flag captured in onCreate, which can differ from the stored dark
        // mode preference if ThemeHelper reads another source.
        if (darkMode) {
            appVersionImage.setImageResource(R.drawable.ic_info_night);
            rateAppImage.setImageResource(R.drawable.ic_info_night);
            shareImage.setImageResource(R.drawable.ic_share_night);
            faqsImage.setImageResource(R.drawable.ic_faqs_night);
            emailImage.setImageResource(R.drawable.ic_mail_night);
        } else {

            appVersionImage.setImageResource(R.drawable.ic_info_day);
            rateAppImage.setImageResource(R.drawable.ic_info_day);
            shareImage.setImageResource(R.drawable.ic_share_day);
            faqsImage.setImageResource(R.drawable.ic_faqs_day);
            emailImage.setImageResource(R.drawable.ic_mail_day);

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        settings = new AppPreferences(this);

        // Check if dark mode is enabled or not.
        if (ThemeHelper.isDarkModeEnabled(context)) {
            //Night mode is on, use night theme
            setTheme(R.style.darktheme);
            darkMode = true;
        } else {
            //Night mode is off, use day theme
            setTheme(R.style.daytheme);
            darkMode = false;
        }

        // setTheme runs before super.onCreate and setContentView so the inflated views pick up the
        // chosen style; setting it afterwards would not restyle views already inflated.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.help_settings);
        setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // After setSupportActionBar the action bar exists; the up arrow enabled here is handled in
        // onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);

        analytics = FirebaseAnalytics.getInstance(this);

        // Records the opening of this screen as a SELECT_CONTENT event, with item id and name
        // taken from string resources.
        Bundle b = new Bundle();
        b.putString(FirebaseAnalytics.Param.ITEM_ID, getResources().getString(R.string.analytics_item_id_4));
        b.putString(FirebaseAnalytics.Param.ITEM_NAME, getResources().getString(R.string.analytics_item_name_4));
        b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Activity");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);

        emailTextView = (TextView) findViewById(R.id.text_view_email);
        emailUsLayout = (LinearLayout) findViewById(R.id.ll_EmailUSNow);
        faqsLayout = (LinearLayout) findViewById(R.id.ll_FAQS);
        rateAppLayout = (LinearLayout) findViewById(R.id.ll_RateApp);
        shareAppLayout = (LinearLayout) findViewById(R.id.ll_ShareApp);
        appVersionImage = (ImageView) findViewById(R.id.img_app_version);
        rateAppImage = (ImageView) findViewById(R.id.img_rate_app);
        shareImage = (ImageView) findViewById(R.id.img_share);
        faqsImage = (ImageView) findViewById(R.id.img_faqs);
        emailImage = (ImageView) findViewById(R.id.img_email);

        rateAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "Rate App");
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Rate App Clicked");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Activity");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                // Opens the store page for this package through ACTION_VIEW; unlike sendEmail,
                // there is no catch if nothing can handle the link.
                String uri = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(browserIntent);
            }
        });

        shareAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "Share App");
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Share App Clicked");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Activity");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                String uri = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
                // Replaces the {app_link} placeholder in the share text with the store URL built
                // above.
                String shareContent = getString(R.string.text_share_app_content).replace("{app_link}", uri);

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "" + shareContent);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " App !");
                shareIntent.setType("text/plain");
                // The chooser lets the user pick any app that accepts plain text.
                startActivity(Intent.createChooser(shareIntent, getString(R.string.text_share_app)));
            }
        });

        emailUsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "Email US");
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Email Us Clicked");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Activity");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                sendEmail();

            }
        });

        faqsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, FAQActivity.class);
                startActivity(i);
            }
        });


        imageStatusText = (TextView) findViewById(R.id.text_image_status);
        videoStatusText = (TextView) findViewById(R.id.text_video_status);
        darkModeText = (TextView) findViewById(R.id.text_dark_mode);

        imageStatusCheckbox = (MaterialDesignIconsTextView) findViewById(R.id.checkbox_image_status);
        videoStatusCheckbox = (MaterialDesignIconsTextView) findViewById(R.id.checkbox_video_status);
        darkModeCheckbox = (MaterialDesignIconsTextView) findViewById(R.id.checkbox_dark_mode);

        imageStatusLayout = (LinearLayout) findViewById(R.id.linearLayout_image_status);
        videoStatusLayout = (LinearLayout) findViewById(R.id.linearLayout_video_status);
        darkModeLayout = (LinearLayout) findViewById(R.id.linearLayout_dark_mode);


        imageStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current state comes from the glyph on screen, not from settings. An empty
                // box turns checked and stores true; any other glyph turns empty and stores false.
                if (TextUtils.equals(imageStatusCheckbox.getText(), getString(R.string.material_icon_check_empty))) {
                    imageStatusCheckbox.setText(getString(R.string.material_icon_checked_full));
                    settings.setImageAutoDownload(true);
                    imageStatusText.setText("Click here to disable image status auto download");

                } else {
                    imageStatusCheckbox.setText(getString(R.string.material_icon_check_empty));
                    settings.setImageAutoDownload(false);
                    imageStatusText.setText("Click here to enable image status auto download");
                }
            }
        });

        videoStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the image toggle: the displayed glyph decides the new value
                // written to the video preference.
                if (TextUtils.equals(videoStatusCheckbox.getText(), getString(R.string.material_icon_check_empty))) {
                    videoStatusCheckbox.setText(getString(R.string.material_icon_checked_full));
                    settings.setVideoAutoDownload(true);
                    videoStatusText.setText("Click here to disable video status auto download");
                } else {
                    videoStatusCheckbox.setText(getString(R.string.material_icon_check_empty));
                    settings.setVideoAutoDownload(false);
                    videoStatusText.setText("Click here to enable video status auto download");
                }
            }
        });


        darkModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Besides storing the flag, each branch sets the app-wide default night mode
                // through AppCompatDelegate before the restart.
                if (TextUtils.equals(darkModeCheckbox.getText(), getString(R.string.material_icon_check_empty))) {
                    darkModeCheckbox.setText(getString(R.string.material_icon_checked_full));
                    settings.setDarkModeEnabled(true);
                    darkModeText.setText("Click here to disable dark mode");
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else {
                    darkModeCheckbox.setText(getString(R.string.material_icon_check_empty));
                    settings.setDarkModeEnabled(false);
                    darkModeText.setText("Click here to enable dark mode");
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }

                // Runs after both branches. Its restart rebuilds this screen and MainActivity,
                // whose onCreate checks ThemeHelper again to choose the style.
                applyTheme();
            }
        });

        // Called last because it dereferences every checkbox, label and image view assigned above;
        // calling it earlier would hit null fields.
        refreshToggleStates();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar home arrow acts like the back button; the item is still passed to the
        // superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
