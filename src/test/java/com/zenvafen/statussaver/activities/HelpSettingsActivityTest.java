/*
 * Tests the help and settings screen. The auto-save and dark-mode switches must keep their state
 * across restarts. Switching on dark mode must restart MainActivity. The email, rate, share and
 * FAQ rows must each start their screen. Each switch shows its state as an icon-font glyph, so
 * checked reads the box's text. A fresh activity started after a change shows what was stored.
 */
package com.zenvafen.statussaver.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.util.TypedValue;
import android.widget.TextView;

import com.zenvafen.statussaver.AppTest;
import com.zenvafen.statussaver.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HelpSettingsActivityTest extends AppTest {

    /**
     * Package-visible so FAQActivityTest can reuse it. It idles so tasks posted during setup have
     * run before the caller looks.
     */
    static HelpSettingsActivity startHelp() {
        HelpSettingsActivity activity = Robolectric.buildActivity(HelpSettingsActivity.class).setup().get();
        idle();
        return activity;
    }

    static int primaryColor(Activity activity) {
        TypedValue value = new TypedValue();
        // Reads colorPrimary from the activity's theme. Comparing it with the day or dark colour
        // shows which theme was applied.
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    private static boolean checked(Activity activity, int box) {
        String glyph = ((TextView) activity.findViewById(box)).getText().toString();
        // Any text other than the two glyphs fails here, so a wrong resource shows up as a failure
        // rather than reading as unchecked.
        assertTrue(glyph, glyph.equals(activity.getString(R.string.material_icon_checked_full))
                || glyph.equals(activity.getString(R.string.material_icon_check_empty)));
        return glyph.equals(activity.getString(R.string.material_icon_checked_full));
    }

    @Test
    public void autoSaveSwitchesShowAndKeepTheirStateAcrossARestart() {
        HelpSettingsActivity first = startHelp();
        // All switches start off. Tapping the row, not the box itself, toggles the switch.
        assertFalse(checked(first, R.id.checkbox_image_status));
        first.findViewById(R.id.linearLayout_image_status).performClick();
        first.findViewById(R.id.linearLayout_video_status).performClick();
        assertTrue(checked(first, R.id.checkbox_image_status));

        // A new activity shows the stored values: image and video on, dark mode still off. Tapping
        // video again turns it off for the third start.
        HelpSettingsActivity second = startHelp();
        assertTrue(checked(second, R.id.checkbox_image_status));
        assertTrue(checked(second, R.id.checkbox_video_status));
        assertFalse(checked(second, R.id.checkbox_dark_mode));
        second.findViewById(R.id.linearLayout_video_status).performClick();

        HelpSettingsActivity third = startHelp();
        assertTrue(checked(third, R.id.checkbox_image_status));
        assertFalse(checked(third, R.id.checkbox_video_status));
    }

    @Test
    public void darkModeSwitchRestartsMainActivityInTheDarkTheme() {
        HelpSettingsActivity help = startHelp();
        help.findViewById(R.id.linearLayout_dark_mode).performClick();
        idle();
        // The night mode change recreates activities left by earlier tests; skip their permission requests.

        Intent restart = shadowOf(help).getNextStartedActivity();
        while (restart != null && restart.getComponent() == null) {
            restart = shadowOf(help).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Exactly new task plus clear task: the old task is cleared and MainActivity starts again
        // in a new one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(help.isFinishing());
        // Starting from the captured restart intent checks that the new MainActivity really uses
        // the dark primary colour.
        MainActivity main = startMain(restart).get();
        assertEquals(main.getColor(R.color.dark_primary), primaryColor(main));
        assertTrue(checked(startHelp(), R.id.checkbox_dark_mode));
    }

    @Test
    public void emailUsWithNoStoredAddressWritesToTheDefaultSupportEmail() {
        HelpSettingsActivity help = startHelp();
        help.findViewById(R.id.ll_EmailUSNow).performClick();

        Intent mail = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // No address was stored, so the mailto recipient must equal the support_email string
        // resource.
        assertEquals(help.getString(R.string.support_email), MailTo.parse(mail.getDataString()).getTo());
    }

    @Test
    public void rateShareAndFaqsOpenTheirScreens() {
        HelpSettingsActivity help = startHelp();
        // Both the rate intent's data and the shared text must carry this store page.
        String storeLink = "https://play.google.com/store/apps/details?id=com.zenvafen.statussaver";

        help.findViewById(R.id.ll_RateApp).performClick();
        Intent rate = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(storeLink, rate.getDataString());

        help.findViewById(R.id.ll_ShareApp).performClick();
        // Share goes through the chooser, while rate and FAQ start their screens directly.
        Intent send = sentByChooser(help);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(storeLink));

        help.findViewById(R.id.ll_FAQS).performClick();
        assertEquals(FAQActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }
}
