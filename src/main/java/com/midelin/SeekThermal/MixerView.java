/*
 * Draws a draggable slider (a line plus a grabber) onto an offscreen bitmap and turns the
 * grabber's pixel position into ratios within a min/max range. It feeds those ratios to
 * DeviceManager.setLevel and, in horizontal modes with an image set, to the image's blend ratio
 * and the pager's current page. Touches go through dispatchTouchEvent, which picks the hit at
 * ACTION_DOWN and hands events to the gesture detectors only when no image is set, before the
 * down/move/up handlers. onSizeChanged must run first: it creates the drawing bitmap, and
 * setPosition does nothing until then. A handler message fades the view to half alpha five seconds
 * after the last touch-up or after the view becomes visible.
 */
package com.midelin.SeekThermal;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.midelin.Dalnolor.ThermalImage;

import java.lang.ref.WeakReference;

import app.settings.DebugLog;

public class MixerView extends View {

    /**
     * Cleared and fully redrawn by setPosition, then copied to the screen by onDraw; stays null
     * until onSizeChanged.
     */
    private Bitmap canvasBitmap;
    private Canvas canvas;
    private Bitmap grabberBitmap;
    private Bitmap lineRightBitmap;
    private Bitmap lineTopBitmap;
    /**
     * Grabber turned 90 degrees for the vertical modes 1 and 3, so its width and height are
     * swapped.
     */
    private Bitmap rotatedGrabberBitmap;

    private ScaleGestureDetector scaleDetector; //scale
    private GestureDetector gestureDetector;

    private final int hideDelayMs = 5*1000;

    /**
     * Modes 0 and 2 slide horizontally and 1 and 3 vertically; previousMode is kept by setMode and
     * flips which end of the vertical range counts as zero.
     */
    private int mode;
    private int previousMode;
    private ThermalImage dalnolorImage;
    private boolean alignModeEnabled;

    /**
     * Pixel range that the ratios map onto; the mins stay 0 and the maxes follow the view size
     * unless setRange has been called (rangeSet).
     */
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    private boolean rangeSet;
    private ViewPager pager;

    /**
     * The handler is created here, so a view built in edit mode gets none; the half sizes start
     * from the unrotated grabber, which matches modes 0 and 2.
     */
    private void loadBitmaps() {
        handler = new MixerHandler(this);

        grabberBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.thermalplus_grabber);

        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        rotatedGrabberBitmap = Bitmap.createBitmap(grabberBitmap, 0, 0, grabberBitmap.getWidth(), grabberBitmap.getHeight(), matrix, true);

        lineRightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mixer_line_right);
        lineTopBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mixer_line_top);

        grabberHalfWidth = grabberBitmap.getWidth() / 2;
        grabberHalfHeight = grabberBitmap.getHeight() / 2;
    }

    /**
     * tracking is set on a touch-down that onTouchDown accepts; moving is set at ACTION_DOWN by
     * hitTest and cleared on up or cancel. Both must be true for the grabber to move.
     */
    private boolean tracking;
    private boolean moving;
    private final Rect grabberBounds = new Rect();
    private final Rect lineBounds = new Rect();

    private int grabberHalfWidth;
    private int grabberHalfHeight;

    private int currentX;
    private int currentY;
    private float ratioX = .5f;
    private float ratioY = .5f;
    /**
     * Subtracted from the height to give maxY only in onSizeChanged when no range is set, so it
     * must be set before layout to have effect.
     */
    private int bottomBoundaryMargin = 0;
    private Handler handler;

    public MixerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if (!isInEditMode()){
            loadBitmaps();
        }
    }

    /**
     * A touch counts if it falls in the padded grabber box or in the band along the line, both
     * kept by updateBounds.
     */
    private boolean hitTest(int x, int y)
    {
        if (grabberBounds.contains(x, y)) {
            return true;
        }
        if (lineBounds.contains(x, y)) {
            return true;
        }
        return false;
    }

    // modes 0 and 2 move the grabber horizontally, modes 1 and 3 vertically
    private void setPosition(int x, int y) {
        // The canvas bitmap exists only after onSizeChanged, so calls made before the first layout
        // change neither the ratios, the level, the bounds nor the stored position.
        if (canvasBitmap == null) {
            return;
        }
        canvasBitmap.eraseColor(Color.TRANSPARENT);

        switch(mode){
            case 0:
            case 2:
                y = getHeight()/2;
                // Ratios are not clamped: with minX 0 and maxX 1000, x 250 gives 0.25, while x
                // 1200 gives 1.2. Equal min and max give a float division by zero, not an
                // exception.
                ratioX = (x - minX) / (float) (maxX - minX);
                ratioY = (y - minY) / (float) (maxY - minY);
                DeviceManager.setLevel(ratioX);
                if(dalnolorImage != null) {
                    dalnolorImage.setBlendRatio(ratioX);
                    // Pages are looked up by a tag equal to the current item index, so setPager
                    // must have been called before an image is set.
                    View page = pager.findViewWithTag(pager.getCurrentItem());
                    if(page != null)
                        ((ImageView) page.findViewById(R.id.img_viewer)).setImageBitmap(dalnolorImage.getComposite());
                }
                break;
            case 1:
            case 3:
                x = getWidth()/2;
                ratioX = (x - minX) / (float) (maxX - minX);
                // Example with minY 0, maxY 1000 and y 200: after a previous mode other than 2,
                // mode 1 gives 0.8 and mode 3 gives 0.2; after mode 2 the two results swap.
                if(previousMode == 2){
                  if(mode == 1)
                      ratioY = (y - minY) / (float) (maxY - minY);
                  else
                      ratioY = 1 - ((y - minY) / (float) (maxY - minY));
                }
                else{
                    if(mode == 1)
                        ratioY = 1 - ((y - minY) / (float) (maxY - minY));
                    else
                        ratioY = (y - minY) / (float) (maxY - minY);
                }
                // Vertical modes drive the level from ratioY and do not update the blend image.
                DeviceManager.setLevel(ratioY);
                break;
            default:
                break;
        }
        currentX = x;
        currentY = y;

        // Draws the slider: the line through the grabber across the view, then the grabber on it.
        if (mode == 1 || mode == 3) {
            // The top line spans the full width, since onSizeChanged scaled it to the view width,
            // and is centred on the grabber's y.
            canvas.drawBitmap(lineTopBitmap, 0, y - lineTopBitmap.getHeight() / 2, null);
            canvas.drawBitmap(rotatedGrabberBitmap, x - grabberHalfWidth, y - grabberHalfHeight, null);
        } else {
            canvas.drawBitmap(lineRightBitmap, x - lineRightBitmap.getWidth() / 2, 0, null);
            canvas.drawBitmap(grabberBitmap, x - grabberHalfWidth, y - grabberHalfHeight, null);
        }

        updateBounds();
        invalidate();
    }

    private void onTouchDown(MotionEvent event) {
        // With an image set, the touch must land inside the padded grabber box; without one, any
        // down starts tracking.
        if (dalnolorImage != null && !grabberBounds.contains((int) event.getX(), (int) event.getY())) {
            tracking = false;
            return;
        }
        tracking = true;

        // disable auto hiding of widget when user interacts
        setAlpha(1);
        // Message 0 is the pending fade, so dropping it keeps the widget opaque while the user
        // touches it.
        handler.removeMessages(0);

    }

    private void onTouchMove(MotionEvent event) {

        if (!tracking) {
            return;
        }

        int x = (int) event.getX();
        int y = (int) event.getY();
        // A position at or past the view's far edge on the sliding axis is dropped, leaving the
        // grabber where it was.
        switch(mode){
            case 1:
            case 3:
                if(y >= getHeight())
                    return;
                break;
            case 0:
            case 2:
                if( x >= getWidth())
                    return;
                break;
            default:
                break;
        }
        if(moving)
            setPosition(x,y);
    }

    private void onTouchUp(MotionEvent event)
    {
        if (tracking) {
            updateBounds();
        }
        // fade the widget out after a delay without user interaction
        handler.sendEmptyMessageDelayed(0, hideDelayMs);
    }

    private void updateBounds() {
        // Example with a 40x40 grabber (half 20) and currentX 300: the box spans x 230 to 370, so
        // the 50 px padding makes it easier to hit than the drawn grabber.
        grabberBounds.set(currentX - grabberHalfWidth - 50, currentY - grabberHalfHeight  - 50, currentX + grabberHalfWidth + 50, currentY + grabberHalfHeight  + 50);

        switch(mode){
            case 0:
            case 2:
                // In horizontal modes the line band is as wide as the grabber and as tall as the
                // view; the vertical bands below add the 50 px padding on the vertical axis.
                lineBounds.set(currentX - grabberHalfWidth, 0, currentX + grabberHalfWidth, getHeight());
                break;
            case 1:
                lineBounds.set(0, currentY - grabberHalfHeight - 50, getWidth(), currentY + grabberHalfHeight  + 50);
                break;
            case 3:
                lineBounds.set(0, currentY - grabberHalfHeight - 50, getWidth(), currentY + grabberHalfHeight  + 50);
                break;
            default:
                break;
        }
    }

    /**
     * Swaps the half sizes to the rotated or unrotated grabber, then reruns setPosition with the
     * stored point, so the ratios and the level are recomputed for the new axis and direction.
     */
    public void setMode(int mode){
        previousMode = this.mode;
        this.mode = mode;
        switch(mode){
            case 0:
            case 2:
                grabberHalfWidth = grabberBitmap.getWidth() / 2;
                grabberHalfHeight = grabberBitmap.getHeight() / 2;
                break;
            case 1:
                grabberHalfWidth = rotatedGrabberBitmap.getWidth() / 2;
                grabberHalfHeight = rotatedGrabberBitmap.getHeight() / 2;
                break;
            case 3:
                grabberHalfWidth = rotatedGrabberBitmap.getWidth() / 2;
                grabberHalfHeight = rotatedGrabberBitmap.getHeight() / 2;
                break;
            default:
                break;
        }
        setPosition(currentX, currentY);
    }

    public void fadeOut() {
        if (!alignModeEnabled) {
            DebugLog.debug(MixerView.class.getSimpleName(), "grayOutMixerIcon ");
            // Only halves the alpha, so the widget stays visible and touchable.
            ValueAnimator anim = ObjectAnimator.ofFloat(this, "alpha", 1f, .5f);
            anim.setDuration(300);
            anim.start();
        }
    }
    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        // While the feature is off the view consumes nothing, so touches pass to other views.
        if (!isThermalPlusOn()) return false;

        final float x = event.getX();
        final float y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Decided once per gesture; later move events reuse this result.
            moving = hitTest((int) x, (int) y);
        }
        if (alignModeEnabled) {
            // In align mode every event snaps the slider back to the middle and keeps the view
            // invisible.
            resetRatios();
            setRatio(0.5f);
            updateBounds();
            setAlpha(0);
        }

        boolean handled = false;
        // The detectors get events only when no image is set and both detectors were supplied.
        if (dalnolorImage == null && gestureDetector != null && scaleDetector != null) {
            if (gestureDetector.onTouchEvent(event)) {
                handled = true;
            }
        }
        if (dalnolorImage == null && gestureDetector != null && scaleDetector != null) {
            if (scaleDetector.onTouchEvent(event) && scaleDetector.isInProgress()) {
                // scaling
                handled = true;
                // Stopping tracking here keeps later move events from dragging the grabber while
                // the user pinches.
                tracking = false;
            }
        }

        if((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL))
            moving = false;

        if (handled) {
            return true;
        }

        if (alignModeEnabled) {
            return super.dispatchTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                onTouchUp(event);
                break;
            }

            case MotionEvent.ACTION_DOWN: {
                onTouchDown(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                onTouchMove(event);
                break;
            }
            default:
                break;
        }

        // A drag that began on the grabber or line is consumed, so the events do not reach the
        // views beneath.
        if (moving) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    public void resetRatios() {
        ratioX = .5f;
        ratioY = .5f;
    }

    public void setGestureDetectors(ScaleGestureDetector sd, GestureDetector gd, MainActivity activity) {
        gestureDetector = gd;
        scaleDetector = sd;
    }

    /**
     * Keeps the current ratios and moves the grabber into the new range; with ratioX 0.5 and x
     * from 100 to 500 it lands at 300.
     */
    public void setRange(int minx, int miny, int maxx, int maxy) {
        rangeSet = true;
        minX = minx;
        minY = miny;
        maxX = maxx;
        maxY = maxy;
        setPosition((int) ((maxX - minX) * ratioX) + minX, (int) ((maxY - minY) * ratioY) + minY);
        updateBounds();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvasBitmap == null) {
            return;
        }
        canvas.drawBitmap(canvasBitmap, 0, 0, null);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Restored ratios take effect at the next onSizeChanged, which maps them back to
            // pixels.
            ratioX = bundle.getFloat("ratioX");
            ratioY = bundle.getFloat("ratioY");
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putFloat("ratioX", ratioX);
        bundle.putFloat("ratioY", ratioY);
        return bundle;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!rangeSet) {
            maxY = h - bottomBoundaryMargin;
            maxX = w;
        }

        // In edit mode no bitmaps were loaded, so no drawing bitmap is created and setPosition
        // stays inert.
        if (lineRightBitmap == null) {
            return;
        }
        canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(canvasBitmap);
        // Each size change rescales the line bitmaps already scaled earlier, stretching them to
        // the new height and width.
        lineRightBitmap =  Bitmap.createScaledBitmap(lineRightBitmap,lineRightBitmap.getWidth(),h,true);
        lineTopBitmap = Bitmap.createScaledBitmap(lineTopBitmap,w,lineTopBitmap.getHeight(),true);
        // Example: ratio 0.5 over 0 to 1080 gives x 540; the int cast truncates.
        currentX = (int) ((maxX - minX) * ratioX) + minX;
        currentY = (int) ((maxY - minY) * ratioY) + minY;

        setPosition(currentX, currentY);
        updateBounds();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Each time the view is shown it becomes opaque and the five-second fade timer restarts.
        if (visibility == View.VISIBLE) {
            setAlpha(1);
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, hideDelayMs);
        }
    }

    public void setAlignModeEnabled(boolean enabled) {
        alignModeEnabled = enabled;
        if (enabled) {
            setAlpha(0);
        } else {
            setAlpha(1);
        }
        invalidate();
    }

    /**
     * The ratio is turned into pixels and setPosition then recomputes the stored ratio from them.
     * In vertical modes whose direction is inverted, the stored ratioY becomes 1 minus the given
     * value.
     */
    public void setRatio(float ratio) {
        switch (mode) {
            case 0:
            case 2:
                ratioX = ratio;
                currentX = (int) ((maxX - minX) * ratio) + minX;
                setPosition(currentX, currentY);
                updateBounds();
                break;
            case 1:
            case 3:
                ratioY = ratio;
                currentY = (int) ((maxY - minY) * ratio) + minY;
                setPosition(currentX, currentY);
                updateBounds();
                break;
            default:
                setPosition(currentX, currentY);
                updateBounds();
                break;
        }
    }

    /**
     * Holds the view only weakly, so a pending delayed fade message does not keep a discarded view
     * alive; a cleared reference skips the message.
     */
    private static class MixerHandler extends Handler {
        private final WeakReference<MixerView> mixerRef;

        private MixerHandler(MixerView mixer) {
            super();
            mixerRef = new WeakReference<MixerView>(mixer);
        }

        @Override
        public void handleMessage(Message msg) {
            MixerView mixer = mixerRef.get();
            if (mixer == null) {
                return;
            }

            switch (msg.what) {
                case 0:
                    mixer.fadeOut();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True only during a drag that both hit the slider at down and was accepted by onTouchDown.
     */
    public boolean isMoving() {
        return tracking && moving;
    }

    public boolean isThermalPlusOn() {
        return thermalPlusOn;
    }

    public void setBottomBoundaryMargin(int bottomBoundaryMargin) {
        this.bottomBoundaryMargin = bottomBoundaryMargin;
    }

    public void setPager(ViewPager pager) {
        this.pager = pager;
    }

    public void setDalnolorImage(ThermalImage dalnolorImage) {
        this.dalnolorImage = dalnolorImage;
    }

    public void setThermalPlusOn(boolean thermalPlusOn) {
        this.thermalPlusOn = thermalPlusOn;
    }

    private boolean thermalPlusOn;

}
