package com.midelin.SeekThermal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.midelin.Dalnolor.VideoStreamDisplay2;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standins.UsbCameraStandIn;

/**
 * The main screen as a user meets it: permissions granted, first launch done, the screen started by
 * its Intent and, for the jobs that need one, the stand-in camera plugged in and allowed.
 */
abstract class MainScreenBase {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    ActivityController<MainActivity> controller;
    MainActivity screen;
    UsbCameraStandIn camera;

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the main thread run what is due within the next 50 ms (layout passes included). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    MainActivity open() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs.edit().putBoolean("first_time_launch_key", false).commit();
        // AppPreferences keeps the first test's preferences object; each test has its own.
        ReflectionHelpers.setStaticField(app.settings.AppPreferences.class, "prefs", null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        screen = controller.get();
        idle();
        return screen;
    }

    /** Opens the screen and plugs in a 320x240 stand-in camera; returns once the live view runs. */
    MainActivity openWithCamera() throws InterruptedException {
        open();
        plugInCamera();
        return screen;
    }

    /** Plugs in a 320x240 stand-in camera and allows it; returns once the live view runs. */
    void plugInCamera() throws InterruptedException {
        camera = new UsbCameraStandIn(true);
        camera.plugIn(app);
        assertTrue(camera.grantPermission(app));
        await(() -> DeviceManager.isStreaming());
        idle();
    }

    /** Pulls the camera out and closes the screen, as when the app ends. */
    @org.junit.After
    public void close() {
        if (camera != null) camera.unplug(app);
        if (controller != null) controller.pause().stop().destroy();
    }

    static VideoStreamDisplay2 stream() {
        return ReflectionHelpers.getStaticField(DeviceManager.class, "displayStream");
    }

    void click(int id) {
        assertTrue(screen.findViewById(id).performClick());
        idle();
    }

    int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }
}
