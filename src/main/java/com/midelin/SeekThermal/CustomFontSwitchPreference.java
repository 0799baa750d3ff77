/*
 * Switch preference whose row is restyled on every bind. It gets the default typeface and a white
 * title, a title size from a table keyed on screen density, locale and title text, and a narrow
 * on-off switch with no on or off labels. The constructor clears the preference's own switch
 * texts. onBindView clears the widget's copies after finding the switch with a recursive search of
 * the row.
 */
package com.midelin.SeekThermal;

import android.content.Context;
import android.graphics.Color;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

import app.settings.DebugLog;
import app.settings.TypefaceHelper;

public class CustomFontSwitchPreference extends SwitchPreference {
	private static final String TAG = CustomFontSwitchPreference.class.getSimpleName();
	
	public CustomFontSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSwitchTextOff("");
		setSwitchTextOn("");
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        title.setTypeface(TypefaceHelper.getDefaultTypeface(getContext()));
        title.setTextColor(Color.WHITE);
        
        int density = getContext().getResources().getDisplayMetrics().densityDpi;
		String titleText = title.getText().toString();
		// The locale string is tested for language prefixes such as "fr_", so fr_FR matches but a
		// bare fr falls to the default branch. The branches are tried in order and the first match
		// wins.
		String locale = Locale.getDefault().toString();
		DebugLog.debug("", "density:" + density + " locale:" + locale);
		// At 320 dpi or less, the over/under color title is first set to 12sp for every locale,
		// and a locale branch below may then replace it. For example, Russian ends at 9sp, and
		// Dutch and Spanish at 10sp.
		if (density <= 320) {
			if(titleText.equals(getContext().getString(R.string.over_under_color_enable)))
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			
			// French on small screens: temperature bar and usage data titles 14sp, over/under
			// 11sp, every other title 16sp.
			if(locale.indexOf("fr_") != -1){
				if(titleText.equals(getContext().getString(R.string.preference_show_temperature_bar)) || 
						titleText.equals(getContext().getString(R.string.share_usage_data)))
					title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				else if(titleText.equals(getContext().getString(R.string.over_under_color_enable)))
					title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				else 
					title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			} else if(locale.indexOf("it_") != -1){
				// Italian: temperature bar 14sp, over/under 13sp, others 16sp.
				if(titleText.equals(getContext().getString(R.string.preference_show_temperature_bar)))
					title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				else if(titleText.equals(getContext().getString(R.string.over_under_color_enable)))
            		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				else 
    				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);	
			}  else if(locale.indexOf("ru_") != -1){
				// Russian: temperature bar 14sp, usage data 11sp, over/under 9sp, emissivity 12sp,
				// others 16sp.
				if(titleText.equals(getContext().getString(R.string.preference_show_temperature_bar)))
					title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				else if(titleText.equals(getContext().getString(R.string.share_usage_data)))
					title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				else if(titleText.equals(getContext().getString(R.string.over_under_color_enable)))
            		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
				else if(titleText.equals(getContext().getString(R.string.preference_show_emissivity)))
					title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				else 
    				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);	
			}  else if(locale.indexOf("pt_") != -1){
            	// Portuguese: over/under 12sp, temperature bar 14sp, geo tag 15sp, others 16sp.
            	if(titleText.equals(getContext().getString(R.string.over_under_color_enable)))
            		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            	else if(titleText.equals(getContext().getString(R.string.preference_show_temperature_bar)))
					title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            	else if(titleText.equals(getContext().getString(R.string.geo_tag)))
            		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            	else
            		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			} else if(locale.indexOf("nl_") != -1 ) {
				// The Dutch and Spanish branches have no final else, so titles they do not name
				// keep the size from the layout.
				if(titleText.equals(getContext().getString(R.string.over_under_color_enable)))
            		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				else if(titleText.equals(getContext().getString(R.string.preference_show_temperature_bar)))
					title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			} else if(locale.indexOf("es_") != -1){
            	if(titleText.equals(getContext().getString(R.string.over_under_color_enable)))
            		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            	else if(titleText.equals(getContext().getString(R.string.preference_show_temperature_bar)))
					title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			} else {
				// Any other locale: over/under 12sp, every other title 16sp.
				if(titleText.equals(getContext().getString(R.string.over_under_color_enable)))
            		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            	else
            		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }			
		} else {
			// Above 320 dpi the over/under title starts at 14sp before the locale branches. Where
			// a branch ends in an else, that else overrides it, so in Italian the over/under title
			// ends at 16sp rather than 14sp.
			if(titleText.equals(getContext().getString(R.string.over_under_color_enable)))
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			
			// French at higher density: temperature bar and usage data 14sp, over/under 13sp,
			// others 16sp.
			if(locale.indexOf("fr_") != -1){
				if(titleText.equals(getContext().getString(R.string.preference_show_temperature_bar)) || 
						titleText.equals(getContext().getString(R.string.share_usage_data)))
					title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				else if(titleText.equals(getContext().getString(R.string.over_under_color_enable)))
            		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				else 
    				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			} else if(locale.indexOf("it_") != -1){
				if(titleText.equals(getContext().getString(R.string.preference_show_temperature_bar)))
					title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				else 
    				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);	
			} else if(locale.indexOf("ru_") != -1){
				// Russian: temperature bar and usage data 14sp, over/under 11sp, emissivity 12sp,
				// others 16sp.
				if(titleText.equals(getContext().getString(R.string.preference_show_temperature_bar)))
					title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				else if(titleText.equals(getContext().getString(R.string.share_usage_data)))
					title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				else if(titleText.equals(getContext().getString(R.string.over_under_color_enable)))
					title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				else if(titleText.equals(getContext().getString(R.string.preference_show_emissivity)))
					title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				else 
    				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);	
			} else if((locale.indexOf("pt_") != -1)){
            	// Portuguese: over/under 14sp, geo tag 15sp, others 16sp.
            	if(titleText.equals(getContext().getString(R.string.over_under_color_enable)))
                	title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            	else if(titleText.equals(getContext().getString(R.string.geo_tag)))
            		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            	else
            		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			} else if(locale.indexOf("es_") != -1){
            	// Spanish, Dutch and Japanese resize only the over/under title, to 12sp, 13sp and
            	// 13sp respectively. Japanese is checked only above 320 dpi.
            	if(titleText.equals(getContext().getString(R.string.over_under_color_enable)))
            		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			}else if(locale.indexOf("nl_") != -1 ){
				if(titleText.equals(getContext().getString(R.string.over_under_color_enable)))
            		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			}else if(locale.indexOf("ja_") != -1){
            	if(titleText.equals(getContext().getString(R.string.over_under_color_enable))) {
            		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            	}
			} else {
				if(titleText.equals(getContext().getString(R.string.over_under_color_enable)))
            		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            	else
            		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }						
		}
		
		// The switch is looked up again at each bind; if none is found, the rest of the switch
		// styling is skipped.
		Switch onOffSwitch = findSwitch((ViewGroup) view); 
		if(onOffSwitch != null) {
			// The minimum width is in pixels, not dp, so the switch's size on screen varies with
			// density.
			onOffSwitch.setSwitchMinWidth(30);
			onOffSwitch.setTextOn("");
			onOffSwitch.setTextOff("");
		}
	}
    
    /**
     * Searches the children of the passed layout, recursively, for a Switch widget.
     *
     * @param view Layout to inspect for the switch widget.
     * @return Instance of the Switch or null if not found.
     */
    @SuppressWarnings("deprecation")
	private Switch findSwitch(ViewGroup view) {
         // Depth-first in child order: a nested group is searched completely before the next
         // sibling, and the first Switch met this way is returned.
         for (int i = 0; i < view.getChildCount(); i++) {
             final View v = view.getChildAt(i);
             if (v instanceof Switch) {
                 return (Switch) v;
             }
             if (v instanceof ViewGroup) {
                 final Switch s = findSwitch((ViewGroup) v); 
                 if (s != null) {
                     return s;
                 }
             }
         }
    
         return null;
     }	
}
