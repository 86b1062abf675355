/*
 * Holds a length number with its unit. parseLength reads strings such as "2.5mm" by letting
 * UnitLength.getUnit pick the unit from the suffix. getAs converts only out of Milimeter or
 * UNSPECIFIED, and toString writes value and suffix in the form parseLength reads.
 */
package de.brilaro.core.graphics;

@Deprecated
public final class Length extends Number
{
	public static enum UnitLength
	{	
		TenthsOfAMillimeter("'1/10mm"),
		HundredthsOfAMillimeter("'1/100mm"),
		Milimeter("mm"),
		Point("pt"),
		Pixel("px"),
		UNSPECIFIED("");
		
		private static final UnitLength[] sValues = values();
		
		private final String ext;	

		private UnitLength(String ext)
		{
			this.ext = ext;
		}
		
		public String getExt()
		{
			return ext;
		}
		
	    /**
	     * Tries suffixes in declaration order on the lowercased input, so the two fraction
	     * suffixes, which also end in "mm", are tested before Milimeter and "5'1/10mm" gives
	     * TenthsOfAMillimeter. UNSPECIFIED is declared last and so is tested last.
	     */
	    public static UnitLength getUnit(String str)
	    {
	    	if (str == null)
	    	{
	    		return null;
	    	}
	    	
	    	str = str.toLowerCase();	    	
	    	
	    	for (UnitLength d : sValues)
			{
	    		if (str.endsWith(d.ext))
	    		{
	    			return d;
	    		}
			}
	    	
	    	return null;
	    }
	}

	private static final long serialVersionUID = -4784629013769065877L; 

	private final double value;
	private final UnitLength unit;
	
	public static Length parseLength(String str)
	{
		UnitLength unit = UnitLength.getUnit(str);
		
		if (unit == null)
		{
			throw new IllegalArgumentException("cannot parse length of " + str);
		}
		
		// Strips the matched suffix from the input as given, so "2.5mm" leaves "2.5". A rest that
		// is not a number makes parseDouble throw NumberFormatException.
		final double value = Double.parseDouble(str.substring(0, str.length() - unit.getExt().length()));
		
		return new Length(value, unit);
	}
	
	public Length(double value, UnitLength unitLength)
	{
		this.value = value;
		this.unit = unitLength;
	}

	@Override
	public int intValue()
	{
		return (int)value;
	}

	@Override
	public long longValue()
	{		
		return (long)value;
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

	public UnitLength getUnit()
	{
		return unit;
	}
	
	public double getValue()
	{
		return value;
	}
	
	/**
	 * Same unit, or an UNSPECIFIED source, returns the value unchanged. Any source other than
	 * Milimeter throws, and so does Milimeter to Pixel, which needs a density.
	 */
	public double getAs(UnitLength u)
	{
		if (u == unit)
		{
			return value;
		}
		
		switch(unit)
		{
		case UNSPECIFIED:
			return value;
		case Milimeter:
			switch (u)
			{
			default:
				return value;
			case TenthsOfAMillimeter:
				return value * 10;
			case HundredthsOfAMillimeter:
				return value * 100;
			case Point:
				// An inch is 25.4 mm and 72 points, so 25.4 mm gives 72.
				return value * 72 / 25.4;
			case Pixel:
				// This break leaves only the inner switch, so control falls into the outer default
				// and throws.
				break;
			}
		default:
			throw new RuntimeException("implement this conversion " + unit + "->" + u);
		}				
	}
	
	@Override
	public String toString()
	{	
		return value + unit.getExt();
	}
}
