package com.midelin.SeekThermal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import app.settings.DebugLog;
import app.settings.TwoFloatCallback;

/**
 * This class renders the temperature level gauge.  It allows user interaction to manipulate
 *  the gauge levels.
 */
public class SpanLevelView extends View
{

	// Context of the application
	private final Context context;

	/**
	 * Class for receiving float values when over/under levels are changed.
	 */
	private TwoFloatCallback spanLevelListener;

	/**
	 * Maximum temperature over range.
	 */
	private float tempMax = 50.0f;
	
	/**
	 * Minimum temperature over range.
	 */
	private float tempMin = -50.0f;
	
	/** 
	 * Current highest temperature level.
	 */
	private float overValue;
	
	/** 
	 * Current lowest temperature level.
	 */
	private float underValue;
	
	/**
	 * Show over/under temperature colors.
	 */
	private boolean showOverUnder;
	
	/**
	 * Bar regions above the over handle and below the under handle,
	 * and the rectangles of the two handles.
	 */
	private Rect	upperBoundRect;
	private Rect	lowerBoundRect;
	private Rect	overHandleRect;
	private Rect	underHandleRect;
	
	/**
	 * Bitmap for "over" handle.
	 */
	private Bitmap	overHandleBitmap;
	
	/**
	 * Bitmap for "under" handle.
	 */
	private Bitmap	underHandleBitmap;	
	
	private final int handleWidth;
	private final int handleHeight;

	private int barLeft;				// left of the "span" bar
	private int barRight;				// right of the "span" bar
	private int rangeTop;				// top range of the bar
	private int bottomY;				// bottom position of the "span" bar

	/**
	 * Paint objects
	 */
	private Paint	overPaint;
	private Paint	underPaint;
	private Paint	redPaint;
	private Paint	bluePaint;
	private Paint	textPaint;

	/**
	 * Handle rectangle currently being dragged, or null when none is selected.
	 */
	private Rect	activeRect = null;
	
	// coordinates of the last touch event
	int touchX;
	int touchY;
	
	// movement since the previous touch event
	private int deltaX;
	private int deltaY;
	
	/**
	 * Gradient drawable for "span" graphic.
	 */
	private	GradientDrawable gradient;
	
	/**
	 * Scratch rectangles.
	 */
	private final Rect				scratchRectA = new Rect();
	private final Rect				scratchRectB = new Rect();
	
	/**
	 * Current temperature unit
	 */
	private String tempUnit = null;

	/**
	 * Bar gradient colors.
	 */
	private final int[] gradientColors = null;
	
	/**
	 * Constructor method.
	 * @param context Context
	 * @param attrs Attribute set
	 */
	public SpanLevelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;

		// Both bitmaps are scaled to the same 70x30 dp box, so the handle size read from the over
		// bitmap below also fits the under handle.
		overHandleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.over_span_handle);
		underHandleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.under_span_handle);
		
		// scale the bitmaps 
		overHandleBitmap = Bitmap.createScaledBitmap(overHandleBitmap, dpToPx(70), dpToPx(30), true);
		underHandleBitmap = Bitmap.createScaledBitmap(underHandleBitmap, dpToPx(70), dpToPx(30), true);

		// Every handle rectangle uses these sizes; they are fixed at construction and do not
		// follow later density or layout changes.
		handleWidth = overHandleBitmap.getWidth();
		handleHeight = overHandleBitmap.getHeight();
	}
	
	
	/**
	 * This method measures the dimensions a string's text.
	 *
	 * @param s String to be measured
	 * @return  rectangle containing string bounds
	 */
	private Rect measureTextBounds(String s) {
		// textPaint is created only in initLayout, so this may be called only after the first draw
		// has built the layout.
		Rect bounds = new Rect();
		textPaint.getTextBounds(s, 0, s.length(), bounds);
		return bounds;
	}

	/**
	 * This method allows the movement of span handles via touch events.
	 */
	private void moveHandle()
	{
		// Get positions of the handles
		int bottomValue = this.lowerBoundRect.bottom;
		// Positions are percentages of the whole bar: 0 is the bar top and 100 the bar bottom.
		int topValue = this.upperBoundRect.top;
		
		// Top and bottom value bounds for "span" movement.
		int spanTotal = bottomValue - topValue;
		// With the bar top at 100 and bottom at 500, an upper region ending at 140 gives topRel =
		// 40 * 100 / 400 = 10.
		int topRel = (this.upperBoundRect.bottom - topValue) * 100 / spanTotal;
		int bottomRel = (this.lowerBoundRect.top - topValue) * 100 / spanTotal;

		// Without a selected handle, don't move the whole span past either end of the bar
		if (activeRect != null || 
		        (topRel > 0 || this.deltaY > 0) &&
				(bottomRel < 100 || this.deltaY < 0)) 
		{
			// The over handle may move only while its bottom stays above the top of the lower
			// region, so the two handles never cross.
			if (activeRect == null || activeRect != overHandleRect || 
					activeRect.bottom + this.deltaY < this.lowerBoundRect.top)
			{
				// The under handle may move only while its top stays below the bottom of the upper
				// region.
				if (activeRect == null || activeRect != underHandleRect ||
						activeRect.top + this.deltaY > this.upperBoundRect.bottom)
				{
					if (activeRect != null)
					{
						// The region edge moves with its handle, so the gradient between the
						// handles follows the drag.
						activeRect.top += this.deltaY;
						activeRect.bottom += this.deltaY;
						if (activeRect == overHandleRect)
							this.upperBoundRect.bottom += this.deltaY;
						if (activeRect == underHandleRect)
							this.lowerBoundRect.top += this.deltaY;
					}
					else
					{
						// With no handle selected, both handles and both region edges shift by the
						// same delta, keeping the span width constant.
						this.overHandleRect.top += this.deltaY;
						this.overHandleRect.bottom += this.deltaY;
						this.underHandleRect.top += this.deltaY;
						this.underHandleRect.bottom += this.deltaY;
						this.upperBoundRect.bottom += this.deltaY;
						this.lowerBoundRect.top += this.deltaY;
					}
					// updateValues clamps a handle dragged past either end of the bar and reports
					// the new temperatures.
					updateValues();
					invalidate();
				}
			}
		}
	}
	
	/**
	 * This method updates the temperature levels based upon
	 *    the "span" bar location.
	 */
	public void updateValues()
	{
		// Until initLayout has built the rectangles, no values are computed or reported.
		if (this.lowerBoundRect == null ||
			this.upperBoundRect == null ||
			this.overHandleRect == null ||
			this.underHandleRect == null)
		{
			return;
		}
		// Get over and under values in bar percentage
		int iBottomY = this.lowerBoundRect.bottom;
		int iTopY = this.upperBoundRect.top;
		int iRangeY = iBottomY - iTopY;
		// Integer division truncates to a whole percent before the result becomes a float: a 400
		// px bar with the edge 139 px down gives 34, not 34.75.
		this.overValue = (this.upperBoundRect.bottom - iTopY) * 100 / iRangeY;
		this.underValue = (this.lowerBoundRect.top - iTopY) * 100 / iRangeY;
		
		// Check to see if we're out of bounds
		if (this.overValue <= 0.0f)
		{
			// A handle dragged above the bar snaps back to the top, and 0 percent maps to tempMax.
			this.overValue = 0.0f;
			this.overHandleRect.bottom = iTopY;
			this.overHandleRect.top = iTopY - this.handleHeight;
			this.upperBoundRect.bottom = this.upperBoundRect.top;
		}
		
		// Get the over value as a temperature
		this.overValue = this.tempMax - ((this.tempMax - this.tempMin) * this.overValue / 100.0f);

		// The over value has already become a temperature: with -50..50, 10 percent gives 50 - 100
		// * 10 / 100 = 40.
		if (this.underValue >= 100.0f)
		{
			this.underValue = 100.0f;
			this.underHandleRect.top = this.lowerBoundRect.bottom;
			this.underHandleRect.bottom = this.lowerBoundRect.bottom + this.handleHeight;
			this.lowerBoundRect.top = this.lowerBoundRect.bottom;
		}
		
		// Get the under value as a temperature
		this.underValue = this.tempMin + ((this.tempMax - this.tempMin) * (100.0f - this.underValue) / 100.0f);
		
		// The listener always receives the over value first and the under value second, both in
		// degrees.
		if (spanLevelListener != null)
			spanLevelListener.onValuesChanged(this.overValue, this.underValue);
	}
	
	/**
	 * This method initializes the layout of the "span" screen.
	 */
	void initLayout() {
	    // painters
	    this.redPaint = new Paint();
        redPaint.setColor(Color.RED);

        this.bluePaint = new Paint();
        bluePaint.setColor(Color.BLUE);

        this.textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(spToPx(context, 12.0f));

        // Bar position within the view
        this.barLeft = getWidth() / 4;
        // Leaves 70 dp plus one handle height above the bar, so the over handle, drawn above its
        // line, stays inside the view; bottomY keeps 50 dp plus a handle height below the bar.
        this.rangeTop = dpToPx(70) + overHandleBitmap.getHeight();
        this.barRight = this.barLeft + dpToPx(15);
        this.bottomY = getHeight() - dpToPx(50) - overHandleBitmap.getHeight();

        // These 50 dp region heights are replaced by adjustBounds below.
        this.upperBoundRect = new Rect(
                this.barLeft,
                this.rangeTop,
                this.barRight,
                this.rangeTop + dpToPx(50));

        this.lowerBoundRect = new Rect(
                this.barLeft,
                this.bottomY - dpToPx(50),
                this.barRight,
                this.bottomY);

        int handleLeft = this.barLeft;
        // The over handle's bottom sits on its line, while the under handle's top sits on its
        // line, so the two handles face each other.
        this.overHandleRect = new Rect(
                handleLeft,
                this.upperBoundRect.bottom - handleHeight,
                handleLeft + handleWidth,
                this.upperBoundRect.bottom);

        this.underHandleRect = new Rect(
                handleLeft,
                this.lowerBoundRect.top,
                handleLeft + handleWidth,
                this.lowerBoundRect.top + handleHeight);

		// adjustBounds also calls updateValues and invalidate.
		adjustBounds();

		updateValues();
	}
	
	/**
	 * This method adjusts the bounds of the "span" bars.
	 */
	public void adjustBounds()
	{
		// Each end region becomes 10 percent of the bar: a 400 px bar gives offset 40, percents 10
		// and 90, and temperatures 40 and -40 for the range -50..50.
		int height = this.lowerBoundRect.bottom - this.upperBoundRect.top;
		int offset = (int) (0.1 * height);
		
	    this.upperBoundRect.bottom = this.upperBoundRect.top + offset;
	    this.lowerBoundRect.top = this.lowerBoundRect.bottom - offset;
		
	    this.overHandleRect.bottom = this.upperBoundRect.top + offset;
	    this.overHandleRect.top = this.overHandleRect.bottom - this.handleHeight;
	    this.underHandleRect.top = this.lowerBoundRect.bottom - offset;
	    this.underHandleRect.bottom = this.underHandleRect.top + this.handleHeight;
	    
		updateValues();
		invalidate();
	}
	
	/**
	 * This method sets the gradient colors of the thermal span.
	 * @param gradientColors  The list of gradient colors.
	 * @param lowerBoundColor The lower bound color.
	 * @param upperBoundColor The upper bound color.
	 */
	public void setGradientColors(int[] gradientColors, int lowerBoundColor, int upperBoundColor)
	{	    
		// Colors run from the top (tempMax end) to the bottom. Until this is called, onDraw skips
		// the gradient and the over/under fills.
		gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
		gradient.setShape(GradientDrawable.RECTANGLE);
		
		underPaint = new Paint();
		underPaint.setColor(lowerBoundColor);
		overPaint = new Paint();
		overPaint.setColor(upperBoundColor);
	}
	

	/**
	 * This method is the call back handler for the onDraw method.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// render the gradient bar
	    if (this.overHandleRect == null) {
	        // The layout is built once, on the first draw, because getWidth and getHeight are only
	        // set after layout. Later size changes do not rebuild it.
	        initLayout();
	    }

		if (gradient != null) {
			// The gradient fills only the part of the bar between the two handles.
			Rect gradientRect = new Rect(upperBoundRect.left, upperBoundRect.bottom, lowerBoundRect.right, lowerBoundRect.top);
			gradient.setBounds(gradientRect);
			canvas.save();
			gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			gradient.draw(canvas);
			canvas.restore();
		}

		// Both fills need the flag and the paints created by setGradientColors.
		if (isShowOverUnderColor() && overPaint != null &&
				underPaint != null)
		{
			canvas.drawRect(upperBoundRect, overPaint);
			canvas.drawRect(lowerBoundRect, underPaint);	
		}

		// draw over handle
		canvas.drawBitmap(overHandleBitmap, overHandleRect.left, overHandleRect.top, bluePaint);
		// Labels are truncated toward zero to whole degrees and drawn 20 px right of the bar, with
		// the baseline two thirds of the way down the handle.
		String overStr = String.format("%d", (int) this.overValue);
		Rect textRect = measureTextBounds(overStr);
		canvas.drawText(
				overStr, 
				upperBoundRect.right + 20,
				overHandleRect.top + (handleHeight * 2 / 3), 
				textPaint);

		// draw under handle
		canvas.drawBitmap(underHandleBitmap, underHandleRect.left, underHandleRect.top, bluePaint);
		String underStr = String.format("%d", (int) this.underValue);
		textRect = measureTextBounds(underStr);
		canvas.drawText(
		        underStr,
                upperBoundRect.right + 20,
                underHandleRect.top + (handleHeight * 2 / 3),
		        textPaint);	
		
		}
	
	/**
	 * This method is the call back handler for the touch event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		int touchXPerk = 50;
		int touchYPerk = 50;
		int curX = (int) event.getX();
		int curY = (int) event.getY();

		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			touchX = curX;
			touchY = curY;
		    DebugLog.debug(SpanLevelView.class.getSimpleName(),
		    		" Down "+touchX +", "+touchY+", "+ this.underHandleRect.toString());

			// The hit box grows by 50 px on each side. The under handle is tested second, so it
			// wins when both boxes contain the touch.
			scratchRectA.set(this.overHandleRect);
			scratchRectA.left -= touchXPerk;
			scratchRectA.top -= touchXPerk;
			scratchRectA.right += touchXPerk;	
			scratchRectA.bottom += touchXPerk;
			// A touch that misses both boxes leaves activeRect null, which makes the following
			// moves drag the whole span.
			if (scratchRectA.contains(touchX, touchY))
				activeRect = overHandleRect;
			scratchRectB.set(this.underHandleRect);
			scratchRectB.left -= touchYPerk;
			scratchRectB.top -= touchYPerk;
			scratchRectB.right += touchYPerk;
			scratchRectB.bottom += touchYPerk;
			if (scratchRectB.contains((int) touchX, (int) touchY))
				activeRect = underHandleRect;
			
			break;

		case MotionEvent.ACTION_UP:
			activeRect = null;
			break;
			
		case MotionEvent.ACTION_CANCEL:
			activeRect = null;
			break;
			
		case MotionEvent.ACTION_MOVE:
			// Deltas are measured from the previous event, not from the down point, because touchX
			// and touchY are updated on every move.
			deltaX = (int) curX - touchX;
			deltaY = (int) curY - touchY;
			touchX = curX;
			touchY = curY;
			moveHandle();
			break;
		}
		
		// Every event is consumed so that the move and up events of the gesture keep arriving.
		return true;
	}
	
	private int dpToPx(float dp)
	{
		// The pixel result is truncated, not rounded.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
	
	private int spToPx(Context context, float sp)
	{
		final float scale = context.getResources().getDisplayMetrics().scaledDensity;
		// The 0.5 rounds to the nearest pixel: 12 sp at scale 2.0 gives 24.
		return (int) (sp * scale + 0.5f);
	}
	

	
	//--------------------------------------------------------------------------------------
	// Getters and Setters
	//--------------------------------------------------------------------------------------
	/**
	 * This method returns whether this view should show over and under temperature colors.
	 *
	 * @return Whether this view should show over and under temperature colors.
	 */
	public boolean isShowOverUnderColor() {
		return showOverUnder;
	}

	/**
	 * This method returns the temperature gauge call back listener.
	 *
	 * @return The temperature gauge call back listener.
	 */
	public TwoFloatCallback getSpanLevelListener() {
		return spanLevelListener;
	}

	/**
	 * This method returns the temperature span maximum temperature value.
	 *
	 * @return The temperature span maximum temperature value.
	 */
	public float getTempMax() {
		return tempMax;
	}

	/**
	 * This method returns the temperature span minimum temperature value.
	 *
	 * @return The temperature span minimum temperature value.
	 */
	public float getTempMin() {
		return tempMin;
	}

	/**
	 * This method returns the temperature units.
	 * @return the temperature units.
	 */
	public String getTempUnit() {
		return tempUnit;
	}

	/**
	 * This method sets whether to show over/under temperature colors.
	 *
	 * @param showOverUnderColor a flag indicating whether to show over/under temperature colors.
	 */
	public void setShowOverUnderColor(boolean showOverUnderColor) {
		this.showOverUnder = showOverUnderColor;
	}

	/**
	 * This method sets the temperature span listener.
	 *
	 * @param spanLevelListener the new temperature span listener.
	 */
	public void setSpanLevelListener(TwoFloatCallback spanLevelListener) {
		this.spanLevelListener = spanLevelListener;
	}

	/**
	 * This updates the maximum temperature value.
	 *
	 * @param tempMax the maximum temperature value.
	 */
	public void setTempMax(float tempMax) {
		// The new range takes effect at the next updateValues; the current values are not
		// recomputed here.
		this.tempMax = tempMax;
	}

	/**
	 * This updates the minimum temperature value.
	 *
	 * @param tempMin the minimum temperature value.
	 */
	public void setTempMin(float tempMin) {
		this.tempMin = tempMin;
	}

	/**
	 * This updates the temperature units value.
	 *
	 * @param tempUnit the temperature units value.
	 */
	public void setTempUnit(String tempUnit) {
		this.tempUnit = tempUnit;
	}
}
