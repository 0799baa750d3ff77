/*
 * Four video stream kinds, coded 0 to 3 in declaration order, with no accessor.
 */
package dalnolor;

public enum VideoStream {
	DalnolorVideoStreamNormalized(0),
	DalnolorVideoStreamThermal(1),
	DalnolorVideoStreamDisplay(2),
	DalnolorPerformanceVideoStreamDisplay(3);

	private final int value;



	VideoStream(final int newValue) {
		value = newValue;
	}

}
