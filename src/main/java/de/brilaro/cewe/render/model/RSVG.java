package de.brilaro.cewe.render.model;

import std.datasource.abstractions.dao.Id;

/**
 * An SVG element: the SVG file and the matrix (row-major 3x3) that places it in the element.
 */
public abstract class RSVG extends RObject
{
   private final Id mFile;
   private final float[] mInnerMatrix;

   protected RSVG(String id, RType type, float left, float top, float width, float height, float rotation, Id file,
                  float[] innerMatrix)
   {
      super(id, type, left, top, width, height, rotation);
      mFile = file;
      mInnerMatrix = innerMatrix.clone();
   }

   public Id getFile()
   {
      return mFile;
   }

   public void getInnerMatrix(float[] matrix)
   {
      System.arraycopy(mInnerMatrix, 0, matrix, 0, 9);
   }

   @Override
   public boolean isEmpty()
   {
      return mFile == null;
   }
}
