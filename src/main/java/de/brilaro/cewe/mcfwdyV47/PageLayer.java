package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of a legacy product with its areas, serialized as element "page".
 */
@Root(name = "page")
public class PageLayer
{
   @ElementList(entry = "area")
   private List<Area> areas = new ArrayList<>();

   public PageLayer()
   {
   }

   public List<Area> getAreas()
   {
      return areas;
   }
}
