/*
 * Turns an image into a render object that remembers its source area. The source is either an
 * image area with its own matrix and effects, or a production background whose file and matrix the
 * caller supplies, as WDYPPM2Render does.
 */
package de.brilaro.cewe.ppm;

import de.brilaro.cewe.render.model.RImage;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;

import java.util.Collections;

import std.datasource.abstractions.dao.Id;

/**
 * The render object of an image area, or of a production background (an image without
 * effects).
 */
public class PPMRImage extends RImage implements PPMRObject
{
   private final Area mArea;

   public PPMRImage(AreaImage image)
   {
      super(image.getArea().getId(), image.getLeft(), image.getTop(), image.getWidth(), image.getHeight(),
            image.getRotation(), image.getImage(), matrix(image), image.getImageEffects());
      mArea = image.getArea();
   }

   /**
    * For a production background, the placement comes from the area itself and the image gets an
    * empty list of effects.
    */
   public PPMRImage(Area area, Id file, float[] innerImageMatrix)
   {
      super(area.getId(), area.getLeft(), area.getTop(), area.getWidth(), area.getHeight(), area.getRotation(), file,
            innerImageMatrix, Collections.emptyList());
      mArea = area;
   }

   private static float[] matrix(AreaImage image)
   {
      float[] m = new float[9];
      image.getImageMatrix(m);
      return m;
   }

   @Override
   public Area getArea()
   {
      return mArea;
   }
}
