package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

/**
 * The named page templates of a design style; each gives a layout and background per orientation.
 */
@Root(name = "templates")
public class Templates implements Serializable
{
   @ElementList(entry = "template")
   private List<Template> templates;

   /**
    * The template of the given name; throws when the style has none of that name.
    */
   public Template getTemplate(String name)
   {
      if (templates != null)
      {
         for (Template t : templates)
         {
            if (name.equals(t.name))
            {
               return t;
            }
         }
      }
      throw new IllegalArgumentException("design style has no template " + name);
   }

   @Root(name = "template")
   public static class Template implements Serializable
   {
      @Attribute(name = "name")
      private String name;

      @ElementList(entry = "orientation")
      private List<Orientation> orientations;

      /**
       * The template's entry for the orientation; throws when it has none.
       */
      public Orientation getOrientation(OrientationEnum orientation)
      {
         if (orientations != null)
         {
            for (Orientation o : orientations)
            {
               if (o.getType() == orientation)
               {
                  return o;
               }
            }
         }
         throw new IllegalArgumentException("template " + name + " has no orientation " + orientation);
      }
   }
}
