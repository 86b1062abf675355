package de.brilaro.cewe.render.model;

import std.datasource.abstractions.dao.Id;

/**
 * A hand drawing element: the drawing file and the matrix (row-major 3x3) that maps it into the
 * element.
 */
public abstract class RDrawing extends RObject
{
   private final Id mFile;
   private final float[] mDrawingMatrix;

   protected RDrawing(String id, float left, float top, float width, float height, float rotation, Id file,
                      float[] drawingMatrix)
   {
      super(id, RType.DRAWING, left, top, width, height, rotation);
      mFile = file;
      mDrawingMatrix = drawingMatrix.clone();
   }

   public Id getFile()
   {
      return mFile;
   }

   public void getDrawingMatrix(float[] matrix)
   {
      System.arraycopy(mDrawingMatrix, 0, matrix, 0, 9);
   }

   @Override
   public boolean isEmpty()
   {
      return mFile == null;
   }
}
