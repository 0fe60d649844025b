/*
 * Shows the FAQ screen in the user's chosen light or dark theme, with a toolbar whose up arrow
 * goes back, and logs an analytics event each time the screen is created.
 */
package com.zenvafen.statussaver.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvafen.statussaver.R;
import com.zenvafen.statussaver.utilities.AppPreferences;
import com.zenvafen.statussaver.utilities.ThemeHelper;

public class FAQActivity extends AppCompatActivity
{
    Context context;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        context = this;
        // The theme is set before super.onCreate so it is in place before the layout is inflated.
        setTheme(ThemeHelper.isDarkModeEnabled(this) ? R.style.darktheme : R.style.daytheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.faqs);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        AppPreferences pref = new AppPreferences(context);

        // Logs a select-content event naming this screen.
        Bundle bundle2 = new Bundle();
        bundle2.putString(FirebaseAnalytics.Param.ITEM_ID, getResources().getString(R.string.analytics_item_id_5));
        bundle2.putString(FirebaseAnalytics.Param.ITEM_NAME, getResources().getString(R.string.analytics_item_name_5));
        bundle2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Activity");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow acts as the back button.
        if (item.getItemId() == android.R.id.home)
        {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
