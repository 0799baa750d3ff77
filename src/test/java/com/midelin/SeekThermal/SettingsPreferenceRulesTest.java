/*
 * Builds ImagePreference directly inside a plain host Activity and clicks its row to open the
 * preference's own stack of dialogs. It then taps dialog rows by title to check the aspect-ratio
 * codes stored through AppPreferences. The dialog's back button is pressed before moving to the
 * Watermarks page, whose rows are counted.
 */
package com.midelin.SeekThermal;

import static com.midelin.SeekThermal.SettingsTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.settings.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The dialog-stack preferences store the codes AppPreferences and the main screen read. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPreferenceRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity host;

    @Before
    public void setUp() throws Exception {
        forgetCachedPrefs();
        // A plain set-up Activity gives the preference a window context and a parent for its row
        // view.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private View row(Preference pref) {
        // A null convertView makes the preference inflate a fresh row under a throwaway
        // FrameLayout parent.
        return pref.getView(null, new FrameLayout(host));
    }

    private static void back() {
        ShadowDialog.getLatestDialog().findViewById(R.id.settings_back_button).performClick();
        idle();
    }

    @Test
    public void imagePreferenceStoresAspectCodesAndOpensWatermarks() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.title, "Image").build();
        ImagePreference pref = new ImagePreference(host, attrs);
        row(pref).performClick();
        // Idling lets the dialog opened by the click be shown before its rows are searched.
        idle();
        tapDialogRow("Aspect Ratio");
        tapDialogRow("4:3");
        // These are the same codes the settings page stores: 4:3 gives "1" and 16:9 gives "0".
        assertEquals("1", AppPreferences.getDisplayAspectRatio(app));
        tapDialogRow("16:9");
        assertEquals("0", AppPreferences.getDisplayAspectRatio(app));

        back();
        tapDialogRow("Watermarks");
        View rows = ShadowDialog.getLatestDialog().findViewById(R.id.sub_item_container);
        assertEquals(3, ((android.view.ViewGroup) rows).getChildCount()); // date stamp, divider, logo
    }
}
