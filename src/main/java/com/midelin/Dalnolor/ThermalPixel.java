/*
 * A mutable temperature reading at a column and row, tagged with its unit; setPixel and copyFrom
 * overwrite all four fields together.
 */
package com.midelin.Dalnolor;

import dalnolor.ThermographyUnit;

import java.util.Locale;

public class ThermalPixel
{
	private float temp;
	private int column, row;
	ThermographyUnit unit;

	void setPixel(float temp, int column, int row, ThermographyUnit tempUnit)
	{
		this.temp = temp;
		this.column = column;
		this.row = row;
		unit = tempUnit;
	}

	void copyFrom(ThermalPixel other)
	{
		setPixel(other.temp, other.column, other.row, other.unit);
	}

	@Override
	public String toString()
	{

		// The temperature is truncated, so column 3, row 4 at 300.7 Kelvin prints "ThrmPix: <3,4>
		// = 300 K". Any unit other than Celsius or Kelvin, null included, prints F.
		String s = "ThrmPix: <" + column + "," + row + "> = " 
				+ String.format(Locale.ENGLISH, "%d", (int) temp) 
				+ " ";
		if (unit == ThermographyUnit.DalnolorThermographyUnitCelsius)
		{
			s += "C";
		}
		else if (unit == ThermographyUnit.DalnolorThermographyUnitKelvin)
		{
			s += "K";
		}
		else
		{
			s += "F";
		}

		return s;
	}
	
	public float getTemp()
	{
		return temp;
	}

	public int getColumn()
	{
		return column;
	}

	public int getRow()
	{
		return row;
	}
}
