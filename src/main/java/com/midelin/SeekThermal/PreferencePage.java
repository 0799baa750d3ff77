/*
 * Runs a settings screen that shows one preference fragment at a time, starting with the page
 * named by the "launch_fragment_name" intent extra and otherwise with the main settings page.
 * Fragments open child pages through pushFragment, and the back key and the action bar's back
 * arrow both go through popFragment. Those two methods keep fragmentStack, stackLevel and the
 * FragmentManager back stack in step, and popping below the first page finishes the activity.
 * Camera change and reset events go to whichever fragment is on top if it implements
 * CameraListener. Each fragment sets the header text in onResume, and the Settings, ImageVideo and
 * Watermarks fragments listen for shared preference changes only between onResume and onPause.
 */
package com.midelin.SeekThermal;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import com.midelin.Dalnolor.SeekDevice;
import com.midelin.Dalnolor.DalnolorManager;

import java.util.Stack;

import app.settings.AppPreferences;
import app.settings.CameraListener;
import app.settings.DebugLog;
import app.settings.ScreenOrientationListener;

import app.simulation.SimulationMode;

public class PreferencePage extends PreferenceActivity implements CameraListener {
    private static final String TAG = PreferencePage.class.getSimpleName();
    private OrientationEventListener orientationListener;
    private TextView  headerView;
    /**
     * Starts at -1 so the first push makes it 0; after every push or pop it equals
     * fragmentStack.size() - 1, and a value below 0 means the last page was closed.
     */
    private int       stackLevel = -1;
    /**
     * Mirrors the fragments added by pushFragment, so the top element is the page on screen and is
     * the target for forwarded camera events.
     */
    private final Stack<Fragment> fragmentStack = new Stack<Fragment>();

    /**
     * Requires at least one pushed fragment, because Stack.lastElement throws
     * NoSuchElementException when the stack is empty; returns null when the top page does not
     * listen for camera events.
     */
    private CameraListener getCurrentCallback() {
        Fragment fragment = fragmentStack.lastElement();
        if (fragment instanceof CameraListener)
            return (CameraListener)fragment;
        return null;
    }

    /**
     * Unknown or missing names fall back to the settings page. A launch with "Watermarks" opens
     * that page at stack level 0, so one back press finishes the activity instead of returning to
     * the settings page.
     */
    private void showInitialFragment() {
        Intent intent = getIntent();
        String fragmentName = intent.getStringExtra("launch_fragment_name");
        PreferenceFragment fragment;
        if (!TextUtils.isEmpty(fragmentName)) {
            switch (fragmentName) {
                case "ImageAndVideo":
                    fragment = ImageVideoPreferenceFragment.newInstance();
                    break;
                case "Watermarks":
                    fragment = WatermarksPreferenceFragment.newInstance();
                    break;
                case "TermsAndPolicies":
                    fragment = TermsPreferenceFragment.newInstance();
                    break;
                default:
                    fragment = SettingsPreferenceFragment.newInstance();
                    break;
            }
        }
        else
            fragment = SettingsPreferenceFragment.newInstance();
        pushFragment(fragment);
    }

    /**
     * Colors the parent of the activity's own list view, which sits behind the fragment content,
     * so the screen stays black around the preference lists.
     */
    private void setListBackground() {
        View list = (View)getListView().getParent();
        list.setBackgroundColor(Color.BLACK);
    }

    /**
     * Replaces the standard title and icon with a full-size custom view. The view's back arrow
     * pops a page, and its header TextView is kept for setHeaderText.
     */
    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        LayoutInflater li = getLayoutInflater();
        View abv = li.inflate(R.layout.preference_actionbar, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(abv, lp);

        View backArrow = abv.findViewById(R.id.back_arrow);
        backArrow.setOnClickListener(v -> onBackArrowClick(v));

        headerView = (TextView)abv.findViewById(R.id.header);
    }

    /**
     * The action bar must be built before the first fragment is pushed, so headerView is set by
     * the time that fragment's onResume calls setHeaderText.
     */
    private void initViews() {
        setListBackground();
        setupActionBar();
        showInitialFragment();
    }

    @Override
    public void onCameraChanged(SeekDevice camera) {
        CameraListener callback = getCurrentCallback();
        if (null != callback)
            callback.onCameraChanged(camera);
    }

    /**
     * Keeps the counter and the stack in step with the FragmentManager. Example: Settings is at
     * level 0 and ImageVideo is pushed to level 1; back drops the level to 0 and popBackStack
     * brings Settings back; a second back drops it to -1 and finishes the activity. The first
     * page's transaction is never popped this way, which would leave android.R.id.content empty.
     */
    public void popFragment() {
        --stackLevel;
        fragmentStack.pop();
        DebugLog.debug(TAG, "popFragment# stack level: " + stackLevel);
        if (stackLevel >= 0)
            getFragmentManager().popBackStack();
        else
            finish();
    }

    @Override
    public void onCameraReset() {
        CameraListener callback = getCurrentCallback();
        if (null != callback)
            callback.onCameraReset();
    }

    /**
     * Each page replaces the previous one inside android.R.id.content and is added to the back
     * stack, so popFragment can undo exactly one push with popBackStack.
     */
    public void pushFragment(Fragment fragment) {
        ++stackLevel;
        fragmentStack.push(fragment);
        DebugLog.debug(TAG, "pushFragment# fragment: " + fragment + " stack level: " + stackLevel);
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction().replace(android.R.id.content, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, which is why this runs
        // ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        final Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // The listener is only created here; onResume enables it and onPause disables it, so it
        // receives events only while the activity is in the foreground.
        initOrientationListener();
        initViews();
    }

    /**
     * Consuming the back key stops the default handling, which would pop the FragmentManager back
     * stack on its own and leave fragmentStack and stackLevel out of step.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            popFragment();
            return true;
        }
        return super.onKeyDown(keyCode, ev);
    }

    @Override
    protected void onPause() {
        super.onPause();
        orientationListener.disable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        orientationListener.enable();
    }

    private void onBackArrowClick(View v) {
        popFragment();
    }

    private void initOrientationListener() {
        orientationListener = new ScreenOrientationListener(this, 5);
    }

    /**
     * Called by each fragment from its onResume, so the header follows whichever page is showing,
     * including after a pop.
     */
    private void setHeaderText(String headerText) {
        headerView.setText(headerText);
    }

    /**
     * Shows the terms and data policy entries, and each one opens CommunityActivity with the
     * page's URL, taken from a string resource, in the "url" extra.
     */
    public static class TermsPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

        private void openDataPolicy() {
            Context context = getActivity();
            Intent intent = new Intent(context, CommunityActivity.class);
            String url =  getString(R.string.data_policy_url);
            intent.putExtra("url", url);
            context.startActivity(intent);
        }

        private void openTermsAndConditions() {
            Context context = getActivity();
            Intent intent = new Intent(context, CommunityActivity.class);
            String url = context.getString(R.string.terms_and_conditions_url);
            intent.putExtra("url", url);
            context.startActivity(intent);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.terms_and_policies_preferences);
        }

        /**
         * Returns true only for the two keys it opens, so clicks on other keys go on to default
         * handling.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            DebugLog.debug(TAG, "onPreferenceClick# key: " + key);
            switch (key) {
                case "accept_terms_and_conditions":
                    openTermsAndConditions();
                    return true;
                case "data_policy":
                    openDataPolicy();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // The cast assumes this fragment is hosted by PreferencePage, which holds for every
            // page pushed in this activity.
            PreferencePage activity = (PreferencePage)getActivity();
            String headerText = getString(R.string.terms_and_policies);
            activity.setHeaderText(headerText);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Listeners are attached here rather than in onCreate. Both keys must exist in the
            // XML, or findPreference returns null and the call fails.
            Preference preference = findPreference("data_policy");
            preference.setOnPreferenceClickListener(this);

            preference = findPreference("accept_terms_and_conditions");
            preference.setOnPreferenceClickListener(this);
        }

        public static TermsPreferenceFragment newInstance() {
            return new TermsPreferenceFragment();
        }
    }

    /**
     * Main settings page. It keeps cached list entries in sync with stored values, hides entries
     * the app does not allow, and opens the terms and image/video sub-pages.
     */
    public static class SettingsPreferenceFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener,
                   Preference.OnPreferenceClickListener
    {
        private TemperatureUnitPreference unitsPreference;
        private AspectRatioPreference     aspectRatioPreference;
        private ListPreference emissivityPreference;


        private void onAspectRatioChanged(String text) {
            DebugLog.debug(TAG, "aspectRatioPreferenceChanged# text: " + text);
            aspectRatioPreference.setValue(text);
        }

        /**
         * The stored value is an index into emissivity_array. Example: "2" is parsed to 2,
         * values[2] is looked up, and its first word becomes the summary. Only
         * NumberFormatException is caught, so non-numeric text is used as the label unchanged.
         */
        private void onEmissivityChanged(String text) {
            if (null == emissivityPreference)
                return;
            DebugLog.debug(TAG, "emissivityAndBackgroundPreferenceChanged# text: " + text);
            String[] values = getResources().getStringArray(R.array.emissivity_array);
            try {
                int enumValue = Integer.parseInt(text);
                text = values[enumValue];
            }
            catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
            String summary = trimToFirstWord(text);
            emissivityPreference.setSummary(summary);
        }

        /**
         * Example: "Matte surface" gives "Matte", and text with no space comes back whole. Text
         * that starts with a space gives an empty string, because indexOf returns 0.
         */
        private String trimToFirstWord(String text) {
            if (null == text)
                return null;
            if (!text.contains(" "))
                return text;
            text = text.substring(0, text.indexOf(" ")).trim();
            return text;
        }

        /**
         * Applies the choice to DeviceManager right away and also stores it through
         * AppPreferences.
         */
        private void onLosslessCompChanged(boolean enabled) {
            DebugLog.debug(TAG, "losslessCompPreferenceChanged# enabled: " + enabled);
            DeviceManager.setUsePng(enabled);
            AppPreferences.setLosslessComp(getActivity(), enabled);
        }

        private void onNotificationsChanged(boolean enabled) {
            DebugLog.debug(TAG, "notificationPreferenceChanged# enabled: " + enabled);
        }

        /**
         * Sends an event with category "Analytics", action "Enable" or "Disable", the device
         * firmware version as label, and a value of 1.
         */
        private void onAnalyticsChanged(boolean enabled) {
            DebugLog.debug(TAG, "sendUsageDataPreferenceChanged# enabled: " + enabled);
            String version = DeviceManager.getFirmwareVersion();
            Tracker tracker = EasyTracker.getInstance(getActivity());
            // Set screen name.
            tracker.set(Fields.SCREEN_NAME, "Settings");
            // Send the analytics event.
            MapBuilder mb = MapBuilder.createEvent("Analytics", enabled ? "Enable" : "Disable", version, 1l);
            tracker.send(mb.build());
        }

        /**
         * Each entry is removed from the root screen only if it is present and its AppPreferences
         * permission check returns false, so the null checks cover layouts that leave a key out.
         */
        private void hideUnavailablePreferences() {
            PreferenceScreen settings = getPreferenceScreen();
            Preference pref = findPreference("sim_mode_key");
            if (null != pref && !AppPreferences.isSimModeAllowed(getActivity()))
                settings.removePreference(pref);
            pref = findPreference("lossless_comp_key");
            if (null != pref && !AppPreferences.isLosslessCompAllowed(getActivity()))
                settings.removePreference(pref);
            pref = findPreference("video_export_frame_rate");
            if (null != pref && !AppPreferences.isExportFrameRateAllowed(getActivity()))
                settings.removePreference(pref);
            pref = findPreference("disable_registration_key");
            if (null != pref && !AppPreferences.isAllowRegOptout(getActivity()))
                settings.removePreference(pref);
            pref = findPreference("use_staging_server_key");
            if (null != pref && !AppPreferences.isStagingRegistrationAllowed(getActivity()))
                settings.removePreference(pref);
        }

        /**
         * Turning the mode on switches the device manager to the PIR206 simulation. Turning it off
         * schedules a delayed device reset and marks sim mode as allowed.
         */
        private void onSimModeChanged(boolean state) {
            DebugLog.debug(TAG, "simModePreferenceChanged# enabled: " + state);
            AppPreferences.setSimMode(getActivity(), state);
            if (state)
                DalnolorManager.setSimulation(SimulationMode.SIMULATE_PIR206);
            else {
                DalnolorManager.resetDeviceAfterDelay();
                AppPreferences.setSimModeAllowed(getActivity(), true);
            }
        }

        private void onUnitsChanged(String text) {
            DebugLog.debug(TAG, "temperatureUnitPreferenceChanged# text: " + text);
            unitsPreference.setValue(text);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }

        @Override
        public void onPause() {
            // Unregistering here pairs with the registration in onResume, so a page hidden under a
            // pushed child stops reacting to changes.
            super.onPause();
            PreferenceScreen settings = getPreferenceScreen();
            settings.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        /**
         * Opens a child page by pushing it onto the host activity, so back returns here.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            PreferencePage activity  = (PreferencePage) getActivity();
            String         key       = preference.getKey();
            DebugLog.debug(TAG, "onPreferenceClick# key: "+ key);
            switch (key) {
                case "term_and_policies":
                    activity.pushFragment(TermsPreferenceFragment.newInstance());
                    break;
                case "image_and_video":
                    activity.pushFragment(ImageVideoPreferenceFragment.newInstance());
                    break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public void onResume() {
            super.onResume();
            PreferenceScreen settings = getPreferenceScreen();
            settings.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            PreferencePage activity = (PreferencePage)getActivity();
            String headerText = getString(R.string.settings_preferences);
            activity.setHeaderText(headerText);
        }

        /**
         * Runs for any changed key. Known keys get local handling first, using their own defaults,
         * such as true for analytics and false or an empty string for the others. Every key, known
         * or not, is then passed to AppPreferences.dispatchPreferenceChange.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            DebugLog.debug(TAG, "onSharedPreferenceChanged# key: " + key);
            switch (key) {
                case "units":
                    onUnitsChanged(sp.getString(key, ""));
                    break;
                case "display_aspect_ratio":
                    onAspectRatioChanged(sp.getString(key, ""));
                    break;
                case "emissivity_and_background":
                    onEmissivityChanged(sp.getString(key, ""));
                    break;
                case "notifications":
                    onNotificationsChanged(sp.getBoolean(key, false));
                    break;
                case "lossless_comp_key":
                    onLosslessCompChanged(sp.getBoolean(key, false));
                    break;
                case "sim_mode_key":
                    onSimModeChanged(sp.getBoolean(key, false));
                    break;
                case "allow_analytics_key":
                    onAnalyticsChanged(sp.getBoolean(key, true));
                    break;
            }
            AppPreferences.dispatchPreferenceChange(sp, key);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            PreferenceScreen settings = getPreferenceScreen();

            // The casts require the XML to declare these keys with these preference classes.
            Preference pref = findPreference("units");
            unitsPreference = (TemperatureUnitPreference)pref;

            pref = findPreference("display_aspect_ratio");
            aspectRatioPreference = (AspectRatioPreference)pref;

            pref = findPreference("image_and_video");
            pref.setOnPreferenceClickListener(this);

            pref = findPreference("emissivity_and_background");
            emissivityPreference = (ListPreference)pref;

            pref = findPreference("notifications");
            SwitchPreference notificationsPreference = (SwitchPreference)pref;

            pref = findPreference("allow_analytics_key");
            SwitchPreference analyticsPreference = (SwitchPreference)pref;

            pref = findPreference("term_and_policies");
            pref.setOnPreferenceClickListener(this);

            // Unavailable entries are removed before the stored values are applied, so no summary
            // is set on an entry that has already been removed.
            hideUnavailablePreferences();

            // Values come from AppPreferences rather than the change listener, because the
            // listener is not registered until onResume and only reports later changes.
            String value = AppPreferences.getUnits(getActivity());
            onUnitsChanged(value);

            value = AppPreferences.getDisplayAspectRatio(getActivity());
            onAspectRatioChanged(value);

            // The emissivity entry is filled in only while a device is ready; otherwise it is
            // removed for as long as this view exists.
            if (DeviceManager.isReady()) {
                value = AppPreferences.getEmissivityAndBackground(getActivity());
                onEmissivityChanged(value);
            }
            else if (null != emissivityPreference)
                settings.removePreference(emissivityPreference);
        }

        public static SettingsPreferenceFragment newInstance() {
            return new SettingsPreferenceFragment();
        }
    }

    /**
     * Image and video page. It opens the watermarks sub-page and shows the over/under color switch
     * only while a device is ready.
     */
    public static class ImageVideoPreferenceFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener,
                       Preference.OnPreferenceClickListener,
                       CameraListener
    {
        private SwitchPreference saveLocationPreference;

        private void onImageSmoothingChanged(boolean enabled) {
            DebugLog.debug(TAG, "imageSmoothingPreferenceChanged# enabled: " + enabled);
        }

        private void onShowTemperatureBarChanged(boolean enabled) {
            DebugLog.debug(TAG, "showTemperatureBarPreferenceChanged# enabled: " + enabled);
        }

        /**
         * Adds the over/under switch when a device is ready and it is missing, and removes it when
         * the device is not ready. The findPreference check keeps repeated calls from adding a
         * second copy. It runs on resume and on each camera change or reset forwarded by the
         * activity.
         */
        private void updateOverUnderPreference() {
            boolean enable = DeviceManager.isReady();
            PreferenceScreen settings = getPreferenceScreen();
            Preference pref = findPreference("over_under_color_enable");
            if (enable) {
                if (null == pref) {
                    pref = new CustomFontSwitchPreference(getActivity(), null);
                    pref.setKey("over_under_color_enable");
                    // The default applies only when no value has been stored for this key yet.
                    pref.setDefaultValue(Boolean.TRUE);
                    pref.setTitle(R.string.over_under_color_enable);
                    settings.addPreference(pref);
                }
            }
            else if (null != pref)
                settings.removePreference(pref);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.image_and_video_preferences);
        }

        @Override
        public void onPause() {
            super.onPause();
            PreferenceScreen settings = getPreferenceScreen();
            settings.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            PreferencePage activity = (PreferencePage)getActivity();
            String key = preference.getKey();
            DebugLog.debug(TAG, "onPreferenceClick# key: " + key);
            // Only the watermarks entry is handled here; any other click, including save_location,
            // returns false.
            if ("watermarks".equals(key)) {
                activity.pushFragment(WatermarksPreferenceFragment.newInstance());

                return true;
            }
            return false;
        }

        @Override
        public void onResume() {
            super.onResume();
            PreferenceScreen settings = getPreferenceScreen();
            settings.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            PreferencePage activity = (PreferencePage)getActivity();
            String headerText = getString(R.string.preference_image_and_video);
            activity.setHeaderText(headerText);
            // The device may have changed while another page was on top, because camera events
            // reach only the top fragment, so the switch is rechecked on each resume.
            updateOverUnderPreference();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            DebugLog.debug(TAG, "onSharedPreferenceChanged# key: " + key);
            switch (key) {
                case "show_temperature_bar":
                    onShowTemperatureBarChanged(sp.getBoolean(key, true));
                    break;
                case "use_smoothing":
                    onImageSmoothingChanged(sp.getBoolean(key, false));
                    break;
            }
            // Like the settings page, every changed key is passed on to AppPreferences after local
            // logging.
            AppPreferences.dispatchPreferenceChange(sp, key);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            Preference pref = findPreference("save_location");
            pref.setOnPreferenceClickListener(this);
            saveLocationPreference = (SwitchPreference)pref;
            pref = findPreference("watermarks");
            pref.setOnPreferenceClickListener(this);
        }

        public static ImageVideoPreferenceFragment newInstance() {
            return new ImageVideoPreferenceFragment();
        }

        /**
         * Reached through PreferencePage.onCameraChanged only while this page is on top of
         * fragmentStack.
         */
        @Override
        public void onCameraChanged(SeekDevice camera) {
            updateOverUnderPreference();
        }

        @Override
        public void onCameraReset() {
            updateOverUnderPreference();
        }
    }

    /**
     * Watermarks page. It shows the emissivity stamp switch only while a device is ready, and it
     * will not keep the location stamp on while system location is off.
     */
    public static class WatermarksPreferenceFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener,
                    CameraListener
    {
        private SwitchPreference locationPreference;

        /**
         * Reads the secure location mode, which stays LOCATION_MODE_OFF by default; a missing
         * setting is reported as disabled.
         */
        public static boolean isLocationEnabled(Context context) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;

            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }

        /**
         * Same add-or-remove pattern as the over/under switch, except that this switch defaults to
         * off.
         */
        private void updateEmissivityPreference() {
            boolean enable = DeviceManager.isReady();
            PreferenceScreen settings = getPreferenceScreen();
            Preference pref = findPreference("watermark_show_emissivity");
            if (enable) {
                if (null == pref) {
                    pref = new CustomFontSwitchPreference(getActivity(), null);
                    pref.setKey("watermark_show_emissivity");
                    pref.setDefaultValue(Boolean.FALSE);
                    pref.setTitle(R.string.preference_show_emissivity);
                    settings.addPreference(pref);
                }
            }
            else if (null != pref)
                settings.removePreference(pref);
        }

        /**
         * If the stamp is turned on while system location is off, the switch is turned back off
         * and the user is prompted. setChecked(false) fires this listener again with false, and
         * that call does nothing, so no loop follows.
         */
        private void onLocationPreferenceChanged(boolean enabled) {
            DebugLog.debug(TAG, "locationPreferenceChanged# enabled: " + enabled);
            if (enabled && !isLocationEnabled(getActivity())) {
                locationPreference.setChecked(false);
                showLocationPrompt();
            }
        }

        /**
         * The positive button opens the system location settings and the negative button only
         * closes the dialog. The switch stays off either way, and the user has to turn it on again
         * after enabling location.
         */
        private void showLocationPrompt() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(getActivity().getString(R.string.gps_prompt))
                    .setPositiveButton(getActivity().getString(R.string.gps_prompt_set), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            getActivity().startActivity(intent);
                        }
                    })
                    .setNegativeButton(getActivity().getString(R.string.gps_prompt_cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            // The dialog is skipped while the activity is finishing, because it would have no
            // window to attach to.
            if (!getActivity().isFinishing()) {
                AlertDialog dlg = builder.create();
                dlg.show();
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.watermarks_preferences);
        }

        @Override
        public void onPause() {
            super.onPause();
            PreferenceScreen settings = getPreferenceScreen();
            settings.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            PreferenceScreen settings = getPreferenceScreen();
            settings.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            PreferencePage activity = (PreferencePage)getActivity();
            String headerText = getString(R.string.watermarks);
            activity.setHeaderText(headerText);
            updateEmissivityPreference();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            DebugLog.debug(TAG, "onSharedPreferenceChanged# key: " + key);
            switch (key) {
                case "location_stamp":
                    onLocationPreferenceChanged(sp.getBoolean(key, false));
                    break;
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Kept so onLocationPreferenceChanged can turn the switch back off.
            Preference pref = findPreference("location_stamp");
            locationPreference = (SwitchPreference)pref;
        }

        public static WatermarksPreferenceFragment newInstance() {
            return new WatermarksPreferenceFragment();
        }

        @Override
        public void onCameraChanged(SeekDevice camera) {
            updateEmissivityPreference();
        }

        @Override
        public void onCameraReset() {
            updateEmissivityPreference();
        }
    }
}
