package de.brilaro.cewe.resources.internal;

import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;

/**
 * Turns the blobs of the article data (XTCI responses, articles, addons, transfers, layouts,
 * styles) into XML and back.
 */
public class ImplUtil
{
   private ImplUtil()
   {
   }

   /**
    * The XML of the object as a stream; name names the blob in error messages.
    */
   public static InputStream marshall(Object object, String name) throws IOException
   {
      try
      {
         return new ByteArrayInputStream(XMLMarshaller.marshallToString(object).getBytes(StandardCharsets.UTF_8));
      }
      catch (Exception e)
      {
         throw new IOException("cannot marshall " + name, e);
      }
   }

   public static <T> T unmarshall(InputStream in, Class<T> type) throws IOException
   {
      try
      {
         Document d = XMLHelper.load(in);
         return new XMLUnmarshaller().unmarshal(d.getDocumentElement(), type);
      }
      catch (Exception e)
      {
         throw new IOException("cannot unmarshall " + type.getSimpleName(), e);
      }
   }
}
