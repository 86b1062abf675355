/*
 * Wraps the "online_transfer_method" children of an "online_transfer_methods" element as a list of
 * OnlineTransferMethod objects.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

@Root(name = "online_transfer_methods")
public class OnlineTransferMethods implements Serializable
{
   @ElementList(entry = "online_transfer_method")
   private List<OnlineTransferMethod> onlineTransferMethods;

   /**
    * Returns the stored list itself, not a copy, so edits by callers change this object; it stays
    * null until something sets it.
    */
   public List<OnlineTransferMethod> getOnlineTransferMethods()
   {
      return onlineTransferMethods;
   }

   public void setOnlineTransferMethods(List<OnlineTransferMethod> onlineTransferMethods)
   {
      this.onlineTransferMethods = onlineTransferMethods;
   }
}
