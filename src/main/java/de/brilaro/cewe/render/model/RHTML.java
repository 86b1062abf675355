package de.brilaro.cewe.render.model;

/**
 * A text element: its HTML markup, the matrix (row-major 3x3) that places the text in the
 * element and the background colour (ARGB).
 */
public abstract class RHTML extends RObject
{
   private final String mMarkup;
   private final float[] mInnerMatrix;
   private final int mBackgroundColor;
   private final boolean mEmpty;

   protected RHTML(String id, float left, float top, float width, float height, float rotation, String markup,
                   float[] innerMatrix, int backgroundColor, boolean empty)
   {
      super(id, RType.HTML, left, top, width, height, rotation);
      mMarkup = markup;
      mInnerMatrix = innerMatrix.clone();
      mBackgroundColor = backgroundColor;
      mEmpty = empty;
   }

   public String getMarkup()
   {
      return mMarkup;
   }

   public void getInnerMatrix(float[] matrix)
   {
      System.arraycopy(mInnerMatrix, 0, matrix, 0, 9);
   }

   public int getBackgroundColor()
   {
      return mBackgroundColor;
   }

   @Override
   public boolean isEmpty()
   {
      return mEmpty;
   }
}
