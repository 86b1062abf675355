package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;

/**
 * The format of an article in the price list, in millimetres.
 */
@Root(name = "size")
public class ArticleSize implements Serializable
{
   @Attribute(name = "width")
   private int width;

   @Attribute(name = "height")
   private int height;

   /** The production density in dots per millimetre. */
   @Attribute(name = "dpmm")
   private float dotsPermm;

   /** The density in dots per millimetre below which an image prints in low quality. */
   @Attribute(name = "dpmmYellow")
   private float dpmmYellow;

   public int getWidth()
   {
      return width;
   }

   public int getHeight()
   {
      return height;
   }

   public float getDotsPermm()
   {
      return dotsPermm;
   }

   public float getDpmmYellow()
   {
      return dpmmYellow;
   }
}
