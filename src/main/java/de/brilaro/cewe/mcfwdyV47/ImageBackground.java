package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The background image of a page, serialized as element "imagebackground". The import only copies it along with its area.
 */
@Root(name = "imagebackground")
public class ImageBackground implements Serializable, Cloneable
{
   public ImageBackground()
   {
   }

   @Override
   public ImageBackground clone()
   {
      return new ImageBackground();
   }
}
