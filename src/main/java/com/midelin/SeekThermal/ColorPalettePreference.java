/*
 * Opens the color palette screen from a settings row: the whole bound row is the click target, and
 * a click calls two MainActivity methods in order, so this preference works only when its context
 * is a MainActivity.
 */
package com.midelin.SeekThermal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.settings.DialogStackPreference;

public class ColorPalettePreference extends DialogStackPreference implements View.OnClickListener {
	private final MainActivity mainActivity;
	
	public ColorPalettePreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mainActivity = (MainActivity) getContext();
    }
	
	@Override
    protected void onBindView(final View view) {
        super.onBindView(view);
        view.setOnClickListener(this);
    }
	
	@Override
	public void onClick(final View view) {
	  	mainActivity.returnToSettingsFromBack();
		mainActivity.showColorPalette();
	}
}
