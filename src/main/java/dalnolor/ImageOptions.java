/*
 * Image save options, default 0 and overwrite 1, with no code accessor.
 */
package dalnolor;

public enum ImageOptions {
	DalnolorImageOptionsDefault(0),
	DalnolorImageOptionsOverwrite(1);

	private final int value;

	ImageOptions(final int newValue) {
		value = newValue;
	}

}
