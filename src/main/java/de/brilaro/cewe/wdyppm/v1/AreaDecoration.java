/*
 * Holds an area's mask id and overlay id, copies both from another decoration, and writes them to
 * or reads them from a decoration child element of the area's XML.
 */
package de.brilaro.cewe.wdyppm.v1;

import org.w3c.dom.Element;

import std.datasource.abstractions.dao.Id;

/**
 * The decoration of an image area: a mask that clips the image and an overlay drawn above it.
 */
public class AreaDecoration extends AreaBase
{
   private Id mMask;
   private Id mOverlay;

   public AreaDecoration(Area area)
   {
      super(area);
   }

   public Id getMask()
   {
      return mMask;
   }

   public void setMask(Id value)
   {
      mMask = value;
   }

   public Id getOverlay()
   {
      return mOverlay;
   }

   @Override
   public boolean isEmpty()
   {
      // Empty only when neither id is set, so a mask alone or an overlay alone counts as content.
      return mMask == null && mOverlay == null;
   }

   @Override
   protected void set(AreaBase other)
   {
      AreaDecoration o = (AreaDecoration) other;
      mMask = o.mMask;
      mOverlay = o.mOverlay;
   }

   @Override
   protected void write(Element area)
   {
      // With both ids null no element is written; read then finds no decoration and leaves both
      // fields as they were.
      if (mMask != null || mOverlay != null)
      {
         Element e = addChild(area, "decoration");
         XmlForm.setId(e, "mask", mMask);
         XmlForm.setId(e, "clipartOverlay", mOverlay);
      }
   }

   @Override
   protected void read(Element area)
   {
      Element e = child(area, "decoration");
      if (e != null)
      {
         mMask = XmlForm.getId(e, "mask");
         mOverlay = XmlForm.getId(e, "clipartOverlay");
      }
   }
}
