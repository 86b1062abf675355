package de.brilaro.cewe.ppm;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.model.RObject;
import de.brilaro.cewe.render.model.RType;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBase;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;

import java.io.IOException;

/**
 * Converts the areas of a project document into render objects.
 */
public final class WDYPPM2Render
{
   private WDYPPM2Render()
   {
   }

   /**
    * The render object of an area that needs no files of the project to be made: images, texts,
    * SVGs and drawings.
    *
    * @throws IllegalArgumentException for a production background, which needs the project
    */
   public static RObject convert(Area area)
   {
      switch (area.getType())
      {
         case Image:
            return new PPMRImage(area.getAbstraction(AreaImage.class));
         case Html:
         case HtmlWithAddress:
            return new PPMRHTML(area.getAbstraction(AreaHtml.class));
         case SVG:
         case SVGCalendarium:
            return new PPMRSVG(area.getAbstraction(AreaSVG.class), RType.SVG);
         case Drawing:
            return new PPMRDrawing(area, area.getAbstraction(AreaDrawing.class));
         default:
            throw new IllegalArgumentException("cannot convert " + area + " without its project");
      }
   }

   /**
    * The render object of the area of an abstraction; see convert(Area).
    */
   public static RObject convert(AreaBase abstraction)
   {
      return convert(abstraction.getArea());
   }

   /**
    * The render object of any area of the project; a production background is fitted into its
    * area with the size of its image. Null when that size cannot be read.
    */
   public static RObject convert(CWProject<?> project, Area area)
   {
      AreaProductionBackground background = area.getAbstraction(AreaProductionBackground.class);
      if (background == null)
      {
         return convert(area);
      }
      if (background.getBackground() == null || background.getAlignment() == null)
      {
         return null;
      }
      try
      {
         return new PPMRImage(area, background.getBackground(),
                              background.getAlignment().getInnerMatrix(project.getDSPool(), background));
      }
      catch (IOException e)
      {
         return null;
      }
   }
}
