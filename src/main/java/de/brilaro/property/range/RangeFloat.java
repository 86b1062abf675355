/*
 * Checks that a Float lies between two bounds, both inclusive; any other boxed type, even a Double
 * of the same value, fails.
 */
package de.brilaro.property.range;

public class RangeFloat extends RangeNumber<Float>
{


   public RangeFloat()
   {
      // The default spans all finite floats, so infinities and NaN fail the check.
      this(-Float.MAX_VALUE, Float.MAX_VALUE);
   }


   public RangeFloat(Float from, Float to)
   {
      super(from, to);
   }

   @Override
   public boolean inRange(Object value)
   {
      if (value instanceof Float)
      {
         Float f = (Float) value;
         return (mFrom <= f && f <= mTo);
      }
      else return false;
   }

   @Override
   public String toString()
   {
      return "[" + String.valueOf(mFrom) + ";" + String.valueOf(mTo) + "]";
   }
}
