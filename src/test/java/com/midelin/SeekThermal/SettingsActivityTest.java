/*
 * Drives SettingsActivity under Robolectric and checks that its preference rows show the label for
 * each stored code and follow later changes. Codes are written to the default SharedPreferences
 * before the activity is built, and location is switched off so the location row takes its
 * disabled path. The shared support helpers tap rows and list entries and then drain the main
 * looper, so each assertion sees the work that tap posted.
 */
package com.midelin.SeekThermal;

import static com.midelin.SeekThermal.SettingsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J16: SettingsActivity from its intent shows the stored choices by name and changes them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same default SharedPreferences the activity reads, so values committed here before
     * launch are what it finds.
     */
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() throws Exception {
        // Clearing the cached preferences must happen before any screen starts, or AppPreferences
        // would keep reading a store left over from an earlier test's application.
        forgetCachedPrefs();
    }

    /**
     * Returns null for a row with no summary, so a missing summary fails the equality check
     * instead of throwing.
     */
    private String summary(PreferenceFragment f, String key) {
        CharSequence s = f.findPreference(key).getSummary();
        return s == null ? null : s.toString();
    }

    @Test
    public void summariesNameTheStoredCodesAndFollowChanges() {
        // commit() writes synchronously, so both codes are stored before the activity is created;
        // per the checks below, "1" shows as Celsius and "0" as 16:9.
        sp.edit().putString("units", "1").putString("display_aspect_ratio", "0").commit();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With system location off, the location row's summary is the disabled prompt, and tapping
        // it stores false and raises the GPS prompt dialog.
        shadowOf(lm).setLocationEnabled(false);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class)).setup().get();
        idle();
        // The settings fragment is placed in android.R.id.content, so it is looked up there.
        PreferenceFragment f = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("Celsius", summary(f, "units"));
        assertEquals("16:9", summary(f, "display_aspect_ratio"));
        assertEquals(app.getString(R.string.app_version), summary(f, "app_software_version"));
        assertEquals(app.getString(R.string.gps_prompt_disabled), summary(f, "location_stamp"));

        tapRow(f, "units");
        choose("Kelvin");
        // The entry is chosen by its label, but the stored value is its code: Kelvin is saved as
        // "2".
        assertEquals("2", sp.getString("units", null));
        assertEquals("Kelvin", summary(f, "units"));

        tapRow(f, "location_stamp");
        // The default passed is true, so a missing key would fail this check rather than pass it.
        assertFalse(sp.getBoolean("location_stamp", true));
        assertEquals(app.getString(R.string.gps_prompt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
