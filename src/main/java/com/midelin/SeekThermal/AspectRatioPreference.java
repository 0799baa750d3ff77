/*
 * Shows the display aspect ratio setting as a list preference, with the chosen ratio written as
 * text into a custom widget beside the title. The constructor loads the ratio labels and the
 * stored setting, then resolves them into the shared index and value fields. Binding the row
 * styles the title and pushes the index back through setValueIndex. Every later setValue goes
 * through applyValue, which re-resolves the pair and refreshes the widget once it exists. When the
 * preference is not persistent, the current text is carried across instance state saves in a
 * SavedState parcel.
 */
package com.midelin.SeekThermal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import app.settings.AppPreferences;
import app.settings.TypefaceHelper;

public class AspectRatioPreference extends ListPreference {
	private static final String TAG = AspectRatioPreference.class.getSimpleName();

	protected TextView titleView;
	protected CustomFontTextView widgetView;
	protected String value;
	protected int index;
	/**
	 * Ratio labels in resource order; resolveIndex reduces every value to a position in this
	 * array.
	 */
	private String[] aspectRatios;

	public AspectRatioPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
		setupWidgetLayout();
	}

    /**
     * Turns val into an index and stores both the index and the matching label in the fields. A
     * numeric string is read as a position, so "2" gives index 2 and value aspectRatios[2]. A
     * string that does not parse, including null, is instead matched against the labels using the
     * value field, which callers set beforehand.
     */
    protected int resolveIndex(String val) {
    	boolean resolved = false;
    	try {
    		index = Integer.parseInt(val);
    		value = aspectRatios[index];
    		resolved = true;
    	} catch (NumberFormatException e) {
    	}
    	if (!resolved) {
    		boolean found = false;
    	    // The loop has no break, so if a label appears twice the last matching position wins.
    	    for (int i=0; i < aspectRatios.length; i++) {
    	        if (TextUtils.equals(value, aspectRatios[i])) {
    	            index = i;
    	    		value = aspectRatios[index];
    	            found = true;
    	        }
    	    }	    
    	    // invalid value, set defaults
    		if (!found) {
        		// Anything that is neither numeric nor a known label falls back to the default
        		// index from resources.
        		index = getContext().getResources().getInteger(R.integer.default_aspect_ratio);
        		value = aspectRatios[index];
    		}
    	}
    	return index;
    }
    
    protected void applyValue(String val) {
        value = val;
        // Until onBindView assigns widgetView, only the raw value is kept and index is left as it
        // was.
        if (widgetView != null) {
        	resolveIndex(val);
        	widgetView.setText(value);
    	}
    }
    
	/**
	 * Called from the constructor before any view exists, so index and value are ready for the
	 * first bind.
	 */
	protected void initialize() {
        aspectRatios = getContext().getResources().getStringArray(R.array.display_aspect_ratio_array);
        value = AppPreferences.getDisplayAspectRatio(getContext());
        index = resolveIndex(value);
    }

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		// The row's first child is widened to at least the resource minimum width.
		ViewGroup layoutWidget = (ViewGroup) ((ViewGroup) view).getChildAt(0); 
		layoutWidget.setMinimumWidth(getContext().getResources().getDimensionPixelSize(R.dimen.preference_item_icon_min_width));

        titleView = (TextView) view.findViewById(android.R.id.title);
        titleView.setTypeface(TypefaceHelper.getDefaultTypeface(getContext()));
        titleView.setTextColor(Color.WHITE);
        int density = getContext().getResources().getDisplayMetrics().densityDpi;
        // Only on screens of 320 dpi or less, with a locale string containing "ru_" such as ru_RU
        // (a bare ru does not match), is the units title shrunk to 14sp.
        if (density <= 320) {
            String title = titleView.getText().toString();
            if(Locale.getDefault().toString().indexOf("ru_") != -1){
            	if (title.equals(getContext().getString(R.string.units)))
        			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
		}
		widgetView = (CustomFontTextView) view.findViewById(R.id.preference_widget);
		// widgetView must be set first: setValueIndex reaches the overridden setValue, and
		// applyValue writes the label only when widgetView is non-null.
		setValueIndex(index);
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only a SavedState restores the value; a state of any other class goes straight to the
		// superclass.
		if (state.getClass().equals(SavedState.class)) {
	        SavedState myState = (SavedState)state;
	        super.onRestoreInstanceState(myState.getSuperState());
	        value = myState.value;
	        notifyChanged();
		} else {
			super.onRestoreInstanceState(state);
			return;
		}
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
	    // A persistent preference is reloaded through onSetInitialValue, so the extra text is
	    // parcelled only for non-persistent ones.
	    if (isPersistent()) {
	        return superState;
	    }
 
	    final SavedState myState = new SavedState(superState);
	    myState.value = value;
	    return myState;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default attribute is read as an integer, 0 if absent, so the default names a
		// position.
		return a.getInteger(index, 0);
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            value = this.getPersistedString("");
        }
        else {
            // The integer default becomes its decimal text, e.g. 3 becomes "3", which resolveIndex
            // later reads back as position 3. It is also persisted right away.
            value = "" + defaultValue;
            persistString(value);
        }
	}
	
	@Override
	public void setValue(String value) {
		super.setValue(value);
		applyValue(value);
	}
	
	protected void setupWidgetLayout() {
		setWidgetLayoutResource(R.layout.preference_widget_textpreference);
	}
	
    private static class SavedState extends Preference.BaseSavedState {
		String value;
		
		public SavedState(Parcel source) {
	        super(source);
	        value = source.readString();
	    }
 
	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
	        super.writeToParcel(dest, flags);
	        dest.writeString(value);
	    }
 
	    public SavedState(Parcelable superState) {
	        super(superState);
	    }
 
	    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
	                public SavedState createFromParcel(Parcel in) {
	                    return new SavedState(in);
	                }
	 
	                public SavedState[] newArray(int size) {
	                    return new SavedState[size];
	                }
	            };
    }
}
