/*
 * Lists each kind of area together with the AreaBase classes that make it up: an image area has
 * three, each other kind has one.
 */
package de.brilaro.cewe.wdyppm.v1;

import java.util.Arrays;
import java.util.List;

/**
 * The kinds of area; each kind brings its abstractions.
 */
public enum AreaType
{
   Image(AreaImage.class, AreaBorder.class, AreaDecoration.class),
   Html(AreaHtml.class),
   HtmlWithAddress(AreaHtmlWithAddress.class),
   SVG(AreaSVG.class),
   SVGCalendarium(AreaSVGCalendarium.class),
   Drawing(AreaDrawing.class),
   ProductionBackground(AreaProductionBackground.class);

   private final List<Class<? extends AreaBase>> mAbstractions;

   @SafeVarargs
   AreaType(Class<? extends AreaBase>... abstractions)
   {
      // Arrays.asList gives a fixed-size list over the varargs array, keeping the order of the
      // constructor arguments.
      mAbstractions = Arrays.asList(abstractions);
   }

   List<Class<? extends AreaBase>> getAbstractions()
   {
      return mAbstractions;
   }
}
