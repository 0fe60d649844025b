/*
 * Checks that the FAQ screen shows its title and follows the dark-mode setting. The setting is
 * turned on by tapping the help screen's row and kept in stored preferences and the default night
 * mode, both reset after each test.
 */
package com.zenvafen.statussaver.activities;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.widget.Toolbar;

import com.zenvafen.statussaver.AppTest;
import com.zenvafen.statussaver.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FAQActivityTest extends AppTest {

    private static FAQActivity startFaq() {
        return Robolectric.buildActivity(FAQActivity.class).setup().get();
    }

    @Test
    public void faqStartsWithItsTitleInTheDayTheme() {
        FAQActivity faq = startFaq();

        assertEquals(faq.getString(R.string.faqs), ((Toolbar) faq.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(faq.getColor(R.color.primary), HelpSettingsActivityTest.primaryColor(faq));
    }

    @Test
    public void faqUsesTheDarkThemeOnceDarkModeIsSwitchedOn() {
        // Tapping the row on the help screen stores the switch, and the FAQ screen reads it when
        // it starts.
        HelpSettingsActivityTest.startHelp().findViewById(R.id.linearLayout_dark_mode).performClick();

        FAQActivity faq = startFaq();
        assertEquals(faq.getColor(R.color.dark_primary), HelpSettingsActivityTest.primaryColor(faq));
    }
}
