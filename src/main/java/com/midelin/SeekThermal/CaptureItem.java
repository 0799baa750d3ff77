/*
 * Wraps one captured MediaItem for the capture list, keeping its type, index, thumbnail and
 * dimensions. Equality uses only index, and ordering uses the source's date taken. exportImageUri
 * returns the video's Uri, a plain image's own Uri, or, for a thermal-plus image, a new cache file
 * holding the rendered composite.
 */
package com.midelin.SeekThermal;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.midelin.Dalnolor.MediaItem;
import com.midelin.Dalnolor.ThermalImage;
import com.midelin.Dalnolor.VideoFileStream;

import java.io.File;
import java.io.FileOutputStream;

import app.settings.AppPreferences;

class CaptureItem implements Comparable<CaptureItem> {
	enum MediaType {Image, Video}
	private final Context context;
	private final int sourceWidth;
	private final int sourceHeight;
	private final MediaItem source;
	public int posX;
	public int posY;
	public int sizeW;
	public int sizeH;
	MediaType type;
	int index;
	Uri videoUri;
	
    Bitmap thumbnail;
    public CaptureItem(Context ctx, MediaType itemType, int capIndex, MediaItem mediaSource) {
    	context = ctx;
    	type = itemType;
    	index = capIndex;
    	// Only Video items keep a Uri; the cast means a Video item must be backed by a
    	// VideoFileStream.
    	videoUri = type.equals(MediaType.Image) ? null : Uri.parse(((VideoFileStream)mediaSource).getUri().toString());
    	// The source's height is stored as sourceWidth and its width as sourceHeight, and both map
    	// methods use these values.
    	sourceWidth = mediaSource.getHeight();
    	sourceHeight = mediaSource.getWidth();

    	source = mediaSource;
    	thumbnail = mediaSource.loadThumbnail();
    }
    
    
	@Override
	public boolean equals(Object o) {
		if (o instanceof CaptureItem){
			// Two items are equal whenever their indexes match, whatever their sources.
			return (this.index == ((CaptureItem) o).index);
		} else return super.equals(o);
	}


	public Uri exportImageUri(){
        if(type == MediaType.Video)
            return videoUri;
        else
        {
            ThermalImage img = (ThermalImage)source;
            Bitmap composite = img.getComposite();
            // Returns null when the image has no composite to export.
            if (composite==null) return null;

            if (img.isThermalPlus())
            {
                File f = null;
                try {
                    // Lossless preference picks PNG; otherwise JPEG at quality 95.
                    String suffix = AppPreferences.isLosslessComp(context) ? ".png" : ".jpg";
                    File exported = File.createTempFile("img_tp_", suffix, context.getExternalCacheDir());
                    // intermediate file, removed once the export is done
                    f = File.createTempFile("tmp_" + "img_tp_", suffix, context.getFilesDir());

                    // A PNG gets no EXIF copy, so it is written straight to the exported file.
                    FileOutputStream out = new FileOutputStream(AppPreferences.isLosslessComp(context) ? exported : f);
                    if(AppPreferences.isLosslessComp(context))
                        composite.compress(Bitmap.CompressFormat.PNG, 100, out);
                    else
                        composite.compress(Bitmap.CompressFormat.JPEG, 95, out);

                    out.flush();
                    out.close();
                    // For JPEG the composite went to f, and copyExif moves it into exported
                    // together with the source's EXIF data.
                    if(!AppPreferences.isLosslessComp(context)) {
                        img.copyExif(f, exported);

                    }
                    return Uri.fromFile(exported);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    // Runs on every path, including the error and PNG paths, where f was created
                    // but never written.
                    if(f != null)
                        f.delete();
                }
            }
            else
            {
                return ((ThermalImage) source).getUri();
            }

        }
    }
    
    /* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(CaptureItem other) {
		// Orders by date taken, oldest first: an item with the larger timestamp compares as
		// greater.
		return other.getTimestamp() == this.getTimestamp() ? 0: (
			other.getTimestamp() < this.getTimestamp() ? 1: -1);
	}

	long getTimestamp() {
		return source.getDateTaken();
	}


	int mapWidthToHeight(int srcWidth) {
		// Scales by the stored aspect ratio, for example sourceWidth 240 and sourceHeight 320 map
		// 120 to 120 * 320 / 240 = 160; Math.max keeps a zero dimension from dividing by zero.
		return (srcWidth * sourceHeight) / Math.max(1, sourceWidth);
	}


	int mapHeightToWidth(int srcHeight) {
		return (sourceWidth * srcHeight) / Math.max(1, sourceHeight);
	}


	public MediaItem getSource() {
		return source;
	}
    
}
