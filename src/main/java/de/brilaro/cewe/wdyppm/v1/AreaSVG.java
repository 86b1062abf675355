/*
 * Holds the id of an area's SVG graphic, copies it between instances, and maps it to an svg child
 * element of the area's XML.
 */
package de.brilaro.cewe.wdyppm.v1;

import org.w3c.dom.Element;

import std.datasource.abstractions.dao.Id;

/**
 * The SVG graphic shown by an area.
 */
public class AreaSVG extends AreaBase
{
   private Id mSVG;

   public AreaSVG(Area area)
   {
      super(area);
   }

   public Id getSVG()
   {
      return mSVG;
   }

   public void setSVG(Id svg)
   {
      mSVG = svg;
   }

   @Override
   public boolean isEmpty()
   {
      return mSVG == null;
   }

   @Override
   protected void set(AreaBase other)
   {
      AreaSVG o = (AreaSVG) other;
      mSVG = o.mSVG;
   }

   @Override
   protected void write(Element area)
   {
      // The svg element is written even with no id set; read leaves the id unchanged when the
      // element is missing.
      XmlForm.setId(addChild(area, "svg"), "file", mSVG);
   }

   @Override
   protected void read(Element area)
   {
      Element e = child(area, "svg");
      if (e != null)
      {
         mSVG = XmlForm.getId(e, "file");
      }
   }
}
