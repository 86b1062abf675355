/*
 * A key/value pair kept as the key and value attributes of a property element; Properties returns
 * the first entry whose key equals the one asked for.
 */
package de.brilaro.cewe.ppm.migration.mcf47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A named value of a legacy project, serialized as element "property".
 */
@Root(name = "property")
public class Property
{
   @Attribute
   private String key;
   @Attribute
   private String value;

   public Property()
   {
   }

   public String getKey()
   {
      return key;
   }

   public void setKey(String key)
   {
      this.key = key;
   }

   public String getValue()
   {
      return value;
   }

   public void setValue(String value)
   {
      this.value = value;
   }
}
