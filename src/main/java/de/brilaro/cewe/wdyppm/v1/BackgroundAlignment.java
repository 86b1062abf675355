package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.UtilBitmap;

import java.io.IOException;

import std.Result;
import std.datasource.DSHandle;

/**
 * How a production background image is fitted into its area. The id is the number the print
 * format uses.
 */
public enum BackgroundAlignment
{
   /** Scaled to fill the area, keeping its aspect ratio, and centred; the overhang is cut. */
   CROP_CENTER(1),
   /** Scaled to the area's width and height. */
   STRETCH(2);

   private final int mId;

   BackgroundAlignment(int id)
   {
      mId = id;
   }

   public int getId()
   {
      return mId;
   }

   /**
    * The matrix (row-major 3x3) that maps the pixels of the background image into its area.
    *
    * @throws IOException when the image's size cannot be read
    */
   public float[] getInnerMatrix(DSHandle pool, AreaProductionBackground background) throws IOException
   {
      Result<ImageInfo, ?> info = UtilBitmap.decodeInfo(null, pool, background.getBackground());
      if (!info.isOk())
      {
         throw new IOException("cannot read size of " + background.getBackground());
      }
      Dimension size = info.get().getRotatedSize();
      Area area = background.getArea();
      if (this == STRETCH)
      {
         return UtilWDYPPM.scaleMatrix_stretch(size.getWidth(), size.getHeight(), area.getWidth(), area.getHeight(), false);
      }
      return UtilWDYPPM.scaleMatrix_cropCenter(size.getWidth(), size.getHeight(), area.getWidth(), area.getHeight());
   }
}
