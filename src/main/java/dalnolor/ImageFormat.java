/*
 * A single image format option with code 0 and no accessor.
 */
package dalnolor;

public enum ImageFormat {
	DalnolorImageFormatAuto(0);

	private final int value;



	ImageFormat(final int newValue) {
		value = newValue;
	}

}
