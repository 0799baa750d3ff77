/*
 * Shows one page of a media viewer: either a thermal still image, or a video with a play button
 * and a MediaController. onCreateView reads the media type, URI and position from the arguments,
 * loads the item by position and builds the matching views. Taps on the page toggle the host
 * activity's panels or, while a video plays, the playback controls. The activity is told when
 * playback starts, pauses or completes so it can hide or show its panels, and the video view is
 * added to it on create and removed on destroy.
 */
package com.midelin.SeekThermal;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;

import com.midelin.Dalnolor.MediaItem;
import com.midelin.Dalnolor.ThermalImage;
import com.midelin.Dalnolor.VideoFileStream;

import ui.BaseFragment;

import java.lang.ref.WeakReference;

public class ImageSlideFragment extends BaseFragment implements View.OnClickListener,
        MediaPlayer.OnCompletionListener, ControllerVideoView.PlayPauseListener {

    /**
     * Set only on video pages, like the controller and the video view.
     */
    private ImageButton playButton;
    private CaptureItem.MediaType type;
    private Uri uri;
    private MediaController mediaController;
    private MediaItem media;
    private ImageViewerActivity activity;
    /**
     * Index used to load the media item; also stored as the page view's tag.
     */
    private int position;
    private ControllerVideoView videoView;
    /**
     * Used to hide the controls 100 ms after a pause.
     */
    private Handler handler;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Releases a thermal image before the view goes; the video view is removed from the activity
     * on every page, and on image pages it is null.
     */
    @Override
    public void onDestroyView() {
        if (media != null && media instanceof ThermalImage) {
            ((ThermalImage) media).release();
            media = null;
        }
        ((ImageViewerActivity) getActivity()).removeVideoView(videoView);
        super.onDestroyView();
    }

    private void toggleControls() {
        if (mediaController.isShown()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    @Override
    public void onPlay() {
        playButton.setVisibility(View.GONE);
        activity.hidePanels();
    }

    @Override
    public void onPaused() {
        playButton.setVisibility(View.VISIBLE);
        activity.showPanels();
        // Message 0 tells ControlsHandler to hide the controller after 100 ms.
        handler.sendEmptyMessageDelayed(0, 100);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_play_video:
                // Removing the background drops the thumbnail set in onCreateView, so the playing
                // frames show.
                videoView.setBackground(null);
                videoView.start();
                playButton.setVisibility(View.GONE);
                mediaController.show();
                break;
            // Image pages always toggle the activity's panels; video pages toggle the controller
            // while playing and the panels otherwise.
            case R.id.clickable_area:
                if (type == CaptureItem.MediaType.Image) {
                    activity.togglePanels();
                } else {
                    if (videoView.isPlaying()) {
                        toggleControls();
                    } else {
                        activity.togglePanels();
                    }
                }
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        playButton.setVisibility(View.VISIBLE);
        activity.showPanels();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (ImageViewerActivity) getActivity();
        Bundle args = getArguments();
        if (args != null) {
            type = (CaptureItem.MediaType) args.getSerializable("type");
            uri = args.getParcelable("uri");
            args.getInt("id");
            position = args.getInt("position");
            media = MediaItem.getItem(position);
        }
        ViewGroup page = (ViewGroup) inflater.inflate(R.layout.fragment_image_viewer_slide_page, container, false);
        page.findViewById(R.id.clickable_area).setOnClickListener(this);
        if (type == CaptureItem.MediaType.Image && media instanceof ThermalImage) {
            ImageView img = (ImageView) page.findViewById(R.id.img_viewer);
            // The composite is not set while the activity has a refresh pending, but the view is
            // still made visible.
            if (activity != null && !activity.isRefreshPending()) {
                img.setImageBitmap(((ThermalImage) media).getComposite());
            }
            img.setVisibility(View.VISIBLE);
        } else if (type == CaptureItem.MediaType.Video && media instanceof VideoFileStream) {
            playButton = (ImageButton) page.findViewById(R.id.img_play_video);
            playButton.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(this);
            videoView = (ControllerVideoView) page.findViewById(R.id.video_viewer);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoURI(uri);
            videoView.requestFocus();
            videoView.setOnClickListener(this);
            mediaController = new MediaController(getActivity());
            mediaController.setAnchorView(videoView);

            // The thumbnail stays as the video view's background until the play button is pressed.
            Bitmap bitmap = media.loadThumbnail();
            videoView.setBackground(new BitmapDrawable(getActivity().getResources(), bitmap));

            videoView.setMediaController(mediaController);
            videoView.setOnCompletionListener(this);
            videoView.setPlayPauseListener(this);
            activity.addVideoView(videoView);
        }

        page.setTag(position);
        handler = new ControlsHandler(this);
        return page;
    }

    /**
     * Holds the fragment weakly so a queued message cannot keep a destroyed fragment alive; once
     * the fragment is gone, messages are dropped.
     */
    private static class ControlsHandler extends Handler {

        private final WeakReference<ImageSlideFragment> fragmentRef;

        public ControlsHandler(ImageSlideFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ImageSlideFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // Only message 0 is handled; it hides the fragment's controller.
            if (msg.what == 0) {
                fragment.mediaController.hide();
            }
        }
    }
}
