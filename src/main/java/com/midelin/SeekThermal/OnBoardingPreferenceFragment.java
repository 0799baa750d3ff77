/*
 * Shows the onboarding settings screen from an XML preference resource and keeps three of its
 * entries (units, display aspect ratio, emissivity) in step with stored values. onViewCreated
 * looks each entry up by key and seeds it from AppPrefs. It drops the emissivity entry when device
 * info reports no emissivity support. While resumed, the fragment listens for shared-preference
 * changes, refreshes the matching entry, and forwards every change, whatever its key, to
 * AppPrefs.dispatchPreferenceChange.
 */
package com.midelin.SeekThermal;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;

import logging.Logger;

public class OnBoardingPreferenceFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = OnBoardingPreferenceFragment.class.getSimpleName();
	
	private TemperatureUnitPreference temperatureUnitPreference;
	private AspectRatioPreference aspectRatioPreference;
	private ListPreference emissivityPreference;

	private void updateAspectRatio(String text) {
		Logger.debug(TAG, "aspectRatioPreferenceChanged# text: " + text);
		aspectRatioPreference.setValue(text);
	}

	private void updateEmissivity(String text) {
		// Skips the summary when findPreference found no entry under this key.
		if (emissivityPreference == null) return;
		
		String desc;
		Logger.debug(TAG, "emissivityAndBackgroundPreferenceChanged# text: " + text);
		String[] emissivityArray = getResources().getStringArray(
				(R.array.emissivity_array));

		// The stored value is read as an index into emissivity_array, so "2" picks its third
		// label; a value that isn't an integer is shown as it stands.
		try {
			desc = emissivityArray[Integer.parseInt(text)];
		} catch (NumberFormatException e) {
			e.printStackTrace();
			desc = text;
		}

		emissivityPreference.setSummary(trimAfterSpace(desc));
	}

	/**
	 * Keeps the text before the first space, so "ab cd" gives "ab"; null and space-free input come
	 * back unchanged.
	 */
	private String trimAfterSpace(String input) {
		if (input == null)
			return input;
		
		// if no space
		int whiteSpaceIndex = input.indexOf(" ");
		if (whiteSpaceIndex == -1)
			return input;

		return input.substring(0, input.indexOf(" ")).trim();
	}

	private void updateTemperatureUnit(String text) {
		Logger.debug(TAG, "temperatureUnitPreferenceChanged# text: " + text);
		temperatureUnitPreference.setValue(text);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.on_boarding_preferences);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so no changes reach this fragment while it is
		// paused.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Logger.debug(TAG, "onSharedPreferenceChanged# key: " + key);
		// Only these three keys refresh an entry; every key, these included, is then passed on to
		// AppPrefs.
		switch (key) {
		case "units":
			updateTemperatureUnit(sharedPreferences.getString(key, ""));
			break;
		case "display_aspect_ratio":
			updateAspectRatio(sharedPreferences.getString(key, ""));
			break;
		case "emissivity_and_background":
			updateEmissivity(sharedPreferences.getString(key, ""));
			break;
		default:
			break;
		}
		
		AppPrefs.dispatchPreferenceChange(sharedPreferences, key);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		((ViewGroup)view).getChildAt(0).setPadding(0, 0, 0, 0);

		// The casts expect the XML to declare these keys with these preference types.
		temperatureUnitPreference = (TemperatureUnitPreference) findPreference("units");
		aspectRatioPreference = (AspectRatioPreference) findPreference("display_aspect_ratio");
		emissivityPreference = (ListPreference) findPreference("emissivity_and_background");
		
		// Seeds the entries from stored values, because the change listener only reports later
		// changes.
		updateTemperatureUnit(AppPrefs.getUnits(getActivity()));
		updateAspectRatio(AppPrefs.getDisplayAspectRatio(getActivity()));

		DeviceInfo deviceInfo = DeviceInfo.getInstance(getActivity());
		// A null DeviceInfo is handled like a device without emissivity support, so the entry is
		// taken off the screen.
		if (deviceInfo != null && deviceInfo.isEmissivitySupported()) {
			updateEmissivity(AppPrefs.getEmissivityAndBackground(getActivity()));
		} else {
			if (emissivityPreference != null) {
				getPreferenceScreen().removePreference(emissivityPreference);
			}
		}
	}
}
