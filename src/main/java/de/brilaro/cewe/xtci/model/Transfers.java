/*
 * Wraps the transfer entries under one transfers root element; setTransfers replaces the whole
 * list.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

@Root(name = "transfers")
public class Transfers implements Serializable
{
   @ElementList(entry = "transfer")
   private List<Transfer> transfers;

   public List<Transfer> getTransfers()
   {
      return transfers;
   }

   public void setTransfers(List<Transfer> transfers)
   {
      this.transfers = transfers;
   }
}
