/*
 * Holds a dot density number with its unit and converts it between units. parseDensity reads
 * strings such as "300dpi" by letting UnitDensity.getUnit pick the unit from the suffix and
 * parsing the rest as a double.
 */
package de.brilaro.core.graphics;

@Deprecated
public final class Density extends Number
{		
	public static enum UnitDensity
	{	
		DotsPerMillimeter("dpmm"),
		DotsPerTenthsOfAMillimeter("dpthmm"),
		DotsPerInch("dpi");
		
		private final String ext;	

		private UnitDensity(String ext)
		{
			this.ext = ext;
		}
		
		public String getExt()
		{
			return ext;
		}
		
	    /**
	     * Lowercases the input and returns the first constant whose suffix ends it, so "300DPI"
	     * yields DotsPerInch. Null input or an unknown suffix gives null.
	     */
	    public static UnitDensity getUnit(String str)
	    {
	    	if (str == null)
	    	{
	    		return null;
	    	}
	    	
	    	str = str.toLowerCase();
	    	
	    	final UnitDensity[] values = values();
	    	
	    	for (UnitDensity d : values)
			{
	    		if (str.endsWith(d.ext))
	    		{
	    			return d;
	    		}
			}
	    	
	    	return null;
	    }
	}

	private static final long serialVersionUID = 9035828007666135786L; 

	private final double value;
	private final UnitDensity unit;
	
	public static Density parseDensity(String str)
	{
		UnitDensity unit = UnitDensity.getUnit(str);
		
		if (unit == null)
		{
			throw new IllegalArgumentException("cannot parse density of " + str);
		}
		
		// Cuts the suffix length off the input as given, not lowercased, so "300DPI" leaves "300".
		// A rest that is not a number makes parseDouble throw NumberFormatException.
		final double value = Double.parseDouble(str.substring(0, str.length() - unit.getExt().length()));
		
		return new Density(value, unit);
	}
	
	public Density(double value, UnitDensity u)
	{
		this.value = value;
		this.unit = u;
	}

	@Override
	public int intValue()
	{
		return (int)value;
	}

	@Override
	public long longValue()
	{		
		return (int)value;
	}

	@Override
	public float floatValue()
	{
		return (float)value;
	}

	@Override
	public double doubleValue()
	{		
		return value;
	}

	public UnitDensity getUnit()
	{
		return unit;
	}
	
	/**
	 * Only the listed source and target pairs return a value: 1 dpmm gives 25.4 dpi, and 254 dpi
	 * gives 10 dpmm. Any other pair, including every conversion to DotsPerTenthsOfAMillimeter,
	 * leaves the inner switch and reaches the RuntimeException.
	 */
	public double getAs(UnitDensity u)
	{
		switch(unit)
		{
		case DotsPerMillimeter:
			switch (u)
			{
			case DotsPerMillimeter:
				return value;
			case DotsPerInch:
				return value * 25.4;
			}
			break;
		case DotsPerInch:
			switch (u)
			{
			case DotsPerMillimeter:
				return value / 25.4;
			case DotsPerInch:
				return value;
			}
			break;
		case DotsPerTenthsOfAMillimeter:
			switch (u)
			{
			case DotsPerMillimeter:
				return value * 10;
			case DotsPerInch:
				return value * 25.4 * 10;
			}
		}		
		
		throw new RuntimeException("implement this conversion " + unit + "->" + u);
	}
	
}
