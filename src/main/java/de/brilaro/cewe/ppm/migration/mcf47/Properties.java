package de.brilaro.cewe.ppm.migration.mcf47;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * The named values of a legacy project (or of a part of it), serialized as element
 * "properties".
 */
@Root(name = "properties")
public class Properties
{
   @ElementList(entry = "property")
   private List<Property> properties = new ArrayList<>();

   public Properties()
   {
   }

   /**
    * The live list of properties.
    */
   public List<Property> getProperties()
   {
      return properties;
   }

   public void setProperties(List<Property> properties)
   {
      this.properties = properties;
   }

   /**
    * The first property of the key, or null.
    */
   public Property getProperty(String key)
   {
      for (Property p : properties)
      {
         if (key.equals(p.getKey()))
         {
            return p;
         }
      }
      return null;
   }
}
