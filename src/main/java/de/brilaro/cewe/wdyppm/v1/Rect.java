/*
 * Holds an immutable rectangle as four edge coordinates and converts it to and from the library's
 * RectF. Width and height are derived by subtracting opposite edges.
 */
package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.RectF;

/**
 * A rectangle of a document in mm.
 */
public class Rect
{
   private final float mLeft;
   private final float mTop;
   private final float mRight;
   private final float mBottom;

   public Rect(float left, float top, float right, float bottom)
   {
      mLeft = left;
      mTop = top;
      mRight = right;
      mBottom = bottom;
   }

   public Rect(RectF r)
   {
      this(r.left, r.top, r.right, r.bottom);
   }

   public float getLeft()
   {
      return mLeft;
   }

   public float getTop()
   {
      return mTop;
   }

   public float getRight()
   {
      return mRight;
   }

   public float getBottom()
   {
      return mBottom;
   }

   /**
    * Nothing orders the edges, so a rectangle built with right less than left has a negative
    * width; for example, left 10 and right 4 give -6.
    */
   public float getWidth()
   {
      return mRight - mLeft;
   }

   public float getHeight()
   {
      return mBottom - mTop;
   }

   public RectF asRectF()
   {
      return new RectF(mLeft, mTop, mRight, mBottom);
   }

   @Override
   public String toString()
   {
      return "Rect[" + mLeft + "," + mTop + "," + mRight + "," + mBottom + "]";
   }
}
