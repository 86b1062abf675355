package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The ticket id of an XTCI session, sent as element text.
 */
@Root(name = "ticket_id")
public class TicketId extends InnerElementString
{
   /**
    * Whether the ticket is the parent of the session's follow-up tickets; unset when never set.
    */
   @Attribute(name = "parent_id")
   private Boolean parentId;

   public TicketId()
   {
   }

   public TicketId(String value)
   {
      super(value);
   }

   public void setParentId(boolean parentId)
   {
      this.parentId = parentId;
   }
}
