package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * A legacy product (.mcf file): its format version and its pages, serialized as element
 * "fotobook".
 */
@Root(name = "fotobook")
public class ProductConfiguration
{
   @Attribute
   private String version;

   @ElementList(entry = "page")
   private List<PageLayer> pageLayers = new ArrayList<>();

   public ProductConfiguration()
   {
   }

   public String getVersion()
   {
      return version;
   }

   public List<PageLayer> getPageLayers()
   {
      return pageLayers;
   }
}
