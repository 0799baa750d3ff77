/*
 * Builds an image settings menu as a dialog-stack preference with an aspect-ratio entry holding
 * two options, a watermarks entry holding two switches, a metadata entry and a smoothing switch.
 * Each option and switch is tied to its own preference key, so no save logic is needed here. The
 * aspect-ratio entry shows the stored ratio as its summary, read once while the menu is built.
 */
package com.midelin.SeekThermal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import app.settings.AppPreferences;
import app.settings.AttributeIds;
import app.settings.DialogStackPreference;
import app.settings.PreferenceItem;
import app.settings.SwitchPreferenceItem;
import app.settings.UnitOptionPreference;

/**
 * @brief Image subpreference menu
 *
 */
public class ImagePreference extends DialogStackPreference {
	
	private final SharedPreferences prefs;
	private final CharSequence[] vals;
	private final PreferenceItem aspectSubMenu;
	private SwitchPreferenceItem pndWatermarkSubMenu;
    
    public ImagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        // The first slot of the styled attribute array is read as text values, and the TypedArray
        // is recycled straight after so it returns to the framework's pool.
        TypedArray a = getContext().obtainStyledAttributes(attrs, AttributeIds.prefAttrs);
        vals = a.getTextArray(0);
        a.recycle();

        // Uses the layout with the summary on the right, where updateAspectRatioSummary places the
        // current ratio.
        aspectSubMenu = new PreferenceItem(getContext(), this, getContext().getResources().getString(R.string.aspect_ratio), null,R.layout.pref_item_right_summary) {
        };

        PreferenceItem watermarkSubMenu = new PreferenceItem(getContext(), this, getContext().getResources().getString(R.string.watermarks), null);

        addSubItem(aspectSubMenu);
        addSubItem(watermarkSubMenu);
		
        final PreferenceItem metadataSubMenu = new PreferenceItem(getContext(), this, getContext().getResources().getString(R.string.metadata), null);
        
        addSubItem(metadataSubMenu);
        
        // The summary is read from stored preferences rather than from the option items, which are
        // created only after this call.
        updateAspectRatioSummary();
        
        // Both options write the same key, "display_aspect_ratio": 1 selects 4:3 and 0 selects
        // 16:9, the codes DeviceManager.setAspectRatio reads.
        UnitOptionPreference aspect_4_3 = new UnitOptionPreference(getContext(), this, getContext().getResources().getString(R.string.ratio_4_3), null, "display_aspect_ratio", 1);
        UnitOptionPreference aspect_16_9 = new UnitOptionPreference(getContext(), this, getContext().getResources().getString(R.string.ratio_16_9), null, "display_aspect_ratio", 0);
        aspectSubMenu.addSubItem(aspect_4_3);
        aspectSubMenu.addSubItem(aspect_16_9);
        
        // The last argument is the default value: the date and time stamp is off and the logo
        // watermark is on, as is smoothing below.
        SwitchPreferenceItem dateTimeWatermarkSubMenu = new SwitchPreferenceItem(getContext(), this, getContext().getResources().getString(R.string.date_and_time_stamp), null, "date_and_time_stamp", false);
        SwitchPreferenceItem logoWatermarkSubMenu = new SwitchPreferenceItem(getContext(), this, getContext().getResources().getString(R.string.watermark_logo), null, "watermark_logo", true);
        watermarkSubMenu.addSubItem(dateTimeWatermarkSubMenu);
        watermarkSubMenu.addSubItem(logoWatermarkSubMenu);
        

        SwitchPreferenceItem smoothingSubMenu = new SwitchPreferenceItem(getContext(), this, getContext().getResources().getString(R.string.smoothing_enable), null, "use_smoothing", true);
        addSubItem(smoothingSubMenu);
        
    }
    
    private void updateAspectRatioSummary() {
    	// AppPreferences already returns the ratio as display text, so it goes into the summary
    	// unchanged.
    	String aspectRatio = AppPreferences.getDisplayAspectRatio(getContext());
		aspectSubMenu.setSummary(aspectRatio);
    }
    
}
