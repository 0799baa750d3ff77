/*
 * Button that applies the typeface and text style from its layout attributes through
 * TypefaceHelper as it is constructed.
 */
package com.midelin.SeekThermal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import app.settings.TypefaceHelper;

public class CustomFontButton extends Button {
	private static final String TAG = CustomFontButton.class.getSimpleName();

	public CustomFontButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypefaceHelper.applyTextStyle(context, attrs, this);
	}
}
