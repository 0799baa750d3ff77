/*
 * Shows one option row that writes its number, as a string, under a shared preference key when
 * clicked, and shows a check mark only while the stored string equals its own. Every option built
 * on the same key registers as a listener, so one click makes all of them re-run showCheck and
 * only the matching row stays checked.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.midelin.SeekThermal.R;

/** One choice of a DialogStackPreference sub menu: a click stores its value, as text, under its
 * key; the row shows a check while that value is stored.
 */
public class UnitOptionPreference extends PreferenceItem implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final SharedPreferences prefs;
    private final String prefKey;
    private final String value;
    private final View checkView;

    public UnitOptionPreference(Context context, DialogStackPreference dialog, String itemText, String summary, String key, int value) {
        super(context, dialog, itemText, summary, R.layout.pref_item_option);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefKey = key;
        this.value = Integer.toString(value);
        checkView = getView().findViewById(R.id.img_option_check);
        prefs.registerOnSharedPreferenceChangeListener(this);
        showCheck();
    }

    private void showCheck() {
        // A key never written reads as null, which equals no value, so no row is checked.
        checkView.setVisibility(value.equals(prefs.getString(prefKey, null)) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // commit writes synchronously; the change then reaches onSharedPreferenceChanged of every
        // option on this key.
        prefs.edit().putString(prefKey, value).commit();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (prefKey.equals(key)) {
            showCheck();
        }
    }
}
