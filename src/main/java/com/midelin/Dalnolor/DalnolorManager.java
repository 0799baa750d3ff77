/*
 * Keeps one shared manager that turns USB broadcasts into camera sessions and listener
 * notifications, and also runs location tracking, orientation quadrant tracking and media scanning
 * for saved files. getInstance builds it once, starting orientation and location tracking first,
 * and the constructor registers it for permission, attach and detach broadcasts. setListener and
 * connect then ask permission for matching devices that are not yet open. Granted or attached
 * devices go through openDevice, which adds a DeviceSession and notifies the listener on threads
 * made by startThread, while a detach closes and drops the matching sessions. A simulated camera
 * can stand in through setSimulation, and sleep, disconnect and unregisterUsbReceiver wind these
 * parts down.
 */
package com.midelin.Dalnolor;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.view.OrientationEventListener;

import dalnolor.Result;
import dalnolor.Notification;
import dalnolor.OperationMode;
import app.simulation.SimulationMode;
import logging.Logger;
import dalnolor.callback.DeviceListener;
import usb.CustomRequests;
import usb.UsbInitializer;
import usb.UsbState;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Singleton that manages the resources of the Dalnolor library: USB devices, location, orientation and media scanning.
 * 	Clients obtain the instance with getInstance(), then call setListener() with an implementation of DeviceListener
 * 	and await notification of device discovery through that listener.
 */
public class DalnolorManager extends BroadcastReceiver implements StoppableThread.Clock, SeekDevice.OpenCallback {
	/**
	 * NONE passes the sensor angle through, OFFSET adds orientationOffset modulo 360, and SET
	 * replaces the angle with orientationOffset; see startOrientationListener.
	 */
	public enum OrientationMode {NONE,OFFSET,SET}
	protected String tag;
	protected Context context;
	protected Calendar calendar;
	/**
	 * Each thread made by startThread is kept here so stopAllThreads can ask it to stop; entries
	 * are never removed.
	 */
	protected ArrayList<StoppableThread> threads;
	protected long startTime;
	protected boolean enabled;
	protected MediaScannerConnection mediaScanner;
	protected CrashLogHandler crashLogHandler;

	protected DeviceListener listener;
	/**
	 * Open USB camera sessions, one per device id as isNewDevice enforces; a session leaves only
	 * on a detach broadcast while a listener is set.
	 */
	protected ArrayList<DeviceSession> devices;
	protected UsbInitializer usbInitializer;
	/**
	 * Simulated camera, set by applySimulation and cleared by resetDeviceAfterDelay;
	 * getCurrentDevice prefers it over USB sessions.
	 */
	protected SimulationDevice device;
	protected CustomRequests requests;
	/**
	 * Static, so each new manager replaces the intent that requestDevicePermissions uses.
	 */
	protected static PendingIntent usbPermissionIntent;
	/**
	 * Only devices with this vendor id are asked for permission.
	 */
	static int usbVendorId;
	private static final String ACTION_USB_PERMISSION = "com.midelin.Dalnolor.DalnolorLibrary.USB_PERMISSION";
	protected static Boolean lock = false;
	protected static Boolean usbInitialized;
	protected static LocationManager locationManager;
	protected static LocationListener locationListener;
	protected static OrientationEventListener orientationListener;
	/**
	 * Null by default, which onOrientationChanged treats like NONE.
	 */
	protected static OrientationMode orientationMode;
	protected static int orientationOffset;
	/**
	 * Written by the location listener and by getLastKnownLocation; startLocationFallback resets
	 * it to null until a fix arrives.
	 */
	protected static Location lastLocation;

	protected boolean managed;

	/**
	 * Runs at class load, before any instance exists, so a failed native library load reaches
	 * reportError only as a printed stack trace, and the class still loads.
	 */
	static
	{

		usbVendorId = 10397;
		try {
			System.loadLibrary("seekip");
		} catch (UnsatisfiedLinkError e) {
			reportError(e);
			e.printStackTrace();
		}
	}
	protected static DalnolorManager instance = null;
	protected DalnolorManager(String tag, Context ctx) {
		this.tag = tag;
		this.context = ctx;
		calendar = Calendar.getInstance();
		this.threads = new ArrayList<>();
		this.startTime = calendar.getTimeInMillis();
		this.enabled = true;
		this.crashLogHandler = new CrashLogHandler(context,70);
		listener = null;
		devices = new ArrayList<DeviceSession>();
		usbInitializer = new UsbInitializer(context,"kelvinLog.txt");
		this.requests = new CustomRequests();
		// The broadcast is limited to this app's package, and FLAG_MUTABLE lets the system add the
		// device and grant extras that handleUsbIntent reads.
		Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
		permissionIntent.setPackage(context.getPackageName());
		usbPermissionIntent = PendingIntent.getBroadcast(context, 4096, permissionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		// Register receiver for USB permission
		IntentFilter usbFilter = new IntentFilter(ACTION_USB_PERMISSION);
		usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// From here on this manager gets all three actions in onReceive until
		// unregisterUsbReceiver.
		context.registerReceiver(this, usbFilter);
	}

	protected static void ensureSeekThermalFolders() {
		// Migration runs first, so moved files land in the folders this method then makes sure
		// exist.
		migrateDalnolorFolders();
		File pics = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File vids = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		File imgFolder = new File(pics.getAbsolutePath() + File.separator + "Seek Thermal" + File.separator);
		imgFolder.mkdirs();
		// MediaItem is notified only when the folder still does not exist after mkdirs.
		if (!imgFolder.isDirectory())
			MediaItem.notifyPictureFolder();
		imgFolder = new File(vids.getAbsolutePath() + File.separator + "Seek Thermal" + File.separator);
		imgFolder.mkdirs();
		if (!imgFolder.isDirectory())
			MediaItem.notifyVideoFolder();
	}

	/**
	 * Moves each entry of the old Pictures and Movies subfolders into the new ones by replacing
	 * Dalnolor in its full path, so Pictures/Dalnolor/a.png becomes a.png under the new Pictures
	 * folder.
	 */
	protected static boolean migrateDalnolorFolders() {
		int count = 0;
		File pics = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File vids = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		File imgFolderDalnolor = new File(pics.getAbsolutePath() + "/Dalnolor/");
		File vidFolderDalnolor = new File(vids.getAbsolutePath() + "/Dalnolor/");
		if (imgFolderDalnolor.exists()) {
			File imgFolderST = new File(pics.getAbsolutePath() + File.separator + "Seek Thermal" + File.separator);
			imgFolderST.mkdirs();
			for (File f : imgFolderDalnolor.listFiles()) {
				String newName = f.getAbsolutePath().replace("Dalnolor", "Seek Thermal");
				File dst = new File(newName);
				f.renameTo(dst);
				// Both the new path and the vacated old path are reported to MediaItem.
				MediaItem.reportFile(dst);
				MediaItem.reportFile(f);
				count++;
			}
			MediaItem.reportFile(imgFolderST);
		}
		if (vidFolderDalnolor.exists()) {
			File vidFolderST = new File(vids.getAbsolutePath() + File.separator + "Seek Thermal" + File.separator);
			vidFolderST.mkdirs();
			for (File f : vidFolderDalnolor.listFiles()) {
				String newName = f.getAbsolutePath().replace("Dalnolor", "Seek Thermal");
				File dst = new File(newName);
				f.renameTo(dst);
				MediaItem.reportFile(dst);
				MediaItem.reportFile(f);
				count++;
			}
			MediaItem.reportFile(vidFolderST);
		}
		// Old folders are deleted only after at least one file has moved, and File.delete removes
		// a folder only when it is empty. The return value is true when any file moved.
		if (count > 0) {
			if (imgFolderDalnolor.exists())
				imgFolderDalnolor.delete();
			if (vidFolderDalnolor.exists())
				vidFolderDalnolor.delete();
			MediaItem.reportFile(imgFolderDalnolor);
			MediaItem.reportFile(vidFolderDalnolor);
		}
		return count > 0;
	}

	/**
	 * The error is always printed. It goes to the crash log only while an instance exists, and a
	 * failure inside logging is printed rather than thrown.
	 */
	public static void reportError(Throwable error)
	{
		error.printStackTrace();
		if (getInstanceOrNull() != null) {
			try {
				DalnolorManager.getErrorHandler().logException(Thread.currentThread(), error);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
	/**
	 * If a manager and listener exist, updates are requested only when both fine and coarse
	 * location are granted: GPS every 180000 ms and network every 60000 ms, each after 100 m of
	 * movement. Otherwise nothing is requested. If either object is missing, startLocationFallback
	 * creates both.
	 */
	static void startLocationUpdates(Context context) {
		try {
			if (locationManager != null && locationListener != null) {
				PackageManager pm = context.getPackageManager();
				String packageName = context.getPackageName();
				int permissionStatus = pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, packageName);
				if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
					permissionStatus = pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, packageName);
					if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 180000, 100, locationListener);
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, locationListener);
					}
				}
			} else {
				startLocationFallback(context);
			}
		} catch (IllegalArgumentException e) {
			DalnolorManager.reportError(e);
			e.printStackTrace();
			restartLocationUpdates(context);
		}
	}

	/**
	 * Re-enables a listener that stopOrientation disabled, or builds one if none exists.
	 */
	public static void resumeOrientation(Context context) {
		if (orientationListener != null) {
			orientationListener.enable();
		} else {
			startOrientationListener(context);
		}
	}
	/**
	 * for each detected device, check if it is newly discovered and the correct Vendor Id, then attempt to connect to it
	 */
	private void requestDevicePermissions()
	{
		Map<String, UsbDevice> deviceList;
        deviceList = usbInitializer.getDeviceList();
        for(Map.Entry<String,UsbDevice> entry : deviceList.entrySet())
        {
        	// Devices already held in a session or from another vendor are skipped; the user's
        	// answer comes back to onReceive as an ACTION_USB_PERMISSION broadcast.
        	if (isNewDevice(entry.getValue().getDeviceId()) && entry.getValue().getVendorId() == usbVendorId)
        	{
        		usbInitializer.getUsbManager().requestPermission(entry.getValue(), usbPermissionIntent);
        	}
        }
	}
	/**
	 * Succeeds whenever an instance exists, even when the mode leaves the device unchanged; with
	 * no instance it fails and nothing happens.
	 */
	public static Result setSimulation (SimulationMode mode)
	{
		if (DalnolorManager.getInstanceOrNull() != null)
		{
			DalnolorManager.getInstanceOrNull().applySimulation(mode);
			return Result.DalnolorResultSuccess;
		}
		return Result.DalnolorResultGeneralFailure;
	}
	/**
	 * The delayed removal runs on a thread registered through startThread, so sleep can ask it to
	 * stop; with no simulated device nothing happens.
	 */
	public static void resetDeviceAfterDelay()
	{
		if (getInstanceOrNull().device != null)
			getInstanceOrNull().startThread(new StoppableThread(DalnolorManager.getInstanceOrNull()) {
				@Override
				public void run() {
					try {
						// After about 100 ms the listener, if one is set, is told of removal, and
						// only then is device cleared.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (DalnolorManager.getInstanceOrNull().listener != null)
						DalnolorManager.getInstanceOrNull().listener.process(DalnolorManager.getInstanceOrNull().device, Notification.DalnolorNotificationDeviceRemoved);
					DalnolorManager.getInstanceOrNull().device = null;

				}

			}).start();

	}
	static void stopLocationUpdates() {
		if (locationManager != null && locationListener != null)
			locationManager.removeUpdates(locationListener);
	}
	/**
	 * After disabling, a reading of 0 is fed in by hand. With mode NONE this sets the quadrant to
	 * 0, with OFFSET 90 it gives 90 and quadrant 1, and with SET it gives the offset's quadrant.
	 */
	public static void stopOrientation() {
		if (orientationListener != null) {
			orientationListener.disable();
			orientationListener.onOrientationChanged(0);
		}
	}
	// falls back to GPS-only updates after a failed location request
	private static void restartLocationUpdates(Context context) {
		try {
			if (locationManager != null && locationListener != null) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 180000, 100, locationListener);
			} else {
				startLocationFallback(context);
			}
		} catch (IllegalArgumentException e) {
			DalnolorManager.reportError(e);
			e.printStackTrace();
		}
	}

	public static void unregisterUsbReceiver(Context context)
	{
		if(getInstanceOrNull() != null){
			try{
				// unregisterReceiver throws if this receiver is not registered; that is reported
				// and the instance is still dropped.
				context.unregisterReceiver(DalnolorManager.getInstanceOrNull());
			} catch(Exception e)
			{
				reportError(e);
				e.printStackTrace();
			}
			// The unregistered instance hears no USB broadcast again: the next getInstance makes a new one.
			instance = null;
		}
	}
	/**
	 * Holds the same monitor as the permission branch of handleUsbIntent. With no simulated
	 * device, SIMULATE_80K or SIMULATE_PIR206 creates one in INITIALIZING state and passes this
	 * manager to applyConfig, while NO_SIMULATION does nothing. With one present only
	 * NO_SIMULATION acts, and a new simulation requested within the 100 ms before the device
	 * clears is ignored.
	 */
	private void applySimulation(SimulationMode mode)
	{
		synchronized (this)
		{
			if (this.device == null) {

				switch(mode){
					case SIMULATE_80K:
						this.device = new SimulatedSeekDevice(true);
						this.device.setState(SeekDevice.DeviceState.INITIALIZING);
						this.device.applyConfig(this);
						break;
					case SIMULATE_PIR206:
						this.device = new SimulatedSeekDevice(false);
						this.device.setState(SeekDevice.DeviceState.INITIALIZING);
						this.device.applyConfig(this);
						break;
				}
			} else {
				switch (mode) {
					case NO_SIMULATION:
						resetDeviceAfterDelay();
						break;
				}
			}
		}
	}
	/**
	 * requestStop only asks; nothing is joined here and the list keeps every entry.
	 */
	private void stopAllThreads()
	{
		for (StoppableThread thread : this.threads)
		{
			thread.requestStop();
		}
	}
	/**
	 * The session id is the tag given on the first getInstance call, or an empty string when there
	 * is no instance.
	 */
	public static String getSessionId()
	{
		if(getInstanceOrNull() != null)
		{
			return getInstanceOrNull().getTag();
		}
		return "";
	}
	/**
	 * Uses the locationManager set by startLocationFallback. Empty Criteria picks the best enabled
	 * provider, and that provider's last fix replaces the cache even when it is null. With no
	 * enabled provider, the listener's cached location is returned.
	 */
	public static Location getLastKnownLocation() {
		Criteria criteria = new Criteria();
		String provider = locationManager.getBestProvider(criteria, true);
		if (provider != null) {
			lastLocation = locationManager.getLastKnownLocation(provider);
		}
		return lastLocation;
	}

	/**
	 * Builds degrees, minutes and whole seconds as rationals over 1 from the absolute value, so
	 * the hemisphere sign is dropped. For example 37.7749 converts to 37:46:29.64, and cutting the
	 * seconds at '.' or ',' (locales differ) gives 37/1,46/1,29/1.
	 */
	protected static String formatLatitude(Location lastLocation)
	{
		String lat = Location.convert(Math.abs(lastLocation.getLatitude()),Location.FORMAT_SECONDS);
		String[] parts = lat.split(":");
		String[] secParts = parts[2].split("[.,]");
		String seconds = secParts.length == 0 ? parts[2] : secParts[0];
		return parts[0] + "/1," + parts[1] + "/1," + seconds + "/1";
	}
	
	/**
	 * Same steps as formatLatitude: -122.4194 becomes 122:25:9.84 and then 122/1,25/1,9/1.
	 */
	protected static String formatLongitude(Location lastLocation)
	{
		String longitude = Location.convert(Math.abs(lastLocation.getLongitude()),Location.FORMAT_SECONDS);
		String[] parts = longitude.split(":");
		String[] secParts = parts[2].split("[.,]");
		String seconds = secParts.length == 0 ? parts[2] : secParts[0];
		return parts[0] + "/1," + parts[1] + "/1," + seconds + "/1";
	}

	public static String getFirmwareVersion()
	{
		if(DalnolorManager.getInstanceOrNull() != null)
		{
			int versionInt = DalnolorNativeLib.getVersion();
			ByteBuffer buffer = ByteBuffer.allocate(4);
			buffer.putInt(versionInt);
			buffer.rewind();
			byte[] raw = buffer.array();
			return Integer.valueOf(raw[0]).toString() + "." + Integer.valueOf(raw[1]).toString() + "."
					+ Integer.valueOf(raw[2]).toString() + "." + Integer.valueOf(raw[3]).toString();
		}
		return "0.0.0.0";
	}
	public static String getVersion()
	{
		return "1.9.8.11";
	}
	public static CrashLogHandler getErrorHandler()
	{
		if(DalnolorManager.getInstanceOrNull() != null)
		{
			return DalnolorManager.getInstanceOrNull().getCrashLogHandler();
		}
		return null;
	}
	/**
	 * Replaces the contents of the caller's list with the shared palette table; a null list is
	 * rejected.
	 */
	public static Result getPalettes(List<PaletteEntry> palettes)
	{
		if (palettes != null)
		{
			palettes.clear();
			palettes.addAll(PaletteEntry.palettes);
			return Result.DalnolorResultSuccess;
		}
		return Result.DalnolorResultInvalidParameter;
	}

	static DalnolorManager getInstanceOrNull() {
		return instance;
	}
	/**
	 * The camera in use: the simulated one when simulating, else the first opened USB camera.
	 */
	public static SeekDevice getCurrentDevice() {
		DalnolorManager manager = getInstanceOrNull();
		if (manager == null)
			return null;
		if (manager.device != null)
			return manager.device;
		return manager.devices.isEmpty() ? null : manager.devices.get(0);
	}
	/**
	 * The same folder that ensureSeekThermalFolders creates, with a trailing separator so a file
	 * name can be appended.
	 */
	public static String getPicturesPath()
	{
		String pics = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
		return pics + File.separator + "Seek Thermal" + File.separator;
	}
	public static String getMoviesPath()
	{
		String vids = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
		return vids + File.separator + "Seek Thermal" + File.separator;
	}

	/**
	 * Replaces both static location objects and clears the cache, then requests updates without
	 * checking permissions. A SecurityException or any other failure is reported and leaves the
	 * cache null. The listener stays assigned even then, so later startLocationUpdates calls take
	 * the permission-checked branch.
	 */
	protected static void startLocationFallback(Context context) {
		lastLocation = null;
		try {
			// Acquire a reference to the system Location Manager
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			// Define a listener that responds to location updates
			locationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					// Remember the most recent location.
					lastLocation = location;
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {}

				public void onProviderEnabled(String provider) {}

				public void onProviderDisabled(String provider) {}
			};

			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 180000, 100, locationListener);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, locationListener);
		} catch (Exception e) {
			reportError(e);
			e.printStackTrace();
			lastLocation = null;
		}
	}
	protected static void startOrientationListener(Context context) {
		// After the mode adjustment, angles map to quadrants: 61–120 gives 1, 121–210 gives 2,
		// 211–300 gives 3, and 0–60 or above 300 give 0. Readings arrive at the SENSOR_DELAY_UI
		// rate.
		orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_UI) {
			@Override
			public void onOrientationChanged(int orientation) {

				if (orientationMode == OrientationMode.OFFSET && orientation != ORIENTATION_UNKNOWN) {
					orientation = (orientationOffset + orientation) % 360;
				} else if (orientationMode == OrientationMode.SET) {
					orientation = orientationOffset;
				}
				// OFFSET leaves an unknown reading (the device lies flat) unknown and wraps its sums,
				// so offset 90 plus reading 300 gives 30, quadrant 0, and plus 200 gives 290, quadrant 3.
				if (orientation == ORIENTATION_UNKNOWN)
					return;
				else if (orientation > 300)
					orientationQuadrant = 0;
				else if (orientation > 210)
					orientationQuadrant = 3;
				else if (orientation > 120)
					orientationQuadrant = 2;
				else if (orientation > 60)
					orientationQuadrant = 1;
				else
					orientationQuadrant = 0;
			}
		};
		orientationListener.enable();
	}
	/**
	 * Only the first call builds the manager, and it starts orientation and location tracking
	 * before construction. Later calls ignore both arguments and may pass null.
	 */
	public static DalnolorManager getInstance(String tag, Context ctx) {
		//context must be non-null on the first call
		if (DalnolorManager.instance == null) {
			if (ctx == null)
				throw new IllegalArgumentException("Valid Context reference required to use USB system resources");
			DalnolorManager.usbInitialized = true;
			startOrientationListener(ctx);
			startLocationFallback(ctx);
			DalnolorManager.instance = new DalnolorManager(tag, ctx);
			DalnolorManager.instance.managed = true;
			DalnolorManager.instance.context = ctx;
		}
		return DalnolorManager.instance;
	}

	public static int getOrientationQuadrant() {
		return orientationQuadrant;
	}
	/**
	 * Written by the orientation listener and stopOrientation, read by getOrientationQuadrant, and
	 * starts at 0.
	 */
	protected static int orientationQuadrant = 0;
	static Object getLock() {
		return lock;
	}
	/**
	 * Checks open sessions only, so the simulated device never counts; the scan is linear in the
	 * number of sessions.
	 */
	protected boolean isNewDevice(int deviceId)
	{
		// iterate over the device handlers and compare the new device id to existing devices
		for (DeviceSession existing : this.devices)
		{
			if (existing.getUsbState().getDevice().getDeviceId() == deviceId)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Every StoppableThread that startThread gives this manager as its clock reads 10 on each
	 * call.
	 */
	@Override
	public long getElapsedMillis() {
		return 10;
	}
	public String getTag() {
		return this.tag;
	}
	public CrashLogHandler getCrashLogHandler() {
		return crashLogHandler;
	}
	/**
	 * A null listener is rejected and the previous one is kept. Permission is requested here only
	 * while no session is open.
	 */
	public Result setListener(DeviceListener listener)
	{
		if (listener != null)
		{
			this.listener = listener;
			if (devices.size() == 0)
				requestDevicePermissions();
			return Result.DalnolorResultSuccess;
		}
		else return Result.DalnolorResultInvalidParameter;
	}
	protected static int frameWidth = 208;
	protected static int frameHeight = 156;

	/**
	 * Static, so all instances share the size. Each side is clamped to at least 2, so (0, 100)
	 * becomes (2, 100).
	 */
	public void setFrameSize(int width, int height) {
		frameWidth = Math.max(2, width);
		frameHeight = Math.max(2, height);
	}
	/**
	 * Location, orientation and the scanner are left running; disconnect stops those.
	 */
	public void sleep()
	{
		for (DeviceSession session : this.devices)
		{
			session.setOperationMode(OperationMode.DalnolorOperationModeSleep);
		}
		if (this.device != null)
			this.device.setOperationMode(OperationMode.DalnolorOperationModeSleep);
		this.stopAllThreads();
		MediaItem.clearListeners();
	}
	/**
	 * The USB receiver stays registered. connect restarts location updates but not orientation,
	 * which resumeOrientation restarts.
	 */
	public void disconnect() {
		stopLocationUpdates();
		stopOrientation();
		if(mediaScanner != null && mediaScanner.isConnected())
			mediaScanner.disconnect();
	}
	/**
	 * The first call only starts the scanner connection; folder setup and the MediaItem listener
	 * happen on a later call made once the scanner reports connected. Each call also asks
	 * permission for new matching devices and restarts location updates.
	 */
	public void connect() {
		if(mediaScanner == null)
			mediaScanner = new MediaScannerConnection(context, MediaItem.getScanner(context));
		if(!mediaScanner.isConnected()) {
			mediaScanner.connect();
		} else {
			ensureSeekThermalFolders();
			MediaItem.addListener(null, context);
		}
		requestDevicePermissions();
		startLocationUpdates(context);
	}
	/**
	 * Returns an unstarted Thread, so the caller must call start. Registering it first lets
	 * stopAllThreads reach it, and the uncaught handler is set only when an instance with a crash
	 * handler exists.
	 */
	public Thread startThread(StoppableThread sThread)
	{
		this.threads.add(sThread);
		sThread.clock = this;
		Thread t = new Thread(sThread);
		// route uncaught exceptions of the thread to the error handler
		if (DalnolorManager.getErrorHandler() != null)
		{
			t.setUncaughtExceptionHandler(DalnolorManager.getErrorHandler());
		}
		sThread.setThread(t);
		return t;
	}
	@Override
	public void onOpenResult(SeekDevice device, int message) {
		switch (message)
		{
		case 0:
			if (this.listener != null)
			{
				DalnolorManager.getInstanceOrNull().startThread(new StoppableThread(DalnolorManager.getInstanceOrNull()) {
					@Override
					public void run() {
						DalnolorManager.this.listener.process(device, Notification.DalnolorNotificationDeviceAdded);
					}
				}).start();
			}
			break;
		case 2:
			if (this.listener != null)
			{
				DalnolorManager.getInstanceOrNull().startThread(new StoppableThread(DalnolorManager.getInstanceOrNull()) {
					@Override
					public void run() {
						DalnolorManager.this.listener.process(device, Notification.DalnolorNotificationDeviceRemoved);
					}
				}).start();
			}
			break;
		default:
			throw new IllegalStateException("invalid message while initializing device");
		}
	}
	/**
	 * A nonzero result from usbInitializer.open is reported as a device communication error with
	 * the code appended, and no session is made. On success the discovered notification thread
	 * starts before session.open is called with this manager.
	 */
	protected void openDevice(UsbState usbState) throws DalnolorException {
		int openError = 0;
		openError = usbInitializer.open(usbState);
		if (openError == 0) {
			final DeviceSession session = new DeviceSession(usbState, this.requests);
			// The session is added before notifying, so isNewDevice rejects repeat broadcasts for
			// the same id while the listener runs.
			this.devices.add(session);
			if (this.listener != null) {
				DalnolorManager.getInstanceOrNull().startThread(new StoppableThread(DalnolorManager.getInstanceOrNull()) {
					@Override
					public void run() {
						DalnolorManager.this.listener.process(session, Notification.DalnolorNotificationDeviceDiscovered);
					}
				}).start();
			}
			session.open(this);
		} else {
			DalnolorManager.reportError(new DalnolorException(Result.DalnolorResultDeviceCommError, "SUBI_Open(): " + openError));
		}
	}

	/**
	 * Works only once the scanner is connected. Files ending in .png get an explicit MIME type,
	 * others pass null and leave the type to the scanner, and the existence check only logs.
	 */
	void scanFile(File newFile) {
		if(mediaScanner != null && mediaScanner.isConnected())
		{
			if(newFile.exists())
				Logger.log("MEDIA: File exists at: " + newFile.getAbsolutePath());
			if (newFile.getAbsolutePath().endsWith(".png"))
				mediaScanner.scanFile(newFile.getAbsolutePath(), "image/png");
			else
				mediaScanner.scanFile(newFile.getAbsolutePath(), null);
		}
	}
	/**
	 * Like scanFile but takes a path string, and also names the type for .tiff.
	 */
	void scanPath(String path) {
		if(mediaScanner != null && mediaScanner.isConnected())
		{
			if (path.endsWith(".png"))
				mediaScanner.scanFile(path, "image/png");
			else if (path.endsWith(".tiff"))
				mediaScanner.scanFile(path, "image/tiff");
			else
				mediaScanner.scanFile(path, null);
		}
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		handleUsbIntent(intent);
	}
	/**
	 * A null device, as from an intent without the device extra, counts as having no permission.
	 */
	private boolean hasUsbPermission(UsbDevice device) {
		return device != null && usbInitializer.getUsbManager().hasPermission(device);
	}
	protected void handleUsbIntent(Intent intent)
	{
		
		// Every intent sets managed to false and wraps its device in a fresh UsbState, which
		// openDevice hands to usbInitializer.open.
		UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		UsbState usbState = new UsbState();
		usbState.setDevice(device);
		this.managed = false;
		switch (intent.getAction()) {
		case ACTION_USB_PERMISSION:
			synchronized(this) {
				// The grant extra and the UsbManager check must both agree before a device not yet
				// in a session is opened; a denied request does nothing.
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && hasUsbPermission(device)) {					
					if(isNewDevice(device.getDeviceId()))
					{
						try {
							openDevice(usbState);
						} catch (DalnolorException e1) {
							DalnolorManager.reportError(e1);
							e1.printStackTrace();
						}
					}
				}
			}
			break;
		case UsbManager.ACTION_USB_DEVICE_ATTACHED:
			// An attach broadcast carries no grant: a camera without permission is asked for it, and
			// the answer comes back as ACTION_USB_PERMISSION.
			if (!hasUsbPermission(device)) {
				requestDevicePermissions();
			} else {
				if(isNewDevice(device.getDeviceId()))
				{

					try {
						openDevice(usbState);
					} catch (DalnolorException e1) {
						DalnolorManager.reportError(e1);
						e1.printStackTrace();
					}

				}
			}
			break;
		case UsbManager.ACTION_USB_DEVICE_DETACHED:
			// Matches by device id. Removals are collected first because devices cannot be changed
			// while it is being iterated.
			ArrayList<DeviceSession> toRemove = new ArrayList<DeviceSession>();
			for (DeviceSession session : this.devices)
			{
				// check if any of these devices need closing
				if (session.getUsbState().getDevice().getDeviceId() ==
						usbState.getDevice().getDeviceId()) {
					// A session is queued for removal only when a listener is set. Without one it
					// stays in devices, and isNewDevice keeps treating its id as known.
					if (this.listener != null) {
						// The removal notice is delivered here synchronously, before the session
						// is disconnected.
						this.listener.process(session, Notification.DalnolorNotificationDeviceRemoved);
						toRemove.add(session);
					}
				}
			}
			for (DeviceSession disposable : toRemove)
			{
				if (disposable != null)
				{
					disposable.disconnectDevice();
					// The interface is released and the connection closed on the session's own
					// UsbState, the one UsbInitializer.open filled.
					usbInitializer.close(disposable.getUsbState());
					this.devices.remove(disposable);
				}
			}
			break;
		}
	}
}
