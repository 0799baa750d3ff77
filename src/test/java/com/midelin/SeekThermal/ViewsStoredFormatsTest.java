/*
 * Robolectric tests that what the settings screens store under a key is what the AppPreferences
 * readers give back, for temperature units, display aspect ratio and emissivity. Each test runs
 * after AppPreferences' static prefs field is reset, then reads values either through
 * AppPreferences or straight from the default SharedPreferences. The units test also drives the
 * preference row and its option dialog as a user would, then checks the stored code, the check
 * marks and the summary.
 */
package com.midelin.SeekThermal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import app.settings.AppPreferences;

/** J8-J10: what the settings store is what the main screen reads (units, aspect ratio, emissivity). */
@RunWith(RobolectricTestRunner.class)
public class ViewsStoredFormatsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    private final Resources res = app.getResources();

    /**
     * Sets AppPreferences' private static prefs field to null through reflection before each test,
     * so each test starts with that field unset.
     */
    @Before
    public void forgetCachedPrefs() throws Exception {
        Field f = AppPreferences.class.getDeclaredField("prefs");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void freshInstallStoresTheDefaultCodes() {
        // Fahrenheit and 4:3 as the codes the unit and aspect choices write.
        assertEquals("0", AppPreferences.getUnits(app));
        // The getter does more than return the default: after the first read, the key also holds
        // "0".
        assertEquals("0", sp.getString("units", null));
        assertEquals("1", AppPreferences.getDisplayAspectRatio(app));
        assertEquals("1", sp.getString("display_aspect_ratio", null));
        // Code "1" is an index, and element 1 of the aspect-ratio array is the 4:3 label.
        assertEquals(app.getString(R.string.ratio_4_3), res.getStringArray(R.array.display_aspect_ratio_array)[1]);
    }

    private static String summary(View row) {
        return ((TextView) row.findViewById(R.id.text_pref_summary)).getText().toString();
    }

    @Test
    public void unitOptionStoresTheCodeTheReadersParse() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TemperatureUnitsPreference pref = new TemperatureUnitsPreference(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.title, "Units")
                .addAttribute(android.R.attr.entries, "@array/units_array").build());
        // Reading the units here stores the default code before the row is built, so the summary
        // has a stored code to show.
        AppPreferences.getUnits(activity);
        FrameLayout parent = new FrameLayout(activity);
        View row = pref.getView(null, parent);
        assertEquals("Fahrenheit", summary(row));

        // Clicking the row opens a dialog whose container holds the options; the child at index 2
        // is the Celsius option, as its title check confirms.
        row.performClick();
        ViewGroup options = ShadowDialog.getLatestDialog().findViewById(R.id.sub_item_container);
        View celsius = options.getChildAt(2);
        assertEquals("Celsius", ((TextView) celsius.findViewById(R.id.text_pref_title)).getText().toString());
        celsius.performClick();

        // Picking Celsius stores code "1" and moves the check image from the child at index 0 to
        // Celsius; rebuilding the row from the old view shows the new summary.
        assertEquals("1", AppPreferences.getUnits(activity));
        assertEquals(View.VISIBLE, celsius.findViewById(R.id.img_option_check).getVisibility());
        assertEquals(View.INVISIBLE, options.getChildAt(0).findViewById(R.id.img_option_check).getVisibility());
        assertEquals("Celsius", summary(pref.getView(row, parent)));
    }

    @Test
    public void emissivityChoiceGivesTheValueItsLabelShows() {
        String[] labels = res.getStringArray(R.array.emissivity_array);
        String[] values = res.getStringArray(R.array.emissivity_background_value_array);
        // Labels and values are paired by index, so both arrays must be the same length and each
        // label must contain its value's text.
        assertEquals(labels.length, values.length);
        for (int i = 0; i < labels.length; i++)
            assertTrue(labels[i], labels[i].contains(values[i]));

        assertEquals(0.95f, AppPreferences.getEmissivityBackgroundValue(app), 0.001f);
        // Stored code "2" selects the value 0.60; with nothing stored, the getter returned 0.95
        // above.
        sp.edit().putString("emissivity_and_background", "2").commit();
        assertEquals(0.60f, AppPreferences.getEmissivityBackgroundValue(app), 0.001f);
    }
}
