package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

/**
 * A clipart of a design style, named as in its file name, with the colours the style puts in place of
 * the clipart's own ones.
 */
@Root(name = "design_element")
public class DesignElement implements Serializable
{
   @Attribute(name = "name")
   private String name;

   @ElementList(entry = "color_mapping")
   private List<ColorMapping> colorMappings;

   public String getName()
   {
      return name;
   }

   /** The colour replacements; null when the element has none. */
   public List<ColorMapping> getColorMappings()
   {
      return colorMappings;
   }

   /**
    * One colour of the clipart (source) and the colour drawn in its place (target), both #rrggbb.
    */
   @Root(name = "color_mapping")
   public static class ColorMapping implements Serializable
   {
      @Attribute(name = "source")
      private String source;

      @Attribute(name = "target")
      private String target;

      public String getSource()
      {
         return source;
      }

      public String getTarget()
      {
         return target;
      }
   }
}
