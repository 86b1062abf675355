/*
 * Static helpers that move values between attributes of a DOM element and Java values. The id and
 * string setters write nothing for null. When an attribute is absent, the getters fall back to
 * null, 0, a given default, or the caller's array as it is.
 */
package de.brilaro.cewe.wdyppm.v1;

import org.w3c.dom.Element;

import std.datasource.abstractions.dao.Id;

/**
 * Reading and writing the values of a document's XML form.
 */
final class XmlForm
{
   private XmlForm()
   {
   }

   static void setId(Element e, String name, Id id)
   {
      if (id != null)
      {
         e.setAttribute(name, id.toJson());
      }
   }

   static Id getId(Element e, String name)
   {
      if (!e.hasAttribute(name))
      {
         return null;
      }
      // An attribute that does not parse as an id reads as null, the same as a missing one.
      std.Optional<Id> id = Id.parse(e.getAttribute(name));
      return id.isPresent() ? id.get() : null;
   }

   static void setMatrix(Element e, String name, float[] m)
   {
      // Writes the first nine values separated by single spaces; for example, identity becomes
      // "1.0 0.0 0.0 0.0 1.0 0.0 0.0 0.0 1.0", which getMatrix splits on whitespace.
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < 9; i++)
      {
         if (i > 0)
         {
            sb.append(' ');
         }
         sb.append(m[i]);
      }
      e.setAttribute(name, sb.toString());
   }

   /**
    * Reads a matrix into m; leaves m as it is when the attribute is missing.
    */
   static void getMatrix(Element e, String name, float[] m)
   {
      if (e.hasAttribute(name))
      {
         // Trimming first keeps a leading space from producing an empty first token.
         String[] v = e.getAttribute(name).trim().split("\\s+");
         for (int i = 0; i < 9; i++)
         {
            m[i] = Float.parseFloat(v[i]);
         }
      }
   }

   static float getFloat(Element e, String name)
   {
      return e.hasAttribute(name) ? Float.parseFloat(e.getAttribute(name)) : 0;
   }

   static int getInt(Element e, String name, int fallback)
   {
      return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name)) : fallback;
   }

   static String getString(Element e, String name)
   {
      return e.hasAttribute(name) ? e.getAttribute(name) : null;
   }

   static void setString(Element e, String name, String value)
   {
      if (value != null)
      {
         e.setAttribute(name, value);
      }
   }
}
