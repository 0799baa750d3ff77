/*
 * Video view that reports play and pause to one optional listener, and keeps the media controller
 * it was given so callers can hide it. start and pause call the listener only after the player
 * call returns.
 */
package com.midelin.SeekThermal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

public class ControllerVideoView extends VideoView {
	private PlayPauseListener playPauseListener;
	private MediaController mediaController;
	
	public ControllerVideoView(Context context, AttributeSet attrs) {	
		super(context, attrs);
	}
		
	public void hideController() {
		// Does nothing until a controller has been set.
		if (mediaController != null) {
			mediaController.hide();
		}
	}
	
	@Override
	public void pause() {
		super.pause();
		if (playPauseListener != null)
			playPauseListener.onPaused();
	}
	
	@Override
	public void setMediaController(MediaController controller) {
		super.setMediaController(controller);
		mediaController = controller;
	}
	
	@Override
	public void start() {
		super.start();
		if (playPauseListener != null)
			playPauseListener.onPlay();
	}

	public void setPlayPauseListener(PlayPauseListener listener){
		this.playPauseListener = listener ;
    }
 
	interface PlayPauseListener {
		void onPlay();
        void onPaused();
    }
}
