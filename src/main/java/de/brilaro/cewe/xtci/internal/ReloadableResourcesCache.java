package de.brilaro.cewe.xtci.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

import org.slf4j.LoggerFactory;

import std.Optional;

/**
 * Remembers, per resource type and keyaccount, when a resource loaded from XTCI (e.g. a logo) was
 * last changed on the server, so it is fetched again only after a change. Kept in a properties
 * file; changes are written by {@link #commit()}.
 */
public class ReloadableResourcesCache
{
   private final File file;
   private final Properties entries = new Properties();

   public ReloadableResourcesCache(File file)
   {
      this.file = file;
      if (file != null && file.isFile())
      {
         try (InputStream in = new FileInputStream(file))
         {
            entries.load(in);
         }
         catch (IOException e)
         {
            LoggerFactory.getLogger(ReloadableResourcesCache.class).warn("cannot read {}, starting empty", file, e);
            entries.clear();
         }
      }
   }

   private static String key(String type, int id)
   {
      return type + "." + id;
   }

   /**
    * The change date stored for the resource, or null when none is stored.
    */
   public synchronized Date getLastChangeDateFromCache(String type, int id)
   {
      String v = entries.getProperty(key(type, id) + ".changed");
      return v == null ? null : new Date(Long.parseLong(v));
   }

   /**
    * The value stored with the resource, or none.
    */
   public synchronized Optional<String> getValueFromCache(String type, int id)
   {
      String v = entries.getProperty(key(type, id) + ".value");
      return v == null ? Optional.<String>none() : Optional.some(v);
   }

   /**
    * Stores the change date (null removes it) and the value (none removes it) of the resource.
    */
   public synchronized void putLastChangeDateAndValueInCache(String type, Date changed, int id, Optional<?> value)
   {
      String k = key(type, id);
      if (changed == null)
      {
         entries.remove(k + ".changed");
      }
      else
      {
         entries.setProperty(k + ".changed", String.valueOf(changed.getTime()));
      }
      if (value == null || value.isEmpty())
      {
         entries.remove(k + ".value");
      }
      else
      {
         entries.setProperty(k + ".value", String.valueOf(value.get()));
      }
   }

   /**
    * Forgets everything, so every resource is fetched again.
    */
   public synchronized void resetCache()
   {
      entries.clear();
   }

   public synchronized void commit() throws IOException
   {
      if (file == null)
      {
         return;
      }
      File parent = file.getAbsoluteFile().getParentFile();
      if (parent != null && !parent.isDirectory() && !parent.mkdirs())
      {
         throw new IOException("cannot create " + parent);
      }
      try (OutputStream out = new FileOutputStream(file))
      {
         entries.store(out, "reloadable XTCI resources");
      }
   }
}
