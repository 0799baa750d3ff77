/*
 * Shows the temperature unit setting as an abbreviation. The stored setting may be an index, an
 * abbreviation or a full unit name, and resolveIndex turns any of these into an index and its
 * abbreviation.
 */
package com.midelin.SeekThermal;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import app.settings.AppPreferences;

public class TemperatureUnitPreference extends AspectRatioPreference {
    private static final String logTag = TemperatureUnitPreference.class.getSimpleName();

    private String[] unitNames;
    private String[] abbreviations;

	public TemperatureUnitPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		unitNames = context.getResources().getStringArray(R.array.units_array);
		abbreviations = context.getResources().getStringArray(R.array.abbreviation_units_array);
	}

    @Override
    protected int resolveIndex(String value) {
        boolean computeIndex = false;

		try {
			// "1" gives index 1 and its abbreviation; text fails to parse, and a number outside
			// the array, such as -1 or 5, throws on lookup, and both fall through to the search
			// below.
			index = Integer.parseInt(value);

			this.value = abbreviations[index];
		} catch (NumberFormatException e) {
			computeIndex = true;
        } catch (IndexOutOfBoundsException e) {
            computeIndex = true;
        }

        if (computeIndex) {
		    boolean found = false;
            // The search reads the field rather than the parameter; applyValue and initialize set
            // the field to the same string first. The loop does not stop early, so the last match
            // wins, and unitNames must be at least as long as abbreviations.
            for (int i=0; i < abbreviations.length; i++) {
                if (TextUtils.equals(this.value, abbreviations[i]) ||
                        TextUtils.equals(this.value, unitNames[i])) {
                    this.index = i;
                    this.value = abbreviations[index];
                    found = true;
                }
            }

		    if (!found) {
		        // Unrecognized values fall back to the default unit from resources.
		        index = getContext().getResources().getInteger(R.integer.default_unit);
		        this.value = abbreviations[index];
		    }
        }

        return index;
    }

    @Override
    protected void applyValue(String value) {
    	this.value = value;

    	// Without a bound widget the raw value is kept unconverted until the next resolve.
    	if (widgetView != null) {
    		resolveIndex(value);

    		widgetView.setText(this.value);
    	}
    }


    @Override
    protected void initialize() {

        unitNames = getContext().getResources().getStringArray(R.array.units_array);
        abbreviations = getContext().getResources().getStringArray(R.array.abbreviation_units_array);
        value = AppPreferences.getUnits(getContext());
        index = resolveIndex(value);
    }
}
