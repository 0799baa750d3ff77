/*
 * Edit text that applies the typeface and text style from its layout attributes through
 * TypefaceHelper as it is constructed.
 */
package com.midelin.SeekThermal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import app.settings.TypefaceHelper;

public class CustomFontEditText extends EditText {
	private static final String TAG = CustomFontEditText.class.getSimpleName();

	public CustomFontEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypefaceHelper.applyTextStyle(context, attrs, this);
	}
}
