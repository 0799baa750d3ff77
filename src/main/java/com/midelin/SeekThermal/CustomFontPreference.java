/*
 * Plain preference row restyled on each bind with the default typeface, a white title and a light
 * gray summary. A few title sizes are also chosen by screen density, locale and title text.
 */
package com.midelin.SeekThermal;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import app.settings.TypefaceHelper;

public class CustomFontPreference extends Preference {
	private static final String TAG = CustomFontPreference.class.getSimpleName();

	public CustomFontPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        title.setTypeface(TypefaceHelper.getDefaultTypeface(getContext()));
        title.setTextColor(Color.WHITE);
        
        // Locale checks test the locale string for a language prefix, so fr_FR matches "fr_" but a
        // bare fr does not.
        int density = getContext().getResources().getDisplayMetrics().densityDpi;
		String titleText = title.getText().toString();
		
        // At 320 dpi or less, the terms title is 15sp in French and 12sp in Russian, and the
        // software version title is 16sp in any locale. Above that density, only the Russian terms
        // title changes, to 12sp. Titles not named keep their layout size.
        if (density <= 320) {
            if(Locale.getDefault().toString().indexOf("fr_") != -1){
        		if(titleText.equals(getContext().getString(R.string.terms_and_policies)))
        			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            }
            if(Locale.getDefault().toString().indexOf("ru_") != -1){
        		if(titleText.equals(getContext().getString(R.string.terms_and_policies)))
        			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }
            
            if (titleText.equals(getContext().getString(R.string.ip_software_version))) {
    			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    		}
        } else {
            if(Locale.getDefault().toString().indexOf("ru_") != -1){
        		if(titleText.equals(getContext().getString(R.string.terms_and_policies)))
        			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }
        }

        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        summary.setTypeface(TypefaceHelper.getDefaultTypeface(getContext()));
        summary.setTextColor(Color.LTGRAY);
	}
}
