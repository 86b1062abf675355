package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Root;

/**
 * The ticket id of an XTCI session, sent as element text.
 */
@Root(name = "ticket_id")
public class TicketId extends InnerElementString
{
   public TicketId()
   {
   }

   public TicketId(String value)
   {
      super(value);
   }
}
