/*
 * Wraps the thermal camera SDK for the whole app: one static session, the attached device and a
 * single display stream that renders into a preview Surface. Creating an instance starts the
 * session and makes the instance its listener, so device added and removed notifications arrive
 * through process. On add, process fills the palette list and informs CameraListeners; on removal
 * it resets them and tears the preview down. beginPreview creates the stream only when a device is
 * attached and the surface is valid, then switches the device to run mode; stopPreview puts the
 * device to sleep and drops the stream. Most static setters forward to the stream and do nothing
 * while no stream exists, except pan and zoom, which are kept in static fields and sent with the
 * next pan or zoom update.
 */
package com.midelin.SeekThermal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.Surface;

import com.midelin.Dalnolor.PaletteEntry;
import com.midelin.Dalnolor.SeekDevice;
import com.midelin.Dalnolor.DalnolorException;
import com.midelin.Dalnolor.DalnolorManager;
import com.midelin.Dalnolor.DeviceEvent;
import com.midelin.Dalnolor.ThermalSource;
import com.midelin.Dalnolor.VideoStreamDisplay2;

import app.settings.AppPreferences;
import app.settings.CameraListener;
import app.settings.DebugLog;
import app.settings.SettingsActionListener;

import dalnolor.callback.DeviceListener;

import logging.Logger;

import dalnolor.AspectRatio;
import dalnolor.DisplayMode;
import dalnolor.ImageFormat;
import dalnolor.ImageOptions;
import dalnolor.Material;
import dalnolor.Notification;
import dalnolor.OperationMode;
import dalnolor.Result;
import dalnolor.ThermographyUnit;
import dalnolor.VideoFormat;
import dalnolor.VideoOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Owns the one Dalnolor session, device and display stream for the whole app, all held in static
 * fields, so every instance shares them. The instance is only the session listener and the holder
 * of the Context.
 */
public class DeviceManager implements DeviceListener,
        ThermalSource.FrameListener {

    /**
     * Set on the device-added notification, cleared on removal and in release; read through
     * isDeviceAdded.
     */
    private static boolean deviceAdded;
    /**
     * Wall-clock milliseconds of the last recording start or stop; captureVideo refuses a new
     * start within 3000 ms of it, and 0 means no wait.
     */
    private static long lastCaptureTime;
    private static DalnolorManager session;
    private static SeekDevice device;
    private static Surface previewSurface;
    private static VideoStreamDisplay2 displayStream;
    /**
     * Normalised pan, each axis clamped to [-1, 1] by the pan setters; getPanOffset hands out this
     * same object, which the setters mutate in place.
     */
    private static PointF panOffset = new PointF(0, 0);
    /**
     * Magnification sent with every pan update; 1.0 until setZoom or resetPanZoom changes it.
     */
    private static float zoom = 1.0f;
    /**
     * Told about every frame and about stream registration; a list, so a listener added twice is
     * notified twice.
     */
    private static final List<SettingsActionListener> frameListeners = new ArrayList<>();
    /**
     * Filled by the palette query when a device is added; indexes into it wrap modulo its size.
     */
    private static final List<PaletteEntry> lutList = new ArrayList<>();
    /**
     * A set, so adding the same camera listener twice notifies it only once.
     */
    private static final HashSet<CameraListener> listeners = new HashSet<>();
    /**
     * Last mode chosen by setDisplayMode; left unchanged when that call returns early for lack of
     * a stream.
     */
    public static DisplayMode displayMode;

    private Context context;

    /**
     * Each new instance runs initialize, which sets the session's listener to this instance.
     */
    public DeviceManager(Context context) {
        initialize(context);
    }

    /**
     * Creates the stream at most once, and only with an attached device and a valid preview
     * surface; otherwise displayStream stays null, which beginPreview checks afterwards. On an SDK
     * exception the error code is logged and the stream also stays null.
     */
    private void registerDisplayStream(Context context) {

        if (displayStream != null || device == null || previewSurface == null || !previewSurface.isValid()) {
            return;
        }

        try {
            synchronized (this) {
                displayStream = device.createView(context, previewSurface);
                // Frame listeners learn that the stream exists while the same lock that assigned
                // it is still held.
                for (SettingsActionListener listener : frameListeners)
                    listener.onPreviewStreamRegistered();
            }
        } catch (DalnolorException e) {
            DebugLog.error("DeviceManager", "registerDisplayVideoPassThrough exception: " + e.getCode().toString());
            e.printStackTrace();
        }
    }

    public static void setLevelFixed(boolean fixed) {
        if (displayStream != null)
            displayStream.setLevelFixed(fixed);
    }

    public static void setAspectRatio(Context context, String type) {
        if (displayStream != null) {
            // Accepts either the stored preference code ("1" for 4:3, "0" for 16:9) or the
            // localised label; any other value leaves the aspect unchanged.
            if (TextUtils.equals(type, "1") || TextUtils.equals(type, context.getString(R.string.ratio_4_3))) {
                displayStream.setAspect(AspectRatio.DALNOLOR_ASPECT_4_3);
            } else if (TextUtils.equals(type, "0") || TextUtils.equals(type, context.getString(R.string.ratio_16_9))) {
                displayStream.setAspect(AspectRatio.DALNOLOR_ASPECT_16_9);
            }
        }
    }

    public static void setBlendOverUnderColor(boolean blend) {
        if (displayStream == null)
            return;
        DebugLog.debug("DeviceManager", "#setBlendOverUnderColor:" + blend);
        displayStream.setEnabled(blend);
    }

    /**
     * Reads only a preference flag through the held Context; the attached device plays no part.
     */
    public boolean isSupported() {
        return AppPreferences.isThermalPlusOnOff(context);
    }

    public static void setShowTime(boolean show) {
        if (displayStream != null)
            displayStream.setShowTime(show);
    }

    /**
     * Maps a bit mask of display options to a single mode and applies it to the stream; without a
     * stream nothing is recorded.
     */
    public static void setDisplayMode(int mode) {
        DebugLog.debug(DeviceManager.class.getSimpleName(), "#setDisplayMode:" + mode);
        if (displayStream == null) {
            DebugLog.info(DeviceManager.class.getSimpleName(), "setDisplayMode fail, mDalnolorDisplayVideoStream is null");
            return;
        }
        // When several flags are set, the later checks take precedence
        DisplayMode displayMode = DisplayMode.DalnolorDisplayModeDefault;
        // Example: mode 0x21 ends as Spot because the 1-bit check comes after the 0x20 one; bits 2
        // and 4 both give MinMax, and 0 stays Default.
        if ((mode & 0x20) != 0)
            displayMode = DisplayMode.DalnolorDisplayModeAbove;
        if ((mode & 8) != 0)
            displayMode = DisplayMode.DalnolorDisplayModeBelow;
        if ((mode & 0x10) != 0)
            displayMode = DisplayMode.DalnolorDisplayModeEqual;
        if ((mode & 4) != 0)
            displayMode = DisplayMode.DalnolorDisplayModeMinMax;
        if ((mode & 2) != 0)
            displayMode = DisplayMode.DalnolorDisplayModeMinMax;
        if ((mode & 1) != 0)
            displayMode = DisplayMode.DalnolorDisplayModeSpot;
        if ((mode & 0x40) != 0)
            displayMode = DisplayMode.DalnolorDisplayModeSpanAndLevel;
        if ((mode & 0x80) != 0)
            displayMode = DisplayMode.DalnolorDisplayModeFullFrame;
        if ((mode & 0) != 0)
            displayMode = DisplayMode.DalnolorDisplayModeDefault;
        // Kept statically so other code can read the mode last sent to the stream.
        DeviceManager.displayMode = displayMode;
        DebugLog.debug(DeviceManager.class.getSimpleName(), "#setDisplayMode:" + displayMode);
        displayStream.setDisplayModeOption(displayMode);
    }

    public static void setEmissivity(float emissivity) {
        if (displayStream != null) {
            DebugLog.debug("DeviceManager", "#setEmissivity:" + emissivity);
            displayStream.setEmissivity(emissivity);
        }
    }

    public static void setEmissivityEnabled(boolean enable) {
        if (displayStream == null)
            return;
        DebugLog.debug("DeviceManager", "#setEmissivityEnabled:" + enable);
        // The enabled flag toggles the stream's gain display.
        displayStream.setShowGain(enable);
    }

    public static void setUsePng(boolean usePng) {
        if (displayStream != null)
            displayStream.setUsePng(usePng);
    }

    /**
     * The index wraps by the palette count, so index 9 with 7 palettes selects entry 2.
     */
    public static void setLutIndex(int index) {
        if (displayStream != null)
            displayStream.setColorLut(lutList.get(index % lutList.size()));
    }

    public static void setFrameSize(int width, int height) {
        // Goes to the session, not the stream, so it takes effect even before a preview exists.
        if (session != null)
            session.setFrameSize(width, height);
    }

    /**
     * Called only after beginPreview has created a stream.
     */
    private void runOperation() {
        if (device != null)
            device.setOperationMode(OperationMode.DalnolorOperationModeRun);
    }

    private void sleepOperation() {
        if (device != null)
            device.setOperationMode(OperationMode.DalnolorOperationModeSleep);
    }

    public static void setIncludeGps(boolean includeGps) {
        if (displayStream != null)
            displayStream.setIncludeGps(includeGps);
    }

    public static void setShowFrequency(boolean show) {
        if (displayStream != null)
            displayStream.setShowFrequency(show);
    }

    public static void setShowLogo(boolean show) {
        if (displayStream != null)
            displayStream.setShowLogo(show);
    }

    public static void setShowSerial(boolean show) {
        if (displayStream != null)
            displayStream.setShowSerial(show);
    }

    public static void setShowOverlay(boolean show) {
        if (displayStream != null)
            displayStream.setOverlay(show);
    }

    public static void setSetpoints(float upperSetpoint, float lowerSetpoint) {
        // The stream takes the lower setpoint first, so the arguments are passed in the reverse of
        // this method's order.
        if (displayStream != null)
            displayStream.setSetpoints(lowerSetpoint, upperSetpoint);
    }

    public static void setStreamRecording(boolean streamRecording) {
        if (displayStream != null)
            displayStream.setStreamRecording(streamRecording);
    }

    public static void setOrientation(int orientation) {
        if (displayStream != null)
            displayStream.setRotation(orientation);
    }

    public static void setSurfaceMaterial(Material material) {
        if (displayStream != null)
            displayStream.setSensor(material);
    }

    public static void setLevel(float level) {
        if (displayStream != null)
            displayStream.setLevel(level);
    }

    public static void setTargetTemperature(float temperature) {
        if (displayStream != null)
            displayStream.setTargetTemp(temperature);
    }

    public static void setTemperatureUnit(ThermographyUnit unit) {
        if (displayStream != null)
            displayStream.setTempUnit(unit);
    }

    /**
     * Returns true only when a stream exists and reports success; a null path or a missing stream
     * gives false. The image format is left to the SDK's auto setting.
     */
    public static boolean saveImage(String filePath) {
        if (filePath == null)
            return false;

        // result stays null without a stream; calling equals on the success constant then yields
        // false instead of throwing.
        Result result = displayStream != null
                ? displayStream.requestCapture(filePath, ImageFormat.DalnolorImageFormatAuto, ImageOptions.DalnolorImageOptionsDefault)
                : null;
        return Result.DalnolorResultSuccess.equals(result);
    }

    public static void setSmoothStill(boolean smoothStill) {
        if (displayStream != null)
            displayStream.setEnhancedProcessing(smoothStill);
    }

    public static void setThermalPlus(boolean enabled) {
        if (displayStream != null)
            displayStream.setThermalPlus(enabled);
    }

    /**
     * After the reset, the static pan and zoom are re-read from the stream so later pan updates
     * start from the reset values.
     */
    public static void resetPanZoom() {
        if (displayStream != null) {
            displayStream.resetPanZoom();
            panOffset = displayStream.getPanOffset();
            zoom = displayStream.getMagnification();
        }
    }

    public static void setPanPosition(PointF position) {
        // Clamps each axis in place, e.g. position (1.5, -0.2) becomes (1.0, -0.2); callers
        // holding the object from getPanOffset see the change.
        panOffset.x = Math.max(-1.0f, Math.min(1.0f, position.x));
        panOffset.y = Math.max(-1.0f, Math.min(1.0f, position.y));

        if (displayStream != null)
            displayStream.setPanAndZoom(new PointF(panOffset.x, panOffset.y), zoom);
    }

    /**
     * Adds a drag delta to the pan: x is subtracted and y added, and on a front-facing stream both
     * signs flip first. From (0, 0), a delta of (0.1, 0.2) gives (-0.1, 0.2) on a rear stream and
     * (0.1, -0.2) on a front-facing one; both axes are then clamped to [-1, 1].
     */
    public static void panBy(float x, float y) {
        if(displayStream != null && displayStream.isFrontFacing()){
            x = -x;
            y = -y;
        }
        panOffset.x += -x;
        panOffset.y += y;
        panOffset.x = Math.max(-1.0f, Math.min(1.0f, panOffset.x));
        panOffset.y = Math.max(-1.0f, Math.min(1.0f, panOffset.y));

        if (displayStream != null)
            displayStream.setPanAndZoom(new PointF(panOffset.x, panOffset.y), zoom);
    }

    /**
     * Stores the Context used by later calls, clears the capture cooldown and obtains the session,
     * named with a fixed prefix plus the app version, then registers this instance for device
     * notifications.
     */
    public void initialize(Context context) {
        this.context = context;
        lastCaptureTime = 0;
        session = DalnolorManager.getInstance("Seek Thermal " + context.getString(R.string.app_version), context);
        session.setListener(this);
    }

    /**
     * Disconnects the session and, with a device attached, stops the preview, which sleeps the
     * device and clears the stream and surface.
     */
    public void pausePreview() {
        if (session != null)
            session.disconnect();
        if (device != null)
            stopPreview();
    }

    public void resumePreview() {
        if (session != null)
            session.connect();
        // Clears the cooldown so a recording can start at once after resuming.
        lastCaptureTime = 0;
        if (device != null && previewSurface != null)
            beginPreview(previewSurface);
    }

    public static synchronized boolean isStreaming() {
        return displayStream != null;
    }

    public static PointF getPanOffset() {
        return panOffset;
    }

    @Override
    public void onFrame() {
        for (SettingsActionListener listener : frameListeners)
            listener.onFrame();
    }

    public synchronized void beginPreview(Surface sv) {
        DebugLog.debug("DeviceManager", "#beginPreview");
        // previewSurface is set before registerDisplayStream because that method reads the static
        // field. The device is switched to run mode only once the stream exists; without one the
        // surface is dropped again, so a later call can retry.
        if (previewSurface == null && sv != null && sv.isValid()
                && isDeviceAttached() && displayStream == null) {
            DebugLog.debug("DeviceManager", "#beginPreview - registering new stream");
            previewSurface = sv;
            registerDisplayStream(context);
            if (displayStream != null)
                runOperation();
            else
                previewSurface = null;
        }
    }

    public static String getModelName() {
        return device == null ? "N/A" : device.getModelName();
    }

    /**
     * Puts the device to sleep first, then unregisters the stream; the stream and surface are
     * cleared only while a device is attached. Any exception is printed and swallowed, so callers
     * such as process and release carry on.
     */
    public synchronized void stopPreview() {
        DebugLog.debug("DeviceManager", "#stopPreview");
        Logger.log("stop preview");
        try {
            sleepOperation();
            if (device != null) {
                device.unregisterStream(displayStream);
                displayStream = null;
                if(previewSurface != null)
                    previewSurface = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getFirmwareVersion() {
        return device == null ? "N/A" : device.getFirmwareName();
    }

    /**
     * The level is stored even without a stream, so the next pan update uses it; unlike the pan
     * setters, this passes the static panOffset object itself.
     */
    public static void setZoom(float level) {
        zoom = level;
        if (displayStream != null)
            displayStream.setPanAndZoom(panOffset, zoom);
    }

    public static float getZoomLevel() {
        return zoom;
    }

    /**
     * Starts recording only with a stream and more than 3000 ms after the last start or stop; e.g.
     * a stop at t=10000 blocks starts until after t=13000. The timestamp is taken before the SDK
     * call, so a failed start still restarts the wait.
     */
    public static boolean captureVideo(String path) {
        if (displayStream != null && lastCaptureTime + 3000 < System.currentTimeMillis()) {
            lastCaptureTime = System.currentTimeMillis();
            return displayStream.startRecording(path, VideoFormat.DalnolorVideoFormatAuto, VideoOptions.DalnolorVideoOptionsDefault)
                    == Result.DalnolorResultSuccess;
        }
        return false;
    }

    /**
     * Returns the stream's result for the stopped recording, or null when there is no stream or
     * the stop throws a RuntimeException; the stop time also starts the 3000 ms wait for
     * captureVideo.
     */
    public static String stopVideoCapture() {
        if (displayStream != null) {
            try {
                lastCaptureTime = System.currentTimeMillis();
                return displayStream.stopRecording();
            } catch (RuntimeException e) {
                DebugLog.error("DeviceManager", "stopVideoCapture exception: " + e);
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the shared list itself, which the palette query refills.
     */
    public static List<PaletteEntry> getLutList() {
        return lutList;
    }

    public static synchronized boolean isDeviceAdded() {
        return deviceAdded;
    }

    public static synchronized boolean isDeviceAttached() {
        return device != null;
    }

    /**
     * Handles the session's device notifications and ignores all others; the return value is
     * always 0. On add, the device is stored, palettes loaded and the flag set before listeners
     * hear of it. On removal, the preview is stopped before the device is cleared, because
     * stopPreview unregisters the stream only while a device is set.
     */
    @Override
    public int process(SeekDevice device, Notification notification) {
        if (notification == Notification.DalnolorNotificationDeviceAdded) {
            synchronized (this) {
                DebugLog.debug("DeviceManager", "DalnolorNotificationDeviceAdded");
                this.device = device;
                updateLuts();
                deviceAdded = true;
                for (CameraListener cameraListener : listeners)
                    cameraListener.onCameraChanged(this.device);
            }
            // The device event is dispatched after the lock is released.
            DeviceInfo.getInstance().dispatchDeviceEvent(new DeviceEvent());
        } else if (notification == Notification.DalnolorNotificationDeviceRemoved) {
            DebugLog.debug("DeviceManager", "DalnolorNotificationDeviceRemoved");
            synchronized (this) {
                deviceAdded = false;
                for (CameraListener cameraListener : listeners)
                    cameraListener.onCameraReset();
                stopPreview();
                this.device = null;
            }
            DeviceInfo.getInstance().dispatchDeviceEvent(new DeviceEvent());
        }
        return 0;
    }

    /**
     * Reloads palettes into the shared list only while a device is attached.
     */
    private void updateLuts() {
        if (device != null)
            DalnolorManager.getPalettes(lutList);
    }

    /**
     * Stops any preview, puts the session to sleep and unregisters the USB receiver with the
     * stored Context; session is used without a null check, which relies on the constructor having
     * run initialize.
     */
    public void release() {
        lastCaptureTime = 0;
        deviceAdded = false;
        if (device != null) {
            stopPreview();
            device = null;
        }
        session.sleep();
        DalnolorManager.unregisterUsbReceiver(context);
    }

    public static void addFrameListener(SettingsActionListener listener) {
        frameListeners.add(listener);
    }

    public static void removeFrameListener(SettingsActionListener listener) {
        frameListeners.remove(listener);
    }

    public static void addListener(CameraListener cameraListener) {
        listeners.add(cameraListener);

    }

    public static void removeListener(CameraListener cameraListener) {
        listeners.remove(cameraListener);
    }

    /**
     * Unlike isDeviceAttached, which only checks for a device, this also requires the device to
     * report itself as Pro.
     */
    public static boolean isReady() {
        // Stricter than isDeviceAttached: the device must also be the 320x240 (Pro) camera.
        return device != null && device.isPro();
    }

    public static void resumeRendering() {
        if (displayStream != null)
            displayStream.resumeRendering();
    }

    public static SeekDevice.FovType getDeviceType() {
        return device == null ? SeekDevice.FovType.NONE : device.getFovType();
    }

    public static String getSerialNumber() {
        if (device != null) {
            try {
                return device.getSerial();
            } catch (DalnolorException e) {
                e.printStackTrace();
            }
        }
        return "N/A";
    }

    public static String getHardwareId() {
        return device == null ? "N/A" : device.getVersionInfo();
    }

    /**
     * context is only checked for null; the label is the model name.
     */
    public static String getDeviceLabel(Context context) {
        return device == null || context == null ? "N/A" : device.getModelName();
    }

    public static String getSdkVersionName() {
        return DalnolorManager.getFirmwareVersion();
    }

    public static void setHighColor(int color) {
        if (displayStream == null)
            return;
        displayStream.setHighColor(color);
    }

    /**
     * Returns "No Lut" for an empty list; otherwise the index wraps as in setLutIndex, e.g. index
     * 8 with 7 palettes names entry 1.
     */
    public static String getLutName(int index) {
        if (null == getLutList() || getLutList().size() == 0)
            return "No Lut";
        return getLutList().get(index % getLutList().size()).getName();
    }

    public static void setLowColor(int color) {
        if (displayStream == null)
            return;
        displayStream.setLowColor(color);
    }

    /**
     * Renders the current palette into a 1x256 column, then reverses its rows; returns null
     * without a stream.
     */
    public static Bitmap getLutBitmap() {
        if (displayStream == null)
            return null;
        Bitmap bitmap = Bitmap.createBitmap(1, 256, Bitmap.Config.ARGB_8888);
        displayStream.fillPaletteBitmap(bitmap);
        // Flipped row by row (a mirroring Matrix copy has no pixels on the Robolectric phone).
        int[] rows = new int[256];
        int[] flipped = new int[256];
        bitmap.getPixels(rows, 0, 1, 0, 0, 1, 256);
        // Reverses the column: flipped[0] takes rows[255] and flipped[255] takes rows[0].
        for (int i = 0; i < 256; i++)
            flipped[i] = rows[255 - i];
        bitmap.setPixels(flipped, 0, 1, 0, 0, 1, 256);
        return bitmap;
    }

    /**
     * Picks a label colour from the palette name, ignoring case: white for the first name group,
     * red for the second, green for the third, and white for any other name or when there is no
     * stream.
     */
    public static int getLutTextColor() {
        if (displayStream == null)
            return Color.WHITE;
        String name = displayStream.getColorLut().getName();
        if (name.equalsIgnoreCase("Spectra") || name.equalsIgnoreCase("Spectra2")
                || name.equalsIgnoreCase("Prism") || name.equalsIgnoreCase("Tyrian"))
            return Color.WHITE;
        else if (name.equalsIgnoreCase("White") || name.equalsIgnoreCase("Black")
                || name.equalsIgnoreCase("Amber"))
            return Color.RED;
        else if (name.equalsIgnoreCase("Iron") || name.equalsIgnoreCase("Hi")
                || name.equalsIgnoreCase("HiLo"))
            return Color.GREEN;
        else
            return Color.WHITE;
    }

    /**
     * Uses the same name groups as getLutTextColor, giving black, blue, a tan colour parsed from
     * hex, or black by default and when there is no stream.
     */
    public static int getLutUnderColor() {
        if (displayStream == null)
            return Color.BLACK;
        String name = displayStream.getColorLut().getName();
        DebugLog.debug("", "#getUnderColor, lut name:" + name);
        if (name.equalsIgnoreCase("Spectra") || name.equalsIgnoreCase("Spectra2")
                || name.equalsIgnoreCase("Prism") || name.equalsIgnoreCase("Tyrian"))
            return Color.BLACK;
        else if (name.equalsIgnoreCase("White") || name.equalsIgnoreCase("Black")
                || name.equalsIgnoreCase("Amber"))
            return Color.BLUE;
        else if (name.equalsIgnoreCase("Iron") || name.equalsIgnoreCase("Hi")
                || name.equalsIgnoreCase("HiLo"))
            return Color.parseColor("#D2B48C");
        else
            return Color.BLACK;
    }

    /**
     * Sets the stream's own zoom, which is separate from the static zoom sent with pan updates.
     */
    public static void setPreviewScale(float scale) {
        if (displayStream != null)
            displayStream.setZoom(scale);
    }

    /**
     * Copies the stream's lower and upper limits into a holder; returns null without a stream, so
     * callers must check.
     */
    public static DeviceManager.MinMaxTemp getMinMaxTemp() {
        if (displayStream != null) {
            return new DeviceManager.MinMaxTemp(displayStream.getLowerLimit(), displayStream.getUpperLimit());
        }
        DebugLog.info("DeviceManager", "#getMinMaxTemp() no mDalnolorDisplayVideoStream");
        return null;
    }

    /**
     * Package-private pair of temperature limits: min comes from the stream's lower limit and max
     * from its upper limit.
     */
    static class MinMaxTemp {
        float min;
        float max;

        MinMaxTemp(float min, float max) {
            this.min = min;
            this.max = max;
        }
    }

}
