/*
 * Checks whether a value is an allowed boolean: true only, false only, or either, as chosen by a
 * RangeBoolean constant, and prints that choice as a bracketed set.
 */
package de.brilaro.property.range;

import de.brilaro.property.DefineBoolean.RangeBoolean;
import de.brilaro.property.Range;

public class RangeBool implements Range
{
   private final RangeBoolean mRange;

   public RangeBool(RangeBoolean range)
   {
      mRange = range;
   }

   public RangeBool()
   {
      // With no argument, both true and false pass.
      this(RangeBoolean.TRUE_OR_FALSE);
   }

   @Override
   public boolean inRange(Object value)
   {
      // Null or any value that is not a Boolean never passes.
      if (value instanceof Boolean)
      {
         boolean bValue = (Boolean) value;
         if (bValue)
         {
            return (mRange == RangeBoolean.JUST_TRUE || mRange == RangeBoolean.TRUE_OR_FALSE);
         }
         else
         {
            return (mRange == RangeBoolean.JUST_FALSE || mRange == RangeBoolean.TRUE_OR_FALSE);
         }
      }
      else return false;
   }

   @Override
   public String toString()
   {
      switch (mRange)
      {
         case JUST_FALSE:
            return "[FALSE]";
         case JUST_TRUE:
            return "[TRUE]";
         case TRUE_OR_FALSE:
            return "[FALSE;TRUE]";
      }
      // Reached only for a constant not listed above, whose own text is then returned.
      return mRange.toString();
   }
}
