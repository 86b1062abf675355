/*
 * Holds a page background image id and an optional alignment, copies both between instances, and
 * maps them to a background child element of the area's XML.
 */
package de.brilaro.cewe.wdyppm.v1;

import org.w3c.dom.Element;

import std.datasource.abstractions.dao.Id;

/**
 * The background image of a page as produced, and how it is aligned in its area.
 */
public class AreaProductionBackground extends AreaBase
{
   private Id mBackground;
   private BackgroundAlignment mAlignment;

   public AreaProductionBackground(Area area)
   {
      super(area);
   }

   public Id getBackground()
   {
      return mBackground;
   }

   public void setBackground(Id value)
   {
      mBackground = value;
   }

   public BackgroundAlignment getAlignment()
   {
      return mAlignment;
   }

   public void setAlignment(BackgroundAlignment value)
   {
      mAlignment = value;
   }

   @Override
   public boolean isEmpty()
   {
      // Only the image decides emptiness; an alignment without an image still counts as empty.
      return mBackground == null;
   }

   @Override
   protected void set(AreaBase other)
   {
      AreaProductionBackground o = (AreaProductionBackground) other;
      mBackground = o.mBackground;
      mAlignment = o.mAlignment;
   }

   @Override
   protected void write(Element area)
   {
      Element e = addChild(area, "background");
      XmlForm.setId(e, "file", mBackground);
      // A null alignment is left out, and read turns the missing attribute back into null.
      if (mAlignment != null)
      {
         e.setAttribute("alignment", mAlignment.name());
      }
   }

   @Override
   protected void read(Element area)
   {
      Element e = child(area, "background");
      if (e != null)
      {
         mBackground = XmlForm.getId(e, "file");
         // Enum.valueOf needs the exact constant name that name() wrote, such as CROP_CENTER; any
         // other text throws IllegalArgumentException.
         mAlignment = e.hasAttribute("alignment") ? BackgroundAlignment.valueOf(e.getAttribute("alignment")) : null;
      }
   }
}
