/*
 * Base for frame sources. It holds the context and device a source was created with and an
 * optional pair of frame bitmaps, and declares the session type and a frame callback.
 */
package com.midelin.Dalnolor;

import android.content.Context;
import android.graphics.Bitmap;

import dalnolor.VideoStream;

import java.util.ArrayList;

abstract public class ThermalSource
{
	protected Context context;
	protected SeekDevice device;
	public SeekDevice getDevice()
	{
		return device;
	}

	protected boolean active;
	protected FrameBufferPair buffers;

	protected ThermalSource(Context c, SeekDevice d)
	{
		context = c;
		device = d;
	}

	public abstract VideoStream getSession();

	protected static class FrameBufferPair
	{
		private final Bitmap firstBitmap;
		private final Bitmap secondBitmap;
		private final Object lock;
		private final ArrayList<Bitmap> bitmaps;
		private final ArrayList<Bitmap> pendingBitmaps;

		private boolean released = false;

		/**
		 * Both bitmaps start in bitmaps, pendingBitmaps starts empty and released starts false;
		 * each pair creates its own lock object.
		 */
		public FrameBufferPair(Bitmap frame1, Bitmap frame2)
		{
			this.firstBitmap = frame1;
			this.secondBitmap = frame2;
			lock = new Object();
			bitmaps = new ArrayList<Bitmap>();
			pendingBitmaps = new ArrayList<Bitmap>();
			bitmaps.add(firstBitmap);
			bitmaps.add(secondBitmap);
		}
	}

	public interface FrameListener
	{
		public void onFrame();
	}

}
