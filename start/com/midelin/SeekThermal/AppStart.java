package com.midelin.SeekThermal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.midelin.Dalnolor.ThermalPixel;
import com.midelin.Dalnolor.VideoStreamDisplay2;

import standins.LiveSurface;
import standins.LiveSurfaceView;
import standins.LiveVideoView;
import standins.StandInUsbConnection;
import standins.StandInUsbManager;
import standins.StandInUsbRequest;
import standins.UsbCameraStandIn;

/**
 * The app's start on a phone played by Robolectric. It does the host's part only: it sends the launcher
 * intent, grants the permissions a user grants, taps what a new user taps, plugs in the stand-in camera,
 * lets time pass, and prints each screen that comes up. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbConnection.class, StandInUsbRequest.class, StandInUsbManager.class,
        LiveSurfaceView.class, LiveVideoView.class, LiveSurface.class})
public class AppStart
{
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // The account and content servers are played by the stand-in on this machine.
        com.midelin.stubs.AccountServer server = new com.midelin.stubs.AccountServer();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_base_url", server.baseUrl()).commit();

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = show(SplashActivity.class, launcher);
        idle(2000);
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        System.out.println("Permissions asked and granted: " + String.join(", ", asked));
        shadowOf(splash).clearNextStartedActivities();
        shadowOf(app).grantPermissions(asked);
        int[] granted = new int[asked.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        splash.onRequestPermissionsResult(0, asked, granted);

        // The first launch hands the main screen over to the onboarding pages; the user taps Skip.
        Activity screen = next(splash);
        if (screen instanceof OnBoardingActivity) {
            System.out.println("User taps Skip");
            screen.findViewById(R.id.skip).performClick();
            screen = next(screen);
        }
        idle(1000);

        // The user plugs in the thermal camera and allows the app to use it.
        UsbCameraStandIn camera = new UsbCameraStandIn(true);
        camera.plugIn(app);
        System.out.println("Camera plugged in (vendor 0x289D), permission granted: " + camera.grantPermission(app));
        for (int i = 0; i < 300 && (!DeviceManager.isStreaming() || camera.framesSent == 0); i++) {
            idle(20);
            Thread.sleep(20);
        }
        System.out.println("Device added: " + DeviceManager.isDeviceAdded() + ", serial " + DeviceManager.getSerialNumber()
                + ", live view: " + DeviceManager.isStreaming());
        printScreen(screen);
        VideoStreamDisplay2 view = ReflectionHelpers.getStaticField(DeviceManager.class, "displayStream");
        ThermalPixel min = new ThermalPixel(), max = new ThermalPixel();
        for (int i = 0; i < 5; i++) {
            idle(500);
            Thread.sleep(500);
            view.getExtremes(min, max);
            System.out.printf("Frames sent %d (model %s): min %s, max %s%n", camera.framesSent,
                    DeviceManager.getModelName(), min, max);
        }
        camera.unplug(app);
        idle(500);
        System.out.println("Camera pulled out; device added: " + DeviceManager.isDeviceAdded());
    }

    /** Starts the activity the given one started last, as the system would, and shows it. */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        System.out.println(from.getClass().getSimpleName() + (from.isFinishing() ? " finishes and" : "")
                + " starts " + intent.getComponent().getShortClassName());
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = show(cls, intent);
            return activity.isFinishing() ? next(activity) : activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates the activity; unless it finishes at once, takes it to the screen and prints it. */
    static <T extends Activity> T show(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
            idle(100);
            printScreen(controller.get());
        }
        return controller.get();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Prints the activity's class and every visible text on its screen. */
    static void printScreen(Activity activity) {
        System.out.println("== Screen: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
