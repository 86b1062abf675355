/*
 * Maps a designstyle element of the product data: its id attribute and the text of each layout
 * child. The serializer fills the InnerElementString entries, and callers read or replace them
 * through the getters.
 */
package de.brilaro.cewe.resources.designstyle;

import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

/**
 * A photo book design style of the product data: its id and the layouts it offers.
 */
@Root(name = "designstyle")
public class DesignStyle implements Serializable
{
   @Attribute(name = "id")
   private String id;

   @ElementList(entry = "layout")
   private List<InnerElementString> layoutVariants;

   public String getId()
   {
      return id;
   }

   public void setId(String id)
   {
      this.id = id;
   }

   /**
    * Returns the held list, not a copy, so changes to it show in this style.
    */
   public List<InnerElementString> getLayoutVariants()
   {
      return layoutVariants;
   }

   public void setLayoutVariants(List<InnerElementString> layoutVariants)
   {
      this.layoutVariants = layoutVariants;
   }
}
