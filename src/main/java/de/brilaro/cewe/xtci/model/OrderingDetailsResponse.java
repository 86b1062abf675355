/*
 * Maps the orderingdetails_response root: a server timestamp attribute and the content body, each
 * with a getter and setter.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.Date;

/**
 * What the client's keyaccount offers for ordering, with the server time of the answer.
 */
@Root(name = "orderingdetails_response")
public class OrderingDetailsResponse implements Serializable
{
   /**
    * In SimpleDateFormat syntax XXX is an ISO zone offset such as +01:00 or Z, so the text carries
    * its own zone.
    */
   @Attribute(name = "server_timestamp", datePattern = "yyyy-MM-dd'T'HH:mm:ssXXX")
   private Date serverTimestamp;

   @Element(name = "content")
   private OrderingDetailsResponseContent content;

   public Date getServerTimestamp()
   {
      return serverTimestamp;
   }

   public void setServerTimestamp(Date serverTimestamp)
   {
      this.serverTimestamp = serverTimestamp;
   }

   public OrderingDetailsResponseContent getContent()
   {
      return content;
   }

   public void setContent(OrderingDetailsResponseContent content)
   {
      this.content = content;
   }
}
