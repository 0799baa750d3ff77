/*
 * Settings entry whose sub-items pick Fahrenheit, Celsius or Kelvin, each tied to the "units" key
 * with index 0, 1 or 2. The row's summary is the display entry at the stored index.
 */
package com.midelin.SeekThermal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import app.settings.AttributeIds;
import app.settings.DialogStackPreference;
import app.settings.UnitOptionPreference;

public class TemperatureUnitsPreference extends DialogStackPreference {
    private final UnitOptionPreference fahrenheitOption;
    private final UnitOptionPreference celsiusOption;
    private final UnitOptionPreference kelvinOption;
    private final SharedPreferences prefs;
    private final CharSequence[] unitEntries;

    public TemperatureUnitsPreference(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.pref_item_right_summary);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        TypedArray attributes = getContext().obtainStyledAttributes(attrs, AttributeIds.prefAttrs);
        // The order of these entries must match the option indices below, so entry 0 labels
        // Fahrenheit, 1 Celsius and 2 Kelvin.
        unitEntries = attributes.getTextArray(0);
        attributes.recycle();

        fahrenheitOption = new UnitOptionPreference(getContext(), this, getContext().getString(R.string.fahrenheit), null, "units", 0);
        celsiusOption = new UnitOptionPreference(getContext(), this, getContext().getString(R.string.celsius), null, "units", 1);
        kelvinOption = new UnitOptionPreference(getContext(), this, getContext().getString(R.string.kelvin), null, "units", 2);

        addSubItem(fahrenheitOption);
        addSubItem(celsiusOption);
        addSubItem(kelvinOption);
    }

    private void refreshSummary() {
        int defaultValue = getContext().getResources().getInteger(R.integer.default_unit);
        // The stored value is a number in text form, with the default unit index used when nothing
        // is stored; a stored "2" shows unitEntries[2]. A non-numeric value makes parseInt throw,
        // and an index beyond the entries makes the lookup throw.
        String val = prefs.getString("units", Integer.toString(defaultValue));
        String summary = unitEntries[Integer.parseInt(val)].toString();
        updateSummary(summary);
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        // Recomputed on every bind so a choice made in the sub-items shows the next time the row
        // is drawn.
        super.onBindView(view);
        refreshSummary();
    }
}
