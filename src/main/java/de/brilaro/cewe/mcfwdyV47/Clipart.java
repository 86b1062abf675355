package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The clipart of a clipart area, serialized as element "clipart". The import only copies it along with its area.
 */
@Root(name = "clipart")
public class Clipart implements Serializable, Cloneable
{
   public Clipart()
   {
   }

   @Override
   public Clipart clone()
   {
      return new Clipart();
   }
}
