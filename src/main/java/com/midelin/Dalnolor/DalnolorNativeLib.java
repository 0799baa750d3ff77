/*
 * Each public wrapper enters the shared LOCK, forwards its arguments unchanged to a private native
 * method and returns that method's int result. If the native call throws an Exception, the wrapper
 * hands it to DalnolorManager.reportError and returns the fixed value 12648430 instead. The frame
 * helpers call getFeature three times with one four-byte little-endian direct buffer (width,
 * height, element size) and pack the results into a FrameSpec. Feature supplies the integer codes
 * for those queries, and getDeviceType chains a size query before the text query.
 */
package com.midelin.Dalnolor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;

/**
 * JNI bindings for the native image processing library. The wrapped calls are
 * serialized on a single lock.
 *
 */
public class DalnolorNativeLib {
    /**
     * Monitor shared by all seven wrappers, so at most one wrapped native call runs at a time;
     * analysisGetPalette and imageIOWriteFile are public natives that callers reach without it.
     */
    private static final Object LOCK = new Object();

	/**
	 * Returns colorizeForPreview's result, or 12648430 when it threw; imageBuffer is passed as
	 * given, so its size must already suit frameWidth by frameHeight on the native side.
	 */
	public static int colorizePreview(long handle, ByteBuffer imageBuffer, int frameWidth, int frameHeight, int palette) {
        synchronized(LOCK){
        	try {
				return colorizeForPreview(handle, imageBuffer, frameWidth, frameHeight, palette);
			} catch (Exception e) {
				DalnolorManager.reportError(e);
			}
			// Reached only after the native call threw and the error was reported; a normal return
			// leaves from inside the try.
			return 12648430;
        }
    }

	public static int deInit(long handle) {
        synchronized(LOCK){
        	try {
				return seekIPdeInit(handle);
			} catch (Exception e) {
				DalnolorManager.reportError(e);
			}
			return 12648430;
        }
    }

	/**
	 * The helpers below always pass a direct buffer whose capacity equals bufferSize, so the
	 * native side gets memory of exactly the declared length.
	 */
	public static int getFeature(long handle, int featureCode, ByteBuffer buffer, int bufferSize) {
        synchronized(LOCK){
        	try {
				return seekIPgetFeature(handle, featureCode, buffer, bufferSize);
			} catch (Exception e) {
				DalnolorManager.reportError(e);
			}
			return 12648430;
        }
    }

	public static int getVersion() {
        synchronized(LOCK){
        	try {
				return seekIPgetVersion();
			} catch (Exception e) {
				DalnolorManager.reportError(e);
			}
			return 12648430;
        }
    }

	/**
	 * All three buffers go to the native side untouched; nothing here reads handle afterwards.
	 */
	public static int init(ByteBuffer table, ByteBuffer info, ByteBuffer handle) {
        synchronized(LOCK){
        	try {
				return seekIPinit(table, info, handle);
			} catch (Exception e) {
				DalnolorManager.reportError(e);
			}
			return 12648430;
        }
    }

	/**
	 * The eight arguments keep their order exactly; swapping two buffers of the same type would
	 * still compile.
	 */
	public static int process(long handle, IntBuffer frameInfo, IntBuffer conditions, ByteBuffer rawImage, ByteBuffer runningImage, FloatBuffer runningImageStats, ByteBuffer thermalImage, ByteBuffer colorImage) {
        synchronized(LOCK){
        	try {
				return seekIPprocess(handle, frameInfo, conditions, rawImage, runningImage, runningImageStats, thermalImage, colorImage);
			} catch (Exception e) {
				DalnolorManager.reportError(e);
			}
			return 12648430;
        }
    }

	public static int setFeature(long handle, int featureCode, ByteBuffer buffer, int bufferSize) {
        synchronized(LOCK){
        	try {
				return seekIPsetFeature(handle, featureCode, buffer, bufferSize);
			} catch (Exception e) {
				DalnolorManager.reportError(e);
			}
			return 12648430;
        }
    }

	/**
	 * Private natives are reached only through the locked wrappers above.
	 */
	private static native int colorizeForPreview(long handle, ByteBuffer imageBuffer, int frameWidth, int frameHeight, int palette);

	private static native int seekIPdeInit(long handle);

	private static native int seekIPgetFeature(long handle, int featureCode, ByteBuffer buffer, int bufferSize);

	private static native int seekIPgetVersion();

	private static native int seekIPinit(ByteBuffer table, ByteBuffer info, ByteBuffer handle);

	private static native int seekIPprocess(long handle, IntBuffer frameInfo, IntBuffer conditions, ByteBuffer rawImage, ByteBuffer runningImage, FloatBuffer runningImageStats, ByteBuffer thermalImage, ByteBuffer colorImage);

	private static native int seekIPsetFeature(long handle, int featureCode, ByteBuffer buffer, int bufferSize);

	/**
	 * Public and unwrapped: no lock and no error reporting around it.
	 */
	public static native int analysisGetPalette(int paletteId, ByteBuffer buffer);
	
	/**
	 * Value holder for the three sizes read from the native side; its constructor is
	 * package-private, so outside code gets instances only from the getXImageFrame helpers.
	 */
	public static class FrameSpec {
		int width;
		int height;
		int elementSize;

		FrameSpec(int width, int height, int elementSize) {
			this.width = width;
			this.height = height;
			this.elementSize = elementSize;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		/**
		 * Total bytes of one frame, for example element size 2 at 320 by 240 gives 2 * 320 * 240 =
		 * 153600.
		 */
		public int getByteCount() {
			return elementSize * width * height;
		}
	}
	
	public static FrameSpec getColorImageFrame(long handle) {
		// Direct so the native side can address its memory; little-endian so getInt reads the four
		// bytes low byte first.
		ByteBuffer featureBuf = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);
		DalnolorNativeLib.getFeature(handle, DalnolorNativeLib.Feature.featureColorImageFrameWidth.getCode(), featureBuf, 4);
		// Rewinding before each read makes getInt start at byte 0 whatever position the buffer
		// had.
		featureBuf.rewind();
		int nativeWidth = featureBuf.getInt();
		// getInt moved the position to 4; rewinding returns it to 0 before the same buffer is
		// reused for the next query.
		featureBuf.rewind();
		DalnolorNativeLib.getFeature(handle, DalnolorNativeLib.Feature.featureColorImageFrameHeight.getCode(), featureBuf, 4);
		featureBuf.rewind();
		int nativeHeight = featureBuf.getInt();
		featureBuf.rewind();
		DalnolorNativeLib.getFeature(handle, DalnolorNativeLib.Feature.featureColorImageFrameElementSizeInBytes.getCode(), featureBuf, 4);
		featureBuf.rewind();
		int nativeElementSize = featureBuf.getInt();
		featureBuf.rewind();
		return new FrameSpec(nativeWidth, nativeHeight, nativeElementSize);
	}

	/**
	 * Makes two queries in a fixed order: featureDeviceTypeSize gives a byte count, then
	 * featureDeviceType fills a fresh buffer of exactly that many bytes.
	 */
	public static String getDeviceType(long handle) {
		ByteBuffer featureBuf = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);
		DalnolorNativeLib.getFeature(handle, DalnolorNativeLib.Feature.featureDeviceTypeSize.getCode(), featureBuf, 4);
		featureBuf.rewind();
		int charCount = featureBuf.getInt();
		featureBuf = ByteBuffer.allocateDirect(charCount).order(ByteOrder.LITTLE_ENDIAN);
		DalnolorNativeLib.getFeature(handle, DalnolorNativeLib.Feature.featureDeviceType.getCode(), featureBuf, charCount);

		featureBuf.rewind();
		// ISO-8859-1 maps each byte to one char, so the string has charCount characters.
		String deviceType = StandardCharsets.ISO_8859_1.decode(featureBuf).toString();
		featureBuf.rewind();
		// Drops the final decoded character; with a charCount of 6, the first 5 characters are
		// returned.
		return deviceType.substring(0, deviceType.length() - 1);
	}
	
	/**
	 * Same three-query pattern as getColorImageFrame, using the filtered-image codes 503 to 505.
	 */
	public static FrameSpec getFilteredImageFrame(long handle) {
		ByteBuffer featureBuf = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);
		DalnolorNativeLib.getFeature(handle, DalnolorNativeLib.Feature.featureFilteredImageFrameWidth.getCode(), featureBuf, 4);
		featureBuf.rewind();
		int nativeWidth = featureBuf.getInt();
		featureBuf.rewind();
		DalnolorNativeLib.getFeature(handle, DalnolorNativeLib.Feature.featureFilteredImageFrameHeight.getCode(), featureBuf, 4);
		featureBuf.rewind();
		int nativeHeight = featureBuf.getInt();
		featureBuf.rewind();
		DalnolorNativeLib.getFeature(handle, DalnolorNativeLib.Feature.featureFilteredImageFrameElementSizeInBytes.getCode(), featureBuf, 4);
		featureBuf.rewind();
		int nativeElementSize = featureBuf.getInt();
		featureBuf.rewind();
		return new FrameSpec(nativeWidth, nativeHeight, nativeElementSize);
	}
	
	/**
	 * Same pattern, using the raw-image codes 500 to 502.
	 */
	public static FrameSpec getRawImageFrame(long handle) {
		ByteBuffer featureBuf = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);
		DalnolorNativeLib.getFeature(handle, DalnolorNativeLib.Feature.featureRawImageFrameWidth.getCode(), featureBuf, 4);
		featureBuf.rewind();
		int nativeWidth = featureBuf.getInt();
		featureBuf.rewind();
		DalnolorNativeLib.getFeature(handle, DalnolorNativeLib.Feature.featureRawImageFrameHeight.getCode(), featureBuf, 4);
		featureBuf.rewind();
		int nativeHeight = featureBuf.getInt();
		featureBuf.rewind();
		DalnolorNativeLib.getFeature(handle, DalnolorNativeLib.Feature.featureRawImageFrameElementSizeInBytes.getCode(), featureBuf, 4);
		featureBuf.rewind();
		int nativeElementSize = featureBuf.getInt();
		featureBuf.rewind();
		return new FrameSpec(nativeWidth, nativeHeight, nativeElementSize);
	}
	
	/**
	 * Same pattern, using the thermal-image codes 506 to 508.
	 */
	public static FrameSpec getThermalImageFrame(long handle) {
		ByteBuffer featureBuf = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);
		DalnolorNativeLib.getFeature(handle, DalnolorNativeLib.Feature.featureThermalImageFrameWidth.getCode(), featureBuf, 4);
		featureBuf.rewind();
		int nativeWidth = featureBuf.getInt();
		featureBuf.rewind();
		DalnolorNativeLib.getFeature(handle, DalnolorNativeLib.Feature.featureThermalImageFrameHeight.getCode(), featureBuf,  4);
		featureBuf.rewind();
		int nativeHeight = featureBuf.getInt();
		featureBuf.rewind();
		DalnolorNativeLib.getFeature(handle, DalnolorNativeLib.Feature.featureThermalImageFrameElementSizeInBytes.getCode(), featureBuf, 4);
		featureBuf.rewind();
		int nativeElementSize = featureBuf.getInt();
		featureBuf.rewind();
		return new FrameSpec(nativeWidth, nativeHeight, nativeElementSize);
	}
	
	/**
	 * Codes passed as featureCode to getFeature and setFeature; getCode, not ordinal, supplies the
	 * value, so the declaration order does not matter.
	 */
	public enum Feature {
		featureThermographySpotX(0x00000000),
		featureThermographySpotY(0x00000001),
		
		featureThermographyPadLeft(0x00000002),
		featureThermographyPadRight(0x00000003),
		featureThermographyPadTop(0x00000004),
		featureThermographyPadBottom(0x00000005),
		
		featureColorDisplayMode(0x00000006),
		featureColorLut(0x00000007),
		featureColorSoftKnee(0x00000008),
		
		featureColorLutThermography(0x0000000D),
		featureColorLutThermographyThreshold(0x0000000E),
		featureColorLutThermographyEpsilon(0x0000000F),
		
		featureThermographyEmissivity(0x00000010),
		featureThermographyBackgroundTempC(0x00000011),
		
		// Image filter features
		featureFilterSmoothing(0x6A),
		
		// Image frame dimension features
		featureRawImageFrameWidth(0x000001F4),				//500
		featureRawImageFrameHeight(0x000001F5),				//501
		featureRawImageFrameElementSizeInBytes(0x000001F6),	//502
		featureFilteredImageFrameWidth(0x000001F7),				//503
		featureFilteredImageFrameHeight(0x000001F8),			//504
		featureFilteredImageFrameElementSizeInBytes(0x000001F9),//505
		featureThermalImageFrameWidth(0x000001FA),				//506
		featureThermalImageFrameHeight(0x000001FB),				//507 
		featureThermalImageFrameElementSizeInBytes(0x000001FC),	//508
		featureColorImageFrameWidth(0x000001FD),				//509
		featureColorImageFrameHeight(0x000001FE),				//510
		featureColorImageFrameElementSizeInBytes(0x000001FF),	//511
		
		/**
		 * getDeviceType reads featureDeviceTypeSize first to size the buffer for this code.
		 */
		featureDeviceType(0x0000025E),
		featureDeviceTypeSize(0x0000025F),
		
		featureThermographySpanMin(0x00000325),
		featureThermographySpanMax(0x00000326),
		featureBlendThermographySpan(0x00000327),
		featureThermographySpanOverColor(0x00000328),
		featureThermographySpanUnderColor(0x00000329),
		featureEnhancedProcessing(0x00000384);
		
		private final int code;
		Feature(int c) { code = c;	}
		public int getCode(){ return code; }
	}
	
	/**
	 * Codes run 0 to 8 in declaration order and are exposed through getCode.
	 */
	public static enum ThermographyMode {
		modeThermographyDefault(0),
		modeThermographyAbove(1),
		modeThermographyBelow(2),
		modeThermographyEqual(3),
		modeThermographyMin(4),
		modeThermographyMax(5),
		modeThermographySpot(6),
		modeThermographyFullFrame(7),
		modeThermographySpanAndLevel(8);
		
		private final int code;
		ThermographyMode(int c) { code = c; }
		public int getCode(){ return code; }
	};
	
	/**
	 * Called directly with no lock or error reporting; the strings and buffers go to the native
	 * side as given.
	 */
	public static native int imageIOWriteFile(
			final String fileName,
			float emissivity,
			float background,
			short orientation,
			final String model,
			final String software,
			final String host,
			final String firmware,
			boolean hasLocation,
			double latitude,
			double longitude,
			double altitude,
			short width,
			int height,
			ShortBuffer rawImage,
			FloatBuffer temperatures,
			IntBuffer rgbaImage);
}
