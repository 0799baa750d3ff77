/*
 * Runs the main thermal camera screen. It holds a home page, a live preview that DeviceManager
 * draws onto a SurfaceView, a mode overlay with the measurement display modes, a color palette
 * gallery and a settings page that slides in. The int `mode` picks the page that is showing and
 * `displayMode` picks the measurement overlay. changeMode and changeDisplayMode are the central
 * switches, and both write to AppPreferences so the choices survive restarts. Camera, media and
 * preview-stream callbacks are moved onto the UI thread with runOnUiThread where the code does so,
 * and three Handlers drive timed work: the recording clock and seek bar fade, a once-a-second info
 * refresh, and double-tap detection. onCreate builds and wires the views, onStart and onResume
 * register listeners, resume the preview and reload preferences, and onPause and onStop undo those
 * steps.
 */
package com.midelin.SeekThermal;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import com.midelin.Dalnolor.MediaItem;
import com.midelin.Dalnolor.PaletteEntry;
import com.midelin.Dalnolor.SeekDevice;
import com.midelin.Dalnolor.DalnolorManager;
import dalnolor.Material;
import dalnolor.ThermographyUnit;
import app.render.ThermalVideoEncoder;
import app.simulation.SimulationMode;
import app.settings.AppPreferences;
import app.settings.CameraListener;
import app.settings.DebugLog;
import app.settings.MainActivityRef;
import app.settings.SettingsActionListener;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * The activity is itself the listener for media events, seek bar changes, number picker values,
 * camera events, preference changes and list scrolling, so each of those callbacks shares the
 * fields declared below.
 */
public class MainActivity extends Activity implements MediaItem.MediaListener,
        SeekBar.OnSeekBarChangeListener, SettingsActionListener,
        NumberPicker.OnValueChangeListener, CameraListener,
        SharedPreferences.OnSharedPreferenceChangeListener, AbsListView
                .OnScrollListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Indexed by the quadrant from DalnolorManager.getOrientationQuadrant(), so only 0 to 3 are
     * valid indices. animateRotation overrides several pairs to keep the on-screen turn short.
     */
    private static final float[] ROTATION_ANGLES = {0.0F, -90.0F, -180.0F, -270.0F};

    /* screen modes */
    private static final int MODE_PREVIEW = 2;
    /**
     * MODE_PREVIEW (photo) and MODE_PREVIEW_VIDEO are the capture modes. Every value below
     * MODE_OVERLAY counts as a capture mode: changeMode stores only those as modeBeforeSettings
     * and as the previous-mode preference, and updateModeUi shows the shutter or record button
     * only for them.
     */
    private static final int MODE_PREVIEW_VIDEO = 3;
    private static final int MODE_OVERLAY = 5;
    private static final int MODE_SETTINGS = 6;
    private static final int MODE_COLOR_PALETTE = 7;

    /* display mode flags */
    private static final int DISPLAY_NORMAL = 0;
    /**
     * Each display flag is passed unchanged to DeviceManager.setDisplayMode and stored with
     * AppPreferences.setDisplayMode. BELOW, EQUAL and ABOVE are the threshold modes and are also
     * stored through AppPreferences.setThresholdMode. updateThresholdModeUi treats the stored
     * values 2 and 4 the same as DISPLAY_HIGH_LOW.
     */
    private static final int DISPLAY_SPOT = 1;
    private static final int DISPLAY_HIGH_LOW = 6;
    private static final int DISPLAY_BELOW = 8;
    private static final int DISPLAY_EQUAL = 16;
    private static final int DISPLAY_ABOVE = 32;
    private static final int DISPLAY_SPAN_LEVEL = 64;
    private static final int DISPLAY_FULL_FRAME = 128;

    /* actions run after the storage permission check */
    private static final int PERMISSION_CAPTURE = 0;
    /**
     * Action codes for checkPermissionAndRun, which maps them to startCapture, toggleRecording or
     * openImageViewer once the storage permissions are granted.
     */
    private static final int PERMISSION_RECORD = 1;
    private static final int PERMISSION_GALLERY = 2;

    private TextView maxTempText;
    private TextView minTempText;
    /**
     * Threshold in the current temperatureUnit. changeUnit converts it when the unit changes, and
     * setThreshold keeps it equal to the stored preference.
     */
    private float thresholdTemperature;

    private CustomizedLongPressButton normalButton;
    private CustomizedLongPressButton spotButton;
    private CustomizedLongPressButton highLowButton;
    private CustomizedLongPressButton aboveButton;
    private CustomizedLongPressButton equalButton;
    private CustomizedLongPressButton belowButton;
    private CustomizedLongPressButton spanLevelButton;
    private CustomizedLongPressButton thermalPlusButton;
    private CustomizedLongPressButton fullFrameButton;
    private View spanLevelLayout;
    private ImageView showSpanLevelButton;
    private SpanLevelView spanLevelView = null;

    /**
     * Filled by bindViews in a fixed order, from normal at index 0 to full frame at index 8.
     * dimModeButtons walks this array but leaves the thermal plus entry alone.
     */
    private final CustomizedLongPressButton[] modeButtons = new
            CustomizedLongPressButton[9];

    private ImageButton shutterButton = null;
    private ImageButton recButton = null;
    private ImageButton switchButton = null;
    private View colorPalettePage = null;
    private View cameraHelpContainer = null;
    private View thermalPlusHelpContainer = null;
    private SurfaceView previewSurface = null;
    private SharedPreferences preferences;
    private ImageView logoImage = null;
    private TextView recTimeText = null;

    private View thresholdSettingContainer;
    private View mainControlPanel;
    private View modeControlContainer = null;
    private View settingsLayout;
    private GestureLayout settingsGestureLayout;
    private View topPanel;
    private View homeScreen;
    private View reminderView;
    private View previewCover;
    /**
     * Replaced in onCreate by the preview_margin_bottom dimension before any layout code reads it.
     * It is the space kept below a 4:3 preview.
     */
    private int previewMarginBottom = 112;
    private View topMaskView = null;
    private View bottomMaskView = null;

    private View primaryOverlay = null;
    private View surfaceOptionContainer;
    private ImageButton communityButton;
    /**
     * Starts at 0, which matches no MODE_ constant, so the first changeMode call always counts as
     * a change and runs the capture-mode bookkeeping.
     */
    private int mode = 0;
    /**
     * Last capture mode (below MODE_OVERLAY). Closing the settings, overlay or palette page
     * returns to it.
     */
    private int modeBeforeSettings = 0;

    private TextView surfaceOptionText;
    private List<Material> emissivityOptions;

    /**
     * Threshold mode read from preferences just before a threshold mode is entered.
     * showColorPalette uses it, together with savedDisplayMode, to choose the non-threshold mode
     * to restore.
     */
    private int displayModeBeforeThreshold = DISPLAY_ABOVE;

    private boolean recording = false;
    /**
     * Set in onStop. onRestart finishes the activity when a camera was added at that point but is
     * gone on return.
     */
    private boolean cameraAddedAtStop = false;

    /**
     * Start time of the current recording in wall-clock milliseconds, or -1 when nothing is
     * recording.
     */
    private long recordStartTime = -1L;
    /**
     * Last orientation quadrant (0 to 3) applied to the controls. It is the "from" index into
     * ROTATION_ANGLES.
     */
    private int rotation = 0;

    /**
     * Either a stored preference code or a ratio label. The layout code treats "1" or the
     * ratio_4_3 string as 4:3, and "0" or the ratio_16_9 string as 16:9.
     */
    private String aspectRatio;
    /**
     * Non-null from the start of a photo capture until its result reaches the UI thread.
     */
    private Thread captureThread = null;

    /**
     * These start at opposite float extremes as "not set" markers. changeUnit replaces them with
     * the range for the chosen unit and skips clamping while they still hold the markers.
     */
    private float minTemperature = Float.MAX_VALUE;
    private float maxTemperature = -Float.MAX_VALUE;
    private String temperatureUnit;

    /**
     * baseScale is the preview scale where the last pinch step ended, and scale is the current
     * preview scale, kept between 1 and 2. lutScale is the visible-image zoom used in align mode,
     * kept between 1 and 4.
     */
    private float baseScale = 1.0f;
    private float scale = 1.0f;
    private float lutScale = 1.0f;
    private GestureLayout gestureLayout = null;

    /**
     * Defaults only. onCreate and applyAspectRatio overwrite both from the display size before
     * updatePreviewLayout uses them.
     */
    private int viewWidth = 360;
    private int viewHeight = 640;

    private SeekBar scaleSeekBar = null;

    ThresholdGallery thresholdGallery;
    ThresholdAdapter thresholdAdapter;

    private boolean hasScrolled;

    private LutGallery lutGallery;
    private LutAdapter lutAdapter;
    private DeviceManager deviceManager;
    /**
     * Mirrors the thermal plus preference. It changes only through enableThermalPlus, and the
     * mixer view, switch button and double-tap alignment all depend on it.
     */
    private boolean thermalPlusOn;
    private boolean alignMode = false;
    private ProgressDialog progressDialog;
    /**
     * Set when a pinch begins. The next click on the gesture layout or the mixer view clears it
     * and is otherwise ignored, so lifting the fingers after a pinch does not count as a tap.
     */
    private boolean isScaling = false;
    private MixerView mixerView;
    private OrientationEventListener orientationListener;


    /**
     * Aliases for View.VISIBLE and View.GONE, used in place of the View constants in a few
     * visibility calls.
     */
    private static class VisibilityConstants {
        public static int visibleVisibility = View.VISIBLE;
        public static int goneVisibility = View.GONE;
    }

    /**
     * Tags set on the six home screen tiles by setupHomeScreen and read back by onHomeItemClick.
     */
    enum HomeItem {
        CAMERA, GALLERY, WILD, NEWS, INTRO, PRODUCTS
    }

    /**
     * Tags for the five navigation buttons, in the same order as navButtons indices 0 to 4.
     */
    enum NavTab {
        HOME, GALLERY, MODE_OVERLAY, LUT, SETTINGS
    }

    private ImageView navHomeBar;
    private ImageView navGalleryBar;
    private ImageView navModeBar;
    private ImageView navLutBar;
    private ImageView navSettingsBar;
    private ContentObserver contentObserver;
    /**
     * Message 0 on this handler applies the threshold. The gallery selection listener reschedules
     * it each time, so only the value that stays selected for 300 ms is sent to the device.
     */
    private final Handler thresholdHandler = new Handler(this::handleThresholdMessage);
    /**
     * Display mode saved when the palette page opens. changeMode re-enters the matching threshold
     * mode from it when the overlay page comes back.
     */
    private int savedDisplayMode = 0;
    /**
     * Created on first use in startInfoHandler and kept for the life of the activity.
     */
    private InfoHandler infoHandler = null;

    private int displayMode;
    /**
     * Set by stopInfoHandler. InfoHandler checks it so a tick that is already queued neither does
     * work nor schedules another one.
     */
    private boolean infoPaused = false;
    private final Handler recordingHandler = new RecordingHandler(this);

    private final ImageView[] navButtons = new ImageView[5];
    private ImageView modeNavButton = null;

    /**
     * previousTab is the tab that last finished showing, and navigateTo compares against it to
     * decide whether a tab press opens a page or closes it. requestedTab is set at the start of
     * each show method, and setSpanLevelVisible reads it.
     */
    private NavTab previousTab = NavTab.HOME;
    private NavTab requestedTab;
    /**
     * Asks for the span and level panel visibility to be worked out again. changeMode,
     * showCameraScreen and updateDisplayModeButtons clear it once they have acted on it.
     */
    private boolean resetDisplayPending = false;

    /* RecordingHandler messages */
    private static final int MSG_UPDATE_RECORD_TIME = 500;
    /**
     * Message codes for RecordingHandler: advance the recording clock, fade the scale seek bar,
     * and reload the latest thumbnail.
     */
    private static final int MSG_UPDATE_SCALE_SEEKBAR = 501;
    private static final int MSG_SCHEDULE_STATUS_UPDATE = 503;
    /**
     * State for detectDoubleClick. lastClickTime is the time of the first tap and clickCount is
     * the number of taps seen since then.
     */
    private long lastClickTime = 0L;
    private int clickCount = 0;
    private final Handler doubleClickHandler = new DoubleClickHandler(this);

    /**
     * setNavSelected hides every underline bar on each call, so after this loop every button is at
     * half alpha and no bar is shown.
     */
    private void hideAllNavHighlights() {
        for (ImageView tv : navButtons) {
            setNavSelected(tv, false);
        }
    }

    /**
     * Highlights only the home tab, the mode tab (while the overlay page is shown) or the palette
     * tab (while the palette page is shown). The gallery and settings tabs are left dimmed.
     */
    private void updateNavHighlight() {
        hideAllNavHighlights();

        switch (previousTab) {
            case HOME:
                setNavSelected(navButtons[0], true);
                break;
            case MODE_OVERLAY:
                if (mode == MODE_OVERLAY) {
                    setNavSelected(navButtons[2], true);
                }
                break;
            case LUT:
                if (mode == MODE_COLOR_PALETTE || colorPalettePage
                        .getVisibility() == View.VISIBLE) {
                    setNavSelected(navButtons[3], true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is cleared before leaving, so the onboarding pages run only on the first
        // launch.
        if (AppPreferences.isFirstTimeLaunch(MainActivity.this)) {
            AppPreferences.setFirstTimeLaunch(MainActivity.this, false);
            // The onboarding pages end by starting this screen again.
            startActivity(new Intent(this, OnBoardingActivity.class));
            finish();
            return;
        }
        // Set by the sign-up and sign-in screens while the account's e-mail is unverified.
        if (getIntent().getBooleanExtra("showEmailVerification", false)) {
            startActivity(new Intent(this, ResendEmailActivity.class));
        }

        // The stored threshold is in the stored unit, so changeUnit converts from that one.
        temperatureUnit = AppPreferences.getUnits(MainActivity.this);
        // Second entry of the aspect ratio values array. It is used until applyAspectRatio stores
        // the value read from preferences.
        aspectRatio = getResources().getStringArray(R.array.display_aspect_ratio_values_array)[1];
        progressDialog = null;

        // The manager gets the application context. The activity registers for frame and
        // preview-stream callbacks, and onDestroy removes that registration before releasing the
        // manager.
        deviceManager = new DeviceManager(getApplicationContext());
        DeviceManager.addFrameListener(this);
        setContentView(R.layout.activity_main);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final Resources resources = getResources();
        mainControlPanel = findViewById(R.id.main_control_panel);
        previewSurface = findViewById(R.id.camera_preview_texture);
        previewSurface.setVisibility(View.VISIBLE);
        // Full display size in pixels. The surface list height and the preview area are both
        // derived from it.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // Binds the temperature labels, the nine display mode buttons and the span and level
        // panel. setupViews calls bindViews again later.
        bindViews();

        reminderView = findViewById(R.id.reminder);
        reminderView.setVisibility(View.GONE);
        previewCover = findViewById(R.id.preview_cover);
        logoImage = findViewById(R.id.img_logo);
        recTimeText = findViewById(R.id.text_rec_time);

        previewMarginBottom = resources.getDimensionPixelOffset(R
                .dimen.preview_margin_bottom);

        homeScreen = findViewById(R.id.home_screen);
        settingsLayout = findViewById(R.id.settings_layout);

        topPanel = findViewById(R.id.main_view_top_panel);

        communityButton = findViewById(R.id.btn_seekThermal_community);
        communityButton.setOnClickListener(v -> openCommunityUrl(getString(R.string.seek_in_the_wild_url)));

        modeControlContainer = findViewById(R.id.mode_control_container);
        //shutter button
        shutterButton = findViewById(R.id.btn_shutter);
        //video record button
        recButton = findViewById(R.id.btn_rec);
        //switch between shutter and video record
        switchButton = findViewById(R.id.btn_switch);
        colorPalettePage = findViewById(R.id.color_palette_page);
        cameraHelpContainer = findViewById(R.id.camera_help_container);
        cameraHelpContainer.setOnClickListener(v -> onCameraHelpClick(v));
        thermalPlusHelpContainer = findViewById(R.id
                .thermal_plus_help_container);
        thermalPlusHelpContainer.setOnClickListener(v -> onThermalPlusHelpClick(v));
        findViewById(R.id.btn_settings_close).setOnClickListener(v ->
                onSettingsCloseClick(v));
        surfaceOptionText = findViewById(R.id.text_surface_option);
        // Tapping the emissivity label opens the material list, and tapping the container around
        // the list closes it again through onSurfaceOptionClick.
        surfaceOptionText.setOnClickListener(v -> surfaceOptionContainer.setVisibility(View.VISIBLE));
        surfaceOptionContainer = findViewById(R.id.surface_option_container);
        surfaceOptionContainer.setOnClickListener(v -> onSurfaceOptionClick(v));

        ListView surfaceOptionList = findViewById(R.id.list_surface_options);
        // The list order is the adapter position, so onEmissivitySelected looks up the chosen
        // material by the clicked position.
        emissivityOptions = Material.getAll();
        SurfaceAdapter surfaceAdapter = new SurfaceAdapter(MainActivity.this,
                emissivityOptions);
        surfaceOptionList.setAdapter(surfaceAdapter);

        surfaceOptionList.setOnItemClickListener((parent, view, position, id) ->
                onEmissivitySelected(parent, view, position, id));
        ViewGroup.LayoutParams layoutParams = surfaceOptionList
                .getLayoutParams();
        // The list is as tall as the screen minus the dialog's top and bottom margins. For
        // example, a 1920-pixel screen with 200 and 160 pixel margins gives a 1560-pixel list.
        layoutParams.height = size.y - resources.getDimensionPixelOffset(R
                .dimen.surface_option_dialog_margin_bottom)
                - resources.getDimensionPixelOffset(R.dimen
                .surface_option_dialog_margin_top);
        int dialHeaderHeight = getResources().getDimensionPixelOffset(R.dimen
                .dial_header_height);
        int dialFooterHeight = getResources().getDimensionPixelOffset(R.dimen
                .dial_footer_height);
        View dialHeaderView = new View(MainActivity.this);
        dialHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup
                .LayoutParams.MATCH_PARENT, dialHeaderHeight));
        View dialFooterView = new View(MainActivity.this);
        dialFooterView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup
                .LayoutParams.MATCH_PARENT, dialFooterHeight));
        topMaskView = findViewById(R.id.preview_img_top_mask);
        bottomMaskView = findViewById(R.id.preview_img_bottom_mask);
        scaleSeekBar = findViewById(R.id.seekbar_image_scale);
        // A maximum of 100 maps the bar onto preview scales 1.0 to 2.0 through progressToScale,
        // for example progress 50 gives 1.5.
        scaleSeekBar.setOnSeekBarChangeListener(this);
        scaleSeekBar.setMax(100);
        shutterButton.setOnClickListener(v -> onShutterClick(v));
        recButton.setOnClickListener(v -> onRecClick(v));
        switchButton.setOnClickListener(v -> onSwitchClick(v));
        primaryOverlay = findViewById(R.id.layout_primary_overlay);
        lutGallery = findViewById(R.id.galley_lut);
        lutAdapter = new LutAdapter(this);

        lutGallery.setSpacing(getResources().getDimensionPixelSize(R.dimen
                .lut_preview_spacing));
        // LutAdapter receives the selection, touch and late finger-up events. With callbacks
        // during fling turned off, the gallery reports a selection only once a fling has stopped.
        lutGallery.setOnItemSelectedListener(lutAdapter);
        lutGallery.setOnTouchListener(lutAdapter);
        lutGallery.setOnLateUpListener(lutAdapter);
        lutGallery.setCallbackDuringFling(false);
        // PIP window properties
        mixerView = findViewById(R.id.mixer_view);
        gestureLayout = findViewById(R.id.layout_gesture);
        settingsGestureLayout = findViewById(R.id.layout_setting_gesture);
        // On the settings page, only a leftward horizontal fling acts, and it closes the page (see
        // SettingsFlingListener).
        settingsGestureLayout.setGestureDetector(new GestureDetector(this,
                new SettingsFlingListener()));
        // The same scale and fling detectors are given to both the gesture layout and the mixer
        // view, so pinches and swipes behave the same over either view.
        final ScaleGestureDetector scaleGestureDetector = new
                ScaleGestureDetector
                (this, new ScaleListener());
        gestureLayout.setScaleGestureDetector(scaleGestureDetector);
        final GestureDetector flingDetector = new GestureDetector(this, new
                MainFlingListener());
        gestureLayout.setGestureDetector(flingDetector);
        gestureLayout.setOnClickListener(v -> onGestureLayoutClick(v));
        gestureLayout.setDoubleTappedListener(new MainActivityRef(this));
        mixerView.setGestureDetectors(scaleGestureDetector, flingDetector,
                this);
        mixerView.setOnClickListener(v -> onMixerClick(v));

        // A 4:3 preview area leaves room for the bottom margin and the top panel. Any other ratio
        // fills everything below the top panel.
        if (aspectRatio.equals("1") ||
                TextUtils.equals(aspectRatio, getString(R.string
                        .ratio_4_3))) {
            viewWidth = size.x;
            viewHeight = size.y - previewMarginBottom - resources
                    .getDimensionPixelOffset(R.dimen
                            .main_view_top_panel_height);
        } else {
            viewWidth = size.x;
            viewHeight = size.y - resources.getDimensionPixelOffset(R.dimen
                    .main_view_top_panel_height);
        }
        logoImage.setVisibility(View.GONE);


        // Clearing both help flags makes the camera help and thermal plus help overlays appear
        // again, because showCameraScreen and toggleThermalPlus show them while their flags are
        // false.
        if (AppPreferences.isResetHelp(MainActivity.this)) {
            AppPreferences.setCameraHelp(MainActivity.this, false);
            AppPreferences.setThermalPlusHelp(MainActivity.this, false);
            AppPreferences.setResetHelp(MainActivity.this, false);
        }


        // setupViews must run first because changeMode and restoreSettings use the navigation
        // buttons, threshold gallery and mode buttons it binds. The orientation listener is
        // created here but only enabled by syncAutoRotate in onResume.
        setupViews();
        changeMode(AppPreferences.getPreviousMode(MainActivity.this));
        restoreSettings();
        refreshPreviewLayout();
        reminderView.setVisibility(View.GONE);
        setupOrientationListener();
        // Watches the system auto-rotate setting. onResume registers it for ACCELEROMETER_ROTATION
        // and onPause unregisters it, and each change re-runs syncAutoRotate.
        contentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                syncAutoRotate();
            }

            @Override
            public boolean deliverSelfNotifications() {
                return true;
            }
        };
        logDeviceInfo();
        refreshSpanLevelButton();
        // The settings page starts hidden. changeMode(MODE_SETTINGS) slides it in later.
        settingsGestureLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // deviceManager is still null when onCreate finished early on first launch. In that case
        // the frame listener was never added and there is nothing to release.
        super.onDestroy();
        if (deviceManager != null) {
            DeviceManager.removeFrameListener(this);
            deviceManager.release();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Either volume key acts as the shutter. In photo mode it captures and in video mode it
        // starts or stops recording. The key is consumed in every mode, so it never changes the
        // volume on this screen. Back closes an open settings page and otherwise falls through to
        // onBackPressed.
        DebugLog.debug(TAG, "#onKeyDown: " + keyCode + " mMode:" + mode +
                ", " + "mModeBeforeSettings:" + modeBeforeSettings);
        // handle event from physical shutter keypress mode
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (mode == MODE_PREVIEW) {
                checkPermissionAndRun("android.permission.WRITE_EXTERNAL_STORAGE", PERMISSION_CAPTURE);
            } else if (mode == MODE_PREVIEW_VIDEO) {
                checkPermissionAndRun("android.permission.WRITE_EXTERNAL_STORAGE", PERMISSION_RECORD);
            }
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK) {
            View v = settingsGestureLayout;
            if (v.getVisibility() == View.VISIBLE) {
                hideSettingsPageIfNeeded();
                return true;
            }
        }


        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the app only from the home screen with settings closed. Otherwise it steps
        // back once: palette or overlay page to preview, then out of align mode, then to the home
        // screen. Any exception along the way falls back to the default back behavior.
        if (homeScreen.getVisibility() == View.VISIBLE
                && settingsGestureLayout.getVisibility() != View.VISIBLE) {
            finish();
            return;
        }
        try {
            if (mode == MODE_COLOR_PALETTE) {
                changeMode(MODE_PREVIEW);
            } else if (primaryOverlay.getVisibility() == View.VISIBLE) {
                changeMode(MODE_PREVIEW);
            } else if (isAlignMode()) {
                setAlignMode(false);
            } else {
                showHomeScreen();
            }
        } catch (Exception e) {
            e.printStackTrace();
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (preferences !=null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        if (deviceManager != null) {
            deviceManager.pausePreview();
        }
        getContentResolver().unregisterContentObserver(contentObserver);
        orientationListener.disable();
    }

    @Override
    protected void onRestart() {
        // Finishes when the camera present at onStop has since been removed. The media listener is
        // added again in either case.
        if (cameraAddedAtStop && !DeviceManager.isDeviceAdded()) {
            finish();
        }
        MediaItem.addListener(this, this);
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From API 23 a denied camera permission sends the user back to SplashActivity. The
        // activity then finishes and skips the rest of resume.
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permission = {"android.permission.CAMERA"};
            if (checkSelfPermission(permission[0]) == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, "Please grant the camera permission in order to " +
                        "use the Acme Vision app", Toast.LENGTH_LONG).show();
                startActivity(new Intent(MainActivity.this, SplashActivity.class));
                finish();
                return;
            }
        }

        // The thumbnail reload runs one second later. Align mode is always switched off on resume.
        // The observer is registered before syncAutoRotate so later setting changes are also
        // caught.
        scheduleStatusUpdate();
        setAlignMode(false);
        getContentResolver().registerContentObserver(Settings.System.getUriFor
                (Settings
                .System.ACCELEROMETER_ROTATION), false, contentObserver);
        syncAutoRotate();


        if (deviceManager != null) {
            deviceManager.resumePreview();
        }
        loadSecondarySettings();
        refreshPreviewLayout();

        // With no camera only the thermal plus button is disabled. With a camera the preview
        // surface is shown and the logo hidden.
        if (!DeviceManager.isDeviceAdded()) {
            setCaptureEnabled(false);
        } else {
            previewSurface.setVisibility(View.VISIBLE);
            logoImage.setVisibility(View.GONE);
        }

        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }

        if (DeviceManager.isDeviceAdded()) {
            // Posted so showCameraScreen runs after onResume has returned, with the preferences
            // listener already registered.
            recordingHandler.post(this::showCameraScreen);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        MediaItem.addListener(this, this);
        DeviceManager.addListener(this);
        trackSession("Start");
        startInfoHandler();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A recording in progress is stopped before the listeners are removed. Whether a camera is
        // added is saved for onRestart.
        if (recording) {
            stopRecording();
        }
        MediaItem.removeListener(this);
        DeviceManager.removeListener(this);
        cameraAddedAtStop = DeviceManager.isDeviceAdded();
        trackSession("Stop");
        stopInfoHandler();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (!hasScrolled) {
            hasScrolled = true;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (sharedPreferences != null && key != null) {
            if (key.equals("temperature")) {
                return;
            }
            // keys changed while aligning, and the keys this screen stores itself, are not reloaded
            String[] ignoredKeys = {"vis_offset_x_key", "vis_offset_y_key", "vis_zoom_key", "vis_align_default",
                    "color_palette", "display_mode", "threshold_mode_key", "thermal_plus_on_off", "surface_option",
                    "previous_mode", "camera_help_key", "thermal_plus_help_key"};
            for (int i = 0; i < ignoredKeys.length; i++) {
                if (ignoredKeys[i].equals(key)) {
                    return;
                }
            }
        }
        loadSecondarySettings();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        String unit = "K";
        if (TextUtils.equals(temperatureUnit, "0")
                || TextUtils.equals(temperatureUnit, getString(R.string.fahrenheit))) {
            unit = "F";
        } else if (TextUtils.equals(temperatureUnit, "1")
                || TextUtils.equals(temperatureUnit, getString(R.string.celsius))) {
            unit = "C";
        }
        trackEvent("Thermography", "ThresholdValue", "ThreshTemperature(" + unit + "):", newVal);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    /**
     * A click that ends a pinch is swallowed once. Outside the capture modes with the threshold
     * panel hidden, the tap returns to the last capture mode. The overlay and palette branch below
     * is reached only while the threshold panel is visible.
     */
    private void onGestureLayoutClick(View v) {
        DebugLog.debug(TAG, "mGestureLayout.onClick");
        if (isScaling) {
            DebugLog.debug(TAG, "mGestureLayout.onClick, ignore! " +
                    "scaling...");
            isScaling = false;
            return;
        }
        resetDisplayPending = true;
        // go back to preview mode when tap main view
        if (mode != MODE_PREVIEW && mode != MODE_PREVIEW_VIDEO
                && thresholdSettingContainer.getVisibility() != View.VISIBLE) {
            changeMode(modeBeforeSettings);
        } else if (mode == MODE_OVERLAY || mode == MODE_COLOR_PALETTE) {
            resetDisplayPending = true;
            showCameraScreen();
        }
    }

    /**
     * The stream's fixed level follows align mode.
     */
    private void setAlignMode(boolean enable) {
        alignMode = enable;
        if (deviceManager != null) {
            DeviceManager.setLevelFixed(enable);
        }

        if (mixerView != null) {
            mixerView.setAlignModeEnabled(alignMode);
        }
    }

    /**
     * Reads the palette bitmap as a 256-entry color column. The under and over colors are 0 unless
     * the over/under color preference is on, and they are sent to both the device and the span
     * view. When the scene's min and max are known, the span bounds, the labels and the panel are
     * updated.
     */
    private void initTemperatureGradient() {
        int[] lut = new int[256];
        if (DeviceManager.getLutBitmap() == null) {
            return;
        }
        DebugLog.debug(TAG, "setupMinMaxGradient()");
        Bitmap lutImage = DeviceManager.getLutBitmap();
        if (lutImage != null) {
            // getPixels with stride 1 and a region 1 pixel wide by 256 high copies the first
            // column, one pixel per array entry, so the bitmap must be at least 256 pixels tall.
            lutImage.getPixels(lut, 0, 1, 0, 0, 1, 256);
        }
        int under = 0;
        int text = 0;
        if (AppPreferences.isOverUnderColorEnabled(this)) {
            under = DeviceManager.getLutUnderColor();
            text = DeviceManager.getLutTextColor();
        }

        DeviceManager.setLowColor(under);
        DeviceManager.setHighColor(text);
        spanLevelView.setGradientColors(lut, under, text);
        DeviceManager.MinMaxTemp temp = DeviceManager.getMinMaxTemp();
        if (temp != null) {
            spanLevelView.setTempMax(temp.max);
            spanLevelView.setTempMin(temp.min);
            updateTempLabels(temp.max, temp.min);
            setSpanLevelVisible(true, true);
            spanLevelView.updateValues();
            spanLevelView.invalidate();
        }
    }

    /**
     * here handles the REC button callback
     */
    private void toggleRecording() {
        if (recording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    /**
     * Runs on the UI thread once the preview stream is registered. It applies the stored settings
     * to the newly streaming device, enables the controls and refreshes the span button. When the
     * device already has min and max values, it sets the over/under colors and redraws the span
     * view.
     */
    private void onPreviewStarted() {
        logoImage.setVisibility(View.GONE);
        restoreSettings();
        loadSecondarySettings();
        setCaptureEnabled(true);
        previewCover.setBackgroundResource(R.drawable.bk_20);
        refreshSpanLevelButton();

        if (DeviceManager.isReady() && DeviceManager.getMinMaxTemp() !=
                null) {
            int under = DeviceManager.getLutUnderColor();
            int text = DeviceManager.getLutTextColor();
            DeviceManager.setLowColor(under);
            DeviceManager.setHighColor(text);
            spanLevelView.updateValues();
            spanLevelView.invalidate();
        }
    }

    /**
     * Each mode button shares one click handler, onModeButtonClick, which dispatches on the view
     * id. The thermal plus button's alpha follows thermalPlusOn rather than the dimming applied to
     * the others.
     */
    private void bindViews() {
        maxTempText = findViewById(R.id.text_max_temp);
        minTempText = findViewById(R.id.text_min_temp);
        normalButton = findViewById(R.id.btn_normal);
        modeButtons[0] = normalButton;
        spotButton = findViewById(R.id.btn_spot);
        modeButtons[1] = spotButton;
        highLowButton = findViewById(R.id.btn_high_low);
        modeButtons[2] = highLowButton;
        aboveButton = findViewById(R.id.btn_threshold_above);
        modeButtons[3] = aboveButton;
        equalButton = findViewById(R.id.btn_threshold_equal);
        modeButtons[4] = equalButton;
        belowButton = findViewById(R.id.btn_threshold_below);
        modeButtons[5] = belowButton;
        spanLevelButton = findViewById(R.id.btn_span_level);
        modeButtons[6] = spanLevelButton;
        thermalPlusButton = findViewById(R.id.btn_overlay_thermal_plus);
        modeButtons[7] = thermalPlusButton;
        fullFrameButton = findViewById(R.id.btn_full_frame);
        modeButtons[8] = fullFrameButton;
        for(CustomizedLongPressButton button : modeButtons)
            button.setOnClickListener(this::onModeButtonClick);
        dimModeButtons();
        if (thermalPlusOn) {
            thermalPlusButton.setAlpha(1f);
        } else {
            thermalPlusButton.setAlpha(0.5f);
        }
        spanLevelLayout = findViewById(R.id.span_level_layout);
        showSpanLevelButton = findViewById(R.id.btn_show_span_level);
        showSpanLevelButton.setVisibility(View.GONE);
        showSpanLevelButton.setOnClickListener(v ->
                onShowSpanLevelClick(v));

        findViewById(R.id.span_level_reset).setOnClickListener(this
                ::onSpanLevelResetClick);
        findViewById(R.id.span_level_apply).setOnClickListener(this
                ::onSpanLevelApplyClick);

        spanLevelView = spanLevelLayout.findViewById(R.id.span_level_seeker);
        // Dragging the span and level handles sends the new over and under setpoints straight to
        // the device through onSpanChanged.
        spanLevelView.setSpanLevelListener((over, under) ->
                onSpanChanged(over, under));
    }

    /**
     * A changed ratio first resets the mixer view's ratios. The preview area is then recalculated
     * from the display size, the device is told the ratio, and the preview is laid out again.
     */
    private void applyAspectRatio(String ratio) {
        if (!TextUtils.equals(ratio, aspectRatio)) {
            mixerView.resetRatios();
        }
        aspectRatio = ratio;

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        Resources resources = getResources();

        if (aspectRatio.equals("1") ||
                TextUtils.equals(aspectRatio, getString(R.string
                        .ratio_4_3))) {
            viewWidth = size.x;
            viewHeight = size.y - previewMarginBottom - resources
                    .getDimensionPixelOffset(R.dimen
                            .main_view_top_panel_height);
        } else {
            viewWidth = size.x;
            viewHeight = size.y - resources.getDimensionPixelOffset(R.dimen
                    .navigation_height);
        }

        DeviceManager.setAspectRatio(getApplicationContext(), ratio);
        updatePreviewLayout();
    }

    /**
     * The tag comes from setupHomeScreen. The gallery tile needs the read-storage permission. The
     * four web tiles start CommunityActivity directly with a URL string resource, without the
     * network check that openCommunityUrl adds.
     */
    private void onHomeItemClick(View v) {
        switch ((HomeItem) v.getTag()) {
            case CAMERA:
                showCameraScreen();
                break;

            case GALLERY:
                checkPermissionAndRun("android.permission.READ_EXTERNAL_STORAGE", PERMISSION_GALLERY);
                break;

            case WILD: {
                Intent intent = new Intent(MainActivity.this, CommunityActivity
                        .class);
                intent.putExtra("url", getString(R.string
                        .seek_in_the_wild_url));
                startActivity(intent);
            }
                break;
            case NEWS: {
                Intent intent = new Intent(MainActivity.this, CommunityActivity
                        .class);
                intent.putExtra("url", getString(R.string
                        .seek_compactxr_url));
                startActivity(intent);
            }
                break;

            case INTRO: {
                Intent intent = new Intent(MainActivity.this, CommunityActivity
                        .class);
                intent.putExtra("url", getString(R.string
                        .quick_look_url));
                startActivity(intent);
            }
                break;

            case PRODUCTS: {
                Intent intent = new Intent(MainActivity.this, CommunityActivity
                        .class);
                intent.putExtra("url", getString(R.string
                        .browse_for_android_url));
                startActivity(intent);
            }
                break;

            default:
                break;
        }
    }

    /**
     * Index 0 is home, 1 gallery, 2 mode, 3 palette and 4 settings, and other methods address the
     * buttons by these indices. modeNavButton is the mode tab, whose icon mirrors the selected
     * display mode button.
     */
    private void setupNavBar() {
        navButtons[0] = (findViewById(R.id.nav_home_btn));
        navHomeBar = (findViewById(R.id.nav_home_btn_bar));
        navButtons[0].setTag(NavTab.HOME);
        navButtons[1] = (findViewById(R.id.nav_gallery_btn));
        navGalleryBar = (findViewById(R.id.nav_gallery_btn_bar));
        navButtons[1].setTag(NavTab.GALLERY);
        navButtons[2] = (findViewById(R.id.nav_mode_btn));
        navModeBar = (findViewById(R.id.nav_mode_btn_bar));
        navButtons[2].setTag(NavTab.MODE_OVERLAY);
        modeNavButton = navButtons[2];

        navButtons[3] = findViewById(R.id.nav_colorpalette_btn);
        navLutBar = (findViewById(R.id.nav_colorpalette_btn_bar));
        navButtons[3].setTag(NavTab.LUT);

        navButtons[4] = findViewById(R.id.nav_settings_btn);
        navSettingsBar = (findViewById(R.id.nav_settings_btn_bar));
        navButtons[4].setTag(NavTab.SETTINGS);

        for (ImageView nav : navButtons) {
            nav.setOnClickListener(this::onNavClick);
            setNavSelected(nav, false);
        }
    }

    /**
     * Dims the mode buttons, sets and stores the new flag, tells the device and refreshes the
     * panels. Leaving a threshold mode for normal, spot or high/low reapplies the stored palette.
     * For example, going from ABOVE to SPOT does, and going from SPAN_LEVEL to NORMAL does not.
     */
    private void changeDisplayMode(int oldFlag, int newFlag) {
        DebugLog.debug(TAG, "#changeDisplayMode:" + newFlag);
        dimModeButtons();
        displayMode = newFlag;
        DeviceManager.setDisplayMode(newFlag);

        updateDisplayModeUi(newFlag);
        AppPreferences.setDisplayMode(MainActivity.this, newFlag);
        if ((oldFlag == DISPLAY_ABOVE || oldFlag == DISPLAY_BELOW ||
                oldFlag == DISPLAY_EQUAL) &&
                (newFlag == DISPLAY_SPOT ||
                        newFlag == DISPLAY_HIGH_LOW ||
                        newFlag == DISPLAY_NORMAL)) {
            applyLutIndex(AppPreferences.getColorPalette(this));
        }
    }

    /**
     * Every mode button first closes the threshold panel and the small span reopen button. After
     * dispatching, the span and level panel is shown only if span level is now the display mode.
     */
    private void onModeButtonClick(View view) {
        thresholdSettingContainer.setVisibility(View.GONE);
        showSpanLevelButton.setVisibility(View.GONE);
        int id = view.getId();
        CustomizedLongPressButton imageButton = (CustomizedLongPressButton)
                view;
        if (imageButton != thermalPlusButton) {// don't change icon when
            // thermal plus button clicked.
            modeNavButton.setImageDrawable(imageButton.getDrawable());
        }
        switch (id) {
            case R.id.btn_full_frame: {
                enterFullFrameMode();
            }
            break;
            //High low mode
            case R.id.btn_high_low:
                enterHighLowMode();
                break;
            //Normal mode
            case R.id.btn_normal:
                enterNormalMode();
                break;
            //Thermal plus mode
            case R.id.btn_overlay_thermal_plus:
                toggleThermalPlus();
                break;

            case R.id.btn_span_level:
                enterSpanLevelMode();
                break;
            //Spot mode
            case R.id.btn_spot:
                enterSpotMode();
                break;
            //Threshold above mode
            case R.id.btn_threshold_above:
                enterAboveMode();
                break;
            //Threshold below mode
            case R.id.btn_threshold_below:
                enterBelowMode();
                break;
            //Threshold equal mode
            case R.id.btn_threshold_equal:
                enterEqualMode();
                break;

            default:
                break;
        }
        setSpanLevelVisible(displayMode == DISPLAY_SPAN_LEVEL, true);
    }

    /**
     * The full frame button is always highlighted. The display mode and the analytics event change
     * only when it is not already full frame.
     */
    private void enterFullFrameMode() {
        dimModeButtons();
        fullFrameButton.setAlpha(1f);
        DebugLog.debug(TAG, "OVERLAY - Full frame, " + displayMode);
        int oldFlag = displayMode;
        if (oldFlag != DISPLAY_FULL_FRAME) {
            changeDisplayMode(oldFlag, DISPLAY_FULL_FRAME);
            trackEvent("Thermography", "SpanLevelTrans",
                    "Enter Full Frame Mode", 1L);
        }
    }

    // hide new camera reminder
    private void hideNewCameraReminder() {
        findViewById(R.id.reminder_new_camera).setVisibility(View.GONE);
    }

    /**
     * Returns to the home screen with capture off and a black cover. The preview SurfaceView is
     * replaced by a new one at the same child index, so the next tryBeginPreview draws onto a new
     * surface. The new view's size is set again the next time updatePreviewLayout runs.
     */
    private void onCameraDetached() {
        trackEvent("Device", "Removed", "Camera " +
                "Detached", 1L);
        stopRecording();

        navigateTo(NavTab.HOME);
        setCaptureEnabled(false);
        previewCover.setBackgroundColor(Color.BLACK);
        DebugLog.debug(TAG, "Preview#reCreateDisplaySurface for Preview");
        ViewGroup parent = (ViewGroup) previewSurface.getParent();
        int idx = parent.indexOfChild(previewSurface);
        parent.removeView(previewSurface);
        previewSurface = new SurfaceView(MainActivity.this);
        parent.addView(previewSurface, idx);
    }

    /**
     * Negative positions are ignored, such as the -1 a gallery reports when nothing is selected.
     * Otherwise the index is stored and then sent to the device.
     */
    private void applyLutIndex(int position) {
        if (position < 0) {
            return;
        }
        AppPreferences.setColorPalette(MainActivity.this, position);
        DeviceManager.setLutIndex(position);
    }

    /**
     * Opens the span and level panel with a fresh gradient and hides the small reopen button.
     */
    private void onShowSpanLevelClick(View v) {
        initTemperatureGradient();
        spanLevelLayout.setVisibility(View.VISIBLE);
        showSpanLevelButton.setVisibility(View.GONE);
        spanLevelView.invalidate();
    }

    /**
     * Every settings item handler returns early while settingsGestureLayout.hasMoved is set, so
     * dragging the page does not also trigger the item under the finger.
     */
    private void setupSettingsItems() {
        settingsLayout.setOnClickListener(this::onSettingsBackgroundClick);
        settingsGestureLayout.findViewById(R.id.settings_preferences)
                .setOnClickListener(v ->
                onPreferencesClick(v));
        settingsGestureLayout.findViewById(R.id.settings_about).setOnClickListener(this
                ::onAboutClick);
        settingsGestureLayout.findViewById(R.id.settings_support).setOnClickListener
                (v -> onSupportClick(v));
        settingsGestureLayout.findViewById(R.id.settings_connecting_camera)
                .setOnClickListener(v -> onConnectingCameraClick(v));
        settingsGestureLayout.findViewById(R.id.settings_viewing_and_editing)
                .setOnClickListener(v -> onViewingEditingClick(v));
        settingsGestureLayout.findViewById(R.id.settings_modes).setOnClickListener(v ->
                onModesClick(v));
        settingsGestureLayout.findViewById(R.id.settings_filters).setOnClickListener
                (v -> onPalettesClick(v));
        settingsGestureLayout.findViewById(R.id.settings_lens_adjustment)
                .setOnClickListener(v -> onLensClick(v));
        settingsGestureLayout.findViewById(R.id.settings_app_tutorial).setOnClickListener
                (v -> onTutorialClick(v));
        settingsGestureLayout.findViewById(R.id.settings_user_manual).setOnClickListener
                (v -> onUserManualClick(v));
        settingsGestureLayout.findViewById(R.id.settings_rate_seek).setOnClickListener(v -> onRateClick
                (v));
        settingsGestureLayout.findViewById(R.id.settings_locate_reseller).setOnClickListener(v ->
                onSellerClick(v));
        settingsGestureLayout.findViewById(R.id.settings_send_feedback).setOnClickListener
                (v -> onFeedbackClick(v));
    }

    /**
     * Mode changes are refused while recording. A new capture mode is remembered, stored and
     * followed by a settings reload. The overlay, palette and settings modes are not remembered.
     * The page visibility, indicators and controls are refreshed even when the mode is unchanged.
     */
    private void changeMode(int mode) {
        if (recording) {
            return;
        }
        if (this.mode != mode) {
            this.mode = mode;
            if (mode < MODE_OVERLAY) {// don't record settings
                // related mode, so skip
                modeBeforeSettings = mode;
                AppPreferences.setPreviousMode(this, mode);
                restoreSettings();
                loadSecondarySettings();
            }

        }

        updateModeVisibility();
        updateIndicators(this.mode);
        updateModeUi();

        // Without a camera, the connect reminder shows on the preview, video, palette and overlay
        // pages, unless the home screen is up.
        if (!DeviceManager.isDeviceAdded() && homeScreen.getVisibility() !=
                View.VISIBLE) {
            if (this.mode == MODE_PREVIEW || this.mode == MODE_PREVIEW_VIDEO
                    || this.mode == MODE_COLOR_PALETTE
                    || this.mode == MODE_OVERLAY) {
                reminderView.setVisibility(View.VISIBLE);
            }
        } else {
            reminderView.setVisibility(View.GONE);
        }

        // Returning to the overlay re-enters a threshold mode saved by showColorPalette. Each
        // enter method leaves displayMode equal to the mode it entered, so at most one of these
        // three branches runs.
        if (this.mode == MODE_OVERLAY) {
            if (savedDisplayMode == DISPLAY_ABOVE) {
                enterAboveMode();
                savedDisplayMode = displayMode;
            }

            if (savedDisplayMode == DISPLAY_EQUAL) {
                enterEqualMode();
                savedDisplayMode = displayMode;
            }

            if (savedDisplayMode == DISPLAY_BELOW) {
                enterBelowMode();
                savedDisplayMode = displayMode;
            }
        }
        // With a pending reset or any display mode other than span level, the span panel is
        // hidden. In span level mode the panel stays as it is unless a reset is pending.
        if (resetDisplayPending || displayMode != DISPLAY_SPAN_LEVEL) {
            setSpanLevelVisible(displayMode == DISPLAY_SPAN_LEVEL, false);
            resetDisplayPending = false;
        }

        DebugLog.debug(TAG, "[MODE]#changeMode(), Mode:" + this.mode + "," +
                " DisplayMode:" + displayMode);
        updateDisplayModeButtons(displayMode);
        DebugLog.debug(TAG, "#changeMode(" + mode + ") mModeBeforeSettings:"
                + modeBeforeSettings + " mode=" + mode);
    }

    /**
     * Only the two capture modes change the indicator images. Other modes leave the last pair
     * showing.
     */
    private void updateIndicators(int mode) {
        if (mode == MODE_PREVIEW) {
            ((ImageView) findViewById(R.id.indicator_camera)).setImageResource(R.drawable.indicator_100);
            ((ImageView) findViewById(R.id.indicator_video)).setImageResource(R.drawable.indicator_50);
        } else if (mode == MODE_PREVIEW_VIDEO) {
            ((ImageView) findViewById(R.id.indicator_camera)).setImageResource(R.drawable.indicator_50);
            ((ImageView) findViewById(R.id.indicator_video)).setImageResource(R.drawable.indicator_100);
        }
    }

    /**
     * Resets the span and level handles to the scene's current min and max, when the device
     * reports them.
     */
    private void onSpanLevelResetClick(View v) {
        DeviceManager.MinMaxTemp temp = DeviceManager.getMinMaxTemp();
        if (temp != null) {
            spanLevelView.setTempMax(temp.max);
            spanLevelView.setTempMin(temp.min);
            spanLevelView.adjustBounds();
        }
    }

    /**
     * Applies only while the overlay page is open. The gallery's value is stored, kept in
     * thresholdTemperature and sent to the device.
     */
    private void applyThreshold() {
        if (mode != MODE_OVERLAY) {
            DebugLog.debug(TAG, "#updateThreshold, Overlay is gone!");
            return;
        }
        float temp = thresholdGallery.getCurrentValue();
        DebugLog.debug(TAG, "mThresholdAdapter #apply:" + temp);
        AppPreferences.setTemperature(MainActivity.this, temp);
        thresholdTemperature = temp;
        DeviceManager.setTargetTemperature(temp);
    }

    /**
     * Only the thermal plus button is enabled or disabled here.
     */
    private void setCaptureEnabled(boolean enabled) {
        thermalPlusButton.setEnabled(enabled);
    }

    /**
     * Gallery positions map to whole degrees as position = value - minTemperature (see
     * toSelectionIndex). changeUnit replaces this adapter with one built for the new unit and
     * range. The apply button applies the value at once and goes to the camera screen.
     */
    private void setupThresholdView() {
        thresholdSettingContainer = findViewById(R.id.threshold_setting_container);
        thresholdSettingContainer.setVisibility(View.GONE);
        thresholdGallery = findViewById(R.id.threshold_view);
        thresholdAdapter = new ThresholdAdapter(this, temperatureUnit);
        thresholdGallery.setAdapter(thresholdAdapter);
        thresholdGallery.setSpacing(getResources().getDimensionPixelSize(R.dimen.lut_preview_spacing));
        thresholdGallery.setSelection(
                toSelectionIndex((int) (AppPreferences.getTemperature
                        (MainActivity.this))),true);
        thresholdGallery.setOnTouchListener(thresholdAdapter);
        thresholdGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener
                () {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int
                    position, long id) {
                int temperature = (int) AppPreferences.getTemperature
                        (MainActivity.this);
                DebugLog.debug(TAG,
                        "mThresholdAdapter.isTouched() " + thresholdAdapter
                                .isTouched() + " mThresholdGallery" +
                                ".getCurrentValue():" + thresholdGallery
                                .getCurrentValue() + ":" + temperature);
                // apply the value once the gallery has settled
                thresholdHandler.removeMessages(0);
                thresholdHandler.sendEmptyMessageDelayed(0, 300);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        findViewById(R.id.btn_threshold_up).setOnClickListener(v -> onThresholdUpClick(v));

        findViewById(R.id.btn_threshold_down).setOnClickListener(v -> onThresholdDownClick(v));

        findViewById(R.id.btn_threshold_apply).setOnClickListener(v -> {
            applyThreshold();
            showCameraScreen();
        });
    }

    /**
     * Stores the threshold and sends it to the device, then selects its entry.
     * setThreshold(31) stores 31 and selects 31.
     */
    private void setThreshold(float threshold) {
        AppPreferences.setTemperature(MainActivity.this, threshold);
        this.thresholdTemperature = threshold;
        DeviceManager.setTargetTemperature(threshold);
        thresholdGallery.setSelection(toSelectionIndex((int) this
                .thresholdTemperature), true);

    }

    private void onSpanLevelApplyClick(View v) {
        spanLevelLayout.setVisibility(View.GONE);
        showSpanLevelButton.setVisibility(View.VISIBLE);
        showCameraScreen();
    }

    /**
     * setupNavBar has to precede showHomeScreen, which highlights navButtons[0]. The threshold
     * views are bound last.
     */
    private void setupViews() {
        hideNewCameraReminder();
        setupHomeScreen();
        setupNavBar();
        setupSettingsItems();
        showHomeScreen();
        bindViews();
        setupThresholdView();
    }

    /**
     * Sets the device unit and a whole-degree range for the new unit, converts the threshold from
     * the old unit, rebuilds the gallery and clamps the threshold into the range. For example,
     * Celsius 30 to unit "0" gives 30 * 9 / 5 + 32 = 86 F, inside -5 to 475, selected at index 86
     * + 5 = 91. The same unit again converts nothing, and an unknown unit changes neither the
     * range nor the device unit.
     */
    private void changeUnit(String unit) {
        DebugLog.debug(TAG, "changeUnit(" + unit + ") mSetTemperature:" + thresholdTemperature);
        if (TextUtils.equals(unit, "0") || (TextUtils.equals(unit,
                getString(R.string.fahrenheit)))) {
            DeviceManager.setTemperatureUnit(ThermographyUnit.DalnolorThermographyUnitFahrenheit);
            maxTemperature = 475.0F;
            minTemperature = -5.0F;

            if (TextUtils.equals(temperatureUnit, "1") || (TextUtils
                    .equals(temperatureUnit, getString(R.string.celsius)))) {
                thresholdTemperature = celsiusToFahrenheit(thresholdTemperature);
            } else if (TextUtils.equals(temperatureUnit, "2") || (TextUtils
                    .equals(temperatureUnit, getString(R.string.kelvin)))) {
                thresholdTemperature = kelvinToFahrenheit(thresholdTemperature);
            }
        } else if (TextUtils.equals(unit, "1") || (TextUtils.equals(unit,
                getString(R.string.celsius)))) {
            DeviceManager.setTemperatureUnit(ThermographyUnit.DalnolorThermographyUnitCelsius);
            maxTemperature = 245.0F;
            minTemperature = -20.0F;

            if (TextUtils.equals(temperatureUnit, "0") || (TextUtils
                    .equals(temperatureUnit, getString(R.string.fahrenheit)))) {
                thresholdTemperature = fahrenheitToCelsius(thresholdTemperature);
            } else if (TextUtils.equals(temperatureUnit, "2") || (TextUtils
                    .equals(temperatureUnit, getString(R.string.kelvin)))) {
                thresholdTemperature = kelvinToCelsius(thresholdTemperature);
            }
        } else if (TextUtils.equals(unit, "2") || (TextUtils.equals(unit,
                getString(R.string.kelvin)))) {
            DeviceManager.setTemperatureUnit(ThermographyUnit.DalnolorThermographyUnitKelvin);
            maxTemperature = 525.0F;
            minTemperature = 250.0F;

            if (TextUtils.equals(temperatureUnit, "0") || (TextUtils
                    .equals(temperatureUnit, getString(R.string.fahrenheit)))) {
                thresholdTemperature = fahrenheitToKelvin(thresholdTemperature);
            } else if (TextUtils.equals(temperatureUnit, "1") || (TextUtils
                    .equals(temperatureUnit, getString(R.string.celsius)))) {
                thresholdTemperature = celsiusToKelvin(thresholdTemperature);
            }
        }
        DebugLog.debug(TAG, "changeUnit(" + unit + ") new Temperature:" + thresholdTemperature);
        // The new adapter reads minTemperature and maxTemperature when it is built, so the range
        // must be set before this line.
        thresholdGallery.setAdapter(new ThresholdAdapter(this, unit));
        setThreshold(thresholdTemperature);
        maxTemperature = (float) Math.ceil(maxTemperature);
        minTemperature = (float) Math.floor(minTemperature);
        // Clamping is skipped while the range still holds its "not set" markers, which happens
        // when no unit has matched yet.
        if (thresholdTemperature < minTemperature && minTemperature != Float
                .MAX_VALUE) {
            setThreshold(minTemperature);
        } else if (thresholdTemperature > maxTemperature && maxTemperature != -Float
                .MAX_VALUE) {
            setThreshold(maxTemperature);
        }
        // Stored last because the conversions above read temperatureUnit as the unit being left.
        temperatureUnit = unit;
    }

    /**
     * Moves the gallery one degree up. The gallery's selection listener then schedules the apply.
     */
    private void onThresholdUpClick(View v) {
        int temp = thresholdGallery.getCurrentValue() + 1;
        thresholdGallery.setSelection(toSelectionIndex(temp), true);
    }

    private void onThresholdDownClick(View v) {
        int temp = thresholdGallery.getCurrentValue() - 1;
        thresholdGallery.setSelection(toSelectionIndex(temp), true);
    }

    /**
     * For example, 100 gives 212.
     */
    private float celsiusToFahrenheit(float value) {
        return value * 9 / 5 + 32;
    }

    /**
     * For example, 0 gives 273.15.
     */
    private float celsiusToKelvin(float value) {
        return value + 273.15f;
    }

    /**
     * For example, 212 gives 100.
     */
    private float fahrenheitToCelsius(float value) {
        return (value - 32) * 5 / 9;
    }

    /**
     * For example, 32 gives (32 + 459.67) * 5 / 9 = 273.15.
     */
    private float fahrenheitToKelvin(float value) {
        return (value + 459.67f) * 5 / 9;
    }

    /**
     * For example, 300 gives 26.85.
     */
    private float kelvinToCelsius(float value) {
        return value - 273.15f;
    }

    /**
     * For example, 273.15 gives 491.67 - 459.67 = 32.
     */
    private float kelvinToFahrenheit(float value) {
        return value * 9 / 5 - 459.67f;
    }

    /**
     * Converts a whole-degree value into a gallery position. With the Celsius range starting at
     * -20, 25 gives 45. Values outside the range give positions outside the adapter's count.
     */
    private int toSelectionIndex(int value) {
        return value - (int) minTemperature;
    }

    private void onSurfaceOptionClick(View v) {
        surfaceOptionContainer.setVisibility(VisibilityConstants.goneVisibility);
    }

    /**
     * The choice is remembered, so showCameraScreen no longer shows the camera help.
     */
    private void onCameraHelpClick(View v) {
        cameraHelpContainer.setVisibility(View.GONE);
        AppPreferences.setCameraHelp(this, true);
    }

    /**
     * The choice is remembered, so enabling thermal plus no longer shows its help.
     */
    private void onThermalPlusHelpClick(View v) {
        thermalPlusHelpContainer.setVisibility(View.GONE);
        AppPreferences.setThermalPlusHelp(this, true);
    }

    /* Capture photo or record video via button */
    private void onShutterClick(View unused) {
        checkPermissionAndRun("android.permission.WRITE_EXTERNAL_STORAGE",
                PERMISSION_CAPTURE);
    }

    private void onRecClick(View unused) {
        checkPermissionAndRun("android.permission.WRITE_EXTERNAL_STORAGE",
                PERMISSION_RECORD);
    }

    /**
     * The switch button is visible only while thermal plus is on, as set in updateModeUi and
     * updateModeControl.
     */
    private void onSwitchClick(View unused) {
        if (deviceManager != null) {
            DeviceManager.resumeRendering();
        }
    }

    private void onNavClick(View v) {
        navigateTo((NavTab) v.getTag());
    }

    /**
     * The screen is kept on only while the home screen is hidden.
     */
    private void setHomeScreenVisible(boolean show) {
        synchronized (homeScreen) {
            if (show) {
                homeScreen.setVisibility(View.VISIBLE);
                gestureLayout.setKeepScreenOn(false);
            } else {
                homeScreen.setVisibility(View.GONE);
                gestureLayout.setKeepScreenOn(true);
            }
        }
    }
    // Screen and Menu Navigation

    private void showHomeScreen() {
        DebugLog.debug(TAG, "#showHomeScreen");
        hideAllNavHighlights();

        setNavSelected(navButtons[0], true);
        reminderView.setVisibility(View.GONE);
        if (settingsGestureLayout.getVisibility() == View.VISIBLE) {
            changeMode(modeBeforeSettings);
        }
        setHomeScreenVisible(true);
        refreshCameraInfo();
        requestedTab = NavTab.HOME;
        previousTab = requestedTab;
        setSpanLevelVisible(false, true);
    }

    /**
     * Every call hides all five underline bars, so only the button most recently selected shows
     * its bar. Unselected buttons drop to half alpha.
     */
    private void setNavSelected(View v, boolean selected) {
        v.setAlpha(selected ? 1f : 0.5f);
        navHomeBar.setVisibility(View.GONE);
        navGalleryBar.setVisibility(View.GONE);
        navModeBar.setVisibility(View.GONE);
        navLutBar.setVisibility(View.GONE);
        navSettingsBar.setVisibility(View.GONE);
        if (selected) {
            switch ((NavTab) v.getTag()) {
                case HOME:
                    navHomeBar.setVisibility(View.VISIBLE);
                    break;
                case GALLERY:
                    navGalleryBar.setVisibility(View.VISIBLE);
                    break;
                case MODE_OVERLAY:
                    navModeBar.setVisibility(View.VISIBLE);
                    break;
                case LUT:
                    navLutBar.setVisibility(View.VISIBLE);
                    break;
                case SETTINGS:
                    navSettingsBar.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Taps are counted for double-tap detection before the pinch check, so a tap ending a pinch
     * still counts. Single taps on the overlay or palette page return to the camera screen.
     */
    private void onMixerClick(View v) {
        DebugLog.debug(TAG, "mMixerView.onClick()");
        detectDoubleClick();
        if (isScaling) {
            DebugLog.debug(TAG, "mMixerView.onClick, ignore! scaling...");
            isScaling = false;
            return;
        }
        if (mode == MODE_COLOR_PALETTE
                || mode == MODE_OVERLAY) {
            resetDisplayPending = true;
            showCameraScreen();
        }
    }

    /**
     * Slides in from three quarters of its width off to the left over 200 ms. bringToFront puts
     * the page above the preview views.
     */
    private void showSettingsSlideIn() {
        settingsGestureLayout.setVisibility(View.VISIBLE);
        DebugLog.debug(TAG, "#Setting VISIBLE, mMode:" + mode);
        Animation animation = new TranslateAnimation(Animation
                .RELATIVE_TO_SELF, -0.75f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0f, Animation
                .RELATIVE_TO_SELF, 0f);
        animation.setDuration(200);
        settingsGestureLayout.startAnimation(animation);
        settingsGestureLayout.bringToFront();
    }

    /**
     * The page is set to GONE only when the slide-out animation ends, so it stays visible while it
     * moves.
     */
    private void hideSettingsSlideOut() {
        Animation.AnimationListener listener = new Animation
                .AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                settingsGestureLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        Animation animation = new TranslateAnimation(Animation
                .RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                -0.75f, Animation.RELATIVE_TO_SELF, 0f, Animation
                .RELATIVE_TO_SELF, 0f);
        animation.setAnimationListener(listener);
        animation.setDuration(200);
        settingsGestureLayout.startAnimation(animation);
        settingsGestureLayout.bringToFront();
    }

    /**
     * The emissivity label is enabled only on the overlay page but shown on every page.
     */
    private void showHighLowModeUi() {
        thresholdSettingContainer.setVisibility(View.GONE);

        normalButton.setImageResource(R.drawable.icon_normal);
        setSpotIcon(spotButton);
        highLowButton.setImageResource(R.drawable.icon_hi_low);
        if (mode == MODE_OVERLAY) {
            surfaceOptionText.setEnabled(true);
        }
        surfaceOptionText.setVisibility(VisibilityConstants.visibleVisibility);
    }

    /**
     * Each of the three units sets the same drawable. An unknown unit leaves the icon as it was.
     */
    private void setSpotIcon(ImageButton button) {
        if (TextUtils.equals(temperatureUnit, "0")
                || (TextUtils.equals(temperatureUnit, getString(R.string
                .fahrenheit)))) {
            button.setImageResource(R.drawable.icon_spot);
        } else if (TextUtils.equals(temperatureUnit, "1")
                || (TextUtils.equals(temperatureUnit, getString(R.string
                .celsius)))) {
            button.setImageResource(R.drawable.icon_spot);
        } else if (TextUtils.equals(temperatureUnit, "2")
                || (TextUtils.equals(temperatureUnit, getString(R.string
                .kelvin)))) {
            button.setImageResource(R.drawable.icon_spot);
        }
    }

    /**
     * Normal mode has no emissivity label, so it is hidden.
     */
    private void showNormalModeUi() {
        thresholdSettingContainer.setVisibility(View.GONE);

        normalButton.setImageResource(R.drawable.icon_normal);
        setSpotIcon(spotButton);
        highLowButton.setImageResource(R.drawable.icon_hi_low);
        surfaceOptionText.setVisibility(VisibilityConstants.goneVisibility);
    }

    private void showSpotModeUi() {
        thresholdSettingContainer.setVisibility(View.GONE);

        normalButton.setImageResource(R.drawable.icon_normal);
        setSpotIcon(spotButton);
        highLowButton.setImageResource(R.drawable.icon_hi_low);
        if (mode == MODE_OVERLAY) {
            surfaceOptionText.setEnabled(true);
        }
        surfaceOptionText.setVisibility(VisibilityConstants.visibleVisibility);
    }

    // Feature Actions

    private void showThresholdModeUi() {
        thresholdSettingContainer.setVisibility(View.VISIBLE);
        thresholdGallery.setSelection(toSelectionIndex((int)
                thresholdTemperature), true);

        normalButton.setImageResource(R.drawable.icon_normal);
        setSpotIcon(spotButton);
        highLowButton.setImageResource(R.drawable.icon_hi_low);
        surfaceOptionText.setVisibility(VisibilityConstants.visibleVisibility);
        if (mode == MODE_OVERLAY) {
            surfaceOptionText.setEnabled(true);
        }
    }

    private void startCapture() {
        // While captureThread is set, further shutter presses are ignored. It is cleared on the
        // UI thread once the capture has ended, saved or not.
        if (captureThread != null) {
            return;
        }
        // Capture runs on its own thread, and capturePhoto hands its result back to the UI thread.
        captureThread = new Thread(this::capturePhoto);
        captureThread.start();
    }

    /**
     * Take photo a thermal image from device to local storage.
     */
    private void capturePhoto() {
        if (deviceManager != null && DeviceManager.isDeviceAdded() &&
                DeviceManager.isDeviceAttached()) {
            // A saved image clears the busy flag and schedules a thumbnail reload through
            // capturePhotoDone. A failed save clears the flag and shows a toast. With no attached
            // camera the flag is simply cleared.
            if (DeviceManager.saveImage("img")) {
                runOnUiThread(this::capturePhotoDone);
                trackEvent("Media", "CapturePhoto",
                        "Capture Photo", 1L);
            } else {
                runOnUiThread(() -> {
                    captureThread = null;
                    Toast.makeText(MainActivity.this, getString(R.string
                            .picture_snap_fail), Toast.LENGTH_SHORT).show();
                });
            }
        } else {
            runOnUiThread(() -> captureThread = null);
        }
    }

    private void capturePhotoDone() {
        scheduleStatusUpdate();
        captureThread = null;
    }

    /**
     * Handler for the dialog's OK button. It does nothing, and the dialog closes on the button
     * press.
     */
    private static void ignoreDialog(DialogInterface dialogInterface, int i) {

    }


    /**
     * Runs only with a camera added and attached. When capture starts, the clock starts ticking
     * every second and the community and thermal plus buttons are disabled for the recording. A
     * failed start is reported and leaves recording false.
     */
    private void startRecording() {
        if (deviceManager != null && DeviceManager.isDeviceAdded() && DeviceManager
                .isDeviceAttached()) {
            if (DeviceManager.captureVideo("thermalVideo")) {
                recording = true;
                recTimeText.setBackgroundResource(R.drawable.bkgd_videorecording);
                recordStartTime = System.currentTimeMillis();
                recordingHandler.sendEmptyMessage(MSG_UPDATE_RECORD_TIME);
                recButton.setBackgroundResource(R.drawable
                        .shutter_btn_video_recording);
                communityButton.setEnabled(false);
                communityButton.setAlpha(0.5f);
                thermalPlusButton.setEnabled(false);
                thermalPlusButton.setAlpha(0.5f);
                trackEvent("Media", "StartRecording",
                        "Begin Recording", 1L);
            } else {
                DalnolorManager.reportError(new NullPointerException("video " +
                        "failed to save"));
            }
        }
    }

    /**
     * Resets the recording UI every time, including when onStop or onCameraDetached call it with
     * nothing recording. The analytics event is sent only when stopVideoCapture returns a result.
     */
    private void stopRecording() {
        recording = false;
        recTimeText.setBackground(null);
        recordStartTime = -1L;
        recordingHandler.removeMessages(MSG_UPDATE_RECORD_TIME);
        recTimeText.setText("");
        recButton.setBackgroundResource(R.drawable.shutter_btn_video);
        communityButton.setEnabled(true);
        communityButton.setAlpha(1f);
        thermalPlusButton.setEnabled(true);
        thermalPlusButton.setAlpha(1f);
        if (DeviceManager.stopVideoCapture() != null) {
            trackEvent("Media", "StopRecording",
                    "Stop Recording", 1L);
        }
        scheduleStatusUpdate();
    }

    /**
     * Shows the time elapsed since recordStartTime. It is called each second by RecordingHandler.
     */
    private void updateRecordTime() {
        long duration = System.currentTimeMillis() - recordStartTime;
        recTimeText.setText(formatElapsed(duration));
    }

    /**
     * For example, 3,725,500 ms is 3725 s, which gives 1 hour, 125 / 60 = 2 minutes and 5 seconds,
     * shown as 01:02:05. Hours are not capped at 24.
     */
    private String formatElapsed(long elapsedMillis) {
        long elapsedSeconds = elapsedMillis / 1000;
        long hours = elapsedSeconds / (60 * 60);
        long minutes = (elapsedSeconds % (60 * 60)) / 60;
        long seconds = (elapsedSeconds % (60 * 60)) % 60;
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                hours, minutes, seconds);
    }

    /**
     * Capture modes switch between the shutter and record buttons, and the overlay page rebuilds
     * its panels from the stored display mode. In every mode the mixer view and switch button
     * follow thermalPlusOn.
     */
    private void updateModeUi() {
        updateModeVisibility();

        if (mode < MODE_OVERLAY) {
            updateModeControl();
        } else if (mode == MODE_OVERLAY) {
            updateThresholdModeUi();
        }
        DebugLog.debug(TAG, "updateModeUI(), mThermalPlusOn:" +
                thermalPlusOn);
        if (thermalPlusOn) {
            DebugLog.debug(TAG, "updateModeUI(), mMixerView visible");
            mixerView.setVisibility(View.VISIBLE);
            switchButton.setVisibility(View.VISIBLE);
        } else {
            DebugLog.debug(TAG, "updateModeUI(), mMixerView GONE");
            mixerView.setVisibility(View.GONE);
            switchButton.setVisibility(View.GONE);
        }
    }

    /**
     * The photo mode shows only the shutter and the video mode shows only the record button. Any
     * other mode leaves both as they were.
     */
    private void updateModeControl() {
        if (mode == MODE_PREVIEW) {
            shutterButton.setVisibility(View.VISIBLE);
            recButton.setVisibility(View.GONE);
        } else if (mode == MODE_PREVIEW_VIDEO) {
            shutterButton.setVisibility(View.GONE);
            recButton.setVisibility(View.VISIBLE);
        }
        DebugLog.debug(TAG, "updateModeControl(), mThermalPlusOn:" +
                thermalPlusOn);
        if (thermalPlusOn) {
            DebugLog.debug(TAG, "updateModeControl(), mMixerView visible");
            mixerView.setVisibility(View.VISIBLE);
            switchButton.setVisibility(View.VISIBLE);
        } else {
            DebugLog.debug(TAG, "updateModeControl(), mMixerView GONE");
            mixerView.setVisibility(View.GONE);
            switchButton.setVisibility(View.GONE);
        }
    }

    /**
     * Decides which of the overlay, palette, main control and settings views is showing for the
     * current mode. Capture modes and any other value use the default branch, which also closes
     * the span panel unless span level mode is active and slides out an open settings page.
     */
    private void updateModeVisibility() {
        switch (mode) {
            case MODE_OVERLAY:

                primaryOverlay.setVisibility(View.VISIBLE);
                mainControlPanel.setVisibility(View.GONE);
                colorPalettePage.setVisibility(View.GONE);
                break;
            case MODE_COLOR_PALETTE:
            {
                primaryOverlay.setVisibility(View.GONE);
                colorPalettePage.setVisibility(View.VISIBLE);
                mainControlPanel.setVisibility(View.GONE);
                trackEvent("Thermography", "ThresholdTypeSelector",
                        "ThreshType: Hide", 1L);
                trackEvent("Thermography", "ThresholdDial",
                        "ThreshDial: Hide", 1L);
            }
            surfaceOptionContainer.setVisibility(VisibilityConstants
                    .goneVisibility);
            break;

            case MODE_SETTINGS:
                primaryOverlay.setVisibility(View.GONE);
                mainControlPanel.setVisibility(View.GONE);
                surfaceOptionText.setVisibility(VisibilityConstants
                        .goneVisibility);
                showSettingsSlideIn();
                break;

            default: {
                if (displayMode != DISPLAY_SPAN_LEVEL) {

                    setSpanLevelVisible(false, false);
                }
            }
            primaryOverlay.setVisibility(View.GONE);
            colorPalettePage.setVisibility(View.GONE);
            primaryOverlay.setVisibility(View.GONE);
            mainControlPanel.setVisibility(View.VISIBLE);
            if (settingsGestureLayout.getVisibility() == View.VISIBLE)
                hideSettingsSlideOut();

            DebugLog.debug(TAG, "#Setting GONE, mMode:" + mode);
            updateNavHighlight();
            previewCover.setVisibility(View.GONE);
            surfaceOptionContainer.setVisibility(VisibilityConstants
                    .goneVisibility);
            break;
        }
    }

    /**
     * One listener serves all six tiles and reads the HomeItem tag to tell them apart.
     */
    private void setupHomeScreen() {
        View.OnClickListener listener = this::onHomeItemClick;
        View item;

        item = homeScreen.findViewById(R.id.home_screen_camera);
        item.setTag(HomeItem.CAMERA);
        item.setOnClickListener(listener);

        item = homeScreen.findViewById(R.id.home_screen_media_gallery);
        item.setTag(HomeItem.GALLERY);
        item.setOnClickListener(listener);

        item = homeScreen.findViewById(R.id.home_screen_see_the_wild);
        item.setTag(HomeItem.WILD);
        item.setOnClickListener(listener);

        item = homeScreen.findViewById(R.id.home_screen_news);
        item.setTag(HomeItem.NEWS);
        item.setOnClickListener(listener);

        item = homeScreen.findViewById(R.id.home_screen_intro);
        item.setTag(HomeItem.INTRO);
        item.setOnClickListener(listener);

        item = homeScreen.findViewById(R.id.home_screen_browser_products);
        item.setTag(HomeItem.PRODUCTS);
        item.setOnClickListener(listener);

        refreshCameraInfo();
    }

    /**
     * Also runs every second from InfoHandler. A camera that is added and attached fills in the
     * name and type. A camera that is added but not attached leaves the card unchanged. With no
     * camera the labels are cleared.
     */
    private void refreshCameraInfo() {
        if (DeviceManager.isDeviceAdded()) {
            if (DeviceManager.isDeviceAttached()) {
                ((ImageView) homeScreen.findViewById(R.id.img_camera))
                        .setImageResource(R.drawable.found_camera);

                ((TextView) homeScreen.findViewById(R.id.text_camera_info))
                        .setText(DeviceManager.getModelName());

                ((TextView) findViewById(R.id.text_camera_type))
                        .setText(DeviceManager.getDeviceLabel
                                (getApplicationContext()));
                ((TextView) findViewById(R.id.text_new_camera_name))
                        .setText(DeviceManager.getModelName());
                reminderView.setVisibility(View.GONE);
            }
        } else {
            ((ImageView) homeScreen.findViewById(R.id.img_camera))
                    .setImageResource(R.drawable.camera_outline);
            ((TextView) homeScreen.findViewById(R.id.text_camera_info))
                    .setText(R.string.home_item_camera_not_plugged);

            ((TextView) findViewById(R.id.text_camera_name)).setText("");
            ((TextView) findViewById(R.id.text_camera_type)).setText("");
            ((TextView) findViewById(R.id.text_new_camera_name)).setText("");

            if (homeScreen.getVisibility() == View.VISIBLE) {
                reminderView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Centers the current mode's button in the scroll view. For example, a 1080-pixel view and a
     * 200-pixel button give a margin of 440, and a button at left 900 scrolls to 460.
     * normalButton's width is used for every button.
     */
    private void scrollToMode() {
        HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id
                .scrollview_modes);

        // center the selected mode button
        int margin = (hsv.getWidth() / 2) - (normalButton.getWidth() / 2);
        switch (displayMode) {
            case DISPLAY_NORMAL:
                hsv.scrollTo(normalButton.getLeft() - margin, 0);
                break;
            case DISPLAY_SPOT:
                hsv.scrollTo(spotButton.getLeft() - margin, 0);
                break;
            case DISPLAY_HIGH_LOW:
                hsv.scrollTo(highLowButton.getLeft() - margin, 0);
                break;
            case DISPLAY_BELOW:
                hsv.scrollTo(belowButton.getLeft() - margin, 0);
                break;
            case DISPLAY_EQUAL:
                hsv.scrollTo(equalButton.getLeft() - margin, 0);
                break;
            case DISPLAY_ABOVE:
                hsv.scrollTo(aboveButton.getLeft() - margin, 0);
                break;
            case DISPLAY_SPAN_LEVEL:
                hsv.scrollTo(spanLevelButton.getLeft() - margin, 0);
                break;
            case DISPLAY_FULL_FRAME:
                hsv.scrollTo(fullFrameButton.getLeft() - margin, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the web page in the in-app viewer after the network check.
     */
    private void onLensClick(View v) {
        if (settingsGestureLayout.hasMoved) {
            return;
        }
        openCommunityUrl(getString(R.string.lens_adjustment_url));
    }

    private void onTutorialClick(View v) {
        if (settingsGestureLayout.hasMoved) {
            return;
        }
        openCommunityUrl(getString(R.string.app_tutorial_url));
    }

    /**
     * Opens the manual URL with ACTION_VIEW in an outside app, only when a network is up.
     */
    private void onUserManualClick(View v) {
        if (settingsGestureLayout
                .hasMoved) {
            return;
        }
        startIfNetwork(new Intent(Intent.ACTION_VIEW, Uri.parse(getString
                (R.string.user_manual_url))));
    }

    private void onRateClick(View v) {
        if (settingsGestureLayout
                .hasMoved) {
            return;
        }
        startIfNetwork(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details" +
                "?id=" + getPackageName())));
    }

    private void onSellerClick(View v) {
        if (settingsGestureLayout
                .hasMoved) {
            return;
        }
        openCommunityUrl(getString(R.string.locate_authorized_seller_url));
    }

    /**
     * Prepares an email draft that ends with the app version, SDK version name, firmware version
     * and model ("N/A" when unknown), plus the user's name when an email is stored. The draft is
     * offered through a chooser.
     */
    private void onFeedbackClick(View v) {
        if (settingsGestureLayout
                .hasMoved) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts
                ("mailto", getString(R.string.seek_email_url), null));
        String text = "\r\n\r\n\r\n" + "---" + "\r\n" + "Application " +
                "Version: " + "Android" + " v" + getString(R.string
                .app_version) + "\r\n" + "Software Version: " +
                DeviceManager.getSdkVersionName() + "\r\n" + "Serial " +
                "Number: " + DeviceManager.getFirmwareVersion() + "\r\n" +
                "Product Model: " + (DeviceManager.getModelName() == null ?
                "N/A" : DeviceManager.getModelName());

        if (AppPreferences.hasUserEmail(MainActivity.this)) {
            text += "\r\n" + "Username " + AppPreferences
                    .getUserFirstName(MainActivity.this) + " " +
                    AppPreferences.getUserLastName(MainActivity.this);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, "AcmeVision Android App Feedback");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startIfNetwork(Intent.createChooser(intent, getString(R.string.share_via)));
    }

    private void onPalettesClick(View unused) {
        if (settingsGestureLayout
                .hasMoved) {
            return;
        }
        openCommunityUrl(getString(R.string.palettes_url));
    }

    private void onModesClick(View unused) {
        if (settingsGestureLayout
                .hasMoved) {
            return;
        }
        openCommunityUrl(getString(R.string.modes_url));
    }

    /**
     * A tap on the settings background outside the items closes the page.
     */
    private void onSettingsBackgroundClick(View unused) {
        if (settingsGestureLayout.hasMoved) {
            // prevent unwanted click event passing to
            // settingsLayout
            return;
        }
        hideSettingsPageIfNeeded();
    }

    private void onViewingEditingClick(View unused) {
        if (settingsGestureLayout.hasMoved) {
            return;
        }
        openCommunityUrl(getString(R.string.viewing_and_editing_url));
    }

    private void onPreferencesClick(View unused) {
        if (settingsGestureLayout.hasMoved) {
            return;
        }
        startActivity(new Intent(this, PreferencePage.class));
    }

    private void onAboutClick(View unused) {
        if (settingsGestureLayout.hasMoved) {
            return;
        }
        startActivity(new Intent(this, SettingsActivity.class));
    }

    private void onSupportClick(View unused) {
        if (settingsGestureLayout.hasMoved) {
            return;
        }
        startIfNetwork(new Intent(Intent.ACTION_VIEW, Uri.parse(getString
                (R.string.settings_support_url))));
    }

    private void onConnectingCameraClick(View unused) {
        if (settingsGestureLayout.hasMoved) {
            return;
        }
        openCommunityUrl(getString(R.string.connecting_camera_url));
    }

    /**
     * Chooses the overlay panels from the stored display mode rather than the field. Span level,
     * full frame and any other value change nothing here.
     */
    private void updateThresholdModeUi() {
        int storedDisplayMode = AppPreferences.getDisplayMode(MainActivity.this);

        switch (storedDisplayMode) {
            case DISPLAY_NORMAL:
                showNormalModeUi();
                break;
            case DISPLAY_SPOT:
                showSpotModeUi();
                break;
            case 2:
            case 4:
            case DISPLAY_HIGH_LOW:
                showHighLowModeUi();
                break;
            case DISPLAY_BELOW:
            case DISPLAY_EQUAL:
            case DISPLAY_ABOVE:
                showThresholdModeUi();
                break;
            default:
                break;
        }
    }

    /**
     * Showing opens the panel and highlights the span button. Hiding with reset set, span level
     * mode active and the mode tab requested keeps the button highlighted and shows the small
     * reopen button. Any other hide dims the button and hides the reopen button.
     */
    public void setSpanLevelVisible(boolean visible, boolean reset) {
        DebugLog.debug(TAG, "#setSpanLevelVisible, shown:" + visible);
        if (visible) {
            spanLevelLayout.setVisibility(View.VISIBLE);
            spanLevelButton.setAlpha(1f);
            showSpanLevelButton.setVisibility(View.GONE);
        } else {
            spanLevelLayout.setVisibility(View.GONE);
            if (reset && displayMode == DISPLAY_SPAN_LEVEL
                    && requestedTab == NavTab.MODE_OVERLAY) {
                spanLevelButton.setAlpha(1f);
                showSpanLevelButton.setVisibility(View.VISIBLE);
            } else {
                spanLevelButton.setAlpha(0.5f);
                showSpanLevelButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any queued tick is removed before posting the next, so calling this twice does not double
     * the rate. The first tick comes one second later.
     */
    private void startInfoHandler() {
        if (infoHandler == null) {
            infoHandler = new InfoHandler(this);
        }
        infoHandler.removeMessages(0);
        infoPaused = false;
        infoHandler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Saves the current display mode, then steps out of any threshold overlay into normal, spot or
     * high/low. The last matching check wins: a spot value before threshold with a saved high/low
     * gives high/low. The palette gallery is then reloaded on the stored palette before the page
     * opens.
     */
    public void showColorPalette() {

        savedDisplayMode = displayMode;
        dimModeButtons();
        DebugLog.debug(TAG, "OVERLAY showColorPalette, " + " " +
                "mDisplayModeBeforeShowThreshold:" + displayModeBeforeThreshold
                + ", " + "mDisplayModeBeforeShowColor:" + savedDisplayMode);
        if (displayModeBeforeThreshold == DISPLAY_NORMAL ||
                savedDisplayMode == DISPLAY_NORMAL) {
            enterNormalMode();
        }
        if (displayModeBeforeThreshold == DISPLAY_SPOT || savedDisplayMode ==
                DISPLAY_SPOT) {
            enterSpotMode();
        }
        if (displayModeBeforeThreshold == DISPLAY_HIGH_LOW
                || savedDisplayMode == DISPLAY_HIGH_LOW) {
            enterHighLowMode();
        }

        lutGallery.setAdapter(lutAdapter);
        lutAdapter.reloadPreviewImages();
        lutAdapter.notifyDataSetChanged();
        int position = AppPreferences.getColorPalette(MainActivity.this);
        lutGallery.setSelection(position);
        changeMode(MODE_COLOR_PALETTE);
        trackEvent("ColorPalette", "ColorPaletteTrans",
                "Enter Color Palette", 1L);
    }

    /**
     * Sizes the preview surface and the mixer view for the selected
     * aspect ratio.
     */
    private void updatePreviewLayout() {
        FrameLayout.LayoutParams layoutParams = null;
        // 4:3
        if (aspectRatio.equals("1") ||
                TextUtils.equals(aspectRatio, getString(R.string
                        .ratio_4_3))) {
            int previewWidth = viewWidth;
            int previewHeight = viewHeight;
            int leftMargin = 0, topMargin = 0;

            // 4:3 portrait preview. When the area is at least 4/3 as tall as it is wide, the width
            // is filled and the height is width * 4 / 3, rounded. For a 1080 x 1600 area that is
            // 1440 high with a top margin of (1600 - 1440) / 2 = 80. Otherwise the height is
            // filled and the width becomes height * 3 / 4: a 1080 x 1200 area gives a width of 900
            // and side margins of 90.
            if ((float) viewHeight / viewWidth >= 1.3333334F) {
                previewHeight = (int) (viewWidth * 4 / 3.0F + 0.5);
                topMargin = (viewHeight - previewHeight) / 2;
            } else {
                previewWidth = (int) (viewHeight * 3 / 4.0F + 0.5);
                leftMargin = (viewWidth - previewWidth) / 2;
                topMargin = 0;
            }

            // Top and center-horizontal gravity with matching side margins centers the preview.
            // The mixer view gets the same parameters so it covers exactly the preview area.
            layoutParams = new FrameLayout.LayoutParams(previewWidth,
                    previewHeight, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            layoutParams.setMargins(leftMargin, topMargin, leftMargin,
                    topMargin);
            // A 4:3 preview keeps the bottom margin free for the controls. A 16:9 preview sets it
            // to 0 further down.
            layoutParams.bottomMargin = previewMarginBottom;
            previewSurface.setLayoutParams(layoutParams);
            mixerView.setLayoutParams(layoutParams);
            // Each layout pass resets the preview zoom to 1 and the scale bar to 0. A ratio that
            // is neither 4:3 nor 16:9 leaves the layout unchanged.
            scale = 1.0f;
            baseScale = 1.0f;
            scaleSeekBar.setProgress(scaleToProgress(1.0f));
            topMaskView.setVisibility(View.GONE);
            bottomMaskView.setVisibility(View.GONE);
            modeControlContainer.setBackgroundResource(R.drawable.bk_00);
            topPanel.setBackground(getResources().getDrawable(R.drawable
                    .bk_00));
            mainControlPanel.setBackground(getResources().getDrawable(R
                    .drawable
                    .bk_00));
        }
        // 16:9
        else if (aspectRatio.equals("0") ||
                TextUtils.equals(aspectRatio, getString(R.string
                        .ratio_16_9))) {
            int previewWidth = viewWidth;
            int previewHeight = viewHeight;
            int leftMargin = 0, topMargin = 0;

            // 16:9 portrait preview with the same rule. A 1080 x 2000 area gives a height of 1920
            // and a top margin of 40. A 1080 x 1800 area gives a width of 1800 * 9 / 16 + 0.5,
            // truncated to 1013, with side margins of 33.
            if ((float) viewHeight / viewWidth >= 1.7777778F) {
                leftMargin = 0;
                previewHeight = (int) (viewWidth * 16 / 9.0F + 0.5);
                topMargin = (viewHeight - previewHeight) / 2;
            } else {
                previewWidth = (int) (viewHeight * 9 / 16.0F + 0.5);
                leftMargin = (viewWidth - previewWidth) / 2;
                topMargin = 0;
            }

            layoutParams = new FrameLayout.LayoutParams(previewWidth,
                    previewHeight, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            layoutParams.setMargins(leftMargin, topMargin, leftMargin,
                    topMargin);
            layoutParams.bottomMargin = 0;
            previewSurface.setLayoutParams(layoutParams);
            mixerView.setLayoutParams(layoutParams);
            scale = 1.0f;
            baseScale = 1.0f;
            scaleSeekBar.setProgress(scaleToProgress(1.0f));
            topMaskView.setVisibility(View.GONE);
            bottomMaskView.setVisibility(View.GONE);
            modeControlContainer.setBackgroundResource(R.drawable.bk_00);
            topPanel.setBackground(getResources().getDrawable(R.drawable
                    .bk_00));
            mainControlPanel.setBackground(getResources().getDrawable(R
                    .drawable.bk_00));
        }
    }

    private void refreshPreviewLayout() {
        updatePreviewLayout();
    }

    /**
     * A null material changes nothing. Otherwise the label shows the epsilon sign and the
     * emissivity to two decimals followed by the material name, and the material is sent to the
     * device and stored.
     */
    private void applyEmissivity(Material surfaceOption) {

        if (surfaceOption != null) {
            surfaceOptionText.setText(getString(R.string.epsilon) + ": " + String
                    .format("%.2f", (float) surfaceOption.getEmissivity()) +
                    " " + surfaceOption.getName());
            DeviceManager.setSurfaceMaterial(surfaceOption);
            AppPreferences.setSurfaceOption(MainActivity.this,
                    surfaceOption);
        }
    }

    /**
     * The check mark follows the "selected" tag. A row carrying that tag must be among the list's
     * current child views, because its check is hidden before the clicked row takes the tag.
     */
    private void onEmissivitySelected(AdapterView<?> parent, View view, int
            position, long id) {
        View selectedView = parent.findViewWithTag("selected");
        selectedView.findViewById(R.id.img_surface_option_check)
                .setVisibility(View.INVISIBLE);
        selectedView.setTag(null);
        view.findViewById(R.id.img_surface_option_check).setVisibility
                (View.VISIBLE);
        view.setTag("selected");
        trackEvent("Emissivity", "EmissivityValue", "Emissivity: " + emissivityOptions.get
                (position).getName(), 1L);

        applyEmissivity(emissivityOptions.get(position));
    }

    /**
     * Changes only when not already normal. The same pattern holds for spot and high/low.
     */
    private void enterNormalMode() {
        DebugLog.debug(TAG, "OVERLAY normalButtonClicked, " + displayMode);

        int oldFlag = displayMode;
        if (oldFlag != DISPLAY_NORMAL) {
            changeDisplayMode(oldFlag, DISPLAY_NORMAL);
            trackEvent("Thermography", "NormalTrans",
                    "Enter Normal Mode", 1L);
        }
    }

    /**
     * The old threshold mode is remembered for showColorPalette before BELOW is stored.
     * applyThresholdMode then repeats the store and mode change and opens the threshold panel.
     */
    private void enterBelowMode() {
        DebugLog.debug(TAG, "OVERLAY - below, " + displayMode);
        displayModeBeforeThreshold = AppPreferences.getThresholdMode(MainActivity.this);
        int oldFlag = displayModeBeforeThreshold;
        AppPreferences.setThresholdMode(MainActivity.this, DISPLAY_BELOW);
        changeDisplayMode(oldFlag, DISPLAY_BELOW);
        trackEvent("Thermography", "BelowTrans", "Enter Below Mode", 1L);
        showThresholdTypeTrack();
        applyThresholdMode(DISPLAY_BELOW);
    }

    /**
     * Same sequence as enterBelowMode, except that the analytics event is sent before the display
     * mode changes.
     */
    private void enterAboveMode() {
        DebugLog.debug(TAG, "OVERLAY - above, " + displayMode);
        displayModeBeforeThreshold = AppPreferences.getThresholdMode
                (MainActivity.this);
        int oldFlag = displayModeBeforeThreshold;
        AppPreferences.setThresholdMode(MainActivity.this, DISPLAY_ABOVE);
        trackEvent("Thermography", "AboveTrans", "Enter Above Mode", 1L);
        changeDisplayMode(oldFlag, DISPLAY_ABOVE);
        showThresholdTypeTrack();
        applyThresholdMode(DISPLAY_ABOVE);
    }

    private void showThresholdTypeTrack() {
        trackEvent("Thermography", "ThresholdTypeSelector", "ThreshType: Show", 1L);
    }

    /**
     * When the panel is closed, the gallery first moves to the stored temperature and that value
     * is applied again. When the panel is already open, the user's current choice is kept. The
     * panel and its apply button are shown in both cases.
     */
    private void applyThresholdMode(int mode) {
        int oldFlag = AppPreferences.getThresholdMode(MainActivity.this);
        AppPreferences.setThresholdMode(MainActivity.this, mode);
        changeDisplayMode(oldFlag, mode);
        if (thresholdSettingContainer.getVisibility() != View.VISIBLE) {
            thresholdGallery.setSelection(toSelectionIndex((int)
                    AppPreferences.getTemperature(MainActivity.this)), true);
            // With the threshold panel hidden, the gallery is first moved to the stored
            // temperature. The value is then stored from the gallery.
            setThreshold(thresholdGallery.getCurrentValue());
        }
        findViewById(R.id.btn_threshold_apply).setVisibility(View.VISIBLE);
        thresholdSettingContainer.setVisibility(View.VISIBLE);
    }

    private void enterEqualMode() {
        DebugLog.debug(TAG, "OVERLAY - equal, " + displayMode);
        displayModeBeforeThreshold = AppPreferences.getThresholdMode
                (MainActivity.this);
        int oldFlag = displayModeBeforeThreshold;
        AppPreferences.setThresholdMode(MainActivity.this, DISPLAY_EQUAL);
        changeDisplayMode(oldFlag, DISPLAY_EQUAL);
        trackEvent("Thermography", "EqualTrans", "Enter Equal Mode", 1L);
        showThresholdTypeTrack();
        applyThresholdMode(DISPLAY_EQUAL);
    }

    /**
     * The gradient is refreshed and the span view redrawn on every press. The display mode and
     * analytics event change only when the mode is not already span level.
     */
    private void enterSpanLevelMode() {
        DebugLog.debug(TAG, "onSpanLevelClicked() mDisplayModeFlag:" + displayMode + "" +
                " SPAN LEVEL:" + DISPLAY_SPAN_LEVEL);
        dimModeButtons();
        spanLevelButton.setAlpha(1f);

        showSpanLevelButton.setVisibility(View.GONE);


        initTemperatureGradient();
        int oldFlag = displayMode;
        if (oldFlag != DISPLAY_SPAN_LEVEL) {
            changeDisplayMode(oldFlag, DISPLAY_SPAN_LEVEL);
            trackEvent("Thermography", "SpanLevelTrans",
                    "Enter Span & Level Mode", 1L);
        }

        spanLevelView.invalidate();
    }

    /**
     * Thermal plus is skipped because its alpha shows the on/off state rather than the selected
     * display mode.
     */
    private void dimModeButtons() {
        for (CustomizedLongPressButton b : modeButtons) {
            if (b == thermalPlusButton) {
                continue;
            }
            b.setAlpha(0.5f);
            b.setEnabled(true);
        }
    }

    /**
     * The threshold panel is shown only when the flag equals the stored threshold mode. Span level
     * and full frame fall through to just updating the buttons.
     */
    private void updateDisplayModeUi(int displayMode) {
        int thresholdMode = AppPreferences.getThresholdMode(MainActivity.this);
        DebugLog.debug(TAG, "[MODE]#updateDisplayModeUI(), Mode:" +
                this.mode + "," + " DisplayMode:" + displayMode);
        if (displayMode == DISPLAY_NORMAL) {
            showNormalModeUi();
        } else if (displayMode == DISPLAY_SPOT) {
            showSpotModeUi();
        } else if (displayMode == DISPLAY_HIGH_LOW) {
            showHighLowModeUi();
        } else if (displayMode == thresholdMode) {
            showThresholdModeUi();
        }
        updateDisplayModeButtons(displayMode);
        DebugLog.debug(TAG, "[MODE]#updateDisplayModeUI(), After Mode:" +
                this.mode + ", DisplayMode:" + this.displayMode);
    }

    /**
     * Highlights the button for the flag and copies its icon to the mode tab. For span level, the
     * panel opens on the overlay or settings page while the overlay view is visible, or once when
     * a reset is pending. An unknown flag highlights nothing.
     */
    private void updateDisplayModeButtons(int displayModeFlag) {
        switch (displayModeFlag) {
            case DISPLAY_NORMAL: {
                normalButton.setAlpha(1f);
                modeNavButton.setImageDrawable(normalButton.getDrawable());
            }
            break;
            case DISPLAY_SPOT: {
                spotButton.setAlpha(1f);
                modeNavButton.setImageDrawable(spotButton.getDrawable());
            }
            break;
            case DISPLAY_HIGH_LOW: {
                highLowButton.setAlpha(1f);
                modeNavButton.setImageDrawable(highLowButton.getDrawable());
            }
            break;
            case DISPLAY_ABOVE: {
                aboveButton.setAlpha(1f);
                modeNavButton.setImageDrawable(aboveButton.getDrawable());
            }
            break;
            case DISPLAY_EQUAL: {
                equalButton.setAlpha(1f);
                modeNavButton.setImageDrawable(equalButton.getDrawable());
            }
            break;
            case DISPLAY_BELOW: {
                belowButton.setAlpha(1f);
                modeNavButton.setImageDrawable(belowButton.getDrawable());
            }
            break;
            case DISPLAY_FULL_FRAME: {
                fullFrameButton.setAlpha(1f);
                modeNavButton.setImageDrawable(fullFrameButton.getDrawable());
            }
            break;
            case DISPLAY_SPAN_LEVEL: {
                if ((mode == MODE_OVERLAY || mode == MODE_SETTINGS) &&
                        primaryOverlay.getVisibility() == View.VISIBLE) {

                    setSpanLevelVisible(true, true);
                } else if (resetDisplayPending) {

                    setSpanLevelVisible(true, true);
                    resetDisplayPending = false;
                }
                spanLevelButton.setAlpha(1f);
                modeNavButton.setImageDrawable(spanLevelButton.getDrawable());
            }
            break;
            default: {
            }
            break;
        }

        if (thermalPlusOn) {
            thermalPlusButton.setAlpha(1f);
        } else {
            thermalPlusButton.setAlpha(0.5f);
        }
    }

    /**
     * Stops the one-second loop until startInfoHandler runs again. Nothing happens if the handler
     * was never created.
     */
    private void stopInfoHandler() {
        if (infoHandler == null) {
            return;
        }
        infoPaused = true;
        infoHandler.removeMessages(0);
    }

    /**
     * Holds the activity through a weak reference so queued ticks do not keep a finished activity
     * in memory. Each tick refreshes the camera card and, while the span view is visible, the min
     * and max labels, then posts the next tick a second later.
     */
    static class InfoHandler extends Handler {
        private final WeakReference<MainActivity> activityRef;

        private InfoHandler(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Returning here without posting again ends the loop.
            if (activity.infoPaused) {
                return;
            }
            if (activity.deviceManager != null) {
                activity.refreshCameraInfo();
            }

            if (DeviceManager.isReady() && activity.spanLevelView != null
                    && activity.spanLevelView.getVisibility() == View.VISIBLE)
            {
                DeviceManager.MinMaxTemp temp = DeviceManager
                        .getMinMaxTemp();
                if (temp != null) {
                    activity.updateTempLabels(temp.max, temp.min);
                }
            }
            sendEmptyMessageDelayed(0, 1000);
        }
    }

    /**
     * Weak-reference handler for three message kinds. The record-time message reposts itself every
     * second until stopRecording removes it.
     */
    private static class RecordingHandler extends Handler {
        private final WeakReference<MainActivity> activityRef;

        private RecordingHandler(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {

                default:
                    break;
                case MSG_UPDATE_SCALE_SEEKBAR:
                    activity.fadeOutSeekbar();
                    break;

                case MSG_UPDATE_RECORD_TIME:
                    activity.updateRecordTime();
                    sendEmptyMessageDelayed(MSG_UPDATE_RECORD_TIME, 1000);
                    break;

                case MSG_SCHEDULE_STATUS_UPDATE:
                    activity.refreshCameraUi();
                    break;
            }
        }
    }

    /**
     * Restores the last capture mode, which also slides an open settings page away.
     */
    public void returnToSettingsFromBack() {
        changeMode(modeBeforeSettings);
    }

    public boolean isAlignMode() {
        return alignMode;
    }

    @Override
    public void onCountKnown(int status) {
    }

    @Override
    public void onFolderChanged(final MediaItem.MediaListener.FolderType error) {
        runOnUiThread(() -> showCaptureError(error));
    }

    /**
     * refreshCameraUi posts to the UI thread, so these media callbacks can call it directly.
     */
    @Override
    public void onItemsAdded(List<MediaItem> items) {
        refreshCameraUi();
    }

    @Override
    public void onItemsLoaded(List<MediaItem> items) {
        refreshCameraUi();
    }

    @Override
    public void onCameraReset() {
        // A camera reset is handled as a detach on the UI thread.
        runOnUiThread(() -> onCameraDetached());
    }

    public void onMediaRemoved(List<MediaItem> items) {
        refreshCameraUi();
    }

    @Override
    public void onLoadFinished() {

    }

    @Override
    public void onLoadStarted() {

    }

    /**
     * Every sensor reading calls updateOrientation. The listener is enabled only while system
     * auto-rotate is on, and onPause disables it.
     */
    private void setupOrientationListener() {
        orientationListener = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_UI) {

            @Override
            public void onOrientationChanged(int orientation) {
                updateOrientation();
            }
        };
    }

    /**
     * The first tap records its time and queues a cancel for 500 ms later. If a second tap comes
     * within 250 ms and thermal plus is on, align mode toggles. A second tap after 250 ms only
     * resets the counters. For example, taps at 0 and 200 ms toggle align mode, while a lone tap
     * is cleared by DoubleClickHandler.
     */
    private void detectDoubleClick() {
        DebugLog.debug(TAG, "detectDoubleClick() " + clickCount);
        if (clickCount == 0) {
            doubleClickHandler.removeMessages(0);
            lastClickTime = System.currentTimeMillis();
        }
        clickCount++;
        if (clickCount == 2) {
            doubleClickHandler.removeMessages(0);
            long duration = System.currentTimeMillis() - lastClickTime;
            DebugLog.debug(TAG, "detectDoubleClick duration:" + duration);
            if (duration <= 250) {
                if (!thermalPlusOn) {
                    return;
                }
                DebugLog.debug(TAG, "detectDoubleClick double clicked");
                toggleAlignMode();
            }

            clickCount = 0;
            lastClickTime = 0;
        } else {
            doubleClickHandler.sendEmptyMessageDelayed(0, 500);
        }
    }

    /**
     * A missing setting counts as auto-rotate on. When on, orientation tracking and the listener
     * are started. When off, both stop. The current orientation is applied once either way.
     */
    private void syncAutoRotate() {
        boolean autoRotate = Settings.System.getInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 1) == 1;
        if (autoRotate) {
            DebugLog.debug(TAG, "AutoRotate Enable");
            DalnolorManager.resumeOrientation(this);
            orientationListener.enable();
        } else {
            DebugLog.debug(TAG, "AutoRotate Disable");
            orientationListener.disable();
            DalnolorManager.stopOrientation();
        }

        updateOrientation();
    }

    /**
     * Quadrant 0 locks portrait and quadrant 2 locks reverse portrait, and the device gets 0 or
     * 180 degrees. Quadrants 1 and 3 hide the top panel and leave the requested orientation
     * unchanged. On any change of quadrant the controls rotate and the mixer view is told the new
     * quadrant.
     */
    private void updateOrientation() {

        int newRot = DalnolorManager.getOrientationQuadrant();
        topPanel.setVisibility(View.VISIBLE);
        if (newRot == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            if (deviceManager != null) {
                DeviceManager.setOrientation(180);
            }
        } else if (newRot == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            DeviceManager.setOrientation(0);
        } else {
            topPanel.setVisibility(View.GONE);
        }


        if (newRot != rotation) {
            updateRotation(newRot);
            mixerView.setMode(newRot);
            rotation = newRot;
        }
    }

    /**
     * Turns the shutter, record and five navigation buttons from the old quadrant to the new one.
     */
    private void updateRotation(int newRot) {
        animateRotation(shutterButton, rotation, newRot);
        animateRotation(recButton, rotation, newRot);
        for (ImageView iv : navButtons) {
            animateRotation(iv, rotation, newRot);
        }
    }

    /**
     * Starts from the table angles, for example quadrant 1 to 3 animates from -90 to -270 degrees.
     * The listed pairs replace them: 0 to 3 turns 0 to 90, and 0 to 2 gives 0 to 0, so there is no
     * visible turn. ObjectAnimator sets the "Rotation" property through the view's setRotation
     * over 300 ms.
     */
    private void animateRotation(Object target, int rotateFrom, int
            newRotation) {
        float src = ROTATION_ANGLES[rotateFrom];
        float dst = ROTATION_ANGLES[newRotation];

        if (rotateFrom == 0 && newRotation == 3) {
            dst = 90;
            src = 0;
        } else if (rotateFrom == 3 && (newRotation == 0 || newRotation == 2)) {
            dst = 0;
            src = 90;
        } else if (rotateFrom == 1 && (newRotation == 2)) {
            dst = 0;
            src = -90;
        } else if (rotateFrom == 2 && (newRotation == 1)) {
            dst = 90;
            src = 0;
        } else if (rotateFrom == 2 && (newRotation == 3)) {
            dst = -90;
            src = 0;
        } else if (rotateFrom == 0 && newRotation == 2) {
            dst = 0;
            src = 0;
        }

        ValueAnimator anim = ObjectAnimator.ofFloat(target, "Rotation", src, dst);
        anim.setDuration(300L);
        anim.start();
    }

    /**
     * Needs a camera. A left swipe switches photo to video, and any other mode ignores it.
     */
    public void onSwipeLeft() {
        DebugLog.debug(TAG, "onSwipeLeft Mode:" + mode);
        if (!DeviceManager.isDeviceAdded()) {
            return;
        }
        if (mode == MODE_PREVIEW) {
            changeMode(MODE_PREVIEW_VIDEO);
        }
    }

    /**
     * Needs a camera. A right swipe switches video to photo.
     */
    public void onSwipeRight() {
        DebugLog.debug(TAG, "onSwipeRight Mode:" + mode);
        if (!DeviceManager.isDeviceAdded()) {
            return;
        }
        if (mode == MODE_PREVIEW_VIDEO) {
            changeMode(MODE_PREVIEW);
        }
    }

    /**
     * A vertical swipe in either direction closes the overlay page back to the camera screen.
     */
    public void onSwipeBottom() {
        DebugLog.debug(TAG, "onSwipeBottom");
        if (mode == MODE_OVERLAY) {
            showCameraScreen();
        }
    }

    public void onSwipeTop() {
        DebugLog.debug(TAG, "onSwipeTop");
        if (mode == MODE_OVERLAY) {
            showCameraScreen();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int id = seekBar.getId();

        if (id == R.id.seekbar_image_scale) {
            onScaleProgress(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        recordingHandler.removeMessages(MSG_UPDATE_SCALE_SEEKBAR);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        recordingHandler.sendEmptyMessageDelayed(MSG_UPDATE_SCALE_SEEKBAR,
                5000);
    }

    /**
     * For example, progress 50 gives 1.5. The value becomes both the current and the base pinch
     * scale.
     */
    private void onScaleProgress(int progress) {
        float value = progressToScale(progress);
        scale = value;
        baseScale = value;
        DeviceManager.setPreviewScale(value);
    }

    /**
     * Runs on the UI thread when a camera arrives. It reloads the palette list and gallery,
     * applies the stored settings, starts the preview if possible, dismisses a progress dialog and
     * shows the camera screen.
     */
    private void refreshAfterConnect() {
        lutAdapter.loadLutList();
        lutAdapter.notifyDataSetChanged();
        lutGallery.setAdapter(lutAdapter);
        restoreSettings();
        loadSecondarySettings();
        tryBeginPreview();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        setCaptureEnabled(true);
        showCameraScreen();
        previewCover.setBackgroundResource(R.drawable.bk_20);
        refreshSpanLevelButton();
    }

    /**
     * Reapplies the stored palette, display mode, threshold, thermal plus state, simulation
     * choice, over/under color and emissivity. The old flag of 0 means the palette re-apply in
     * changeDisplayMode never triggers from here.
     */
    private void restoreSettings() {
        applyLutIndex(AppPreferences.getColorPalette(MainActivity.this));
        changeDisplayMode(0, AppPreferences.getDisplayMode
                (MainActivity.this));
        setThreshold(AppPreferences.getTemperature(MainActivity.this));
        enableThermalPlus(AppPreferences.isThermalPlusOnOff(MainActivity.this));

        // The simulation preference switches DalnolorManager to a simulated device. Otherwise
        // resetDeviceAfterDelay is called.
        if (AppPreferences.isSimMode(MainActivity.this)) {
            DalnolorManager.setSimulation(SimulationMode.SIMULATE_PIR206);
        } else {
            DalnolorManager.resetDeviceAfterDelay();
        }

        if (spanLevelView != null) {
            spanLevelView.setShowOverUnderColor(AppPreferences
                    .isOverUnderColorEnabled(MainActivity.this));
        }

        applyEmissivity(AppPreferences.getSurfaceOption(MainActivity.this));
    }

    /**
     * Applies preferences that can change on the preferences page. The Celsius and Kelvin labels
     * are turned into codes "1" and "2", and anything else, "0" included, shows °F. changeUnit
     * receives the unstored form of the unit. Emissivity settings reach the device only when it
     * reports ready.
     */
    private void loadSecondarySettings() {
        String unit = AppPreferences.getUnits(MainActivity.this);
        DebugLog.debug(TAG, "#loadSecondarySettings, unit:" + unit);
        String unitCode = TextUtils.equals(unit, getString(R.string.celsius)) ? "1"
                : TextUtils.equals(unit, getString(R.string.kelvin)) ? "2" : unit;
        switch (unitCode) {
            default:
                spanLevelView.setTempUnit("°F");
                break;
            case "1":
                spanLevelView.setTempUnit("°C");
                break;
            case "2":
                spanLevelView.setTempUnit("°K");
                break;
        }
        changeUnit(unit);
        boolean show = AppPreferences.isShowTemperatureBar
                (MainActivity.this);
        DebugLog.debug(TAG, "#loadSecondarySettings, showTemperatureBar:" +
                show);
        DeviceManager.setShowOverlay(show);

        if (DeviceManager.isReady()) {
            float value = AppPreferences.getEmissivityBackgroundValue
                    (MainActivity.this);
            DebugLog.debug(TAG, "#loadSecondarySettings, emissivity:" +
                    value);
            DeviceManager.setEmissivity(value);
            boolean visible = AppPreferences.isWatermarkShowEmissivity
                    (MainActivity.this);
            DebugLog.debug(TAG, "#loadSecondarySettings, " +
                    "setEmissivityEnabled:" + visible);
            DeviceManager.setEmissivityEnabled(visible);
        } else {
            DeviceManager.setEmissivityEnabled(false);
        }

        // The ratio is applied on every reload, and updatePreviewLayout resets the preview zoom to
        // 1 each time.
        applyAspectRatio(AppPreferences.getDisplayAspectRatio
                (MainActivity.this));
        DeviceManager.setShowTime(AppPreferences
                .isDateAndTimeStamp(MainActivity.this));
        DeviceManager.setIncludeGps(AppPreferences.isLocationStamp
                (MainActivity.this));
        DeviceManager.setShowLogo(AppPreferences
                .isWatermarkLogo(MainActivity.this));
        DeviceManager.setShowSerial(AppPreferences
                .isWatermarkShowSerial(MainActivity.this));
        DeviceManager.setIncludeGps(AppPreferences
                .isSaveLocation(MainActivity.this));
        DeviceManager.setSmoothStill(AppPreferences.isUseSmoothing
                (MainActivity.this));
        DeviceManager.setShowFrequency(AppPreferences
                .isVideoExportFrameRate(MainActivity.this));
        DeviceManager.setThermalPlus(AppPreferences
                .isThermalPlusOnOff(MainActivity.this));
        DeviceManager.setLevel(0.5F);
        DeviceManager.setUsePng(AppPreferences.isLosslessComp
                (MainActivity.this));
        DeviceManager.setStreamRecording(AppPreferences
                .isStoreAllThermalData(MainActivity.this));

        // Pan and zoom are not reapplied during alignment, so a reload cannot undo an adjustment
        // in progress. A stored align-default flag uses resetPanZoom instead of the saved
        // per-lens values.
        if (AppPreferences.isVisAlignDefault(MainActivity.this) && !alignMode) {
            DeviceManager.resetPanZoom();
        } else if (!alignMode) {
            float zoom = AppPreferences.getVisZoom(MainActivity.this,
                    DeviceManager.getDeviceType());
            DeviceManager.setPanPosition(AppPreferences.getVisOffset
                    (MainActivity.this, DeviceManager.getDeviceType()));
            DeviceManager.setZoom(zoom);
        }

        boolean overUnder = AppPreferences.isOverUnderColorEnabled
                (MainActivity.this);

        DeviceManager.setBlendOverUnderColor(overUnder);
        // With over/under colors off, both blend colors are cleared to 0.
        if (!overUnder) {
            DeviceManager.setLowColor(0);
            DeviceManager.setHighColor(0);
        }
    }

    /**
     * Turning thermal plus off also leaves align mode. The state goes to the gesture layout, the
     * mixer view, the device and the preferences.
     */
    private void enableThermalPlus(boolean enable) {
        DebugLog.debug(TAG, "#enableThermalPlus, enable:" + enable);
        thermalPlusOn = enable;
        gestureLayout.setThermalPlusOn(enable);
        mixerView.setThermalPlusOn(thermalPlusOn);

        if (!enable) {
            setAlignMode(false);
        }
        DeviceManager.setThermalPlus(enable);
        AppPreferences.setThermalPlusOnOff(MainActivity.this, enable);
    }

    /**
     * Enabling shows the thermal plus help until it has been dismissed once, plus a short custom
     * toast 60 pixels above the bottom. updateModeUi then shows or hides the mixer view and switch
     * button.
     */
    private void toggleThermalPlus() {
        if (thermalPlusOn) {
            enableThermalPlus(false);
            trackEvent("ThermalPlus", "ThermalPlusMode", "Thermal+: Disable", 1L);
        } else {
            enableThermalPlus(true);
            if (!AppPreferences.isThermalPlusHelp(this)) {
                thermalPlusHelpContainer.setVisibility(View.VISIBLE);
            }
            trackEvent("ThermalPlus", "ThermalPlusMode", "Thermal+: Enable", 1L);
            View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.toast_align_intro, (ViewGroup) findViewById(R.id.toast_layout));
            Toast toast = new Toast(this);
            toast.setView(view);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 60);
            toast.show();
        }
        updateModeUi();
        if (thermalPlusOn) {
            thermalPlusButton.setAlpha(1f);
        } else {
            thermalPlusButton.setAlpha(0.5f);
        }
    }

    // toggle align mode on double click.
    private void toggleAlignMode() {
        // cannot enter align mode if the app is not connected to the camera
        if (deviceManager != null && DeviceManager.isDeviceAdded()
                && DeviceManager.isStreaming() && deviceManager.isSupported() && !recording) {
            // Entering align mode sets the mixer ratio to 0.5 and starts lutScale from the
            // device's current zoom, so pinching continues from the zoom shown.
            setAlignMode(!alignMode);

            // Leaving align mode stores the current pan and zoom per device type and clears the
            // align-default flag. From then on loadSecondarySettings restores the stored values
            // instead of calling resetPanZoom.
            if (!alignMode) {
                AppPreferences.setVisAlignDefault(MainActivity.this, false);

                mixerView.setAlpha(1f);
                // save settings as default for the current lens
                AppPreferences.setVisOffset(MainActivity.this, DeviceManager
                        .getPanOffset().x, DeviceManager.getPanOffset().y,
                        DeviceManager.getDeviceType());
                AppPreferences.setVisZoom(MainActivity.this, DeviceManager
                        .getZoomLevel(), DeviceManager.getDeviceType());
            } else {
                mixerView.setRatio(0.5f);
                lutScale = DeviceManager.getZoomLevel();
                runOnUiThread(this::showAlignToast);
            }
        }
        mixerView.invalidate();
    }

    /**
     * A fling counts as horizontal or vertical by its larger delta, and needs more than 100 pixels
     * of travel and 100 pixels per second along that axis. For example, a fast 150-pixel drag to
     * the right calls onSwipeRight. Flings are ignored while the mixer view is moving, and the
     * method returns false in every case.
     */
    final class MainFlingListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 100;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float
                velocityX, float velocityY) {
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                DebugLog.debug(TAG, "Velocity:" + Math.abs(velocityX) + " " +
                        "Mixer:" + mixerView.isMoving());
                if (mixerView.isMoving()) {
                    return false;
                }
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_MIN_DISTANCE && Math.abs
                            (velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_MIN_DISTANCE && Math.abs
                            (velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                        if (diffY > 0) {
                            onSwipeBottom();
                        } else {
                            onSwipeTop();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float
                distanceX, float distanceY) {
            // Pans by the scroll distance as a fraction of the preview size, divided by the zoom.
            // For example, 100 pixels on a 1000-pixel-wide preview at zoom 2 pans 0.05. The scroll
            // is consumed only in align mode.
            if (alignMode) {
                float alignOffsetX = (distanceX / previewSurface.getWidth())
                        * (1f / DeviceManager.getZoomLevel());
                float alignOffsetY = (distanceY / previewSurface.getHeight())
                        * (1f / DeviceManager.getZoomLevel());
                DeviceManager.panBy(alignOffsetX, alignOffsetY);
                return true;
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }
    }

    /**
     * Only a leftward horizontal fling over the thresholds acts, and it closes the settings page.
     * A rightward fling is only logged.
     */
    final class SettingsFlingListener extends GestureDetector
            .SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 100;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float
                velocityX, float velocityY) {
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_MIN_DISTANCE && Math.abs
                            (velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        if (diffX > 0) {
                            DebugLog.debug(TAG, "#onSwipeRight - Setting");
                        } else {
                            DebugLog.debug(TAG, "#onSwipeLeft - Setting");
                            hideSettingsPageIfNeeded();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float
                distanceX, float distanceY) {
            return false;
        }
    }

    /**
     * Pinch to scale the preview image, or to zoom the visible image while
     * aligning.
     */
    private final class ScaleListener extends ScaleGestureDetector
            .SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Outside align mode, each step keeps three quarters of the pinch change and
            // multiplies it onto the base, clamped to 1 to 2. For example, a factor of 1.2 becomes
            // 1.15, and a base of 1.4 then gives 1.61. The seek bar follows the new scale.
            boolean lastEventConsumed = false;
            float scaleFactor = detector.getScaleFactor();
            DebugLog.debug(TAG, "onScale " + scaleFactor);
            if (alignMode) {
                lastEventConsumed = scaleAlignMode(scaleFactor);
            } else {
                float dampedFactor = 0.75f;

                if (scaleFactor > 1.0f) {

                    dampedFactor = (scaleFactor - 1.0f) * dampedFactor
                            + 1.0f;
                } else {
                    dampedFactor = 1.0f - (1.0f - scaleFactor)
                            * dampedFactor;
                }
                scale = baseScale * dampedFactor;

                if (scale >= 2.0f) {
                    scale = 2.0f;
                } else if (scale <= 1.0f) {
                    scale = 1.0f;
                }
                DeviceManager.setPreviewScale(scale);

                scaleSeekBar.setProgress(scaleToProgress(scale));
                baseScale = scale;
                lastEventConsumed = true;
            }
            return lastEventConsumed;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            isScaling = true;
            if (mode == MODE_OVERLAY
                    || mode == MODE_COLOR_PALETTE) {
                return false;
            }
            DebugLog.debug(TAG, "onScaleBegin - show seekbar");

            scaleSeekBar.setAlpha(1f);
            scaleSeekBar.setVisibility(View.VISIBLE);
            recordingHandler.removeMessages(MSG_UPDATE_SCALE_SEEKBAR);

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            DebugLog.debug(TAG, "onScaleEnd");
            baseScale = scale;
            recordingHandler.removeMessages(MSG_UPDATE_SCALE_SEEKBAR);
            recordingHandler.sendEmptyMessageDelayed(MSG_UPDATE_SCALE_SEEKBAR, 5000);
        }

        /**
         * Applies the same damping to the visible-image zoom, clamped to 1 to 4. It is stored for
         * the current device type on every step. For example, 0.8 becomes 0.85 and a zoom of 2
         * drops to 1.7.
         */
        private boolean scaleAlignMode(float scaleFactor) {
            boolean lastEventConsumed = false;
            float dampedFactor = 0.75f;
            if (alignMode) {
                if (scaleFactor > 1.0f) {
                    dampedFactor = (scaleFactor - 1.0f) * dampedFactor
                            + 1.0f;
                } else {
                    dampedFactor = 1.0f - (1.0f - scaleFactor) *
                            dampedFactor;
                }

                lutScale *= dampedFactor;

                if (lutScale >= 4.0f) {
                    lutScale = 4.0f;
                } else if (lutScale <= 1.0f) {
                    lutScale = 1.0f;
                }

                AppPreferences.setVisZoom(MainActivity.this, lutScale,
                        DeviceManager.getDeviceType());
                DeviceManager.setZoom(lutScale);

                lastEventConsumed = true;
            }
            return lastEventConsumed;
        }
    }

    /**
     * bitmaps runs parallel to items. The constructor leaves every bitmap null until loadLutList
     * or reloadPreviewImages fills them. selectedView is the enlarged item. userTouched separates
     * finger-driven selection, handled in onLateUp, from selection set by code, handled in
     * onItemSelected.
     */
    private class LutAdapter extends BaseAdapter implements AdapterView
            .OnItemSelectedListener, View.OnTouchListener, LutGallery
            .LateUpListener {
        private final int itemHeight;
        private final int itemWidth;
        private final int selectedWidth;
        private final int selectedHeight;
        private final int padding;
        private Bitmap[] bitmaps;
        private List<PaletteEntry> items;
        private boolean userTouched;
        private View selectedView;

        public LutAdapter(Context context) {
            items = DeviceManager.getLutList();
            bitmaps = new Bitmap[items.size()];

            itemWidth = context.getResources()
                    .getDimensionPixelSize(R.dimen.default_lut_preview_width);
            itemHeight = context.getResources()
                    .getDimensionPixelSize(R.dimen.default_lut_preview_height);
            selectedWidth = getResources().getDimensionPixelSize(R.dimen
                    .selected_lut_preview_width);
            selectedHeight = getResources().getDimensionPixelSize(R.dimen
                    .selected_lut_preview_height);
            padding = getResources().getDimensionPixelSize(R.dimen
                    .lut_preview_padding);
            // The selected preview size is given to the device as its frame size.
            DeviceManager.setFrameSize(selectedWidth, selectedHeight);
        }

        public void loadLutList() {
            items = DeviceManager.getLutList();
            bitmaps = new Bitmap[items.size()];
            for (int i = 0; i < items.size(); i++) {
                bitmaps[i] = items.get(i).getBitmap();
            }
        }

        /**
         * Expects the FrameLayout built by getView, with the preview ImageView as its first child.
         * It shrinks the item back to the normal size with no border.
         */
        private void resetItemStyle(View itemView) {
            if (itemView == null) {
                return;
            }

            itemView.setPadding(0, 0, 0, 0);
            itemView.setLayoutParams(new Gallery.LayoutParams(itemWidth,
                    itemHeight));
            ImageView img = (ImageView) ((FrameLayout) itemView).getChildAt(0);
            img.setLayoutParams(new FrameLayout.LayoutParams(itemWidth,
                    itemHeight, Gravity.CENTER));
            itemView.setBackgroundColor(0);
        }

        /**
         * A white background with padding on all sides acts as the border around the enlarged
         * item, which becomes selectedView.
         */
        private void highlightItem(View itemView) {
            if (itemView == null) {
                return;
            }

            itemView.setBackgroundColor(Color.WHITE);
            itemView.setPadding(padding, padding, padding, padding);
            itemView.setLayoutParams(new Gallery.LayoutParams(selectedWidth,
                    selectedHeight));
            ImageView img = (ImageView) ((FrameLayout) itemView).getChildAt(0);
            img.setLayoutParams(new FrameLayout.LayoutParams(selectedWidth,
                    selectedHeight, Gravity.CENTER));
            selectedView = itemView;
        }

        /**
         * Called after the finger lifts. Once the fling has stopped, the item under selection is
         * highlighted and its palette applied.
         */
        @Override
        public void onLateUp() {
            userTouched = false;

            if (lutGallery.getFlingStatus() ==
                    LutGallery.FlingStatus.Stop) {
                resetItemStyle(selectedView);

                highlightItem(lutGallery.getSelectedView());
                AppPreferences.setColorPalette(MainActivity.this,
                            lutGallery.getSelectedItemPosition());
                applyLutIndex(lutGallery.getSelectedItemPosition());
            }
        }

        public void reloadPreviewImages() {
            DebugLog.debug(TAG, "#reloadPreviewImages, begin");
            bitmaps = new Bitmap[items.size()];

            for (int index = 0; index < items.size(); index++) {
                bitmaps[index] = items.get(index).getBitmap();
            }
            DebugLog.debug(TAG, "#reloadPreviewImages, end");
        }

        /**
         * Builds a frame with the palette preview stretched to fit and the palette name in the
         * bottom fifth. An empty list gives an empty frame.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView != null) {
                return convertView;
            }
            FrameLayout wrapper = new FrameLayout(MainActivity.this);
            wrapper.setLayoutParams(new Gallery.LayoutParams(itemWidth,
                    itemHeight));

            ImageView preview = new ImageView(MainActivity.this);
            if (items == null || items.size() == 0) {
                return wrapper;
            }
            PaletteEntry colorPalette = items.get((position % items.size()));
            preview.setImageBitmap(bitmaps[position]);
            preview.setScaleType(ImageView.ScaleType.FIT_XY);
            preview.setLayoutParams(new FrameLayout.LayoutParams(itemWidth,
                    itemHeight, Gravity.CENTER));
            TextView t = new TextView(MainActivity.this);
            t.setText(colorPalette.getName());
            t.setTextColor(Color.WHITE);
            t.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams
                    (itemWidth, itemHeight / 5, Gravity.BOTTOM);
            lp.bottomMargin = 5;
            t.setLayoutParams(lp);
            wrapper.addView(preview);
            wrapper.addView(t);
            wrapper.setBackgroundColor(0);
            return wrapper;
        }

        /**
         * Acts only when the selection came from code, such as showColorPalette's setSelection. It
         * marks the fling as stopped, highlights the item and applies the palette.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int
                position, long id) {
            DebugLog.debug(TAG, "LutGallery, onItemSelected, " + position);

            if (!userTouched) {
                lutGallery.setFlingStatus(LutGallery.FlingStatus.Stop);

                resetItemStyle(selectedView);
                highlightItem(view);
                AppPreferences.setColorPalette(MainActivity.this, position);
                trackEvent("ColorPalette", "LutValue", "LUT: " + DeviceManager.getLutName
                        (position), position);
                applyLutIndex(position);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        /**
         * Returns false so the gallery still receives the touch for scrolling.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                userTouched = true;
            }
            return false;
        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * One item per whole degree from minValue to maxValue inclusive, taken from the activity's
     * range when the adapter is built. For example, the Celsius range -20 to 245 gives 266 items,
     * and position 0 is -20.
     */
    public class ThresholdAdapter extends BaseAdapter implements View
            .OnTouchListener, LutGallery.LateUpListener {
        private final Context context;
        private final int itemWidth;
        private final String tag = ThresholdAdapter.class.getSimpleName();
        private final String unit;
        private final int maxValue;
        private final int minValue;
        private boolean touched;

        public ThresholdAdapter(Context context, String unit) {
            this.context = context;
            this.unit = unit;
            itemWidth = context.getResources().getDimensionPixelSize(R.dimen
                    .overlay_threshold_value_size);
            maxValue = (int) maxTemperature;
            minValue = (int) minTemperature;
        }

        /**
         * The context is the MainActivity that built the adapter. Labels are whole degrees with
         * the unit's degree string.
         */
        private String getLabel(int index) {
            return ((MainActivity) context).formatTemperature(unit, index);
        }

        @Override
        public int getCount() {
            return maxValue - minValue + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DebugLog.debug(tag, "getView(" + position + ") mMin:" +
                    minValue);
            TextView textView;
            if (convertView == null) {
                Gallery.LayoutParams layoutParams = new Gallery.LayoutParams
                        (itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                textView = (TextView) LayoutInflater.from(context).inflate(R
                        .layout.layout_threshold_value_view, parent, false);

                textView.setLayoutParams(layoutParams);
            } else {
                textView = (TextView) convertView;
            }
            textView.setTag(minValue + position);
            textView.setText(getLabel(position + minValue));


            textView.invalidate();
            return textView;
        }

        /**
         * touched is set by a finger press and cleared by onLateUp. Here it is only read for
         * logging.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touched = true;
            }
            return false;
        }

        @Override
        public void onLateUp() {
            touched = false;
        }

        public boolean isTouched() {
            return touched;
        }
    }

    /**
     * Picture and video folder failures share one message, and any other folder type gets the
     * generic error.
     */
    private void showCaptureError(MediaItem.MediaListener.FolderType error) {
        String message;

        switch (error) {
            case PIC_FOLDER:
            case VID_FOLDER:
                message = getString(R.string.pic_folder_fail);
                break;
            default:
                message = getString(R.string.unknown_error);
                break;
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * For example, 50 gives 1.5.
     */
    private float progressToScale(int progress) {
        return progress / 100.0F + 1.0F;
    }

    /**
     * Inverse of progressToScale, with truncation: 1.237 gives 23.
     */
    private int scaleToProgress(float scale) {
        return (int) ((scale - 1.0f) * 100.0F);
    }

    /**
     * Fades the bar out over 300 ms and sets it to GONE when the fade ends. A pinch start shows it
     * again at full alpha.
     */
    private void fadeOutSeekbar() {
        ValueAnimator animator = ObjectAnimator.ofFloat(scaleSeekBar, "alpha", 1.0F, 0.0F);
        animator.setDuration(300L);
        animator.start();
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                scaleSeekBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Applies the value chosen in the gallery. applyThreshold ignores it outside the overlay page.
     */
    private boolean handleThresholdMessage(Message msg) {
        applyThreshold();
        return true;
    }

    /**
     * Returns early when either value equals the float extreme it is compared with. Values are
     * truncated to whole degrees, for example 36.8 with "°C" shows "36°C".
     */
    private void updateTempLabels(float max, float min) {
        if (max == Float.MAX_VALUE || min == Float.MIN_VALUE) {
            return;
        }
        DebugLog.debug(TAG, "#updateSpanLevelBarMinMax, " + max + ", " + min);
        String value = String.format("%d" + spanLevelView.getTempUnit(), (int) max);
        maxTempText.setText(value);
        value = String.format("%d" + spanLevelView.getTempUnit(), (int) min);
        minTempText.setText(value);

    }

    /**
     * Hides the home screen as soon as a camera is added, even if it is already streaming. Preview
     * starts only with an attached camera and a valid surface, so a surface that is not ready yet
     * is retried on a later call.
     */
    private synchronized void tryBeginPreview() {
        if (!DeviceManager.isDeviceAdded()) {
            DebugLog.debug(TAG, "#tryBeginPreview() not connected");
            return;
        }
        setHomeScreenVisible(false);
        if (DeviceManager.isStreaming()) {
            DebugLog.debug(TAG, "#tryBeginPreview() is playing");
            return;
        }
        if (deviceManager != null && DeviceManager.isDeviceAttached()) {
            DebugLog.debug(TAG, "#tryBeginPreview() deviceReady");
            SurfaceView surface = previewSurface;
            if (surface != null && surface.getHolder().getSurface().isValid()) {
                DebugLog.debug(TAG, "#tryBeginPreview() beginPreview");
                deviceManager.beginPreview(previewSurface.getHolder().getSurface());
            }
        }
    }

    /**
     * Always switches to the photo mode. The span panel is closed unless span level mode is active
     * without a pending reset. Camera help appears until it is dismissed.
     */
    private void showCameraScreen() {
        DebugLog.debug(TAG, "#showCameraScreen, displayMode:" + displayMode);
        if (resetDisplayPending || displayMode != DISPLAY_SPAN_LEVEL) {
            setSpanLevelVisible(false, true);
            resetDisplayPending = false;
        }
        requestedTab = NavTab.MODE_OVERLAY;
        hideAllNavHighlights();
        setHomeScreenVisible(false);
        if (!AppPreferences.isCameraHelp(this)) {
            cameraHelpContainer.setVisibility(View.VISIBLE);
        }
        tryBeginPreview();

        DebugLog.debug(TAG, "#showCameraScreen, mDeviceManager" +
                ".deviceConnected()?" + DeviceManager.isDeviceAdded());
        changeMode(MODE_PREVIEW);

        if (mode == MODE_PREVIEW || mode == MODE_PREVIEW_VIDEO) {
            hideAllNavHighlights();
        }
        previousTab = requestedTab;
    }

    /**
     * With a camera, onPaletteButtonClick opens or closes the overlay page. Without one, the photo
     * mode is shown. The mode tab icon is the span button's drawable object only after span level
     * was picked, and then span level mode is re-entered to reopen its panel.
     */
    private void showCameraOverlay() {
        DebugLog.debug(TAG, "#showCameraOverlay");
        requestedTab = NavTab.MODE_OVERLAY;
        hideAllNavHighlights();
        if (settingsGestureLayout.getVisibility() == View.VISIBLE) {
            changeMode(modeBeforeSettings);
        }
        setHomeScreenVisible(false);
        DebugLog.debug(TAG, "#showCameraOverlay, mDeviceManager" +
                ".deviceConnected()?" + DeviceManager.isDeviceAdded());

        if (DeviceManager.isDeviceAdded()) {
            onPaletteButtonClick();
        } else {
            changeMode(MODE_PREVIEW);
            hideAllNavHighlights();
        }

        previousTab = requestedTab;
        if (modeNavButton.getDrawable() == spanLevelButton
                .getDrawable()) {
            enterSpanLevelMode();
        }
        scheduleScrollToMode();
        tryBeginPreview();
    }

    /**
     * Posts scrollToMode so it runs after the current UI-thread work finishes.
     */
    private void scheduleScrollToMode() {
        new Handler().post(this::scrollToMode);
    }

    /**
     * Ignored while recording. Without a camera it shows the camera screen instead. Otherwise an
     * open settings page is closed first, and the palette tab stays highlighted.
     */
    private void showLut() {
        DebugLog.debug(TAG, "#showLut");
        if (recording) {
            return;
        }
        requestedTab = NavTab.LUT;
        hideAllNavHighlights();
        setNavSelected(navButtons[3], true);
        if (!DeviceManager.isDeviceAdded()) {
            showCameraScreen();
            hideAllNavHighlights();
            return;
        }
        if (settingsGestureLayout.getVisibility() == View.VISIBLE) {
            changeMode(modeBeforeSettings);
        }
        setSpanLevelVisible(false, false);
        setHomeScreenVisible(false);
        tryBeginPreview();

        showColorPalette();
        setNavSelected(navButtons[3], true);
        previousTab = requestedTab;
    }

    /**
     * Pressing the mode or palette tab while its page is already open closes it to the camera
     * screen, unless the previous tab was home. Settings is a toggle through openSettings.
     */
    private void navigateTo(NavTab dest) {
        switch (dest) {
            case HOME:
                showHomeScreen();
                break;

            case GALLERY:
                checkPermissionAndRun("android.permission.READ_EXTERNAL_STORAGE", PERMISSION_GALLERY);
                break;

            case MODE_OVERLAY:
                if (previousTab == NavTab.HOME || mode != MODE_OVERLAY) {
                    showCameraOverlay();
                } else {
                    resetDisplayPending = true;
                    showCameraScreen();
                }
                break;

            case LUT:
                if (previousTab == NavTab.HOME || mode != MODE_COLOR_PALETTE) {
                    showLut();
                } else {
                    showCameraScreen();
                }
                break;

            case SETTINGS:
                showSettings();
                break;

            default:
                break;
        }
    }

    /**
     * Loads only the newest media item's thumbnail. Nothing happens when there are no items.
     */
    private static void loadLatestThumbnail() {
        int last = MediaItem.getCount() - 1;
        if (last >= 0) {
            MediaItem.getItem(last).loadThumbnail();
        }
    }

    /**
     * Safe to call from callbacks on any thread because it posts to the UI thread.
     */
    private void refreshCameraUi() {
        runOnUiThread(MainActivity::loadLatestThumbnail);
    }

    @Override
    public void onFrame() {
    }

    /**
     * The stream callback is moved to the UI thread before onPreviewStarted touches views.
     */
    @Override
    public void onPreviewStreamRegistered() {
        DebugLog.debug(TAG, "PreviewListener#previewStreamRegistered");
        runOnUiThread(() -> onPreviewStarted());

    }

    /**
     * Any stored value other than normal, spot and high/low reports "Threshold", span level and
     * full frame included.
     */
    private String currentModeName() {
        int currentMode = AppPreferences.getDisplayMode(this);
        switch (currentMode) {
            case DISPLAY_NORMAL:
                return "Normal";
            case DISPLAY_SPOT:
                return "Spot";
            case DISPLAY_HIGH_LOW:
                return "High_Low";
            default:
                return "Threshold";
        }
    }

    /**
     * Runs only with analytics allowed. Fields.SCREEN_NAME is the analytics screen-name field, set
     * per session start or end before the summary events.
     */
    private void trackSession(String event) {
        if (AppPreferences.isAllowAnalytics(this)) {
            Tracker tracker = EasyTracker.getInstance(this);

            if (event.equals("Start")) {
                tracker.set(Fields.SCREEN_NAME, "Session Start");
            } else {
                tracker.set(Fields.SCREEN_NAME, "Session End");
            }
            tracker.send(MapBuilder.createAppView().build());
            boolean thermalPlus = AppPreferences.isThermalPlusOnOff(this);
            Material material = AppPreferences.getSurfaceOption(this);
            int lut = AppPreferences.getColorPalette(this);
            String lutName;
            String device;
            // Placeholders are reported when no device manager exists.
            if (deviceManager != null) {
                lutName = DeviceManager.getLutName(lut);
                device = DeviceManager.getFirmwareVersion();
            } else {
                lutName = "Null";
                device = "No Device";
            }
            String modeName = currentModeName();
            String prefix = event.equals("Start") ? "Launch - " : "Exit - ";

            trackEvent("ThermalPlus", event, prefix +
                    "Thermal+: " + (thermalPlus ? "Enabled" : "Disabled"),
                    thermalPlus ? 1L : 0L);

            trackEvent("Emissivity", event, prefix +
                    "Emissivity: " + (material == null ? "1.0" : material
                            .getName()), 1L);
            trackEvent("ThermalMode", event, prefix +
                    "Mode: " + modeName, 1L);
            trackEvent("ColorPalette", event, prefix +
                    "LUT: " + lutName, 1L);
            trackEvent("Device", event, prefix + "SerialNo: " + device, 1L);
        }
    }

    /**
     * Sends nothing unless analytics are allowed. Each event sets the screen name to "Main View",
     * replacing the one trackSession set.
     */
    private void trackEvent(String category, String action, String label, long value) {
        DebugLog.debug(TAG, "trackEvent, " + category + ", " + action + ", " +
                label);
        if (AppPreferences.isAllowAnalytics(this)) {
            Tracker tracker = EasyTracker.getInstance(this);
            tracker.set(Fields.SCREEN_NAME, "Main View");
            tracker.send(MapBuilder.createEvent(category, action, label, value).build());
        }
    }

    private void showAlignToast() {
        Toast.makeText(this, getString(R.string.align_toast), Toast
                .LENGTH_SHORT).show();
        DeviceManager.setLevel(0.5F);
    }

    /**
     * A camera change is handled as a fresh connection on the UI thread.
     */
    @Override
    public void onCameraChanged(SeekDevice d) {
        DebugLog.debug(TAG, "#onAdd:" + d);
        runOnUiThread(() -> refreshAfterConnect());
    }

    /**
     * Reloads the latest thumbnail one second later through RecordingHandler.
     */
    private void scheduleStatusUpdate() {
        recordingHandler.sendEmptyMessageDelayed(MSG_SCHEDULE_STATUS_UPDATE, 1000);
    }

    /**
     * Settings cannot open during a recording.
     */
    private void showSettings() {
        if (recording) {
            return;
        }
        openSettings();
    }

    /**
     * Fires 500 ms after a first tap. If no second tap arrived, the counters are cleared.
     */
    private static class DoubleClickHandler extends Handler {
        private final WeakReference<MainActivity> activityRef;

        private DoubleClickHandler(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // cancel checking if not double clicked
            if (activity.clickCount == 1) {
                activity.clickCount = 0;
                activity.lastClickTime = 0;
                DebugLog.debug(TAG, "mDoubleClickHandler, cancel checking!");
            }
        }
    }

    /**
     * Changes only when not already high/low, and then records an analytics event.
     */
    private void enterHighLowMode() {
        DebugLog.debug(TAG, "OVERLAY - highlow, " + displayMode);
        int oldFlag = displayMode;
        if (oldFlag != DISPLAY_HIGH_LOW) {
            changeDisplayMode(oldFlag, DISPLAY_HIGH_LOW);
            trackEvent("Thermography", "HighLowTrans",
                    "Enter High Low Mode", 1L);
        }
    }

    private void enterSpotMode() {
        DebugLog.debug(TAG, "OVERLAY - spot, " + displayMode);
        int oldFlag = displayMode;
        if (oldFlag != DISPLAY_SPOT) {
            changeDisplayMode(oldFlag, DISPLAY_SPOT);
            trackEvent("Thermography", "SpotTrans",
                    "Enter Spot Mode", 1L);
        }
    }

    /**
     * Rounds to whole degrees, for example unit "1" and 36.6 gives "37" followed by the Celsius
     * degree string. An unknown unit gives null.
     */
    private String formatTemperature(String unit, float temperature) {
        String source;
        if (TextUtils.equals(unit, "0") || TextUtils.equals(unit,
                getString(R.string.fahrenheit))) {
            source = "%.0f " + (getString(R.string.temp_F_degrees));
        } else if (TextUtils.equals(unit, "1") ||
                TextUtils.equals(unit, getString(R.string.celsius))) {
            source = "%.0f " + (getString(R.string.temp_C_degrees));
        } else if (TextUtils.equals(unit, "2") ||
                TextUtils.equals(unit, getString(R.string.kelvin))) {
            source = "%.0f " + (getString(R.string.temp_K_degrees));
        } else {
            return null;
        }
        return String.format(source, temperature);
    }

    /**
     * Without an active network only a dialog appears. Any exception from starting the intent,
     * such as no app able to handle it, is ignored.
     */
    private void startIfNetwork(Intent intent) {
        boolean hasNetwork = isNetworkConnected();
        try {
            if (hasNetwork) {
                startActivity(intent);
            } else {
                new AlertDialog.Builder(MainActivity.this).setMessage(R
                        .string.no_network_connection_title)
                        .setPositiveButton(R.string.dialog_ok, (dialogInterface,
                                                                i) -> ignoreDialog(dialogInterface, i)).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Counts only the active network, and only when it reports connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager
                .getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Toggles the overlay page: when it is open and the previous tab was neither home nor
     * settings, the photo mode returns. Otherwise the overlay opens and the mode tab is
     * highlighted. Ignored while recording.
     */
    private void onPaletteButtonClick() {
        DebugLog.debug(TAG, "paletteButtonClicked");
        if (recording) {
            return;
        }
        trackEvent("Thermography", "ModeOptionsTrans",
                "Enter Mode Options", 1L);
        if (mode == MODE_OVERLAY && previousTab != NavTab.HOME
                && previousTab != NavTab.SETTINGS) {
            changeMode(MODE_PREVIEW);
            return;
        }
        changeMode(MODE_OVERLAY);
        setNavSelected(navButtons[2], true);
    }

    /**
     * Sends the span and level handle values to the device as its setpoints.
     */
    private static void onSpanChanged(float over, float under) {
        DebugLog.info(TAG, "onSpanChanged(" + over + "," + under + ")");
        DeviceManager.setSetpoints(over, under);
    }

    private void openSettings() {
        // Acts as a toggle: a second press while settings are visible closes them as Back does.
        if (settingsGestureLayout.getVisibility() == View.VISIBLE) {
            hideSettingsPageIfNeeded();
        } else {
            changeMode(MODE_SETTINGS);
            setNavSelected(navButtons[4], true);
        }
        requestedTab = NavTab.SETTINGS;
    }


    private void onSettingsCloseClick(View unused) {
        hideSettingsPageIfNeeded();
    }

    /**
     * Opens the URL in the in-app CommunityActivity after the network check.
     */
    private void openCommunityUrl(String url) {
        startIfNetwork(new Intent(this, CommunityActivity.class)
                .putExtra("url", url));
    }

    // Media Gallery Launcher

    private void openImageViewer() {
        if (recording) {
            return;
        }
        Intent intent = new Intent(this, ImageViewerActivity.class);
        intent.putExtra("viewLatest", false);
        startActivity(intent);
        previousTab = NavTab.GALLERY;
    }

    /**
     * From API 23, both storage permissions must be granted. If either is missing, all three
     * permissions are requested and the action is not run by this call. Audio recording follows
     * the microphone permission. The write permission leads to capture or recording, and the read
     * permission with the gallery action opens the viewer. Below API 23 the permission string is
     * ignored and the action runs.
     */
    public void checkPermissionAndRun(String permission, int action) {
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"};
            if (checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(permissions[1]) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 0);
                return;
            }
            ThermalVideoEncoder.recordAudio = checkSelfPermission(permissions[2]) == PackageManager.PERMISSION_GRANTED;
            if (permission.compareTo(permissions[1]) == 0) {
                if (action == PERMISSION_CAPTURE) {
                    startCapture();
                } else if (action == PERMISSION_RECORD) {
                    toggleRecording();
                }
            } else if (permission.compareTo(permissions[0]) == 0 && action == PERMISSION_GALLERY) {
                openImageViewer();
            }
        } else if (action == PERMISSION_CAPTURE) {
            startCapture();
        } else if (action == PERMISSION_RECORD) {
            toggleRecording();
        } else if (action == PERMISSION_GALLERY) {
            openImageViewer();
        }
    }

    /**
     * Logs the display size and density figures at debug level only.
     */
    private void logDeviceInfo() {
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        int heightPixels = getResources().getDisplayMetrics().heightPixels;
        float density = getResources().getDisplayMetrics().density;
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        float xdpi = getResources().getDisplayMetrics().xdpi;
        float ydpi = getResources().getDisplayMetrics().ydpi;
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        DebugLog.debug(TAG, String.format("[deviceInfo] resource: %s", getString(R.string.resource_folder)));
        DebugLog.debug(TAG, String.format("[deviceInfo] pixels: %d x %d", widthPixels, heightPixels));
        DebugLog.debug(TAG, String.format("[deviceInfo] dpi: %f x %f", xdpi, ydpi));
        DebugLog.debug(TAG, String.format("[deviceInfo] density: %f", density));
        DebugLog.debug(TAG, String.format("[deviceInfo] densityDpi: %d", densityDpi));
        DebugLog.debug(TAG, String.format("[deviceInfo] scaledDensity: %f", scaledDensity));
    }

    /**
     * Works out which page the settings page covers and returns to it. The home screen stays home.
     * The palette or overlay page reopens while settings are still showing, and otherwise the
     * camera screen appears. The settings page slides out in every branch.
     */
    public void hideSettingsPageIfNeeded() {
        DebugLog.debug(TAG, "hideSettingsPageIfNeeded");
        if (homeScreen.getVisibility() == View.VISIBLE) {
            DebugLog.debug(TAG, "hideSettingsPageIfNeeded, " +
                    "showHomeScreen");

            showHomeScreen();
            hideSettingsSlideOut();
        }
        else if (colorPalettePage.getVisibility() == View.VISIBLE) {
            if (settingsGestureLayout.getVisibility() == View.VISIBLE) {
                DebugLog.debug(TAG, "hideSettingsPageIfNeeded, " +
                        "showLut");
                showLut();
            } else {
                DebugLog.debug(TAG, "hideSettingsPageIfNeeded, " +
                        "showCameraScreen");
                showCameraScreen();
            }
            hideSettingsSlideOut();
        } else if (primaryOverlay.getVisibility() == View.VISIBLE) {
            if (settingsGestureLayout.getVisibility() == View.VISIBLE) {
                DebugLog.debug(TAG, "hideSettingsPageIfNeeded, " +
                        "showCameraOverlay");
                showCameraOverlay();
            } else {
                DebugLog.debug(TAG, "hideSettingsPageIfNeeded, " +
                        "showCameraScreen");
                showCameraScreen();
            }
            hideSettingsSlideOut();
        } else {
            DebugLog.debug(TAG, "hideSettingsPageIfNeeded, " +
                    "showCameraScreen");
            showCameraScreen();
            hideSettingsSlideOut();
        }
    }

    /**
     * The span level button appears only when the device reports ready. Otherwise the button is
     * hidden, emissivity display is switched off, and an active span level mode falls back to full
     * frame.
     */
    private void refreshSpanLevelButton() {
        DebugLog.debug(TAG, "#checkAndUpdateForSpanLevel");
        if (DeviceManager.isReady()) {
            spanLevelButton.setVisibility(View.VISIBLE);
            DeviceManager.setEmissivityEnabled(AppPreferences
                    .isWatermarkShowEmissivity(MainActivity.this));
        } else {
            spanLevelButton.setVisibility(View.GONE);
            DeviceManager.setEmissivityEnabled(false);
            if (displayMode == DISPLAY_SPAN_LEVEL) {
                enterFullFrameMode();
            }
        }
    }
}
