package com.midelin.SeekThermal;

import static org.junit.Assert.*;

import android.content.Intent;
import android.preference.PreferenceFragment;

import com.midelin.Dalnolor.DalnolorManager;
import com.midelin.Dalnolor.SimulatedSeekDevice;

import java.util.HashSet;
import java.util.Set;

import app.settings.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J4: with sim_mode_key stored on and no camera, the main screen shows the simulated camera's live temperatures; off in settings, it goes away. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {standins.LiveSurfaceView.class, standins.LiveVideoView.class, standins.LiveSurface.class})
public class SimCameraTest extends MainScreenBase {

    @Test
    public void storedSimModeReplaysFramesUntilTurnedOffInSettings() throws Exception {
        AppPreferences.setSimMode(app, true);
        AppPreferences.setSimModeAllowed(app, true);
        open();

        await(DeviceManager::isStreaming);
        assertTrue(DalnolorManager.getCurrentDevice() instanceof SimulatedSeekDevice);
        assertEquals("PIR206", DeviceManager.getModelName());
        // the recorded warm object circles the scene while its temperature and the background drift;
        // the 20 recorded frames last 2.2 s, so the values counted come from the replay starting over
        Set<Float> mins = new HashSet<>(), maxes = new HashSet<>();
        long replayed = System.currentTimeMillis() + 3000;
        await(() -> {
            DeviceManager.MinMaxTemp t = DeviceManager.getMinMaxTemp();
            if (System.currentTimeMillis() > replayed && t.max - t.min > 10 && t.max - t.min < 100) {
                mins.add(t.min);
                maxes.add(t.max);
            }
            return mins.size() > 2 && maxes.size() > 2;
        });

        PreferencePage page = Robolectric.buildActivity(PreferencePage.class, new Intent(app, PreferencePage.class)).setup().get();
        idle();
        SettingsTestSupport.tapRow((PreferenceFragment) page.getFragmentManager().findFragmentById(android.R.id.content), "sim_mode_key");
        assertFalse(AppPreferences.isSimMode(app));
        await(() -> DalnolorManager.getCurrentDevice() == null && !DeviceManager.isStreaming());
        assertFalse(DeviceManager.isDeviceAdded());
    }
}
