/*
 * A Gallery that records when a fling happens and, on every ACTION_UP, calls an optional listener
 * after the base class has handled the touch. The fling status stays OnFling until a caller resets
 * it with setFlingStatus.
 */
package com.midelin.SeekThermal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class LutGallery extends Gallery {
    
	enum FlingStatus {OnFling, Stop};
	private FlingStatus flingStatus;
    
	interface LateUpListener {
		void onLateUp();
	}
	
	private LateUpListener lateUpListener;
	
	public LutGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor the fling status is left unset.
		if (!isInEditMode())
			resetFlingStatus();
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		flingStatus = FlingStatus.OnFling;
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The base handling runs first, so the listener sees the gallery's state after the up
		// event.
		boolean handled = super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (null != lateUpListener)
				lateUpListener.onLateUp();
		}
		return handled;
	}
	
	private void resetFlingStatus() {
		flingStatus = FlingStatus.Stop;
	}

	public FlingStatus getFlingStatus() {
		return flingStatus;
	}
	
	public void setFlingStatus(FlingStatus flingStatus) {
		this.flingStatus = flingStatus;
	}

	public void setOnLateUpListener(LateUpListener lateUpListener) {
		this.lateUpListener = lateUpListener;
	}
}
