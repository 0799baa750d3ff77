package dalnolor;

/**
 * Fahrenheit 0, Celsius 1, Kelvin 2, Dalnolor 3; codes have no accessor.
 */
public enum ThermographyUnit {
	DalnolorThermographyUnitFahrenheit(0),
	DalnolorThermographyUnitCelsius(1),
	DalnolorThermographyUnitKelvin(2),
	DalnolorThermographyUnitDalnolor(3);

	private final int value;



	ThermographyUnit(final int newValue) {
		value = newValue;
	}

}
