/*
 * Models one gallery image that is either a single thermal picture or a thermal picture paired
 * with a visible-light file shown side by side. The constructor decides the pairing and the split
 * fraction from the EXIF make, the file name and three custom EXIF tags, then builds a thumbnail.
 * Full-size bitmaps are decoded lazily by draw or getComposite, and release frees them for a later
 * decode. Drawing puts the visible image left of the split and the thermal image right of it.
 * copyExif carries metadata from the source file into two output files.
 */
package com.midelin.Dalnolor;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.BinaryConstants;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

/**
 * Represents a thermal image file.
 *
 */
public class ThermalImage extends MediaItem {
	/**
	 * One rectangle shared by every instance as the draw destination; each use resets it before
	 * drawing.
	 */
	private static final Rect scratchRect = new Rect(0,0,20,20);
	/**
	 * Shared by every instance; both constructors reapply the same settings on each construction.
	 */
	private static final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Rect visibleRect, thermalRect;
	/**
	 * Leaves mainFile null, so draw and getComposite produce nothing until a file is attached.
	 */
	protected ThermalImage()
	{
		overlayPaint.setColor(Color.WHITE);
		overlayPaint.setTextSize(22);
		overlayPaint.setTypeface(Typeface.DEFAULT);
		overlayPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		width = 200;
		height = 200;
		visibleFile = null;
		thumbnail = null;
		mainFile = null;
		dualMode = false;
	}
	/**
	 * Throws IOException when the EXIF of srcFile cannot be read; the thumbnail is looked up in
	 * MediaStore by id.
	 */
	protected ThermalImage(int id, File srcFile, android.content.ContentResolver cr) throws IOException
	{
		overlayPaint.setColor(Color.WHITE);
		overlayPaint.setTextSize(22);
		overlayPaint.setTypeface(Typeface.DEFAULT);
		overlayPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		width = 200;
		height = 200;
		visibleFile = null;
		thumbnail = null;
		mainFile = srcFile;
		this.id = id;
		dualMode = false;
		
		ExifInterface exif = new ExifInterface(mainFile.getAbsolutePath());
		String model = exif.getAttribute(ExifInterface.TAG_MAKE);
		// A make ending in "Thermal+", or a path containing "_tp_", marks the file as paired and
		// starts the split at half the width.
		if(model != null && model.endsWith("Thermal+"))
		{
			dualMode = true;
			blendRatio = 0.5f;
		} else if (mainFile.getAbsolutePath().contains("_tp_"))
		{
			dualMode = true;
			blendRatio = 0.5f;
		}
		
		// Runs after the make and name checks, so tags in the file can still switch pairing on and
		// replace the 0.5 start value.
		readBlendRatio(srcFile);
		
		if(dualMode)
		{
			String visiblePath = visibleNameFor(srcFile.getAbsolutePath());
			if(visiblePath != null)
			{
				visibleFile = new File(visiblePath);
			}
			makeThumbnail(cr);
		} else {
			makeThumbnail(cr);
			// A single image has no visible part, so the split sits at the left edge and the
			// thermal source rectangle starts at x 0.
			blendRatio = 0.0f;
		}
		visibleBitmap = null;
		thermalBitmap = null;
		// Clamps a tag value into 0..1, e.g. 1.7 becomes 1.0 and -0.2 becomes 0.0.
		blendRatio = Math.min(1.0f, Math.max(0.0f, blendRatio));
		// Placeholder rectangles; updateRects replaces them once bitmaps are decoded.
		visibleRect = new Rect(0, 0, 10, 10);
		thermalRect = new Rect(0, 0, 10, 10);
		
		
	}
	
	public float getBlendRatio()
	{
		return blendRatio;
	}
	public Uri getUri(){ return uri; }
	void setUri(Uri uri) { this.uri = uri; }
	
	/**
	 * Returns null when "_thermal" is absent; otherwise every occurrence is swapped, e.g.
	 * "/pics/a_thermal.jpg" gives "/pics/a_visible.jpg".
	 */
	static String visibleNameFor(String thermal)
	{
		int index = thermal.indexOf("_thermal");
		if(index == -1)
			return null;
		
		return thermal.replace("_thermal", "_visible");
	}
	
	/**
	 * Reads the split from the page-name tag only when the unique-camera-model tag, or failing
	 * that the document-name tag, reads exactly "Thermal+"; an unparsable number gives 0.5. Read
	 * errors are printed and leave the earlier values.
	 */
	private void readBlendRatio(File file)
	{
		try 
		{
			JpegImageMetadata md = (JpegImageMetadata) Sanselan.getMetadata(file);
			if (md != null) 
			{
				TiffImageMetadata dir = md.getExif();
				if (dir != null) 
				{
					TiffField thermRatio = md.findEXIFValue(ExifTagConstants.EXIF_TAG_PAGE_NAME);
					TiffField colorType = md.findEXIFValue(ExifTagConstants.EXIF_TAG_DOCUMENT_NAME);
					TiffField modelType = md.findEXIFValue(ExifTagConstants.EXIF_TAG_UNIQUE_CAMERA_MODEL);
					
					if((thermRatio != null) && ((colorType != null) || (modelType != null)))
					{
						String assocType = "";
						if(modelType == null)
							assocType = colorType.getStringValue();
						else
							assocType = modelType.getStringValue();
						
						if(assocType.equals("Thermal+"))
						{	
							dualMode = true;
							try
							{
								blendRatio = Float.parseFloat(thermRatio.getStringValue());
							} catch (NumberFormatException nfe)
							{
								blendRatio = 0.5f;
							}
						}
					}
				}
			}
		} catch (ImageReadException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The thermal decode must come first: it sets width and height, which the visible decode uses
	 * as its target size, and updateRects then builds the source rectangles from both.
	 */
	private void loadBitmaps()
	{
		thermalBitmap = decodeOriented(mainFile, true);
		if(visibleFile != null)
			visibleBitmap = decodeOriented(visibleFile, false);
		updateRects();
	}
	
	/**
	 * Decodes a file upright, scaled to the image size.
	 * @return Bitmap that fills the whole canvas.
	 */
	private Bitmap decodeOriented(File file, boolean isThermal)
	{
		// A thermal file sets width and height to its upright size at scale 1. A visible file is
		// scaled by the larger ratio so it covers the canvas, e.g. a 320x240 canvas and a 1280x720
		// photo give max(0.25, 0.333) = 0.333, so about 426x240 with the sides cut off.
		try {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int rotationAngle = orientationToDegrees(orientation);
			Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath());
			if(decoded == null)
				return null;
			
			int uprightWidth = decoded.getWidth();
			int uprightHeight = decoded.getHeight();
			// A 90 or 270 degree turn swaps the sides, so a 480x640 file stored sideways is
			// treated as 640x480 upright.
			if((rotationAngle == 90) || (rotationAngle == 270))
			{
				uprightWidth = decoded.getHeight();
				uprightHeight = decoded.getWidth();
			}

			float scale = 1.0f;
			if(isThermal)
			{
				width = uprightWidth;
				height = uprightHeight;
			} else {
				float scaleByWidth = (float) width / uprightWidth;
				float scaleByHeight = (float) height / uprightHeight;
				scale = Math.max(scaleByHeight, scaleByWidth);
			}
			
			Bitmap localBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas localCanvas = new Canvas(localBitmap);
			// The canvas moves to the centre, turns, scales, then shifts back by half the decoded
			// size, which centres the decoded bitmap under that rotation and scale.
			localCanvas.translate(width / 2.0f, height / 2.0f);
			localCanvas.rotate(rotationAngle);
			localCanvas.scale(scale, scale);
			localCanvas.translate(-decoded.getWidth() / 2.0f, -decoded.getHeight() / 2.0f);
			localCanvas.drawBitmap(decoded, new Matrix(), overlayPaint);
			// The decoded copy is no longer needed once drawn onto the upright bitmap.
			decoded.recycle();
			return localBitmap;
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Null on an unreadable EXIF header as well as on a failed decode; draw then skips that
		// bitmap.
		return null;
	}
	
	/**
	 * Source rectangles for draw: the thermal one keeps the part right of the split, e.g. width
	 * 320 at ratio 0.25 gives x from 80 to 320, and the visible one keeps 0 to width times the
	 * ratio.
	 */
	private void updateRects()
	{
		float fraction = blendRatio; 
		if(thermalBitmap != null)
		{
			thermalRect.set((int)(thermalBitmap.getWidth() * fraction), 
					0, thermalBitmap.getWidth(),  thermalBitmap.getHeight());
		}
		if(visibleBitmap != null)
		{
			visibleRect.set(0, 0, (int)(width * fraction),  
					height);
		} else if(MediaItem.standinBitmap != null)
		{
			visibleRect.set((int)(MediaItem.standinBitmap.getWidth() * fraction), 
					0, MediaItem.standinBitmap.getWidth(),  MediaItem.standinBitmap.getHeight());
		}
	}
	
	/**
	 * Uses the MediaStore micro thumbnail for this item's id; when none exists the method returns
	 * and thumbnail keeps its old value.
	 */
	private void makeThumbnail(ContentResolver cr) {
		Bitmap nativeThumb = android.provider.MediaStore.Images.Thumbnails.getThumbnail(cr, 
				getId(), android.provider.MediaStore.Images.Thumbnails.MICRO_KIND, null);
		if(nativeThumb == null)
			return;
		
		// An unreadable EXIF header leaves the angle at 0, so the thumbnail is drawn unrotated.
		int rotationAngle = 0;
		try {
			ExifInterface exif = new ExifInterface(mainFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			rotationAngle = orientationToDegrees(orientation);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		int width = nativeThumb.getWidth();
		int height = nativeThumb.getHeight();

		Bitmap localBitmap = Bitmap.createBitmap(nativeThumb.getWidth(), 
				nativeThumb.getHeight(), nativeThumb.getConfig());
		Bitmap rotBitmap = Bitmap.createBitmap(nativeThumb.getWidth(), 
				nativeThumb.getHeight(), nativeThumb.getConfig());
		
		
		if(!dualMode)
		{
			Canvas localCanvas = new Canvas(localBitmap);
			// Integer halves, so an odd size turns about a centre half a pixel off.
			localCanvas.translate(width / 2, height / 2);
			localCanvas.rotate(rotationAngle);
			localCanvas.translate(-width / 2, -height / 2);
			localCanvas.drawBitmap(nativeThumb, null, new Rect(0,0,width,height), null);
			thumbnail = localBitmap;
		} else {
			// When no visible thumbnail comes back, thumbnail is left as it was.
			Bitmap visible = MediaItem.getThumbnail(cr, this);
			if(visible != null)
			{
				// Split column in thumbnail pixels, e.g. 96 wide at ratio 0.5 gives 48.
				int cropX = (int)(width * blendRatio);
				Rect leftHalf = new Rect(0, 0, cropX, height);
				Rect rightHalf = new Rect(cropX, 0, width, height);
				Canvas localCanvas = new Canvas(localBitmap);
				Canvas rotCanvas = new Canvas(rotBitmap);
				rotCanvas.translate(width / 2, height / 2);
				rotCanvas.rotate(rotationAngle);
				rotCanvas.translate(-width / 2, -height / 2);
				// rotBitmap first holds the rotated thermal thumbnail, whose right part is copied
				// out; the visible thumbnail is then drawn over it under the same rotation and its
				// left part copied, so each side comes from its own source.
				rotCanvas.drawBitmap(nativeThumb, new Matrix(), null);
				localCanvas.drawBitmap(rotBitmap, rightHalf, rightHalf, null);
				rotCanvas.drawBitmap(visible, new Matrix(), null);
				localCanvas.drawBitmap(rotBitmap, leftHalf, leftHalf, null);
				thumbnail = localBitmap;
			}
		}
	}

	/**
	 * Only the four plain rotations map to angles; flips, transposes and unknown codes give 0.
	 */
	private int orientationToDegrees(int orient)
	{
		int angle = 0;
		switch (orient) {
			case ExifInterface.ORIENTATION_UNDEFINED:
			case ExifInterface.ORIENTATION_NORMAL: angle = 0; break;
			case ExifInterface.ORIENTATION_ROTATE_90: angle = 90; break;
			case ExifInterface.ORIENTATION_ROTATE_180: angle = 180; break;
			case ExifInterface.ORIENTATION_ROTATE_270: angle = 270; break;
		}
		return angle;
	}
	

	
	/**
	 * Returns the stored height as the width, and getHeight returns the stored width;
	 * prepareComposite relies on this to size the merged bitmap as width by height.
	 */
	@Override
	public int getWidth()
	{
		return height;
	}
	@Override
	public int getHeight()
	{
		return width;
	}
	@Override
	public boolean isThermalPlus()
	{
		return dualMode;
	}
	
	/**
	 * Decodes the bitmaps again on each call, and allocates the merged bitmap only when the
	 * thermal decode succeeded.
	 */
	private void prepareComposite()
	{		
		loadBitmaps();
		if(thermalBitmap != null)
			mergedBitmap = Bitmap.createBitmap(this.getHeight(), this.getWidth(), Bitmap.Config.ARGB_8888);
		// Resets the shared destination to the full merged size.
		scratchRect.set(0,0,getHeight(),getWidth());
	}
	/**
	 * After this, draw and getComposite decode the files again on next use.
	 */
	public void release()
	{
		if(thermalBitmap != null)
		{
			thermalBitmap.recycle();
		}
		if(mergedBitmap != null)
		{
			mergedBitmap.recycle();
		}
		if(visibleBitmap != null)
		{
			visibleBitmap.recycle();
		}
		visibleBitmap = null;
		mergedBitmap = null;
		thermalBitmap = null;
	}
	
	
	/**
	 * Draws this image into an off-screen bitmap.
	 * 
	 * @return the merged bitmap, or null if it could not be built.
	 */
	public Bitmap getComposite()
	{
		if(thermalBitmap == null && (mainFile != null))
		{
			loadBitmaps();
		}
		// Decoding can run out of memory; all bitmaps are then freed and null returned instead of
		// the error reaching the caller.
		if(mainFile != null)
		{
			try
			{
				prepareComposite();
				
			} catch (OutOfMemoryError oome)
			{
				release();
				return null;
			}
		}
			
		
		// Null when there is no file or the thermal decode failed.
		if((thermalBitmap == null) || (mergedBitmap == null))
		{
			return null;
		}
		else
		{
			// draw places the split by canvas size, here the merged bitmap's size.
			draw(new Canvas(mergedBitmap));
			return mergedBitmap;
		}
	}
	
	/**
	 * A tag missing from the source arrives as null; reading its value throws inside the try and
	 * is caught, so that tag is skipped with a printed trace.
	 */
	private static void setTag(TiffOutputSet outputSet, TagInfo tag, TiffField field)
	{
		try
		{
			VideoStreamDisplay2.addExifTag(outputSet, tag, field.getStringValue());
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Standard fields are written into target in place. The remaining tags read from mainFile are
	 * then merged with target's metadata and written to target_thermal. A failure to read or
	 * write either file is thrown.
	 */
	public void copyExif(File target, File target_thermal) throws IOException
	{
		/*
		 * First, copy fields that Android recognizes.
		 */
		ExifInterface exif = new ExifInterface(mainFile.getAbsolutePath());
		// These ten attributes go through Android's ExifInterface and are saved into target
		// itself.
		String val_datetime = exif.getAttribute(ExifInterface.TAG_DATETIME);
		String val_orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
		String val_gps_lat = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
		String val_gps_lat_ref = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
		String val_gps_dir = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
		String val_gps_dir_ref = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
		String val_alt_ref = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
		String val_alt = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
		String val_make = exif.getAttribute(ExifInterface.TAG_MAKE);
		String val_model = exif.getAttribute(ExifInterface.TAG_MODEL);
		
		ExifInterface exifOut = new ExifInterface(target.getAbsolutePath());
		exifOut.setAttribute(ExifInterface.TAG_DATETIME, val_datetime);
		exifOut.setAttribute(ExifInterface.TAG_ORIENTATION, val_orientation);
		exifOut.setAttribute(ExifInterface.TAG_GPS_LATITUDE, val_gps_lat);
		exifOut.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, val_gps_lat_ref);
		exifOut.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, val_gps_dir);
		exifOut.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, val_gps_dir_ref);
		exifOut.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, val_alt_ref);
		exifOut.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, val_alt);
		exifOut.setAttribute(ExifInterface.TAG_MAKE, val_make);
		exifOut.setAttribute(ExifInterface.TAG_MODEL, val_model);
		exifOut.saveAttributes();
		
		/*
		 * Next, copy the remaining entries.
		 */
		try {
			// The six remaining tags are read with Sanselan; when mainFile has no EXIF,
			// target_thermal is not written at all.
			JpegImageMetadata md = (JpegImageMetadata) Sanselan.getMetadata(mainFile);
			if (md != null) 
			{
				TiffImageMetadata dir = md.getExif();
				if (dir != null) 
				{
					TiffField thermalRatio = md.findEXIFValue(ExifTagConstants.EXIF_TAG_PAGE_NAME);
					TiffField fusionMode = md.findEXIFValue(ExifTagConstants.EXIF_TAG_DOCUMENT_NAME);
					TiffField model = md.findEXIFValue(ExifTagConstants.EXIF_TAG_UNIQUE_CAMERA_MODEL);
					TiffField thermalParameters = md.findEXIFValue(ExifTagConstants.EXIF_TAG_IMAGE_DESCRIPTION);
					TiffField exposureTime = md.findEXIFValue(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
					TiffField timeZoneOffset = md.findEXIFValue(ExifTagConstants.EXIF_TAG_TIME_ZONE_OFFSET);
					
					copyWithTags(target, target_thermal, thermalRatio, fusionMode, model, 
							thermalParameters, exposureTime, timeZoneOffset );
				}
			}
		} catch (ImageReadException e) {
			throw new IOException(e);
		}
	}
	/**
	 * Starts from infile's own EXIF, or an empty little-endian set when it has none, overwrites
	 * six tags, then writes infile's image with that EXIF to outfile without re-encoding the
	 * pixels.
	 */
	private static void copyWithTags(File infile, File outfile, 
			TiffField thermalRatio, TiffField fusionMode, TiffField model, TiffField thermalParameters, 
			TiffField exposureTime, TiffField timeZoneOffset) throws IOException
	{
		TiffOutputSet outputSet = null;
		try {
			JpegImageMetadata md = (JpegImageMetadata) Sanselan.getMetadata(infile);
			if (md != null) {
				TiffImageMetadata dir = md.getExif();
				if (dir != null) {
					outputSet = dir.getOutputSet();
				}
			}
			if(outputSet == null)
			{
				outputSet = new TiffOutputSet(BinaryConstants.BYTE_ORDER_LITTLE_ENDIAN);

			}
		} catch (ImageWriteException e) {
			throw new IOException(e);
		} catch (ImageReadException e) {
			throw new IOException(e);
		}
		
		try 
		{
			setTag(outputSet, ExifTagConstants.EXIF_TAG_PAGE_NAME, thermalRatio );
			setTag(outputSet, ExifTagConstants.EXIF_TAG_DOCUMENT_NAME, fusionMode );
			setTag(outputSet, ExifTagConstants.EXIF_TAG_UNIQUE_CAMERA_MODEL, model );
			setTag(outputSet, ExifTagConstants.EXIF_TAG_IMAGE_DESCRIPTION, thermalParameters );
			setTag(outputSet, ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, exposureTime );
			setTag(outputSet, ExifTagConstants.EXIF_TAG_TIME_ZONE_OFFSET, timeZoneOffset );		
			
			OutputStream jpegOutputStream;
			jpegOutputStream = new FileOutputStream(outfile);
			OutputStream os = new BufferedOutputStream(jpegOutputStream);
			new ExifRewriter().updateExifMetadataLossless(infile, os, outputSet);
			
		} catch (ImageReadException e) {
			throw new IOException(e);
		} catch (ImageWriteException e) {
			throw new IOException(e);
		}
		
		
	}
	
	/**
	 * Null for a single image or when no visible name could be formed.
	 */
	File visibleFile;
	File mainFile;
	/**
	 * Decoded on demand and freed by release; null in between.
	 */
	private transient Bitmap visibleBitmap;
	private transient Bitmap thermalBitmap;
	private transient Bitmap mergedBitmap;
	/**
	 * The upright thermal size once decoded, 200 by 200 before that, and the target size of the
	 * visible decode.
	 */
	private int width, height;
	private Uri uri;
	private boolean dualMode;
	/**
	 * Fraction of the width, in 0..1, given to the visible image left of the split.
	 */
	private float blendRatio;
	/**
	 * Returns the cached thumbnail, else builds one; a missing thumbnail or any exception yields
	 * logoBitmap.
	 */
	@Override
	public Bitmap loadThumbnail()
	{
		if(thumbnail != null)
			return thumbnail;
		else
		{
			try
			{
				makeThumbnail(scanner.context.getContentResolver());	
				
				if(thumbnail != null)
					return thumbnail;
				else
					return logoBitmap;	
			} catch (Exception e)
			{
				return logoBitmap;
			}

		}
	}
	
	/**
	 * Loads bitmaps on demand. For a pair, the visible image fills the canvas left of the split
	 * and the thermal image the rest, e.g. a 640 wide canvas at ratio 0.25 gives 0-160 visible and
	 * 160-640 thermal; a single image fills the whole canvas.
	 */
	public void draw(Canvas canvas)
	{
		if(thermalBitmap == null && mainFile != null)
		{
			loadBitmaps();
		}
		
		float fraction = blendRatio;	
		
		if(thermalBitmap != null)
		{
			if(dualMode)
			{
				scratchRect.set((int)(canvas.getWidth() * fraction), 0, canvas.getWidth(), canvas.getHeight());
				canvas.drawBitmap(thermalBitmap, thermalRect, scratchRect, overlayPaint);
				scratchRect.set(0, 0, (int)(canvas.getWidth() * fraction), canvas.getHeight());
				if(visibleBitmap == null) {
					canvas.drawBitmap(standinBitmap, visibleRect, scratchRect, overlayPaint);
				} else {
					canvas.drawBitmap(visibleBitmap, visibleRect, scratchRect, overlayPaint);
				}
			} else
			{
				scratchRect.set(0, 0, canvas.getWidth(),  canvas.getHeight());
				canvas.drawBitmap(thermalBitmap, null, scratchRect, overlayPaint);
			}
		}
	}
	
	/**
	 * Overwritten by the next thermal decode.
	 */
	void setSize(int w, int h)
	{
		width = w;
		height = h;
	}
	/**
	 * Deletes both views of the image.
	 */
	@Override
	void delete(Context context)
	{
		// The visible file goes first, then the main file: each is deleted, its MediaStore row
		// matched by path removed, and the file passed to reportFile.
		if(visibleFile != null)
		{
			visibleFile.delete();
			ContentResolver cr = context.getContentResolver();
			cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Images.Media.DATA + "=?", new String[] {visibleFile.getAbsolutePath()});
			reportFile(visibleFile);

		}
		if(mainFile != null)
		{
			mainFile.delete();
			ContentResolver cr = context.getContentResolver();
			cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Images.Media.DATA + "=?", new String[] {mainFile.getAbsolutePath()});
			reportFile(mainFile);
		}
			 
	}
	/**
	 * Clamps as the constructor does, e.g. 1.3 becomes 1.0, and refreshes the source rectangles so
	 * the next draw uses the new split.
	 */
	public void setBlendRatio(float ratio)
	{
		blendRatio = Math.max(0.0f, Math.min(ratio, 1.0f));
		updateRects();
	}
}
