/*
 * Checks that a Long lies between two bounds, both inclusive, and prints the range as "[from;to]".
 */
package de.brilaro.property.range;

public class RangeLong extends RangeNumber<Long>
{


   public RangeLong()
   {
      // The default spans every long, so any Long passes.
      this(Long.MIN_VALUE, Long.MAX_VALUE);
   }


   public RangeLong(Long from, Long to)
   {
      super(from, to);
   }

   @Override
   public boolean inRange(Object value)
   {
      // An Integer of the same value fails, since only Long instances are compared.
      if (value instanceof Long)
      {
         Long f = (Long) value;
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
