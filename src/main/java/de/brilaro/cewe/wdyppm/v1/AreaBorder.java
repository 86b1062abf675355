/*
 * Carries an image area's border settings and maps them to and from a border child element of the
 * area's XML. Write emits that element only for a colour-stroke border and leaves out each
 * attribute whose optional value is absent. Read rebuilds a colour-stroke border from the element
 * and passes null for each missing attribute.
 */
package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke;
import de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke.BorderSettingsColorStroke;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;

import org.w3c.dom.Element;

import std.Optional;

/**
 * The border drawn around an image area; no settings means no border.
 */
public class AreaBorder extends AreaBase
{
   private BorderSettings mBorderSettings;

   public AreaBorder(Area area)
   {
      super(area);
   }

   public BorderSettings getBorderSettings()
   {
      return mBorderSettings;
   }

   public void setBorderSettings(BorderSettings value)
   {
      mBorderSettings = value;
   }

   @Override
   public boolean isEmpty()
   {
      return mBorderSettings == null;
   }

   @Override
   protected void set(AreaBase other)
   {
      AreaBorder o = (AreaBorder) other;
      // Plain assignment: both areas then refer to the same BorderSettings object.
      mBorderSettings = o.mBorderSettings;
   }

   /**
    * A colour-stroke border is written as the area's border element, with its position, colour
    * channels (0..1) and width; an area without one has none.
    */
   @Override
   protected void write(Element area)
   {
      // Other kinds of settings write nothing, so an area read back from that XML gets no border.
      if (mBorderSettings instanceof BorderSettingsColorStroke)
      {
         BorderSettingsColorStroke s = (BorderSettingsColorStroke) mBorderSettings;
         Element e = addChild(area, "border");
         setAttribute(e, "position", s.position());
         setAttribute(e, "colorRed", s.colorRed());
         setAttribute(e, "colorGreen", s.colorGreen());
         setAttribute(e, "colorBlue", s.colorBlue());
         setAttribute(e, "width", s.width());
      }
   }

   @Override
   protected void read(Element area)
   {
      Element e = child(area, "border");
      if (e != null)
      {
         String position = XmlForm.getString(e, "position");
         // The position attribute must hold the exact name of a Position constant, or valueOf
         // throws IllegalArgumentException; without the attribute the position is null.
         mBorderSettings = new BorderSettingsColorStroke(position == null ? null : BorderColorStroke.Position.valueOf(position),
               getDouble(e, "colorRed"), getDouble(e, "colorGreen"), getDouble(e, "colorBlue"), getDouble(e, "width"));
      }
   }

   private static void setAttribute(Element e, String name, Optional<?> value)
   {
      if (value.isPresent())
      {
         e.setAttribute(name, value.get().toString());
      }
   }

   private static Double getDouble(Element e, String name)
   {
      // An attribute that is present but not a number makes Double.valueOf throw
      // NumberFormatException.
      return e.hasAttribute(name) ? Double.valueOf(e.getAttribute(name)) : null;
   }
}
