package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.RectF;

/**
 * A plane of a group: the rectangle (in mm) that a plane type marks.
 */
public class Plane
{
   private final Rect mInset;

   public Plane(RectF bounds)
   {
      mInset = new Rect(bounds);
   }

   public Rect getInset()
   {
      return mInset;
   }

   public float getWidth()
   {
      return mInset.getWidth();
   }

   public float getHeight()
   {
      return mInset.getHeight();
   }
}
