package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.midelin.SeekThermal.R;

/** Used for switch option items, this saves the state of the switch to the shared preferences
 * when changed and also reloads it when the item is created.
 */
public class SwitchPreferenceItem extends PreferenceItem implements CompoundButton.OnCheckedChangeListener {
    private final Switch switchView;
    private final SharedPreferences prefs;
    private final String prefKey;
    private final boolean defaultValue;

    public SwitchPreferenceItem(Context context, DialogStackPreference dialog, String itemText, String summary, String key, boolean defValue) {
        super(context, dialog, itemText, summary, R.layout.pref_item_switch);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        switchView = getView().findViewById(R.id.switch_pref);
        // The listener is attached before loadState. If the stored value differs from the switch's
        // current state, setChecked fires onCheckedChanged and writes the same value back.
        switchView.setOnCheckedChangeListener(this);
        prefKey = key;
        defaultValue = defValue;
        loadState();
    }

    private void loadState() {
        // A missing key yields defaultValue.
        boolean state = prefs.getBoolean(prefKey, defaultValue);
        switchView.setChecked(state);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // commit writes synchronously on the calling thread, and its result is ignored.
        prefs.edit().putBoolean(prefKey, isChecked).commit();
    }
}
