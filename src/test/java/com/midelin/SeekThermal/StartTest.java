/*
 * Starts the app the way the launcher does and follows the splash screen through its permission
 * request. It checks that the application object is SeekThermalApplication and that the splash
 * asks for camera first, with fine location among the permissions. A grant opens MainActivity and
 * finishes the splash. A denial finishes it with a toast and opens nothing. An empty, interrupted
 * answer leaves it waiting for a real one. A last test checks that the application's
 * activityStates map drops a screen once it is destroyed.
 */
package com.midelin.SeekThermal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J1: the launcher intent, the splash's permission request, then the main screen or the app's end. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity launchSplash() {
        // The manifest must name SeekThermalApplication as the application class, or the rest of
        // the start path is not the app's own.
        assertTrue(app instanceof SeekThermalApplication);
        // The launcher intent comes from the package manager, so this also checks that the
        // manifest marks the splash as the launch entry.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Advances the main looper by two simulated seconds so the splash's timed work runs.
        // Started activities are then cleared, so later checks see only what the permission answer
        // starts.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        shadowOf(splash).clearNextStartedActivities();
        return splash;
    }

    private static void answer(Activity splash, int result) {
        // Reads back the splash's own last request and answers every permission in it with the
        // same result.
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        int[] results = new int[asked.length];
        Arrays.fill(results, result);
        // The answer is delivered with request code 0.
        splash.onRequestPermissionsResult(0, asked, results);
    }

    @Test
    public void grantedPermissionsOpenTheMainScreen() {
        Activity splash = launchSplash();
        // The shadow application is granted the same permissions, so permission checks made after
        // the callback agree with the results passed in.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        answer(splash, PackageManager.PERMISSION_GRANTED);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // A returning user (the first launch's onboarding is done) stays on the main screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_time_launch_key", false).commit();
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertFalse(main.isFinishing());
        // The home_screen view shows the main screen actually laid out.
        assertNotNull(main.findViewById(R.id.home_screen));
    }

    @Test
    public void deniedCameraEndsTheApp() {
        Activity splash = launchSplash();
        // A denial starts no activity, finishes the splash and shows a toast mentioning the camera
        // permission.
        answer(splash, PackageManager.PERMISSION_DENIED);

        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("camera permission"));
    }

    /** An interrupted request (empty arrays) leaves the splash waiting; the user's answer then opens the app. */
    @Test
    public void interruptedRequestThenGrantOpensTheMainScreen() {
        Activity splash = launchSplash();
        splash.onRequestPermissionsResult(0, new String[0], new int[0]);
        // Nothing is started and the splash keeps running, so the later real answer can still be
        // handled.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        answer(splash, PackageManager.PERMISSION_GRANTED);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /** The application forgets a destroyed screen instead of keeping it alive. */
    @Test
    public void destroyedSplashLeavesTheApplication() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // setup() registers the activity in activityStates, and destroy() is expected to remove
        // it.
        assertTrue(SeekThermalApplication.activityStates.containsKey(controller.get()));
        controller.pause().stop().destroy();
        assertFalse(SeekThermalApplication.activityStates.containsKey(controller.get()));
    }
}
