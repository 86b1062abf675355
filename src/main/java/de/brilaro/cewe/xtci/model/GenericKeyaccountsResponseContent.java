/*
 * Wraps the "keyaccount" children of a "content" element as a list of Keyaccount objects; this
 * list is the payload of GenericKeyaccountsResponse.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

@Root(name = "content")
public class GenericKeyaccountsResponseContent implements Serializable
{
   @ElementList(entry = "keyaccount")
   private List<Keyaccount> keyaccounts;

   /**
    * Returns the stored list itself, not a copy.
    */
   public List<Keyaccount> getKeyaccounts()
   {
      return keyaccounts;
   }

   public void setKeyaccounts(List<Keyaccount> keyaccounts)
   {
      this.keyaccounts = keyaccounts;
   }
}
