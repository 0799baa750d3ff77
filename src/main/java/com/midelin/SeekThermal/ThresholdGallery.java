/*
 * Gallery whose current value is the integer tag of its middle child.
 */
package com.midelin.SeekThermal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;
import android.widget.TextView;

public class ThresholdGallery extends Gallery {
    private static final String logTag = ThresholdGallery.class.getSimpleName();

    public ThresholdGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	public int getCurrentValue() {
        // With 5 children the middle is index 2, with 4 it is 1; with none, the lookup gives null
        // and 0 is returned.
        int centerIndex = (getChildCount()-1)/2;
		TextView centerText = (TextView) this.getChildAt(centerIndex);
		if (centerText != null) {
			return (Integer) centerText.getTag();
		}

		return 0;
	}
}
