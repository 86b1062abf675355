/*
 * Maps a template element of the layout data: its id attribute and its filter and layout child
 * elements, which the reflection serializer sets through the annotations. LayoutRefs unmarshalls
 * one template per layout path under cw/layouts and keeps it by layout id until the last reference
 * to its set is released.
 */
package de.brilaro.cewe.resources.layout;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;

/**
 * A page layout of the product data: its id, its filter values and its areas.
 */
@Root(name = "template")
public class Template implements Serializable
{
   @Attribute(name = "id")
   private String id;

   @Element(name = "filter")
   private Filter filter;

   @Element(name = "layout")
   private Layout layout;

   public String getId()
   {
      return id;
   }

   public void setId(String id)
   {
      this.id = id;
   }

   public Filter getFilter()
   {
      return filter;
   }

   public void setFilter(Filter filter)
   {
      this.filter = filter;
   }

   public Layout getLayout()
   {
      return layout;
   }

   public void setLayout(Layout layout)
   {
      this.layout = layout;
   }
}
