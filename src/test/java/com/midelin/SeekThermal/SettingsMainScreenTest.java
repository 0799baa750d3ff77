/*
 * Follows a unit change from the main screen to the settings page and back. Permissions are
 * granted and onboarding is marked done so MainActivity stays open. Its Preferences row is
 * clicked, and the intent it starts is reused to open PreferencePage as the main screen would. The
 * main activity is paused and stopped while Celsius is picked, then restarted and resumed. The
 * same span view is read again to see that the stored unit reaches the main screen.
 */
package com.midelin.SeekThermal;

import static com.midelin.SeekThermal.SettingsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J15 from the main screen: its Preferences row opens the settings, and the main screen reads the choice back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        forgetCachedPrefs();
    }

    @Test
    public void unitChosenInSettingsShowsOnTheMainScreen() {
        // These permissions are granted before setup so the main screen starts with them already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // A false first-launch flag marks a returning user, so the main screen is not replaced by
        // the first-launch flow.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_time_launch_key", false).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        SpanLevelView span = main.get().findViewById(R.id.span_level_seeker);
        // With no unit stored yet, the main screen shows Fahrenheit.
        assertEquals("°F", span.getTempUnit());

        assertTrue(main.get().findViewById(R.id.settings_preferences).performClick());
        // The intent the click started is captured here and handed to buildActivity below, so the
        // page opens with exactly what the main screen sent.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PreferencePage.class.getName(), intent.getComponent().getClassName());
        main.pause().stop();
        PreferencePage page = Robolectric.buildActivity(PreferencePage.class, intent).setup().get();
        idle();
        tapRow((PreferenceFragment) page.getFragmentManager().findFragmentById(android.R.id.content), "units");
        choose("Celsius");
        page.finish();

        // The span view found before the trip still belongs to this same activity instance, so
        // reading it after restart and resume shows whether the new choice was picked up.
        main.restart().resume();
        idle();
        assertEquals("°C", span.getTempUnit());
    }
}
