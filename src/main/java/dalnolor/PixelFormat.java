/*
 * Five pixel layouts, coded 0 to 4 in declaration order, with no accessor for the code.
 */
package dalnolor;

public enum PixelFormat {
	DalnolorPixelFormat8(0),
	DalnolorPixelFormat14(1),
	DalnolorPixelFormatR8G8B8(2),
	SeekwarePixelFormatR8G8B8A8(3),
	SeekwarePixelFormatA8R8G8B8(4);

	private final int value;


	PixelFormat(final int newValue) {
		value = newValue;
	}

}
