/*
 * Describes a stored video file as a media item, with its file, URI, dimensions, MediaStore id and
 * a flag for the plus variant.
 */
package com.midelin.Dalnolor;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.net.URI;

public class VideoFileStream extends MediaItem
{
	private boolean plus;
	private final int width, height;
	private final URI uri;
	File file;

	protected VideoFileStream(File videoFile, URI videoUri, int width, int height, int id)
	{
		this.id = id;
		this.width = width;
		this.height = height;
		file = videoFile;
		uri = videoUri;
		// Set when the path contains "_plus"; setPlus can override it later. isThermalPlus reports
		// this flag.
		plus = videoFile.getAbsolutePath().contains("_plus");
	}

	@Override
	void delete(Context context)
	{
		try
		{
			file.delete();
			ContentResolver contentResolver = context.getContentResolver();
			Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build();
			contentResolver.delete(videoUri, null, null);
			reportFile(file);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public Bitmap loadThumbnail()
	{
		// A cached thumbnail wins. Otherwise a mini thumbnail is built from the file path on each
		// call without being stored, and logoBitmap is returned if building throws.
		if (thumbnail != null)
			return thumbnail;

		try
		{
			String path = file.getAbsolutePath();
			return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return logoBitmap;
		}
	}

	public URI getUri()
	{
		return uri;
	}

	void setPlus(boolean isPlus)
	{
		plus = isPlus;
	}

	@Override
	public boolean isThermalPlus()
	{
		return plus;
	}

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

}
