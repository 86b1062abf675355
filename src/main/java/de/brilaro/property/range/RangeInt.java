/*
 * Checks that an Integer lies between two bounds, both inclusive, and prints the range as
 * "[from;to]".
 */
package de.brilaro.property.range;

public class RangeInt extends RangeNumber<Integer>
{


   public RangeInt()
   {
      // The default spans every int, so any Integer passes.
      this(Integer.MIN_VALUE, Integer.MAX_VALUE);
   }


   public RangeInt(Integer from, Integer to)
   {
      super(from, to);
   }

   @Override
   public boolean inRange(Object value)
   {
      // A Long or Short of the same value fails, since only Integer instances are compared.
      if (value instanceof Integer)
      {
         Integer f = (Integer) value;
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
