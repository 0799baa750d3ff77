/*
 * Static accessors for the app's default SharedPreferences. Most getters and setters touch one
 * fixed key after ensurePrefs has cached the preferences object on first use, while a few fetch
 * the default preferences directly from the given context. Getters supply a default when a key is
 * absent. Many also wrap the read in try/catch, so a value stored under another type yields a
 * fallback rather than a ClassCastException. Units and aspect ratio take their default from
 * resource arrays and write it back when the stored string is empty. dispatchPreferenceChange
 * separately passes a changed key to the weakly held PreferenceListener objects registered through
 * addListener.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.midelin.SeekThermal.R;
import com.midelin.Dalnolor.SeekDevice;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import dalnolor.Material;

public class AppPreferences {

    /**
     * Set on the first ensurePrefs call and kept for the life of the process. The context passed
     * at that moment decides the object every ensurePrefs-based method uses, and later contexts
     * are ignored.
     */
    private static SharedPreferences prefs = null;
    /**
     * Listeners are held weakly, so registering does not keep one alive, and entries whose
     * referent was collected are pruned during dispatch. WeakReference does not override equals,
     * so adding the same listener twice gives two entries and two callbacks per change.
     */
    private static final HashSet<WeakReference<PreferenceListener>> listeners = new HashSet<>();

    /**
     * Returns null when no last name was stored. There is no try here, so a non-string value under
     * the key throws ClassCastException to the caller.
     */
    public static String getUserLastName(Context ctx) {
        ensurePrefs(ctx);
        return prefs.getString("user_last_name_key", null);
    }

    /**
     * Both keys are the same for every FovType, so all of them share one stored offset. If either
     * read throws, the result is (0, 0), even when the other coordinate was read successfully.
     */
    public static PointF getVisOffset(Context ctx, SeekDevice.FovType fov) {
        ensurePrefs(ctx);
        try {
            float x = prefs.getFloat(getVisOffsetXKey(fov), 0);
            float y = prefs.getFloat(getVisOffsetYKey(fov), 0);
            return new PointF(x, y);
        } catch (Exception ex) {
            return new PointF(0, 0);
        }
    }

    /**
     * Zoom 1.0 is used both when the key is absent and when the stored value is not a float. As
     * with the offset, the key is shared by every FovType.
     */
    public static float getVisZoom(Context ctx, SeekDevice.FovType fov) {
        ensurePrefs(ctx);
        float zoom = 1.0f;
        try {
            zoom = prefs.getFloat(getVisZoomKey(fov), 1.0f);
        } catch (Exception ignored) {
        }
        return zoom;
    }

    public static boolean isDateAndTimeStamp(Context ctx) {
        ensurePrefs(ctx);
        boolean is = false;
        try {
            is = prefs.getBoolean("date_and_time_stamp", false);
        } catch (Exception ignored) {
        }
        return is;
    }

    /**
     * Like the other getters without a try, a value of another type under this key throws
     * ClassCastException rather than returning false.
     */
    public static boolean isAllowRegOptout(Context ctx) {
        ensurePrefs(ctx);
        return prefs.getBoolean("allow_reg_optout_key", false);
    }

    public static boolean isExportFrameRateAllowed(Context ctx) {
        ensurePrefs(ctx);
        return prefs.getBoolean("export_frame_rate_allowed_key", false);
    }

    public static boolean isVideoExportFrameRate(Context ctx) {
        ensurePrefs(ctx);
        return prefs.getBoolean("video_export_frame_rate", false);
    }

    /**
     * Bypasses the cached prefs and defaults to true, so a fresh install reports a first launch
     * until setFirstTimeLaunch stores false.
     */
    public static boolean isFirstTimeLaunch(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("first_time_launch_key", true);
    }

    public static boolean isLocationStamp(Context ctx) {
        ensurePrefs(ctx);
        boolean is = false;
        try {
            is = prefs.getBoolean("location_stamp", false);
        } catch (Exception ignored) {
        }
        return is;
    }


    public static boolean isLosslessComp(Context ctx) {
        ensurePrefs(ctx);
        return prefs.getBoolean("lossless_comp_key", false);
    }

    public static boolean isLosslessCompAllowed(Context ctx) {
        ensurePrefs(ctx);
        return prefs.getBoolean("lossless_comp_allowed_key", false);
    }

    /**
     * Returns false when the key is absent, but true when the stored value is not a boolean and
     * the read throws. isWatermarkShowSerial and isWatermarkLogo follow the same split.
     */
    public static boolean isWatermarkShowEmissivity(Context ctx) {
        ensurePrefs(ctx);
        try {
            return prefs.getBoolean("watermark_show_emissivity", false);
        } catch (Exception ignored) {
            return true;  // Default show
        }
    }

    /**
     * Defaults to true both when the key is absent and when the read throws. isUseSmoothing and
     * isVisAlignDefault read their keys the same way.
     */
    public static boolean isOverUnderColorEnabled(Context ctx) {
        ensurePrefs(ctx);
        boolean res = true;
        try {
            res = prefs.getBoolean("over_under_color_enable", true);
        } catch (Exception ignored) {
        }
        return res;
    }

    public static boolean isWatermarkShowSerial(Context ctx) {
        ensurePrefs(ctx);
        try {
            return prefs.getBoolean("watermark_show_serial", false);
        } catch (Exception ignored) {
            return true;  // Default show
        }
    }

    public static boolean isSimMode(Context ctx) {
        ensurePrefs(ctx);
        return prefs.getBoolean("sim_mode_key", false);
    }

    public static boolean isSimModeAllowed(Context ctx) {
        ensurePrefs(ctx);
        return prefs.getBoolean("sim_mode_allowed_key", false);
    }

    public static boolean isStagingRegistrationAllowed(Context ctx) {
        ensurePrefs(ctx);
        return prefs.getBoolean("staging_registration_allowed_key", false);
    }

    public static boolean isWatermarkLogo(Context ctx) {
        ensurePrefs(ctx);
        try {
            return prefs.getBoolean("watermark_logo", false);
        } catch (Exception ignored) {
            return true;  // Default show
        }
    }

    /**
     * Writes the key that isCameraHelp reads. apply updates the in-memory values at once and saves
     * to disk in the background, so a read right after this call already sees the new value.
     */
    public static void setCameraHelp(Context ctx, boolean isShow) {
        ensurePrefs(ctx);
        if (prefs != null)
            prefs.edit().putBoolean("camera_help_key", isShow).apply();
    }

    public static void setAllowRegOptout(Context ctx, boolean isShow) {
        ensurePrefs(ctx);
        prefs.edit().putBoolean("allow_reg_optout_key", isShow).apply();
    }

    public static void setDisplayMode(Context ctx, int dispMode) {
        ensurePrefs(ctx);
        if (prefs != null)
            prefs.edit().putInt("display_mode", dispMode).apply();
    }

    public static void setExportFrameRateAllowed(Context ctx, boolean isAllowed) {
        ensurePrefs(ctx);
        prefs.edit().putBoolean("export_frame_rate_allowed_key", isAllowed).apply();
    }

    public static void setFirstTimeLaunch(Context ctx, boolean isFirst) {
        ensurePrefs(ctx);
        if (prefs != null)
            prefs.edit().putBoolean("first_time_launch_key", isFirst).apply();
    }

    /**
     * Only the first call, while prefs is still null, fetches anything. Every method that calls
     * this before using prefs relies on it having run.
     */
    private static void ensurePrefs(Context ctx) {
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static void setLosslessComp(Context ctx, boolean isLossless) {
        ensurePrefs(ctx);
        prefs.edit().putBoolean("lossless_comp_key", isLossless).apply();
    }

    // Preference item: boolean
    public static boolean isAllowAnalytics(Context ctx) {
        ensurePrefs(ctx);
        try {
            // Analytics count as allowed when the key is absent, but as disallowed when the stored
            // value cannot be read as a boolean.
            return prefs.getBoolean("allow_analytics_key", true);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void setLosslessCompAllowed(Context ctx, boolean isLossless) {
        ensurePrefs(ctx);
        prefs.edit().putBoolean("lossless_comp_allowed_key", isLossless).apply();
    }

    // Preference item: integer
    public static int getColorPalette(Context ctx) {
        ensurePrefs(ctx);
        try {
            // Palette 2 is used when nothing is stored, and palette 0 when the read throws.
            return prefs.getInt("color_palette", 2);
        } catch (Exception ignored) {
            return 0;
        }
    }

    public static void setColorPalette(Context ctx, int palette) {
        ensurePrefs(ctx);
        if (prefs != null)
            prefs.edit().putInt("color_palette", palette).apply();
    }

    /**
     * Returns null both when no version is stored and when the read throws.
     */
    public static String getLatestPageVersion(Context ctx) {
        ensurePrefs(ctx);
        String ver = null;
        try {
            ver = prefs.getString("the_latest_page_version", null);
        } catch (Exception ignored) {
        }
        return ver;
    }

    public static void setResetHelp(Context ctx, boolean isShow) {
        ensurePrefs(ctx);
        if (prefs != null)
            prefs.edit().putBoolean("reset_help_key", isShow).apply();
    }

    public static String getDisplayAspectRatio(Context ctx) {
        // The default is looked up before the try. An index outside display_aspect_ratio_values_array
        // therefore throws here instead of falling back. Example: index 1 picks values[1].
        int defValue = ctx.getResources().getInteger(R.integer.default_aspect_ratio);
        String[] values = ctx.getResources().getStringArray(R.array.display_aspect_ratio_values_array);
        String defDisplayAspectRatio = values[defValue];
        ensurePrefs(ctx);
        String result = defDisplayAspectRatio;
        try {
            // The empty-string default lets one isEmpty check treat an absent key and a stored
            // empty string alike.
            String aspectRatio = prefs.getString("display_aspect_ratio", "");
            if (TextUtils.isEmpty(aspectRatio)) {
                // Persisting the default means the next call finds a non-empty value and returns
                // it from the else branch. apply also fires any OnSharedPreferenceChangeListener
                // registered on these preferences.
                prefs.edit().putString("display_aspect_ratio", defDisplayAspectRatio).apply();
            } else {
                result = aspectRatio;
            }
        } catch (Exception ignored) {

        }
        return result;
    }

    public static void setSimMode(Context ctx, boolean isSimMode) {
        ensurePrefs(ctx);
        prefs.edit().putBoolean("sim_mode_key", isSimMode).apply();
    }

    /**
     * Display mode 0 is returned when nothing is stored or the read throws.
     */
    public static int getDisplayMode(Context ctx) {
        ensurePrefs(ctx);
        int mode = 0;
        try {
            mode = prefs.getInt("display_mode", 0);
        } catch (Exception ignored) {
        }
        return mode;
    }

    public static void setSimModeAllowed(Context ctx, boolean isAllowed) {
        ensurePrefs(ctx);
        prefs.edit().putBoolean("sim_mode_allowed_key", isAllowed).apply();
    }

    /**
     * Reads the default preferences directly. The fallback is the integer resource turned into its
     * decimal string (for example 3 becomes "3"), which is the index form
     * getEmissivityBackgroundValue parses. Unlike getUnits, the fallback is not written back.
     */
    public static String getEmissivityAndBackground(Context ctx) {
        int defValue = ctx.getResources().getInteger(R.integer.default_emissivity_and_background);
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("emissivity_and_background", String.valueOf(defValue));
    }

    public static void setStagingRegistrationAllowed(Context ctx, boolean isAllowed) {
        ensurePrefs(ctx);
        prefs.edit().putBoolean("staging_registration_allowed_key", isAllowed).apply();
    }

    /**
     * Treats the stored string as an index into emissivity_background_value_array and parses that
     * entry as a float, so a stored "1" returns Float.parseFloat(values[1]). There is no try, so a
     * non-integer string throws NumberFormatException and an out-of-range index throws
     * ArrayIndexOutOfBoundsException to the caller.
     */
    public static float getEmissivityBackgroundValue(Context ctx) {
        String pref = getEmissivityAndBackground(ctx);
        int temp = Integer.parseInt(pref);
        String value = ctx.getResources().getStringArray(R.array.emissivity_background_value_array)[temp];
        return Float.parseFloat(value);
    }

    /**
     * Stores only the name, which getSurfaceOption matches back against Material.getAll(). value
     * must not be null, since getName is called on it.
     */
    public static void setSurfaceOption(Context ctx, Material value) {
        ensurePrefs(ctx);
        prefs.edit().putString("surface_option", value.getName()).apply();
    }

    public static void setTemperature(Context ctx, float temperature) {
        ensurePrefs(ctx);
        if (prefs != null)
            prefs.edit().putFloat("temperature", temperature).apply();
    }

    /** True once the camera help overlay has been shown and dismissed. */
    public static boolean isCameraHelp(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("camera_help_key", false);
    }

    /** True once the thermal plus help overlay has been shown and dismissed. */
    public static boolean isThermalPlusHelp(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("thermal_plus_help_key", false);
    }

    public static void setThermalPlusHelp(Context ctx, boolean isShow) {
        ensurePrefs(ctx);
        if (prefs != null)
            prefs.edit().putBoolean("thermal_plus_help_key", isShow).apply();
    }

    public static void setThermalPlusOnOff(Context ctx, boolean on) {
        ensurePrefs(ctx);
        if (prefs != null)
            prefs.edit().putBoolean("thermal_plus_on_off", on).apply();
    }

    /**
     * Mode 2 is returned when nothing is stored or the read throws.
     */
    public static int getPreviousMode(Context ctx) {
        ensurePrefs(ctx);
        int mode = 2;
        try {
            mode = prefs.getInt("previous_mode", 2);
        } catch (Exception ignored) {
        }
        return mode;
    }

    public static void setPreviousMode(Context ctx, int mode) {
        ensurePrefs(ctx);
        prefs.edit().putInt("previous_mode", mode).apply();
    }

    public static void setThresholdMode(Context ctx, int mode) {
        ensurePrefs(ctx);
        prefs.edit().putInt("threshold_mode_key", mode).apply();
    }

    /**
     * Returns 0 when no date is stored or the read throws.
     */
    public static long getRemindRegisterDate(Context ctx) {
        ensurePrefs(ctx);
        long time = 0L;
        try {
            time = prefs.getLong("remind_register_date", 0L);
        } catch (Exception ignored) {
        }
        return time;
    }

    public static void setVisAlignDefault(Context ctx, boolean visAlignDefault) {
        ensurePrefs(ctx);
        if (prefs != null)
            prefs.edit().putBoolean("vis_align_default", visAlignDefault).apply();
    }

    public static boolean isResetHelp(Context ctx) {
        ensurePrefs(ctx);
        boolean res = false;
        try {
            res = prefs.getBoolean("reset_help_key", false);
        } catch (Exception ignored) {
        }
        return res;
    }

    /**
     * The fov argument only selects keys that are the same for every FovType. Each coordinate is
     * written by its own edit and apply, so change listeners on these preferences see two separate
     * events, x first.
     */
    public static void setVisOffset(Context ctx, float x, float y, SeekDevice.FovType fov) {
        ensurePrefs(ctx);
        if (prefs != null) {
            prefs.edit().putFloat(getVisOffsetXKey(fov), x).apply();
            prefs.edit().putFloat(getVisOffsetYKey(fov), y).apply();
        }
    }

    /**
     * Reads the default preferences directly and defaults to true. When this key changes,
     * dispatchPreferenceChange forwards the new value through onSaveLocationChanged.
     */
    public static boolean isSaveLocation(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("save_location", true);
    }

    /**
     * Logs the zoom before storing it under the key shared by every FovType.
     */
    public static void setVisZoom(Context ctx, float zoom, SeekDevice.FovType fov) {
        ensurePrefs(ctx);
        if (prefs != null) {
            DebugLog.debug("Settings", "J: " + zoom);
            prefs.edit().putFloat(getVisZoomKey(fov), zoom).apply();
        }
    }

    public static boolean isShowTemperatureBar(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("show_temperature_bar", true);
    }

    /**
     * Its parameters match
     * SharedPreferences.OnSharedPreferenceChangeListener.onSharedPreferenceChanged. For each live
     * listener it picks one callback by key and passes that key's current value from
     * sharedPreferences; other keys, such as "temperature", reach no callback. Cleared weak
     * references are removed through the iterator. key must be non-null, since a switch on a null
     * String throws NullPointerException. Callbacks must not call addListener or clearListeners,
     * because that would make the next iteration step throw ConcurrentModificationException.
     * HashSet gives no defined order across listeners.
     */
    public static void dispatchPreferenceChange(SharedPreferences sharedPreferences, String key) {
        Iterator<WeakReference<PreferenceListener>> itr = listeners.iterator();
        while (itr.hasNext()) {
            WeakReference<PreferenceListener> item = itr.next();
            PreferenceListener listener = item.get();
            if (listener != null) {
                switch (key) {
                    case "units":
                        listener.onUnitsChanged(sharedPreferences.getString(key, ""));
                        break;
                    case "emissivity_and_background":
                        listener.onEmissivityAndBackgroundChanged(sharedPreferences.getString(key, ""));
                        break;
                    // These two callbacks carry no value, so their listeners read the setting
                    // themselves.
                    case "video_export_frame_rate":
                        listener.onVideoExportFrameRateChanged();
                        break;
                    case "watermark_logo":
                        listener.onWatermarkLogoChanged();
                        break;
                    case "show_temperature_bar":
                        listener.onShowTemperatureBarChanged(sharedPreferences.getBoolean(key, false));
                        break;
                    case "display_aspect_ratio":
                        listener.onDisplayAspectRatioChanged(sharedPreferences.getString(key, ""));
                        break;
                    case "save_location":
                        listener.onSaveLocationChanged(sharedPreferences.getBoolean(key, true));
                        break;
                    case "store_all_thermal_data":
                        listener.onStoreAllThermalDataChanged(sharedPreferences.getBoolean(key, false));
                        break;
                    case "notifications":
                        listener.onNotificationsChanged(sharedPreferences.getBoolean(key, false));
                        break;
                    case "use_smoothing":
                        listener.onUseSmoothingChanged(sharedPreferences.getBoolean(key, false));
                        break;
                }
            } else {
                itr.remove();
            }
        }
    }

    /**
     * Defaults to false and is read directly rather than through the cached prefs.
     */
    public static boolean isStoreAllThermalData(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("store_all_thermal_data", false);
    }

    /**
     * The stored name defaults to "Skin". If no material has that name, or the read throws, the
     * first entry of Material.getAll() is returned, and null only when that list is empty.
     * Material.getAll() runs outside the try, so its failure reaches the caller.
     */
    public static Material getSurfaceOption(Context ctx) {
        ensurePrefs(ctx);

        List<Material> materials = Material.getAll();
        try {
            String name = prefs.getString("surface_option", "Skin");
            for (Material m : materials) {
                if (m.getName().equals(name))
                    return m;
            }

        } catch (Exception ignored) {
        }

        if (materials.size() > 0)
            return materials.get(0);
        return null;
    }

    /**
     * The fallback depends on the default_unit resource: 80.0 when it is 0, otherwise 27.0. The
     * same fallback is returned when the stored value is not a float.
     */
    public static float getTemperature(Context ctx) {
        float defaultValue = ctx.getResources().getInteger(R.integer.default_unit) == 0 ? 80.0f : 27.0f;
        ensurePrefs(ctx);
        try {
            return prefs.getFloat("temperature", defaultValue);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    public static boolean isThermalPlusOnOff(Context ctx) {
        ensurePrefs(ctx);
        boolean on = false;
        try {
            on = prefs.getBoolean("thermal_plus_on_off", false);
        } catch (Exception ignored) {
        }
        return on;
    }

    /**
     * Returns 32 when the key is absent. 16 is reached only when the read throws.
     */
    public static int getThresholdMode(Context ctx) {
        ensurePrefs(ctx);
        try {
            return prefs.getInt("threshold_mode_key", 32);
        } catch (Exception ignored) {
        }
        return 16;
    }

    public static String getUnits(Context ctx) {
        int defValue = ctx.getResources().getInteger(R.integer.default_unit);
        String[] values = ctx.getResources().getStringArray(R.array.units_values_array);
        // Same pattern as getDisplayAspectRatio. default_unit indexes units_values_array outside the try,
        // and an absent or empty value is replaced by that default and written back.
        String defUnits = values[defValue];
        ensurePrefs(ctx);
        String result = defUnits;
        try {
            String units = prefs.getString("units", "");
            if (TextUtils.isEmpty(units)) {
                prefs.edit().putString("units", defUnits).apply();
            } else {
                result = units;
            }
        } catch (Exception ignored) {

        }
        return result;
    }

    public static boolean isUseSmoothing(Context ctx) {
        ensurePrefs(ctx);
        boolean res = true;
        try {
            res = prefs.getBoolean("use_smoothing", true);
        } catch (Exception ignored) {
        }
        return res;
    }

    public static boolean isVisAlignDefault(Context ctx) {
        ensurePrefs(ctx);
        boolean res = true;
        try {
            res = prefs.getBoolean("vis_align_default", true);
        } catch (Exception ignored) {
        }
        return res;
    }

    /**
     * Returns null when no email is stored, which hasUserEmail treats the same as an empty string.
     */
    public static String getUserEmail(Context ctx) {
        ensurePrefs(ctx);
        return prefs.getString("user_email_key", null);
    }

    public static String getUserFirstName(Context ctx) {
        ensurePrefs(ctx);
        return prefs.getString("user_first_name_key", null);
    }

    /**
     * Lets a caller bind the cached preferences ahead of any getter, so the context given here is
     * the one kept for every ensurePrefs-based method.
     */
    public static void ensureLoaded(Context ctx) {
        ensurePrefs(ctx);
    }

    public static boolean hasUserEmail(Context ctx) {
        String saved = getUserEmail(ctx);
        return !TextUtils.isEmpty(saved);
    }

    /**
     * Registers a listener for dispatchPreferenceChange, held weakly.
     */
    public static void addListener(PreferenceListener listener) {
        listeners.add(new WeakReference<>(listener));
    }

    /**
     * Drops every registration, including listeners that are still alive. They get no further
     * callbacks until they are added again.
     */
    public static void clearListeners() {
        listeners.clear();
    }

    // Every field of view currently shares the same key
    private static String getVisOffsetXKey(SeekDevice.FovType fov) {
        // Every listed case falls through to default, so any FovType, including one not named
        // here, maps to this key. The Y and zoom key methods below work the same way.
        switch (fov) {
            case WIDE_FOV:
            case NARROW_FOV:
            case WIDE_FOV324:
            default:
                return "vis_offset_x_key";
        }
    }

    private static String getVisOffsetYKey(SeekDevice.FovType fov) {
        switch (fov) {
            case WIDE_FOV:
            case NARROW_FOV:
            case WIDE_FOV324:
            default:
                return "vis_offset_y_key";
        }
    }

    private static String getVisZoomKey(SeekDevice.FovType fov) {
        switch (fov) {
            case WIDE_FOV:
            case NARROW_FOV:
            case WIDE_FOV324:
            default:
                return "vis_zoom_key";
        }
    }

    /**
     * dispatchPreferenceChange calls at most one method per listener for each changed key. The
     * String and boolean arguments are that key's value at dispatch time.
     */
    public interface PreferenceListener {
        void onUnitsChanged(String newValue);

        void onEmissivityAndBackgroundChanged(String newValue);

        void onShowTemperatureBarChanged(boolean newValue);

        void onDisplayAspectRatioChanged(String newValue);

        void onWatermarkLogoChanged();

        void onSaveLocationChanged(boolean newValue);

        void onUseSmoothingChanged(boolean newValue);

        void onStoreAllThermalDataChanged(boolean newValue);

        void onNotificationsChanged(boolean newValue);

        void onVideoExportFrameRateChanged();
    }
}
