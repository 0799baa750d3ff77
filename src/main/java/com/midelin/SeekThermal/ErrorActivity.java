package com.midelin.SeekThermal;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.midelin.Dalnolor.DeviceEvent;

/**
 * Reminder shown when the device is in an error state.
 * 
 */
public class ErrorActivity extends Activity implements AlertListener, View.OnClickListener
{
	/**
	 * Listener target for device alerts; registered only between onResume and onPause.
	 */
	DeviceInfo monitor = null;
	private TextView titleView;
	private ImageView iconView;
	private ImageButton thumbnailView;
	
	private String folderName = "";
	private final String[] projection = new String[] {
			MediaStore.Images.ImageColumns._ID,
			MediaStore.Images.ImageColumns.DATA,
			MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
			MediaStore.Images.ImageColumns.DATE_TAKEN,
			MediaStore.Images.ImageColumns.MIME_TYPE
	};
	
	/**
	 * Look for the latest image and use its thumbnail.
	 * If there are no images, then fall back to not using a thumbnail.
	 */
	private void loadLatestImage() {
		Cursor cursor = null;
		try {
			// Newest thermal image in the configured folder, e.g. folder "X" matches
			// ".../X/img_thermal_01.jpg" (the name captures are saved under).
			cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, // Content Provider
					projection,                                   // Columns from projection to return
					"_data like ? ",                              // Select clause
					new String[] { "%"+folderName+"/%_thermal%"},	  // Select clause values
					"datetaken DESC");                            // Order clause
			// An empty result leaves the button's layout image in place. Any exception here is
			// only logged.
			if (cursor.moveToFirst()) {
				// Column 0 is _ID because it is first in the projection.
				int imgId = cursor.getInt(0);
				Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(Integer.toString(imgId)).build();
				this.thumbnailView.setImageURI(uri);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}		
	}
	
	private void openImageViewer() {
		Intent intent = new Intent(this, ImageViewerActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Receives callback for DeviceEvent
	 */
	@Override
	public void onDeviceEvent(DeviceEvent event)
	{
		// Close activity on any device event
		finish();
	}
	
	@Override
	public void onClick(View v) {
		openImageViewer();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reminder);

		monitor = DeviceInfo.getInstance(this.getApplicationContext());
		
		titleView = (TextView) findViewById(R.id.text_reminder_title);
		titleView.setText(getResources().getString(R.string.reminder_error_title));
		iconView = (ImageView) findViewById(R.id.img_reminder_icon);
		thumbnailView = (ImageButton) findViewById(R.id.btn_reminder_thumbnail);
		iconView.setImageResource(R.drawable.reminder_error);
		// The shared layout's Help button is the reminder screen's; this screen has no help.
		findViewById(R.id.btn_reminder_help).setVisibility(View.GONE);
		// Must be set before loadLatestImage, which builds its path filter from it.
		folderName = getResources().getString(R.string.file_folder_name);
		loadLatestImage();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		monitor.unregisterListener(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		monitor.registerListener(this);
		// If the error cleared while paused, no event will come to close this screen, so close it
		// now.
		if ( !monitor.hasError()  )
		{
			finish();
		}
	}

	@Override
	public void onLocked()
	{
		finish();
	}

	@Override
	public void onSessionLost()
	{
		finish();		
	}

	@Override
	public void onAlertDismissed()
	{
		// Not used in this activity
	}
}
