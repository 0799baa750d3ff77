/*
 * List preference whose row title and summary are restyled each time the row is bound. Both use
 * the default app typeface, with the title in white and the summary in light gray. The list
 * behaviour itself is the stock one.
 */
package com.midelin.SeekThermal;

import android.content.Context;
import android.graphics.Color;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.settings.TypefaceHelper;

public class CustomFontListPreference extends ListPreference {
	private static final String TAG = CustomFontListPreference.class.getSimpleName();
	
	public CustomFontListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        title.setTypeface(TypefaceHelper.getDefaultTypeface(getContext()));
        title.setTextColor(Color.WHITE);
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        summary.setTypeface(TypefaceHelper.getDefaultTypeface(getContext()));
        summary.setTextColor(Color.LTGRAY);
	}
}
