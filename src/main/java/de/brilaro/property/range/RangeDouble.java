/*
 * Checks that a Double lies between two bounds, both inclusive; any other boxed type, even an
 * Integer of the same value, fails.
 */
package de.brilaro.property.range;

public class RangeDouble extends RangeNumber<Double>
{


   public RangeDouble()
   {
      // The default spans all finite doubles, so infinities and NaN fail the check.
      this(-Double.MAX_VALUE, Double.MAX_VALUE);
   }


   public RangeDouble(Double from, Double to)
   {
      super(from, to);
   }

   @Override
   public boolean inRange(Object value)
   {
      if (value instanceof Double)
      {
         Double d = (Double) value;
         return (mFrom <= d && d <= mTo);
      }
      else return false;
   }

   @Override
   public String toString()
   {
      return "[" + String.valueOf(mFrom) + ";" + String.valueOf(mTo) + "]";
   }
}
