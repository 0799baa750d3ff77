/*
 * Shows the app's preference screen and keeps the summaries of its entries in step with the stored
 * values. onCreate puts a SettingsFragment, which inflates the preference XML, into the content
 * view and loads the name and value string arrays. onResume fills the summaries for units, aspect
 * ratio, app and camera versions and the location stamp, then listens for preference changes until
 * onPause. A change to units or aspect ratio rewrites that one summary, and switching the location
 * stamp on while system location is off switches it back off and offers the system location
 * settings.
 */
package com.midelin.SeekThermal;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.MenuItem;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener  {

    /**
     * Default shared preferences of the app; refreshSummaries and the listener registration in
     * onResume and onPause do nothing while it is null.
     */
    private SharedPreferences sharedPreferences;
    private SettingsFragment settingsFragment;
    /**
     * Parallel arrays: the entry at index i of a names array is the label shown for the stored
     * code at the same index of the matching values array.
     */
    private String[] unitsNames;
    private String[] unitsValues;
    private String[] aspectRatioNames;
    private String[] aspectRatioValues;
    private String[] autoShutdownNames;
    private String[] autoShutdownValues;
    private DeviceInfo deviceInfo;

    /**
     * Runs on every resume, so coming back from the system location settings updates the prompt.
     * The summary warns only when system location is off, and is cleared otherwise.
     */
    private void updateLocationSummary() {
        SwitchPreference switchPreferenceLoc = (SwitchPreference)settingsFragment.findPreference("location_stamp");

        if(!PreferencePage.WatermarksPreferenceFragment.isLocationEnabled(this)) {
            switchPreferenceLoc.setSummary(getResources().getString(R.string.gps_prompt_disabled));
        }
        else {
            switchPreferenceLoc.setSummary("");
        }
    }

    private void updateAppVersion() {
        Preference appSoftwarePref = settingsFragment.findPreference("app_software_version");
        appSoftwarePref.setSummary(getString(R.string.app_version));
    }

    private void updateCameraHardwareVersion() {
        Preference hwVersionPref = settingsFragment.findPreference("camera_hardware_version");
        hwVersionPref.setSummary(deviceInfo.getHardwareVersion());
    }

    private void updateCameraSoftwareVersion() {
        Preference swVersionPref = settingsFragment.findPreference("camera_software_version");
        swVersionPref.setSummary(deviceInfo.getSoftwareVersion());
    }

    /**
     * Looks the stored code up in the values array and shows its display name. With no match the
     * previous summary stays.
     */
    private void updateAspectRatio(String value) {
        Preference aspectRatioPref = settingsFragment.findPreference("display_aspect_ratio");

        // The loop is bounded by the names array and indexes the values array at the same
        // position, so both arrays must have the same length; with duplicate codes the last match
        // sets the summary.
        for (int i=0; i< aspectRatioNames.length; i++) {
            if (aspectRatioValues[i].equals(value)) {
                aspectRatioPref.setSummary(aspectRatioNames[i]);
            }
        }
    }

    private void updateUnits(String value) {
        Preference unitsPref = settingsFragment.findPreference("units");

        // Same lookup as updateAspectRatio: a stored code found at index 1 of unitsValues shows
        // unitsNames[1], and an unknown code leaves the summary as it was.
        for (int i=0; i< unitsNames.length; i++) {
            if (unitsValues[i].equals(value)) {
                unitsPref.setSummary(unitsNames[i]);
            }
        }
    }

    /**
     * Called from onResume, so the summaries are right even for values changed while the listener
     * was unregistered.
     */
    private void refreshSummaries() {
        if (sharedPreferences == null) {
            return;
        }
        updateUnits(AppPrefs.getUnits(this));
        updateAspectRatio(AppPrefs.getDisplayAspectRatio(this));
        updateAppVersion();
        updateCameraSoftwareVersion();
        updateCameraHardwareVersion();
    }

    /**
     * The action bar and its up arrow exist from API 11; older devices skip the call.
     */
    @TargetApi(11) private void enableHomeUp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @TargetApi(11) public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Every update method looks entries up by key in this XML, so it works only once this
            // fragment has been created; those methods are reached from onResume and the change
            // listener, after the committed transaction has run.
            addPreferencesFromResource(R.xml.pref_settings);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableHomeUp();
        settingsFragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        unitsNames = getResources().getStringArray(R.array.units_array);
        unitsValues = getResources().getStringArray(R.array.units_values_array);
        aspectRatioNames = getResources().getStringArray(R.array.display_aspect_ratio_array);
        aspectRatioValues = getResources().getStringArray(R.array.display_aspect_ratio_values_array);
        autoShutdownNames = getResources().getStringArray(R.array.auto_shutdown_array);
        autoShutdownValues = getResources().getStringArray(R.array.auto_shutdown_values_array);
        deviceInfo = DeviceInfo.getInstance(getApplicationContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in enableHomeUp closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no change callback reaches a paused screen.
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Summaries are refreshed before the listener is registered, so changes made while paused
        // are picked up by this pass and not by callbacks.
        refreshSummaries();
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
        updateLocationSummary();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The parameter shadows the field, so this checks the instance the framework passes in; a
        // null key causes no update.
        if (sharedPreferences == null || key == null) {
            return;
        }
        if (key.equals("units")) {
            // A missing entry reads as the string 0, which shows a name only if 0 is one of the
            // stored codes.
            String unitsValue = sharedPreferences.getString(key, Integer.toString(0));
            updateUnits(unitsValue);
        } else if (key.equals("display_aspect_ratio")) {
            String aspectRatio = sharedPreferences.getString(key, Integer.toString(0));
            updateAspectRatio(aspectRatio);
        } else if (key.equals("location_stamp")) {
            boolean enableLocStamp = sharedPreferences.getBoolean("location_stamp",false);

            // Turning the stamp on while location is off unchecks the switch again. That stores
            // false, so this listener runs once more with the switch off and shows no second
            // dialog.
            if(!PreferencePage.WatermarksPreferenceFragment.isLocationEnabled(this) && enableLocStamp) {
                SwitchPreference switchPreferenceLoc = (SwitchPreference)settingsFragment.findPreference("location_stamp");
                switchPreferenceLoc.setChecked(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.gps_prompt))
                        .setPositiveButton(getResources().getString(R.string.gps_prompt_set), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.gps_prompt_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                // A finishing activity cannot host the dialog, so nothing is shown then, although
                // the switch has already been turned off.
                if (!isFinishing()) {
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }
}
