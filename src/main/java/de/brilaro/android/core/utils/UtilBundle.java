package de.brilaro.android.core.utils;

import android.os.Bundle;
import android.support.annotation.Nullable;

import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import org.w3c.dom.Document;

/**
 * Mainly intended to store and retrieve objects to the controller layers saved state. Some of those objects may be
 * not serializable - or should not be put into the Bundle at least. The trick is to encode the object into serialized
 * XML data first, so an object can be put into an Activity or Fragment like it a regular String object.
 */
public class UtilBundle {
   
   /**
    * A null object returns the given bundle unchanged, which may itself be null. Any marshalling
    * failure is rethrown unchecked, and a new Bundle is created only after marshalling succeeded.
    */
   static public Bundle marshallInto(@Nullable Bundle bundle, String id, Object o) {
      if (o == null)
         return bundle;
      
      String xmlData;
      try {
         Document doc = XMLHelper.createDocument(id);
         XMLMarshaller xm = new XMLMarshaller();
         xm.marshal(doc.getDocumentElement(), o);
         xmlData = XMLHelper.transform(doc);
         
      } catch (Throwable t) {
         throw new RuntimeException(t);
      }
      
      if (bundle == null)
         bundle = new Bundle();
      
      // The id serves both as the root element name and as the bundle key, so unmarshallFrom must
      // be called with the same id.
      bundle.putString(id, xmlData);
      
      return bundle;
   }
   
   /**
    * Returns null for a null bundle or a missing key. Data that fails to parse or unmarshal raises
    * a RuntimeException instead of returning null.
    */
   static public <T> T unmarshallFrom(Bundle bundle, String id, final Class<T> t) {
      
      if (bundle == null)
         return null;
      
      String data = bundle.getString(id);
      if (data == null)
         return null;
      
      try {
         Document doc = XMLHelper.load(data);
         XMLUnmarshaller xu = new XMLUnmarshaller();
         return xu.unmarshal(doc.getDocumentElement(), t);
      } catch (Throwable t1) {
         throw new RuntimeException(t1);
      }
   }
   
   public static class BundleBuilder {
      private Bundle mb;
      
      /**
       * A null bundle is replaced by a fresh one, so getBundle never returns null.
       */
      public BundleBuilder(Bundle b) {
         mb = b;
         if (mb == null)
            mb = new Bundle();
      }
      
      public BundleBuilder putString(String k, String v) {
         mb.putString(k, v);
         return this;
      }
      
      public BundleBuilder putInt(String k, int v) {
         mb.putInt(k, v);
         return this;
      }
      
      public Bundle getBundle() {
         return mb;
      }
   }
   
}
