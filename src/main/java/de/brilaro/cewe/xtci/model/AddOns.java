/*
 * Holds the list of addon entries of an addons element as the serializer maps it; the list is
 * stored and returned without copying.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

@Root(name = "addons")
public class AddOns implements Serializable
{
   @ElementList(entry = "addon")
   private List<AddOn> addOns;

   public List<AddOn> getAddOns()
   {
      return addOns;
   }

   public void setAddOns(List<AddOn> addOns)
   {
      this.addOns = addOns;
   }
}
