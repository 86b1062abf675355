package de.brilaro.cewe.resources.address_layouts.xml;

import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An address form (e.g. billing_private): rows of field names, resolved against the field
 * definitions and the country's overrides by redefineRows.
 */
@Root(name = "layout")
public class Layout implements Serializable
{
   @Attribute(name = "name")
   private String name;

   @ElementList(entry = "row")
   private List<Row> rows;

   private transient List<List<Field>> resolvedRows;

   public String getName()
   {
      return name;
   }

   /**
    * Resolves the rows' field names; a name without definition is left out.
    */
   public void redefineRows(Field.Fields fields, Country country)
   {
      List<List<Field>> resolved = new ArrayList<>();
      if (rows != null)
      {
         for (Row row : rows)
         {
            List<Field> r = new ArrayList<>();
            if (row.fields != null)
            {
               for (InnerElementString n : row.fields)
               {
                  Field def = fields.getField(n.getValue());
                  if (def != null)
                  {
                     Field f = new Field(def);
                     f.overrideWith(country);
                     r.add(f);
                  }
               }
            }
            resolved.add(r);
         }
      }
      resolvedRows = resolved;
   }

   /**
    * The resolved rows; empty before redefineRows.
    */
   public List<List<Field>> getRows()
   {
      return resolvedRows == null ? new ArrayList<>() : resolvedRows;
   }

   /**
    * One flag per resolved field for the XTCI session: "&lt;XTCI field&gt;=required" or
    * "=optional", the XTCI field named by the address field mappings.
    */
   public String[] gatherXTCIFlags()
   {
      List<String> flags = new ArrayList<>();
      for (List<Field> row : getRows())
      {
         for (Field f : row)
         {
            flags.add(AddressFieldMappings.get().getXtciField(f.getName()) + "=" + (f.isRequired() ? "required" : "optional"));
         }
      }
      return flags.toArray(new String[flags.size()]);
   }

   @Root(name = "row")
   public static class Row implements Serializable
   {
      @ElementList(entry = "field")
      private List<InnerElementString> fields;
   }
}
