package de.brilaro.cewe.ppm;

import de.brilaro.cewe.render.model.RSVG;
import de.brilaro.cewe.render.model.RType;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;

/**
 * The render object of an SVG area; the SVG fills the area, so its inner matrix is the identity.
 */
public class PPMRSVG extends RSVG implements PPMRObject
{
   private static final float[] IDENTITY = {1, 0, 0, 0, 1, 0, 0, 0, 1};

   private final Area mArea;

   public PPMRSVG(AreaSVG svg, RType type)
   {
      super(svg.getArea().getId(), type, svg.getLeft(), svg.getTop(), svg.getWidth(), svg.getHeight(),
            svg.getRotation(), svg.getSVG(), IDENTITY);
      mArea = svg.getArea();
   }

   @Override
   public Area getArea()
   {
      return mArea;
   }
}
