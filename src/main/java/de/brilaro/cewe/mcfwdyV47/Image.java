package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The image of an image area, serialized as element "image". The import only copies it along with its area.
 */
@Root(name = "image")
public class Image implements Serializable, Cloneable
{
   public Image()
   {
   }

   @Override
   public Image clone()
   {
      return new Image();
   }
}
