/*
 * Maps a "keyaccounts_response" element: its server_timestamp attribute is parsed into a Date, and
 * its "content" child holds the list of Keyaccount entries.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.Date;

/**
 * The keyaccounts below a parent keyaccount.
 */
@Root(name = "keyaccounts_response")
public class GenericKeyaccountsResponse implements Serializable
{
   /**
    * XXX is the ISO 8601 zone offset, such as +02:00 or Z, so the parsed Date is an absolute
    * instant.
    */
   @Attribute(name = "server_timestamp", datePattern = "yyyy-MM-dd'T'HH:mm:ssXXX")
   private Date serverTimestamp;

   @Element(name = "content")
   private GenericKeyaccountsResponseContent content;

   public Date getServerTimestamp()
   {
      return serverTimestamp;
   }

   public void setServerTimestamp(Date serverTimestamp)
   {
      this.serverTimestamp = serverTimestamp;
   }

   public GenericKeyaccountsResponseContent getContent()
   {
      return content;
   }

   public void setContent(GenericKeyaccountsResponseContent content)
   {
      this.content = content;
   }
}
