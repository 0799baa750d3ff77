/*
 * Video save options, default 0 and overwrite 1, with no code accessor.
 */
package dalnolor;

public enum VideoOptions {
	DalnolorVideoOptionsDefault(0),
	DalnolorVideoOptionsOverwrite(1);

	private final int value;


	VideoOptions(final int newValue) {
		value = newValue;
	}

}
