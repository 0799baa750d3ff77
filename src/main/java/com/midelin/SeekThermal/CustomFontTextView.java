/*
 * Text view that applies the typeface and text style from its layout attributes through
 * TypefaceHelper as it is constructed.
 */
package com.midelin.SeekThermal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.settings.TypefaceHelper;

public class CustomFontTextView extends TextView {
	private static final String TAG = CustomFontTextView.class.getSimpleName();

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypefaceHelper.applyTextStyle(context, attrs, this);
	}
}
