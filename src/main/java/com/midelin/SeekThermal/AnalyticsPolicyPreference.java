/*
 * Builds a settings dialog of five switches: usage-data sharing, registration opt-out, staging
 * registration, uncompressed saving and simulation mode. Each switch's handler writes the new
 * state to AppPrefs, and some also push it into the DeviceInfo singleton or DalnolorManager so the
 * running app follows it at once. Four of the switches are shown only when a matching AppPrefs
 * "allowed" flag is set. Those flags are read once in the constructor and again on every bind, so
 * a flag changed after construction takes effect the next time the view is bound.
 */
package com.midelin.SeekThermal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.midelin.Dalnolor.DalnolorManager;

import app.settings.DialogStackPreference;
import app.settings.SwitchPreferenceItem;
import app.simulation.SimulationMode;

public class AnalyticsPolicyPreference extends DialogStackPreference
{
	/**
	 * Switch stored under "disable_registration_key" (default off); AppPrefs is written before the
	 * base handler runs.
	 */
	private final SwitchPreferenceItem disableRegistrationPreference = new SwitchPreferenceItem(getContext(), this,
		"Disable Product Registration", null, "disable_registration_key", false) {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			AppPrefs.setRegistrationDisabled(AnalyticsPolicyPreference.this.getContext(), isChecked);
			super.onCheckedChanged(buttonView, isChecked);
		}
	};

	/**
	 * Writes both the stored preference and the live DeviceInfo instance, so the current session
	 * and later launches use the same staging choice.
	 */
	private final SwitchPreferenceItem stagingServerPreference = new SwitchPreferenceItem(getContext(), this,
		"Use Staging Registration", null, "use_staging_server_key", false) {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			AppPrefs.setUseStagingServer(AnalyticsPolicyPreference.this.getContext(), isChecked);
			DeviceInfo.getInstance(AnalyticsPolicyPreference.this.getContext()).setUseStagingServer(isChecked);
			super.onCheckedChanged(buttonView, isChecked);
		}
	};

	/**
	 * Unlike the two switches above, this one calls the base handler before persisting the new
	 * state.
	 */
	private final SwitchPreferenceItem simulationModePreference = new SwitchPreferenceItem(getContext(), this,
		"Set Simulation Mode", null, "sim_mode_key", false) {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			super.onCheckedChanged(buttonView, isChecked);
			AppPrefs.setSimMode(AnalyticsPolicyPreference.this.getContext(), isChecked);
			// Turning the switch on starts simulation immediately; turning it off asks
			// DalnolorManager to reset the device after a delay.
			if (isChecked) {
				DalnolorManager.setSimulation(SimulationMode.SIMULATE_PIR206);
			} else {
				DalnolorManager.resetDeviceAfterDelay();
				// Stopping keeps simulation mode allowed, so the toggle stays visible.
				AppPrefs.setSimModeAllowed(AnalyticsPolicyPreference.this.getContext(), true);
			}
		}
	};

	/**
	 * The live DeviceInfo flag is set before AppPrefs, so the current session changes even before
	 * the value is stored.
	 */
	private final SwitchPreferenceItem losslessCompressionPreference = new SwitchPreferenceItem(getContext(), this,
		"Save Uncompressed", null, "lossless_comp_key", false) {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			super.onCheckedChanged(buttonView, isChecked);
			DeviceInfo.getInstance(AnalyticsPolicyPreference.this.getContext()).setSaveUncompressed(isChecked);
			AppPrefs.setLosslessComp(AnalyticsPolicyPreference.this.getContext(), isChecked);
		}
	};

	/**
	 * Field initializers have already run once super returns, so all four switch fields exist when
	 * they are added below the usage-data switch.
	 */
	public AnalyticsPolicyPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Usage-data switch defaults to on and is always shown; every toggle sends one analytics
		// event.
		addSubItem(new SwitchPreferenceItem(getContext(), this, getContext().getResources().getString(R.string.share_usage_data),
			null, "allow_analytics_key", true) {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				DeviceInfo deviceInfo = DeviceInfo.getInstance(AnalyticsPolicyPreference.this.getContext());
				// With no DeviceInfo the event label is an empty string rather than null.
				String deviceSerial = deviceInfo != null ? deviceInfo.getSerialNumber() : "";
				super.onCheckedChanged(buttonView, isChecked);

				Tracker tracker = EasyTracker.getInstance(AnalyticsPolicyPreference.this.getContext());
				tracker.set(Fields.SCREEN_NAME, "Settings");
				// Event with category "Analytics", action "Enable" or "Disable", label the device
				// serial and value 1.
				tracker.send(MapBuilder.createEvent("Analytics",
						isChecked ? "Enable" : "Disable",
						deviceSerial,
						1L).build());
			}
		});
		addSubItem(disableRegistrationPreference);
		addSubItem(stagingServerPreference);
		addSubItem(losslessCompressionPreference);
		addSubItem(simulationModePreference);

		// Each switch's view is hidden when its AppPrefs allowed flag is off.
		if (!AppPrefs.isAllowRegOptout(getContext())) {
			disableRegistrationPreference.getView().setVisibility(View.GONE);
		}

		if (!AppPrefs.isStagingRegistrationAllowed(getContext())) {
			stagingServerPreference.getView().setVisibility(View.GONE);
		}

		if (!AppPrefs.isSimModeAllowed(getContext())) {
			simulationModePreference.getView().setVisibility(View.GONE);
		}

		if (!AppPrefs.isLosslessCompAllowed(getContext())) {
			losslessCompressionPreference.getView().setVisibility(View.GONE);
		}
	}

	/**
	 * Sets visibility both ways on each bind, so a switch hidden at construction reappears once
	 * its allowed flag turns on, for example after sim mode stops.
	 */
	@Override
	protected void onBindView (View parent) {

		if (AppPrefs.isAllowRegOptout(getContext())) {
            disableRegistrationPreference.getView().setVisibility(View.VISIBLE);
		} else {
            disableRegistrationPreference.getView().setVisibility(View.GONE);
		}

		if (AppPrefs.isStagingRegistrationAllowed(getContext())) {
			stagingServerPreference.getView().setVisibility(View.VISIBLE);
		} else {
			stagingServerPreference.getView().setVisibility(View.GONE);
		}

		if (AppPrefs.isSimModeAllowed(getContext())) {
			simulationModePreference.getView().setVisibility(View.VISIBLE);
		} else {
			simulationModePreference.getView().setVisibility(View.GONE);
		}

		if (AppPrefs.isLosslessCompAllowed(getContext())) {
			losslessCompressionPreference.getView().setVisibility(View.VISIBLE);
		} else {
			losslessCompressionPreference.getView().setVisibility(View.GONE);
		}

		// The base bind runs only after every switch's visibility is set.
		super.onBindView(parent);
	}
}
