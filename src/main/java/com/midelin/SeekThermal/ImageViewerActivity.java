/*
 * Shows captured media from the shared MediaItem store in two modes whose containers swap
 * visibility: a thumbnail grid and a swipeable ViewPager of full pages with an overlaid MixerView.
 * Both adapters read their count and items directly from MediaItem, so each MediaListener callback
 * goes through refreshContent, which moves the work to the UI thread, notifies both adapters and
 * restores the current page. The field position is the shared cursor: grid clicks, pager swipes,
 * saved state and deletes all set it, and showPage reads it to center the item, update the page
 * label and configure the mixer. The listener is registered in onStart and removed in onStop.
 */
package com.midelin.SeekThermal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.midelin.Dalnolor.MediaItem;
import com.midelin.Dalnolor.ThermalImage;

import java.util.ArrayList;
import java.util.List;

public class ImageViewerActivity extends FragmentActivity implements MediaItem.MediaListener,
										AdapterView.OnItemClickListener, View.OnClickListener {
	final String tag = "ImageViewerActivity";

	/**
	 * Which container is visible; setMode switches both containers and records the value, which is
	 * saved across recreation under "mode".
	 */
	enum ViewMode {List, Detial};

	private final DisplayMetrics displayMetrics = new DisplayMetrics();
	private TextView titleText;
	private TextView pageNumberText;
	private Handler handler;
	
	// panels to hide in order to create a "full screen" view.
	private View topPanel;
	private View bottomPanel;
	
	// Page view elements
	private View backButton;
	private ImageButton closeButton;
	private ImageButton shareButton;
	private ImageButton trashButton;
	private MixerView mixerView;

	private ViewMode mode = ViewMode.List;
	private LayoutInflater inflater;
	
	// The list of thumbnails
	private GridView thumbnailGrid;
	private View listContainer;
	private GridAdapter gridAdapter;

	// The page viewer for viewing a single image
	private View pageContainer;
	private ViewPager pager;
	private PageAdapter pagerAdapter;
	
	/**
	 * Index of the current page, -1 until a page is chosen; restorePage treats -1, or an index
	 * past the end, as a request for the last item.
	 */
	private int position = -1;
	private int screenWidth;
	private int screenHeight;
	
	// Set when we view an individual media item
	private boolean detailOpened = false;
	
	// Set if load media is in progress
	private boolean refreshPending;
	
	// Thumbnail size in pixels
	private int thumbnailSize;
	
	// true if content is ready to view
	private boolean contentReady = false;
	
	/**
	 * Video views register here so pauseVideos can pause each one and hide its controller when the
	 * page changes or the detail view closes.
	 */
	private final List<ControllerVideoView> videoViews = new ArrayList<ControllerVideoView>();

	public void addVideoView(ControllerVideoView view) {
		videoViews.add(view);
	}
	
	public void removeVideoView(ControllerVideoView view) {
		videoViews.remove(view);
	}
	
	/**
	 * True from onLoadStarted or onCountKnown until onLoadFinished, and cleared again whenever the
	 * activity starts.
	 */
	public boolean isRefreshPending() {
		return refreshPending;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// restore from saved instance state
		if (savedInstanceState != null) {
			// Restores the mode and page saved by onSaveInstanceState; the setMode call at the end
			// of onCreate applies the restored mode once the containers exist.
			mode = (ViewMode)savedInstanceState.getSerializable("mode");
			position = savedInstanceState.getInt("pagePosition");
		}
		
		setContentView(R.layout.activity_image_viewer);

		titleText = (TextView) findViewById(R.id.text_viewer_title);

		// Get display information
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(displayMetrics);
		Point screenSize = new Point();
		display.getSize(screenSize);
		screenWidth = screenSize.x;
		screenHeight = screenSize.y;

		inflater = LayoutInflater.from(this);
		
		// Initialize grid view items
		thumbnailGrid = (GridView) findViewById(R.id.grid_thumbnails);
		gridAdapter = new GridAdapter();
		thumbnailGrid.setAdapter(gridAdapter);
		thumbnailGrid.setOnItemClickListener(this);
		updateGridLayout();
		
		mixerView = (MixerView) findViewById(R.id.mixer_view);
		
		// Initialize pages of images to view
		listContainer = findViewById(R.id.viewer_grid_view_container);
		pageContainer = findViewById(R.id.viewer_page_viewer_container);
		// Returning false leaves the touch unconsumed, so the container's own handling still runs
		// and can deliver the click to this activity.
		pageContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
			
		});
		pageContainer.setOnClickListener(this);
		
		closeButton = (ImageButton) findViewById(R.id.btn_viewer_close);
		closeButton.setOnClickListener(this);
		
		backButton = findViewById(R.id.viewer_back_btn);
		backButton.setOnClickListener(this);

		shareButton = (ImageButton) findViewById(R.id.btn_share);
		shareButton.setOnClickListener(this);
		
		trashButton = (ImageButton) findViewById(R.id.btn_trash);
		trashButton.setOnClickListener(this);

		pageNumberText = (TextView)findViewById(R.id.text_viewer_page_number);
		
		topPanel = findViewById(R.id.top_panel);
		bottomPanel = findViewById(R.id.bottom_panel);

		handler = new Handler();

		pager = (ViewPager)findViewById(R.id.pager);

		// detect a touch on the image
		pager.setOnClickListener(this);

		// The mixer gets the pager before the adapter is attached, and the listener below routes
		// every newly selected page through showPage.
		pagerAdapter = new PageAdapter(getSupportFragmentManager());
		mixerView.setPager(pager);
		pager.setAdapter(pagerAdapter);
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});
		
		contentReady = true;
		setMode(mode);
	}
	
	/**
	 * Refreshes the screen size, which centerMedia also uses, and sizes the grid so the columns
	 * plus spacing fill the width: four columns upright, seven rotated. For example, a 1080-pixel
	 * width with 8-pixel spacing gives (1080 - 24) / 4 = 264-pixel thumbnails, and a 1920-pixel
	 * width gives (1920 - 48) / 7 = 267. Any other rotation value keeps the previous column
	 * settings.
	 */
	private void updateGridLayout() {
		int space = getResources().getDimensionPixelSize(R.dimen.image_viewer_grid_view_spacing_size);
		
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(displayMetrics);
		Point screenSize = new Point();
		display.getSize(screenSize);
		screenWidth = screenSize.x;
		screenHeight = screenSize.y;
		
		switch (display.getRotation()) {

		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			// 3 spaces between 4 columns
			thumbnailSize = (screenWidth - space * 3) / 4;
			thumbnailGrid.setNumColumns(4);
			thumbnailGrid.setColumnWidth(thumbnailSize);
			break;

		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			// 6 spaces between 7 columns
			thumbnailSize = (screenWidth - space * 6) / 7;
			thumbnailGrid.setNumColumns(7);
			thumbnailGrid.setColumnWidth(thumbnailSize);
			break;

		default:
			break;

		}
		
	}
	
	/**
	 * Moves the pager to the saved position, or to the last item when the position is -1 or past
	 * the current count, then shows it; showPage reads the field that setCurrentPage has just
	 * updated. Nothing happens when the store is empty.
	 */
	private void restorePage() {
		int size = MediaItem.getCount();
		if (size > 0 ) {
			if (position != -1 && position < size)
				setCurrentPage(position);
			else
				setCurrentPage(size - 1);
			showPage(position);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// With no items there is no page to show, so the detail view is dropped.
		if (MediaItem.getCount() == 0)
			setMode(ViewMode.List);
		// Only on the first resume does the grid jump to the end of the list, bringing the last
		// thumbnails into view.
		if (initialScroll) {
			thumbnailGrid.setSelection(MediaItem.getCount());
			initialScroll = false;
		}
		// Re-reads the store, since both adapters take their counts from MediaItem.
		refreshContent();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// When the application is paused
		// go back to the list of thumbnails
		if ( mode.equals(ViewMode.Detial) )
			setMode(ViewMode.List);
		
		// Force a refresh of all the wiew items
		gridAdapter.notifyDataSetInvalidated();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		refreshPending = false;
		// The callbacks below do their UI work through runOnUiThread, which runs it at once on the
		// UI thread and posts it from any other thread.
		MediaItem.addListener(this, this);
	}
	
	@Override
	protected void onStop() {
	    MediaItem.removeListener(this);
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putSerializable("mode", mode);
		savedInstanceState.putInt("pagePosition", position);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	private void setMode(ViewMode mode) {
		switch (mode) {
		case List:
			listContainer.setVisibility(View.VISIBLE);
			pageContainer.setVisibility(View.GONE);
			break;
		case Detial:
			listContainer.setVisibility(View.GONE);
			pageContainer.setVisibility(View.VISIBLE);
			break;
		}
		this.mode = mode;
	}
	
	/**
	 * Wraps the store item at the index as a CaptureItem, typed Image for a ThermalImage and Video
	 * for any other kind; the index must be within the store's range.
	 */
	private CaptureItem createMediaItem(int position) {
		MediaItem item = MediaItem.getItem(position);
		CaptureItem.MediaType type = (item instanceof ThermalImage) ? CaptureItem.MediaType.Image : CaptureItem.MediaType.Video;
		return new CaptureItem(this, type, item.getId(), item);
	}

	private void pauseVideos() {
    	for (ControllerVideoView video : videoViews) {
    		video.pause();
    		video.hideController();
    	}
	}
	
	/** Display a single page */
	private void showPage(int position) {
		
		// With an empty store the view returns to the grid and the position is left unchanged.
		if (MediaItem.getCount() <= 0) {
			this.setMode(ViewMode.List);
			return;
		}
		
		this.position = position;

		updatePageNumber(position + 1);

		// The stored position and label keep the requested index, but the item is clamped to
		// 0..count-1, so with 5 items a request for 7 centers item 4.
		CaptureItem item = createMediaItem( Math.max(0, Math.min(position, MediaItem.getCount() - 1)) );
		centerMedia(item);
		pauseVideos();
		
		// The mixer is shown only for images whose source reports isThermalPlus, the same test that
		// shows the Thermal+ marker in the grid.
		if ( item.type == CaptureItem.MediaType.Image && item.getSource().isThermalPlus() ) {
			final ThermalImage image = (ThermalImage) item.getSource();
			if (image == null) return;
			
			mixerView.setVisibility(View.VISIBLE);
			mixerView.setThermalPlusOn(true);
			mixerView.setRatio(image.getBlendRatio());
			mixerView.setDalnolorImage(image);
		} else {
			mixerView.setThermalPlusOn(false);
			mixerView.setVisibility(View.INVISIBLE);
			mixerView.setDalnolorImage(null);
		}
		// Passes the edges computed by centerMedia, where sizeW and sizeH hold the right and
		// bottom edges rather than the width and height.
		mixerView.setRange(item.posX, item.posY, item.sizeW, item.sizeH);
	}
	
	@SuppressWarnings("deprecation")
	private void confirmDelete() {
		final CaptureItem captureItem = createMediaItem( position );
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    if (captureItem.type == CaptureItem.MediaType.Image)
	    	builder.setMessage(R.string.sure_to_delete_image);
	    else
	    	builder.setMessage(R.string.sure_to_delete_video);
	    builder.setCancelable(false);
	    builder.setPositiveButton(R.string.dialog_ok, 
					            	new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// trashButton is disabled in this case.
											MediaItem.removeItem( captureItem.getSource(), ImageViewerActivity.this );
										}
						    		});
	    builder.setNegativeButton(R.string.cancel,
						    		new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										// enable trash button
										trashButton.setEnabled(true);
										}
						    		});
	    if (!isFinishing()) {
	    	builder.show();
	    }
	}
	
	/**
	 * Clamps into 0..count-1 (7 with 5 items becomes 4, -1 becomes 0), then jumps without
	 * animation; with an empty store neither the pager nor the position changes.
	 */
	private void setCurrentPage(int position) {
		int pageCount = MediaItem.getCount();

		if (pageCount == 0)
			return;

		if (position < 0)
			position = 0;

		if (position >= pageCount)
			position = pageCount - 1;
		
		pager.setCurrentItem(position, false);
		this.position = position;
	}
	
	private void shareMedia() {
		CaptureItem captureItem = createMediaItem(position);
		Uri uri = captureItem.exportImageUri();
		// A null URI means the export produced nothing to share, so only an error is logged.
		if (uri != null) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			switch (captureItem.type) {
			case Image:
				shareIntent.setType("image/*");
				break;
			case Video:
				shareIntent.setType("video/*");
				break;
			}
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_via)));
		} else {
			Log.e(tag, "Share media fail");
		}
	}

	@Override
	public void onBackPressed() {
		// Back first leaves the detail view and closes the activity only from the grid.
		if ( mode == ViewMode.Detial )
			setMode(ViewMode.List);
		else
			super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// The close and back buttons behave the same way: from the page view they return to
			// the grid and pause video, and from the grid they go straight to the default back
			// handling, skipping the mode check in this class's onBackPressed.
			case R.id.btn_viewer_close:
				if ( mode == ViewMode.Detial ) {
					setMode(ViewMode.List);
					pauseVideos();
				}
				else
					super.onBackPressed();
				break;
	
			case R.id.viewer_back_btn:
				if ( mode == ViewMode.Detial ) {
					setMode(ViewMode.List);
					pauseVideos();
				}
				else
					super.onBackPressed();
				break;
	
			case R.id.btn_share:
				shareMedia();
				break;
	
			case R.id.btn_trash:
				// Disabled before the dialog opens so repeated taps cannot open more dialogs; the
				// dialog's buttons decide when it is enabled again.
				trashButton.setEnabled(false);
				confirmDelete();
				break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// A grid index is also a pager index, because both adapters read the same MediaItem order.
		setCurrentPage(position);
		updatePageNumber(position + 1);
		detailOpened = true;
		setMode(ViewMode.Detial);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateGridLayout();
		showPage(position);
	}
	
	@Override
	public void onItemsAdded(List<MediaItem> newItems) {
		refreshContent();
		
		runOnUiThread(new Runnable() {
			public void run() {
				trashButton.setEnabled(true);
				setCurrentPage(position);
				showPage(position);
			}							    								    		
		});
	}	
	
	private void refreshContent() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Both adapters are notified before restorePage, so the pager already has the
					// new count when the page is restored.
					gridAdapter.notifyDataSetChanged();
					pagerAdapter.notifyDataSetChanged();
					restorePage();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}							    								    		
		});
	}

	@Override
	public void onLoadStarted() {
		refreshContent();
		refreshPending = true;
	}

	@Override
	public void onFolderChanged( MediaItem.MediaListener.FolderType folderType) {
	}

	@Override
	public void onCountKnown(int count) {
		refreshContent();
		refreshPending = true;
	}

	@Override
	public void onItemsLoaded(List<MediaItem> items) {
		refreshContent();
	}

	@Override
	public void onLoadFinished() {
		refreshPending = false;
		refreshContent();
		if (contentReady == true) {
			contentReady = false;
		}	
	}	
	
	/**
	 * Fits the item to the screen's shorter side and centers it along the longer side. On a
	 * 1920x1080 screen, if mapHeightToWidth(1080) returns 1440, then posY is 0, sizeH is 1080,
	 * posX is (1920 - 1440) / 2 = 240 and sizeW is 240 + 1440 = 1680.
	 */
	private void centerMedia(CaptureItem captureItem) {
		if (screenWidth > screenHeight) {
			captureItem.posY = 0;
			captureItem.sizeH = screenHeight;
			int width = captureItem.mapHeightToWidth(screenHeight);
			captureItem.posX = (screenWidth - width) / 2;
			captureItem.sizeW = captureItem.posX + width;
		} else {
			captureItem.posX = 0;
			captureItem.sizeW = screenWidth;
			int height = captureItem.mapWidthToHeight(screenWidth);
			captureItem.posY = (screenHeight - height) / 2;
			captureItem.sizeH = captureItem.posY + height;
		}
	}
	
	private boolean initialScroll = true;
	
	/**
	 * Joins the 1-based page number, the "of" string resource and the store's count with single
	 * spaces.
	 */
	private void updatePageNumber( int pg ) {
		String of = getResources().getString(R.string.of);
		pageNumberText.setText( pg + " " + of + " " + MediaItem.getCount() );		
	}

	public void hidePanels() {
		topPanel.setVisibility(View.GONE);
		bottomPanel.setVisibility(View.GONE);		
	}

	public void showPanels() {
		topPanel.setVisibility(View.VISIBLE);
		bottomPanel.setVisibility(View.VISIBLE);		
	}

	/**
	 * The choice depends only on the top panel, and the bottom panel is set to match.
	 */
	public void togglePanels() {
		if (topPanel.getVisibility() == View.VISIBLE) {
			topPanel.setVisibility(View.GONE);
			bottomPanel.setVisibility(View.GONE);		
		} else {
			topPanel.setVisibility(View.VISIBLE);
			bottomPanel.setVisibility(View.VISIBLE);		
		}
	}

	/**
	 * Builds a new CaptureItem on each getItem call and uses the position itself as the item id.
	 */
	private class GridAdapter extends BaseAdapter {

		public GridAdapter() {
		}
		
		@Override
		public int getCount() {
			return MediaItem.getCount();
		}
		
		@Override
		public Object getItem(int position) {
			MediaItem item = MediaItem.getItem(position);
			CaptureItem.MediaType type = (item instanceof ThermalImage) ? CaptureItem.MediaType.Image : CaptureItem.MediaType.Video;
    		return new CaptureItem(ImageViewerActivity.this, type, item.getId(), item);	    	
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			// Inflate the view if necessary
			if (view == null) {
				view = inflater.inflate(R.layout.image_viewer_grid_item, null);
			}
			
			// Update the thumbnail
			ImageView thumbnailImageView = (ImageView) view.findViewById(R.id.img_thumbnail);
			thumbnailImageView.setImageBitmap( ((CaptureItem)getItem(position)).thumbnail );
			// thumbnailSize comes from updateGridLayout, so every cell follows the current column
			// width.
			thumbnailImageView.getLayoutParams().width = thumbnailSize;
			thumbnailImageView.getLayoutParams().height = thumbnailSize;

			// Update the marker for a movie
			ImageView videoMarkerImageView = (ImageView) view.findViewById(R.id.img_video_mark);
			ImageView thermalPlusMarkerImageView = (ImageView) view.findViewById(R.id.img_thermal_plus_mark);
			CaptureItem item = (CaptureItem)getItem(position);
			// Both markers are hidden first because a recycled view may still show the previous
			// item's markers.
			videoMarkerImageView.setVisibility(View.GONE);
			thermalPlusMarkerImageView.setVisibility(View.GONE);
			if (item.type == CaptureItem.MediaType.Video)
				videoMarkerImageView.setVisibility(View.VISIBLE);
			if (item.getSource().isThermalPlus())
				thermalPlusMarkerImageView.setVisibility(View.VISIBLE);

			return view;
		}
		
	}

	/**
	 * Each page fragment receives the type, video URI, index and position in its arguments instead
	 * of the item itself.
	 */
	private class PageAdapter extends FragmentStatePagerAdapter {

		public PageAdapter (FragmentManager fragmentManager) {
			super (fragmentManager);
		}
		
		@Override
		public int getCount() {
			return MediaItem.getCount();
		}

		@Override
		public Fragment getItem(int position) {
			
			Fragment slideFragment = new ImageSlideFragment ();
			
			Bundle bundle = new Bundle();

			MediaItem item = MediaItem.getItem(position);
			CaptureItem.MediaType type = (item instanceof ThermalImage) ? CaptureItem.MediaType.Image : CaptureItem.MediaType.Video;
    		CaptureItem capItem = new CaptureItem(ImageViewerActivity.this, type, item.getId(), item);	    	
			
			bundle.putSerializable("type", capItem.type);
			bundle.putParcelable("uri", capItem.videoUri);
			bundle.putInt("id", capItem.index);
			bundle.putInt("position", position);
			slideFragment.setArguments(bundle);
			return slideFragment;
		}
		
		@Override
		public int getItemPosition(Object object) {
		    // POSITION_NONE makes the pager discard and rebuild its pages on each
		    // notifyDataSetChanged, so the pages follow inserts and deletes that shift positions.
		    return POSITION_NONE;
		}
	}

}
