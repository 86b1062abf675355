/*
 * Maps the pricelist_response root, with a server timestamp attribute and the content body; it has
 * the same shape as the ordering details response.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.Date;

/**
 * The price list of the client's keyaccount.
 */
@Root(name = "pricelist_response")
public class PricelistResponse implements Serializable
{
   /**
    * Same pattern as the ordering details timestamp: the XXX part is an ISO zone offset such as
    * +01:00 or Z.
    */
   @Attribute(name = "server_timestamp", datePattern = "yyyy-MM-dd'T'HH:mm:ssXXX")
   private Date serverTimestamp;

   @Element(name = "content")
   private PricelistResponseContent content;

   public Date getServerTimestamp()
   {
      return serverTimestamp;
   }

   public void setServerTimestamp(Date serverTimestamp)
   {
      this.serverTimestamp = serverTimestamp;
   }

   public PricelistResponseContent getContent()
   {
      return content;
   }

   public void setContent(PricelistResponseContent content)
   {
      this.content = content;
   }
}
