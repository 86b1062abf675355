/*
 * Holds the item entries of an assistant step's choice list, which the XML serializer fills from
 * the item children of an items element.
 */
package de.brilaro.cewe.resources;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

/**
 * The choices of an assistant step.
 */
@Root(name = "items")
public class ItemList implements Serializable
{
   @ElementList(entry = "item")
   private List<Item> items;

   /**
    * Returns the held list itself, not a copy.
    */
   public List<Item> getItems()
   {
      return items;
   }

   public void setItems(List<Item> items)
   {
      this.items = items;
   }
}
