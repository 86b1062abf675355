package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;

import org.w3c.dom.Element;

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
      mBorderSettings = o.mBorderSettings;
   }

   /**
    * Border settings have no XML form; an area read back has no border.
    */
   @Override
   protected void write(Element area)
   {
   }

   @Override
   protected void read(Element area)
   {
   }
}
