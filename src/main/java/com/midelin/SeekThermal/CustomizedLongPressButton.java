/*
 * Image button that reports a press held for two seconds to one optional listener, while leaving
 * normal touch handling in place. A down event posts a delayed message to a handler tied to this
 * button. Release, cancel, or dragging out past the button's bounds plus the touch slop removes
 * that message. If the message survives the delay, the handler calls the listener.
 */
package com.midelin.SeekThermal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

public class CustomizedLongPressButton extends ImageButton {
	
	interface LongPressListener {
        void onLongPress();
    }
	
	/**
	 * Delay in milliseconds between the down event and the long-press callback.
	 */
	private final int longPressDelay = 2000;
	private Handler handler;
	private LongPressListener longPressListener;
	
	public CustomizedLongPressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// No handler is created in the layout editor's preview.
		if(!isInEditMode()) {
			createHandler();
		}
	}
	
	private void notifyLongPress() {
        if (longPressListener != null) {
            longPressListener.onLongPress();
        }
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            	handler.sendEmptyMessageDelayed(0, longPressDelay);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            	handler.removeMessages(0);
				break;	
            case MotionEvent.ACTION_MOVE:
                int x = (int)event.getX();
                int y = (int)event.getY();
                int threshold = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // For example, with a 100-pixel-wide button and an 8-pixel slop, x from -8 through
                // 107 keeps the pending press and x = 108 drops it.
                if (x < -threshold || x >= getWidth() + threshold || y < -threshold || y >= getHeight()+threshold) {
                	handler.removeMessages(0);
                }
                break;	
        }
		// The event is always passed on, so firing the long press does not consume the touch and
		// the button's ordinary click handling still runs.
		return super.onTouchEvent(event);
	}
	
	private void createHandler() {
		handler = new LongPressHandler(this);
	}
	
	public void setOnLongPressListener(LongPressListener listener) {
		longPressListener = listener;
	}
	
	@SuppressLint("HandlerLeak")
	static class LongPressHandler extends Handler {
        /**
         * A weak reference, so a pending message does not keep the button alive; if the button has
         * been collected, the message is dropped.
         */
        private final WeakReference<CustomizedLongPressButton> buttonRef;
        
        private LongPressHandler(CustomizedLongPressButton btn) {
            buttonRef = new WeakReference<>(btn);
        }
        
        @Override
        public void handleMessage(final Message message) {
        	CustomizedLongPressButton btn = buttonRef.get();
            if (btn == null)
                return;
            if (message.what == 0) {
            	btn.notifyLongPress();
		    }
        }
    }
}
