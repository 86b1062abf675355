package com.brilaro.wdg.skia;

import com.brilaro.wdg.IRegion;

public class Region implements IRegion
{

   // native region op values, indexed by the ordinal value of IRegion.Op
   static int[] regionOps = new int[]
   { 0, 1, 5, 4, 2, 3 };

   /**
    * A null op maps to the INTERSECT entry.
    */
   static int getRegionOp(Op op)
   {
      if (op != null)
      {
         return regionOps[op.getOrdinalValue()];
      }
      else
      {
         return regionOps[Op.INTERSECT.getOrdinalValue()];
      }
   }

}
