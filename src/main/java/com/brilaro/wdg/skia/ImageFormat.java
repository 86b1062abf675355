/*
 * Lists image formats, each with a numeric id and read and write capability flags, which are
 * queried through canRead, canWrite and the package-private getId.
 */
package com.brilaro.wdg.skia;

public enum ImageFormat
{
   UNKOWN(0,true,false),
   BMP(1,true,true),
   GIF(2,true,true),
   ICO(3,true,true),
   JPEG(4,true,true),
   PNG(5,true,true),
   WEBP(6,true,true),
   WBMP(7,true,true),
   PKM(8, true, false),
   KTX(9, true, true),
   ASTC(10, true, false),
   WDYR(10000, true, true);

   /**
    * Every constant is readable; UNKOWN, PKM and ASTC are not writable.
    */
   private final int id;
   private final boolean canRead,canWrite;
   
   private ImageFormat(int id, boolean canRead, boolean canWrite)
   {
      this.id = id;
      this.canRead = canRead;
      this.canWrite = canWrite;  
   }
   
   public boolean canRead()
   {
      return canRead;
   }
   
   public boolean canWrite()
   {
      return canWrite;
   }
   
   int getId()
   {
      return id;
   }
   

   
   
}
