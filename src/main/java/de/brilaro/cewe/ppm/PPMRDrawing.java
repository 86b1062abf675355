/*
 * Turns a drawing area into a render object, passing its id, placement, rotation, drawing and
 * matrix to RDrawing and keeping the area for getArea.
 */
package de.brilaro.cewe.ppm;

import de.brilaro.cewe.render.model.RDrawing;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;

/**
 * The render object of a drawing area.
 */
public class PPMRDrawing extends RDrawing implements PPMRObject
{
   private final Area mArea;

   public PPMRDrawing(Area area, AreaDrawing drawing)
   {
      super(area.getId(), area.getLeft(), area.getTop(), area.getWidth(), area.getHeight(), area.getRotation(),
            drawing.getDrawing(), matrix(drawing));
      mArea = area;
   }

   /**
    * Static because it runs inside the super(...) arguments, before the object exists; each call
    * hands a fresh nine-value array to getDrawingMatrix.
    */
   private static float[] matrix(AreaDrawing drawing)
   {
      float[] m = new float[9];
      drawing.getDrawingMatrix(m);
      return m;
   }

   @Override
   public Area getArea()
   {
      return mArea;
   }
}
