/*
 * Records in a static map whether each activity is currently started (true) or stopped (false),
 * and loads AppPreferences when the process starts. Preference listeners are cleared on terminate.
 */
package com.midelin.SeekThermal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashMap;

import base.BaseApplication;

import app.settings.AppPreferences;

public class SeekThermalApplication extends BaseApplication implements Application.ActivityLifecycleCallbacks
{


	/**
	 * Static and keyed by Activity instance, so any code can read it; entries are removed when
	 * their activity is destroyed.
	 */
	protected static HashMap<Activity, Boolean> activityStates = new HashMap<Activity, Boolean>();

	@Override
	public void onCreate() {
		super.onCreate();
		initialize();
	}

	@Override
    public void onTerminate() {
        super.onTerminate();
		AppPreferences.clearListeners();
    }

    private void initialize() {
        // A fresh map is made each time the application is created, replacing the one built by the
        // field initializer.
        activityStates = new HashMap<Activity, Boolean>();
        registerActivityLifecycleCallbacks(this);
        // Uses the application context so the loaded preferences do not hold on to any single
        // activity.
        AppPreferences.ensureLoaded(getApplicationContext());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Started or resumed sets true; stopped sets false. A destroyed activity leaves the map,
        // so the map does not keep it alive.
        activityStates.remove(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        activityStates.put(activity, true);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityStates.put(activity, true);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activityStates.put(activity, false);
    }
}
