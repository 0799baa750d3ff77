/*
 * Routes each touch through a frame container that first notes whether the finger has gone far
 * from where it went down. Unless the thermal plus flag is set, it then feeds the event to
 * whichever scale and gesture detectors were supplied, and finally hands it to the normal child
 * dispatch. The detectors and the flag are set from outside and read on every event.
 */
package com.midelin.SeekThermal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import app.settings.ActivityCallback;

public class GestureLayout extends FrameLayout {

	private GestureDetector gestureDetector = null;
	private ScaleGestureDetector scaleGestureDetector = null;
	
    public GestureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    
	
	public boolean hasMoved = false;
	private int startX,startY;
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
		//also track motion events when thermal+ is on
		int action = event.getAction();
		if(action == MotionEvent.ACTION_DOWN) {
			startX = (int) event.getX();
			startY = (int) event.getY();
			hasMoved = false;
		}
		if(action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
			int currX = (int) event.getX();
			int currY = (int) event.getY();
			
			// Movement is a 100 px threshold on either axis from the down point, not a diagonal
			// distance. For example, a down at (10,10) and an up at (50,115) gives dy 105, so
			// hasMoved is set, and it stays set until the next ACTION_DOWN clears it.
			if(Math.abs(currX - startX) >= 100 || Math.abs(currY - startY) >= 100) {
				hasMoved = true;
			}
		}
		
		if(!thermalPlusOn) {
	        if(scaleGestureDetector != null) {
	        	scaleGestureDetector.onTouchEvent(event);
	        }
	        if(gestureDetector != null) {
	        	gestureDetector.onTouchEvent(event);
	        }
		}
        
        // The detectors only observe, so the event always continues to the children and the return
        // value comes from the normal dispatch.
        return super.dispatchTouchEvent(event);
    }
	
	private ActivityCallback doubleTappedListener;
	
	public void setDoubleTappedListener(ActivityCallback listener) {
		doubleTappedListener = listener;
	}

	public void setGestureDetector(GestureDetector detector) {
		this.gestureDetector = detector;
	}

	public void setScaleGestureDetector(ScaleGestureDetector detector) {
		scaleGestureDetector = detector;
	}
	
	private boolean thermalPlusOn;
	public void setThermalPlusOn(boolean enabled) {
		thermalPlusOn = enabled;
	}
	
	
	
}
