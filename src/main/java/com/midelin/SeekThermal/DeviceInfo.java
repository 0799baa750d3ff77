package com.midelin.SeekThermal;

import android.content.Context;

import com.midelin.Dalnolor.DalnolorException;
import com.midelin.Dalnolor.DalnolorManager;
import com.midelin.Dalnolor.DeviceEvent;
import com.midelin.Dalnolor.DeviceSession;
import com.midelin.Dalnolor.SeekDevice;

import java.util.ArrayList;

/**
 * The attached camera as the screens see it: the device DalnolorManager holds (a USB camera or the
 * simulated one), its names and versions, and the screens listening for its alerts and updates.
 */
public class DeviceInfo {
    private static DeviceInfo instance;

    private final ArrayList<AlertListener> alertListeners = new ArrayList<>();
    private final ArrayList<FirmwareUpdateListener> updateListeners = new ArrayList<>();
    private boolean useStagingServer;
    private boolean saveUncompressed;

    public static synchronized DeviceInfo getInstance() {
        if (instance == null)
            instance = new DeviceInfo();
        return instance;
    }

    public static DeviceInfo getInstance(Context context) {
        return getInstance();
    }

    public static DeviceInfo of(Context context) {
        return getInstance();
    }

    private SeekDevice device() {
        return DalnolorManager.getCurrentDevice();
    }

    public boolean isAvailable() {
        return device() != null;
    }

    public boolean isActive() {
        return device() != null;
    }

    public boolean isDeviceReady() {
        return device() != null;
    }

    /** No camera attached is the error the error screen stays up for. */
    public boolean hasError() {
        return device() == null;
    }

    /** The same test PreferencePage makes for the emissivity choice (DeviceManager.isReady). */
    public boolean isEmissivitySupported() {
        SeekDevice d = device();
        return d != null && d.isPro();
    }

    public String getSerial() {
        SeekDevice d = device();
        try {
            return d == null ? "" : d.getSerial();
        } catch (DalnolorException e) {
            return "";
        }
    }

    public String getSerialNumber() {
        return getSerial();
    }

    public String getModel() {
        SeekDevice d = device();
        return d == null ? "" : d.getModelName();
    }

    public String getManufacturer() {
        SeekDevice d = device();
        return d instanceof DeviceSession ? ((DeviceSession) d).getUsbState().getDevice().getManufacturerName() : "";
    }

    public String getId() {
        SeekDevice d = device();
        return d instanceof DeviceSession ? String.valueOf(((DeviceSession) d).getUsbState().getDevice().getDeviceId()) : "";
    }

    public String getHardwareVersion() {
        SeekDevice d = device();
        return d == null ? "N/A" : d.getVersionInfo();
    }

    public String getSoftwareVersion() {
        return DalnolorManager.getFirmwareVersion();
    }

    /** Width of the thermal frame; 208x156 (DalnolorManager's default frame size) without a camera. */
    public int getWidth() {
        SeekDevice d = device();
        return d == null ? 208 : d.getThermalSpec().getWidth();
    }

    public int getHeight() {
        SeekDevice d = device();
        return d == null ? 156 : d.getThermalSpec().getHeight();
    }

    public void setUseStagingServer(boolean useStagingServer) {
        this.useStagingServer = useStagingServer;
    }

    public void setSaveUncompressed(boolean saveUncompressed) {
        this.saveUncompressed = saveUncompressed;
    }

    public synchronized void registerListener(AlertListener listener) {
        if (!alertListeners.contains(listener))
            alertListeners.add(listener);
    }

    public synchronized void unregisterListener(AlertListener listener) {
        alertListeners.remove(listener);
    }

    public void addAlertListener(AlertListener listener) {
        registerListener(listener);
    }

    public void removeAlertListener(AlertListener listener) {
        unregisterListener(listener);
    }

    public synchronized void addUpdateListener(FirmwareUpdateListener listener) {
        if (!updateListeners.contains(listener))
            updateListeners.add(listener);
    }

    public synchronized void removeUpdateListener(FirmwareUpdateListener listener) {
        updateListeners.remove(listener);
    }

    /** Hands a device event (a camera added or removed) to every registered screen. */
    public synchronized void dispatchDeviceEvent(DeviceEvent event) {
        for (AlertListener l : new ArrayList<>(alertListeners))
            l.onDeviceEvent(event);
    }

    /** The camera's firmware is never rewritten by this app, so an answered prompt just closes. */
    public synchronized void acceptDowngrade(DeviceEvent event) {
        for (FirmwareUpdateListener l : new ArrayList<>(updateListeners))
            l.hideUpdateProgress();
    }

    public synchronized void declineDowngrade(DeviceEvent event) {
        for (FirmwareUpdateListener l : new ArrayList<>(updateListeners))
            l.hideUpdateProgress();
    }
}
