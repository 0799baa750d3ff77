/*
 * Eight display modes, each holding an integer code from 0 to 7 in declaration order; the code has
 * no accessor.
 */
package dalnolor;

public enum DisplayMode {
	DalnolorDisplayModeDefault(0),
	DalnolorDisplayModeSpot(1),
	DalnolorDisplayModeMinMax(2),
	DalnolorDisplayModeEqual(3),
	DalnolorDisplayModeAbove(4),
	DalnolorDisplayModeBelow(5),
	DalnolorDisplayModeFullFrame(6),
	DalnolorDisplayModeSpanAndLevel(7);

	private final int value;



	DisplayMode(final int newValue) {
		value = newValue;
	}

}
