/*
 * Drives DalnolorManager with a USB camera under Robolectric. Each test plugs the camera in,
 * grants its permission and waits for the manager's listener to report the result. setUp resets
 * the manager singleton and records every device and notification the listener receives. Shadows
 * stand in for the USB connection, request and manager classes and count EGL teardown. The tests
 * cover connect and unplug, streamed frames, failed requests, a missing bulk IN endpoint and
 * switching simulation off.
 */
package com.midelin.Dalnolor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbInterface;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Surface;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

import app.simulation.SimulationMode;
import dalnolor.Notification;
import dalnolor.OperationMode;
import standins.StandInUsbConnection;
import standins.StandInUsbManager;
import standins.StandInUsbRequest;
import standins.UsbCameraStandIn;

/** J2 camera attach and the device half of J3, against the USB camera and native library stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbConnection.class, StandInUsbRequest.class, StandInUsbManager.class, CoreCameraTest.Egl.class})
public class CoreCameraTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // Filled by the listener, possibly on another thread, while await reads them on the test
    // thread; copy-on-write lists allow both without locking.
    private final List<Notification> seen = new CopyOnWriteArrayList<>();
    private final List<SeekDevice> devices = new CopyOnWriteArrayList<>();
    // Single tests change its failRequest field or its device's endpoints before plugIn.
    private final UsbCameraStandIn camera = new UsbCameraStandIn(false);
    private DalnolorManager manager;

    @Before
    public void setUp() {
        // Clears the singleton so getInstance builds a new manager for this application instead of
        // reusing one from an earlier test.
        DalnolorManager.instance = null;
        manager = DalnolorManager.getInstance("CoreTest", app);
        // Each callback adds its device and notification at the same index and returns 0.
        manager.setListener((device, n) -> {
            devices.add(device);
            seen.add(n);
            return 0;
        });
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds, each advancing the main looper 20 ms and sleeping 20 ms of real time,
        // so work both on the looper and on other threads can finish. That is about 10 seconds
        // before the final assert fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // the session's handler runs its delayed operations on Robolectric's clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private DeviceSession plugInAndConnect() throws InterruptedException {
        camera.plugIn(app);
        assertTrue("the app asks for the attached camera's permission", camera.grantPermission(app));
        await(() -> seen.contains(Notification.DalnolorNotificationDeviceAdded));
        // The last device reported is the one just added. The cast fails if the manager reports a
        // SeekDevice of another class.
        return (DeviceSession) devices.get(devices.size() - 1);
    }

    @Test
    public void plugInConnectsAndUnplugRemoves() throws Exception {
        DeviceSession session = plugInAndConnect();
        assertEquals(SeekDevice.DeviceState.READY, session.currentState());
        assertEquals("1.2.3.4", session.getSerial());
        assertEquals("STANDIN01CAM", session.getFirmwareName());
        assertEquals(SeekDevice.FovType.WIDE_FOV, session.getFovType());
        assertSame(session, DalnolorManager.getCurrentDevice());

        // Removal is checked straight after unplug without waiting, so it must be done by the time
        // unplug returns.
        camera.unplug(app);
        assertTrue(seen.contains(Notification.DalnolorNotificationDeviceRemoved));
        assertEquals(SeekDevice.DeviceState.DISCONNECTED, session.currentState());
        assertNull(DalnolorManager.getCurrentDevice());
    }

    @Test
    public void runningCameraFramesReachTheDisplay() throws Exception {
        DeviceSession session = plugInAndConnect();
        // A Surface on a SurfaceTexture gives the display something to render into.
        VideoStreamDisplay2 view = session.createView(app, new Surface(new SurfaceTexture(0)));
        session.setOperationMode(OperationMode.DalnolorOperationModeRun);
        ThermalPixel min = new ThermalPixel(), max = new ThermalPixel();
        await(() -> {
            view.getExtremes(min, max);
            // Waits for more than three frames sent and a maximum above 300 K, which only the hot
            // spot reaches.
            return camera.framesSent > 3 && max.getTemp() > 300;
        });
        assertEquals(SeekDevice.DeviceState.IMAGING, session.currentState());
        assertEquals("PIR206", session.getModelName());
        // counts are hundredths of a kelvin: background 295.15..297.15 K, the spot 310.15 K
        assertEquals(295.2f, min.getTemp(), 0.2f);
        assertEquals(310.15f, max.getTemp(), 0.5f);
        // The second wait needs the hottest pixel's column to change, showing that the extremes
        // follow later frames and do not stop at the first one.
        int column = max.getColumn();
        await(() -> {
            view.getExtremes(min, max);
            return max.getColumn() != column;
        });
        session.setOperationMode(OperationMode.DalnolorOperationModeSleep);
        await(() -> session.currentState() == SeekDevice.DeviceState.READY);

        // the removed display gives back its renderer's EGL surface and context
        session.unregisterStream(view);
        // Polled because the renderer's EGL objects may be released after unregisterStream
        // returns.
        await(() -> Egl.surfaces > 0 && Egl.contexts > 0);
    }

    /** Counts the EGL surfaces and contexts destroyed, which Robolectric's EGL leaves out. */
    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        /**
         * Static because the shadow methods run statically; volatile so the test thread sees
         * counts raised on the render thread.
         */
        static volatile int surfaces, contexts;

        @Implementation
        protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            surfaces++;
            // Returning true lets the code under test see a successful destroy.
            return true;
        }

        @Implementation
        protected static boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
            contexts++;
            return true;
        }
    }

    @Test
    public void failedCheckedRequestReportsRemoval() throws Exception {
        camera.failRequest = 54; // chip id, checked by readModel's callback
        camera.plugIn(app);
        assertTrue(camera.grantPermission(app));
        // The failing checked request ends the connection: removal is reported and DeviceAdded
        // never is.
        await(() -> seen.contains(Notification.DalnolorNotificationDeviceRemoved));
        assertFalse(seen.contains(Notification.DalnolorNotificationDeviceAdded));
    }

    @Test
    public void cameraWithoutBulkInIsNotOpened() throws Exception {
        UsbInterface intf = camera.device.getInterface(0);
        intf.setEndpoints(new Parcelable[]{intf.getEndpoint(1)}); // bulk OUT only
        camera.plugIn(app);
        assertTrue(camera.grantPermission(app));
        // With only a bulk OUT endpoint, no device becomes current.
        assertNull(DalnolorManager.getCurrentDevice());
    }

    @Test
    public void simulationOffWithoutListenerClearsTheDevice() throws Exception {
        // A new manager with no listener, so this test relies on getCurrentDevice alone.
        DalnolorManager.instance = null;
        DalnolorManager.getInstance("NoListener", app);
        // Simulation makes a device current at once, while switching it off clears the device
        // later, hence the await.
        DalnolorManager.setSimulation(SimulationMode.SIMULATE_PIR206);
        assertNotNull(DalnolorManager.getCurrentDevice());
        DalnolorManager.setSimulation(SimulationMode.NO_SIMULATION);
        await(() -> DalnolorManager.getCurrentDevice() == null);
    }

    @Test
    public void failedUncheckedRequestStillConnects() throws Exception {
        camera.failRequest = 62; // start command, sent without a callback
        plugInAndConnect();
        // A failed request that has no callback goes unnoticed, and the camera still connects.
        assertFalse(seen.contains(Notification.DalnolorNotificationDeviceRemoved));
    }
}
