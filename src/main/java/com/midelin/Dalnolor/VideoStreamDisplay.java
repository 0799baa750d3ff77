/*
 * Shows a live video stream on a TextureView. The first available surface creates and starts a
 * VideoStream, and later surfaces restart that same stream; each surface is then attached as its
 * render target. Destroying the surface stops the stream if it is running. Static paints and an
 * optional bundled image are set up once at class load.
 */
package com.midelin.Dalnolor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.view.TextureView;

import java.io.IOException;
import java.io.InputStream;

import dalnolor.VideoType;

public class VideoStreamDisplay extends BaseDisplay implements TextureView.SurfaceTextureListener
{
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) 
	{
		// A stream stopped by an earlier surface destruction is restarted, not rebuilt, so one
		// VideoStream serves the whole life of this display.
		if(stream == null) {
			stream = new VideoStream();
			stream.start( this.context );

		} else {
			stream.restart();
		}
		stream.attachTexture(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) 
    {
    	
    }


    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture holder) 
    {
    	// Stops only a running stream and keeps the object so the next available surface can
    	// restart it.
    	if((stream != null) && stream.isRunning())
    	{
    		stream.stop();
    	}
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
	
	protected VideoStreamDisplay()
	{
		super(null, null);
	}
	private VideoStream stream;
	
	private static final Paint labelPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private static final Paint boldPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private static Bitmap thermBitmap;
	private static final Paint titlePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	static
	{
		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextSize(22);
		labelPaint.setTypeface(Typeface.DEFAULT);
		labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		boldPaint.setColor(Color.WHITE);
		boldPaint.setTextSize(22);
		boldPaint.setTypeface(Typeface.DEFAULT_BOLD);
		boldPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		titlePaint.setColor(Color.WHITE);
		titlePaint.setTextSize(58);
		titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
		titlePaint.setStyle(Paint.Style.STROKE);
		
		thermBitmap = null;
		
		// Loaded from the class path; a missing resource or a failed decode leaves thermBitmap
		// null.
		try
		{
			InputStream is = VideoStreamDisplay.class.getClassLoader().getResourceAsStream("com/midelin/Dalnolor/therm.png");
			if(is != null)
			{
				thermBitmap = BitmapFactory.decodeStream(is);
				
				is.close();
			}
			
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
	}

	@Override
	public VideoType getSession() {
		return VideoType.DalnolorVideoStreamDisplay;
	}
}
