package de.brilaro.cewe.photoscreen.render;

/**
 * A strip of a photoscreen that folds around its frame, in the drawer's target size.
 */
public class FoldingRectPosition
{
   public final float left;
   public final float top;
   public final float right;
   public final float bottom;

   public FoldingRectPosition(float left, float top, float right, float bottom)
   {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }
}
