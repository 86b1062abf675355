package de.brilaro.cewe.render.model;

import com.brilaro.wdg.filter.FilterSettings;

import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * An image element: the image file, the matrix (row-major 3x3) that maps its pixels into the
 * element and the effects to apply.
 */
public abstract class RImage extends RObject
{
   private final Id mFile;
   private final float[] mInnerImageMatrix;
   private final List<FilterSettings> mEffects;

   protected RImage(String id, float left, float top, float width, float height, float rotation, Id file,
                    float[] innerImageMatrix, List<FilterSettings> effects)
   {
      super(id, RType.IMAGE, left, top, width, height, rotation);
      mFile = file;
      mInnerImageMatrix = innerImageMatrix.clone();
      mEffects = effects == null ? null : new ArrayList<>(effects);
   }

   public Id getFile()
   {
      return mFile;
   }

   public void getInnerImageMatrix(float[] matrix)
   {
      System.arraycopy(mInnerImageMatrix, 0, matrix, 0, 9);
   }

   public List<FilterSettings> getEffects()
   {
      return mEffects;
   }

   @Override
   public boolean isEmpty()
   {
      return mFile == null;
   }
}
