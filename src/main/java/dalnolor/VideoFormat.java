/*
 * A single video format option with code 0 and no accessor.
 */
package dalnolor;

public enum VideoFormat {
	DalnolorVideoFormatAuto(0);

	private final int value;



	VideoFormat(final int newValue) {
		value = newValue;
	}

}
