/*
 * Holds the temperature state behind a thermal display and draws its colour legend. Extremes and
 * ambient arrive in Celsius through setExtremes and are kept in Kelvin, while palette limits and
 * setpoints are kept in Celsius inside PaletteSettings. Getters convert back to the current
 * display unit through toKelvin, fromDisplayUnit and convertFromKelvin. Palette colours come from
 * the native library into a shared direct buffer, which drawLegend copies into a 1x256 bitmap and
 * stretches beside text labels. The two static paints are shared by every instance.
 */
package com.midelin.Dalnolor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;

import dalnolor.Material;
import dalnolor.Result;
import dalnolor.ThermographyUnit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;

import logging.Logger;

abstract public class BaseDisplay extends PlaceholderItem
{
	@SuppressWarnings("unused")
	final String streamName = "DalnolorThermalVideoStream";
	PaletteSettings palette;
	protected ThermographyUnit tempUnit;
	/**
	 * Held in Kelvin; setTargetTemp is the only writer here, and it clamps before converting.
	 */
	float levelTarget = 0.0f;

	/**
	 * -1 stands until setSensor or setEmissivity assigns a real value.
	 */
	protected float emissivity = -1.0f;
	/**
	 * Kelvin, written only by setExtremes and read by getSpotReading.
	 */
	private float ambientTemp;
	private Material sensorConfig;

	/**
	 * Both extremes store Kelvin, tagged Kelvin by the constructor and again by setExtremes.
	 */
	private final ThermalPixel maxPixel = new ThermalPixel();
	private final ThermalPixel minPixel = new ThermalPixel();
	private final FloatBuffer coeffBuffer = ByteBuffer.allocateDirect(7 * 4).asFloatBuffer();

	/**
	 * Static, so every display shares these paints; drawLegend resets their transfer mode on each
	 * call.
	 */
	private static final Paint textPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private static final Paint shadowPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	static
	{
		textPaint.setColor(Color.WHITE);
		textPaint.setAlpha(255);
		textPaint.setTextSize(32f);
		textPaint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		shadowPaint.setColor(Color.rgb(10, 0, 0));
		shadowPaint.setTextSize(32f);
		shadowPaint.setAlpha(70);
		shadowPaint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
		shadowPaint.setStyle(Paint.Style.FILL);
	}

	protected BaseDisplay(Context c, SeekDevice d)
	{
		super(c, d);

		maxPixel.unit = minPixel.unit = ThermographyUnit.DalnolorThermographyUnitKelvin;
		tempUnit = ThermographyUnit.DalnolorThermographyUnitCelsius;

		palette = new PaletteSettings();
	}

	/**
	 * Keeps the first byte and reverses the other three, turning 0xAARRGGBB into 0xAABBGGRR; for
	 * example 0xFF112233 becomes 0xFF332211.
	 */
	private int reverseBytes(int c)
	{
		ByteBuffer buf = ByteBuffer.allocate(4);
		buf.putInt(c);

		buf.rewind();

		byte b0 = buf.get();
		byte b1 = buf.get();
		byte b2 = buf.get();
		byte b3 = buf.get();

		buf.rewind();
		buf.put(b0);
		buf.put(b3);
		buf.put(b2);
		buf.put(b1);

		buf.rewind();

		return buf.getInt();
	}

	/**
	 * Clamps into the fixed range expressed in the current display unit, so in Celsius 300 becomes
	 * 250 and -50 becomes -20.
	 */
	private float clampToRange(float f)
	{
		return Math.min(getMaxTemp(getTempUnit()), Math.max(getMinTemp(getTempUnit()), f));
	}

	/**
	 * API levels below 21 get a plain "e" instead of the non-ASCII character.
	 */
	static String emissivitySymbol()
	{
		if (Build.VERSION.SDK_INT < 21)
			return "e";
		else
			return Character.toString('\u0190');
	}

	static String degreeSymbol()
	{
		return Character.toString('\u00b0');
	}

	/**
	 * Fills the pixel with the ambient temperature converted to the display unit, at fixed column
	 * 104 and row 78, tagged with tempUnit. A null pixel gets InvalidParameter and nothing is
	 * written.
	 */
	protected Result getSpotReading(ThermalPixel pixel)
	{
		if (pixel != null)
		{
			pixel.setPixel(toDisplayUnit(ambientTemp), 104, 78, tempUnit);
			return Result.DalnolorResultSuccess;
		}
		else
		{
			return Result.DalnolorResultInvalidParameter;
		}
	}

	/**
	 * Unit values outside the three cases fall through and return the Kelvin value unchanged; 300
	 * K gives 26.85 Celsius or about 80.33 Fahrenheit.
	 */
	float convertFromKelvin(float f, ThermographyUnit destination)
	{
		switch (destination)
		{
			case DalnolorThermographyUnitFahrenheit:
				return (f - 273.15f) * 1.8f + 32.0f;
			case DalnolorThermographyUnitCelsius:
				return f - 273.15f;
			case DalnolorThermographyUnitKelvin:
			default:
				return f;

		}
	}

	/**
	 * Low colour with its channel bytes reordered by reverseBytes.
	 */
	protected int getLowColorBytes()
	{
		return reverseBytes(getLowColor());
	}

	public int getLowColor()
	{
		return palette.getLowColor();
	}

	/**
	 * Both values are read in the current display unit and stored in Celsius; in Fahrenheit, 212
	 * becomes 100.
	 */
	public void setSetpoints(float lowerSetpoint, float upperSetpoint)
	{
		palette.setUpperSetpoint(upperSetpoint, tempUnit);
		palette.setLowerSetpoint(lowerSetpoint, tempUnit);
	}

	protected void applyPaletteSpec(PaletteEntry paletteSpec)
	{
		palette.setPaletteMode(paletteSpec.getLutId());
	}

	/**
	 * Copies the sensor's emissivity over any earlier setEmissivity value; a later setEmissivity
	 * overrides it again.
	 */
	public void setSensor(Material sensor)
	{
		emissivity = (float) sensor.getEmissivity();
		this.sensorConfig = sensor;
	}

	public void setEnabled(boolean state)
	{
		palette.setEnabled(state);
	}

	public void setEmissivity(float emissivity)
	{
		this.emissivity = emissivity;
	}

	public void setHighColor(int color)
	{
		palette.setHighColor(color);
	}

	/**
	 * Clamps in the display unit, then stores Kelvin. In Fahrenheit, 600 clamps to 482 and is
	 * stored as 523.15.
	 */
	public void setTargetTemp(float temp)
	{
		levelTarget = fromDisplayUnit(clampToRange(temp));
	}

	public void setLowColor(int color)
	{
		palette.setLowColor(color);
	}

	public void setTempUnit(ThermographyUnit unit)
	{
		this.tempUnit = unit;
	}

	/**
	 * All three temperatures are taken as Celsius, so an ambient of 25 is stored as 298.15 K.
	 */
	void setExtremes(int minCol, int minRow, int maxCol, int maxRow, float minTemp, float maxTemp, float ambient)
	{
		minPixel.setPixel(toKelvin(minTemp, ThermographyUnit.DalnolorThermographyUnitCelsius), minCol, minRow,
								 ThermographyUnit.DalnolorThermographyUnitKelvin);
		maxPixel.setPixel(toKelvin(maxTemp, ThermographyUnit.DalnolorThermographyUnitCelsius), maxCol, maxRow,
								 ThermographyUnit.DalnolorThermographyUnitKelvin);
		ambientTemp = toKelvin(ambient, ThermographyUnit.DalnolorThermographyUnitCelsius);
	}

	/**
	 * Copies values, so the caller's objects never alias the internal pixels; null arguments throw
	 * NullPointerException, otherwise the result is always success.
	 */
	public Result getExtremes(ThermalPixel min, ThermalPixel max)
	{
		min.copyFrom(minPixel);
		max.copyFrom(maxPixel);
		return Result.DalnolorResultSuccess;
	}

	/**
	 * Overwrites the palette limits with the current extremes.
	 */
	void resetLimits()
	{
		palette.resetLimitsToExtremes();
	}

	public boolean isPaletteEnabled()
	{
		return palette.isEnabled();
	}

	public float getEmissivity()
	{
		return emissivity;
	}

	public float getUpperLimit()
	{
		return palette.getUpperLimit();
	}

	protected int getHighColorBytes()
	{
		return reverseBytes(getHighColor());
	}

	private ThermographyUnit getTempUnit()
	{
		return tempUnit;
	}

	public float getLowerLimit()
	{
		return palette.getLowerLimit();
	}

	/**
	 * Inverse of toDisplayUnit: in Fahrenheit, 32 gives 273.15 K.
	 */
	private float fromDisplayUnit(float s)
	{
		switch (tempUnit)
		{
			case DalnolorThermographyUnitFahrenheit:
				return (s - 32.0f) / 1.8f + 273.15f;
			case DalnolorThermographyUnitCelsius:
				return s + 273.15f;
			case DalnolorThermographyUnitKelvin:
			default:
				return s;

		}
	}

	private float toDisplayUnit(float f)
	{
		return convertFromKelvin(f, tempUnit);
	}

	private float toKelvin(float f, ThermographyUnit fromUnit)
	{
		switch (fromUnit)
		{
			case DalnolorThermographyUnitFahrenheit:
				return (f - 32.0f) / 1.8f + 273.15f;
			case DalnolorThermographyUnitCelsius:
				return f + 273.15f;
			case DalnolorThermographyUnitKelvin:
			default:
				return f;

		}
	}

	/**
	 * 523.15 K, which is 250 in Celsius and 482 in Fahrenheit.
	 */
	public float getMaxTemp(ThermographyUnit unit)
	{
		return convertFromKelvin(523.15f, unit);
	}

	public int getHighColor()
	{
		return palette.getHighColor();
	}

	/**
	 * 253.15 K, which is -20 in Celsius and -4 in Fahrenheit.
	 */
	public float getMinTemp(ThermographyUnit unit)
	{
		return convertFromKelvin(253.15f, unit);
	}

	/**
	 * The bitmap must take 256 four-byte pixels, such as a 1x256 ARGB_8888 bitmap.
	 */
	public void fillPaletteBitmap(Bitmap bitmap)
	{
		palette.copyPaletteSynced(bitmap);
	}

	/**
	 * An inner class rather than a static one, so it uses the outer unit conversions, tempUnit and
	 * the extreme pixels.
	 */
	protected class PaletteSettings
	{

		protected int lowColor = 0xFFFFFF00;
		protected int highColor = 0xFF00FF00;
		/**
		 * Limits and setpoints are kept in Celsius, whatever the display unit.
		 */
		protected float lowerLimit = 0.0f, upperLimit = 100.0f;
		protected float lowerSetpoint = 0.0f, upperSetpoint = 100.0f;
		protected boolean enabled = true;
		/**
		 * Passed to the native palette call; applyPaletteSpec sets it from an entry's LUT id.
		 */
		protected int paletteMode = 1;
		/**
		 * 1024 bytes, one four-byte entry for each of 256 palette slots. The buffer is also the
		 * lock that serialises the palette copies.
		 */
		protected final ByteBuffer paletteBuffer = ByteBuffer.allocateDirect(256 * 4).order(ByteOrder.LITTLE_ENDIAN);

		public PaletteSettings()
		{
		}

		/**
		 * The rewinds let the native fill and copyPixelsFromBuffer each start at position 0 and
		 * leave the buffer ready for the next call. Unlike copyPalette, this method ignores the
		 * native return code.
		 */
		public void copyPaletteSynced(Bitmap bitmap)
		{
			synchronized (paletteBuffer)
			{
				paletteBuffer.rewind();
				DalnolorNativeLib.analysisGetPalette(paletteMode, paletteBuffer);
				paletteBuffer.rewind();
				bitmap.copyPixelsFromBuffer(paletteBuffer);
				paletteBuffer.rewind();
			}
		}

		/**
		 * Takes the same lock as copyPaletteSynced, so the two never interleave on the buffer.
		 */
		public void copyPalette(Bitmap bitmap)
		{
			synchronized (paletteBuffer)
			{
				paletteBuffer.rewind();
				// A nonzero result is logged, but the buffer contents are still copied into the
				// bitmap.
				if (DalnolorNativeLib.analysisGetPalette(paletteMode, paletteBuffer) != 0)
				{
					Logger.log("couldn't retrieve pallete bytes");
				}
				paletteBuffer.rewind();
				bitmap.copyPixelsFromBuffer(paletteBuffer);

				paletteBuffer.rewind();
			}
		}

		public void drawLegend(PaletteEntry entry, int ticks, boolean forceRange, Canvas surfaceCanvas, Rect destRect)
		{
			textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
			shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

			Bitmap paletteBitmap = Bitmap.createBitmap(1, 256, Bitmap.Config.ARGB_8888);
			copyPalette(paletteBitmap);

			// flip the palette vertically so the hottest colour is on top
			Matrix matrix = new Matrix();
			matrix.preScale(1, -1);

			paletteBitmap = Bitmap.createBitmap(paletteBitmap, 0, 0, paletteBitmap.getWidth(), paletteBitmap.getHeight(), matrix, true);

			// The colour strip is a fixed 30 px wide at the left edge of destRect, and the labels
			// start to its right.
			Rect paletteRect = new Rect(destRect.left, destRect.top, destRect.left + 30, destRect.bottom);
			surfaceCanvas.drawBitmap(paletteBitmap, new Rect(0, 0, 1, 256), paletteRect, textPaint);

			float mint = toDisplayUnit(minPixel.getTemp());
			float maxt = toDisplayUnit(maxPixel.getTemp());

			// Forced range labels the setpoints instead of the live extremes.
			if (forceRange)
			{
				mint = toDisplayUnit(toKelvin(lowerSetpoint, ThermographyUnit.DalnolorThermographyUnitCelsius));
				maxt = toDisplayUnit(toKelvin(upperSetpoint, ThermographyUnit.DalnolorThermographyUnitCelsius));
			}

			int offset = 5;
			int padding = 10;

			String unit = "";
			if (tempUnit == ThermographyUnit.DalnolorThermographyUnitFahrenheit)
				unit = degreeSymbol() + "F";
			else if (tempUnit == ThermographyUnit.DalnolorThermographyUnitKelvin)
				unit = "K";
			else
				unit = degreeSymbol() + "C";

			// determine maximum width of text
			float maxTextWidth = 0;
			if (ticks >= 1 && ticks < 50)
			{
				int i = 0;
				for (i = 0; i < ticks; i++)
				{
					// Tick i is labelled maxt at i = 0 down to mint at the last tick; with 3 ticks
					// from 20 to 40 the labels are 40, 30 and 20.
					String tempStr = String.format(Locale.ENGLISH, ("%d %s"), (int) (mint + (1 - (float) i / Math.max(ticks - 1, 1)) * (maxt - mint)),
											  unit);

					maxTextWidth = Math.max(maxTextWidth, textPaint.measureText(tempStr) + offset);
				}
			}

			// draw a background for the legend in the desired area
			int left = destRect.left + 30;
			// The background runs from the strip's right edge to the widest label plus 15 px; with
			// no valid tick count it is only 15 px wide.
			surfaceCanvas.drawRect(left, destRect.top, left + maxTextWidth + padding + offset, destRect.bottom, shadowPaint);

			// draw the legend
			if (ticks >= 1 && ticks < 50)
			{
				int i = 0;
				// The first baseline sits 29 px below the top of destRect.
				int y_pos = destRect.top + 24 + offset;
				// at least one step, so a single tick shows only the top value
				int steps = Math.max(ticks - 1, 1);
				float deltaT = (maxt - mint) / steps;
				// Integer spacing, so a 234 px high area with 3 ticks puts the labels 100 px
				// apart.
				int tickSpacing = (destRect.height() - 34) / steps;
				for (i = 0; i < ticks; i++)
				{
					// Truncates toward zero, so 39.9 prints as 39.
					String tempStr = String.format(Locale.ENGLISH, ("%d %s"), (int) (maxt), unit);

					surfaceCanvas.drawText(tempStr, destRect.left + padding + 30, y_pos, textPaint);
					maxt -= deltaT;
					y_pos += tickSpacing;
				}
			}
		}

		/**
		 * Converts the Kelvin extremes into the Celsius storage used for limits.
		 */
		protected void resetLimitsToExtremes()
		{
			lowerLimit = convertFromKelvin(minPixel.getTemp(), ThermographyUnit.DalnolorThermographyUnitCelsius);
			upperLimit = convertFromKelvin(maxPixel.getTemp(), ThermographyUnit.DalnolorThermographyUnitCelsius);
		}

		public boolean isEnabled()
		{
			return enabled;
		}

		/**
		 * Converts stored Celsius to the display unit.
		 */
		public float getUpperLimit()
		{
			return toDisplayUnit(toKelvin(upperLimit, ThermographyUnit.DalnolorThermographyUnitCelsius));
		}

		public float getLowerLimit()
		{
			return toDisplayUnit(toKelvin(lowerLimit, ThermographyUnit.DalnolorThermographyUnitCelsius));
		}

		public int getHighColor()
		{
			return highColor;
		}

		public int getLowColor()
		{
			return lowColor;
		}

		/**
		 * Converts to the requested unit, not necessarily the display unit.
		 */
		public float getUpperSetpoint(ThermographyUnit unit)
		{
			return convertFromKelvin(toKelvin(upperSetpoint, ThermographyUnit.DalnolorThermographyUnitCelsius), unit);
		}

		public float getLowerSetpoint(ThermographyUnit unit)
		{
			return convertFromKelvin(toKelvin(lowerSetpoint, ThermographyUnit.DalnolorThermographyUnitCelsius), unit);
		}

		public void setEnabled(boolean state)
		{
			enabled = state;
		}

		public void setHighColor(int color)
		{
			highColor = color;
		}

		public void setPaletteMode(int mode)
		{
			paletteMode = mode;
		}

		/**
		 * Accepts any unit and stores Celsius.
		 */
		public void setUpperSetpoint(float setpoint, ThermographyUnit unit)
		{
			upperSetpoint = convertFromKelvin(toKelvin(setpoint, unit), ThermographyUnit.DalnolorThermographyUnitCelsius);
		}

		public void setLowerSetpoint(float setpoint, ThermographyUnit unit)
		{
			lowerSetpoint = convertFromKelvin(toKelvin(setpoint, unit), ThermographyUnit.DalnolorThermographyUnitCelsius);
		}

		public void setLowColor(int color)
		{
			lowColor = color;
		}
	}
}
