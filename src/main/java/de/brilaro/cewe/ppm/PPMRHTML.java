/*
 * Turns a text area into a render object; placement, rotation, markup, inner matrix, background
 * colour and emptiness come from the AreaHtml abstraction, and only the id comes from its area.
 */
package de.brilaro.cewe.ppm;

import de.brilaro.cewe.render.model.RHTML;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;

/**
 * The render object of a text area.
 */
public class PPMRHTML extends RHTML implements PPMRObject
{
   private final Area mArea;

   public PPMRHTML(AreaHtml html)
   {
      super(html.getArea().getId(), html.getLeft(), html.getTop(), html.getWidth(), html.getHeight(),
            html.getRotation(), html.getMarkup(), matrix(html), html.getBackgroundColor(), html.isEmpty());
      mArea = html.getArea();
   }

   /**
    * Static so it can run inside the super(...) arguments, before the object exists.
    */
   private static float[] matrix(AreaHtml html)
   {
      float[] m = new float[9];
      html.getInnerMatrix(m);
      return m;
   }

   @Override
   public Area getArea()
   {
      return mArea;
   }
}
