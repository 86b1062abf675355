package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.Version;
import de.brilaro.cewe.resources.layout.FilterEnum;
import de.brilaro.cewe.resources.layout.LayoutMeta;
import de.brilaro.cewe.resources.layout.Template;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Path;

/**
 * Reference counted sets of layouts. A set is the layout metas of one or more layout collections
 * of the "cw" data source ("cw/layouts/&lt;collection&gt;.meta", the default collection is
 * "default"); its templates are read from "cw/layouts/&lt;layout id&gt;".
 */
public class LayoutRefs
{
   private LayoutRefs()
   {
   }

   /**
    * Puts the layouts of the product data into the resource store: each layout of the layouts
    * table as "cw/layouts/&lt;id&gt;" (its file layouts/&lt;id&gt;.xml beside the script) and the
    * metas of all of them (from the layout, with the values of layouts_filter added) as the default
    * collection, ordered by image areas, then id.
    */
   public static void installShipped(CWResources resources) throws IOException
   {
      List<LayoutMeta> metas = new ArrayList<>();
      try (Connection c = resources.getConnectionPool().getConnection();
           PreparedStatement layouts = c.prepareStatement("SELECT id FROM layouts ORDER BY imageAreas, id");
           PreparedStatement filters = c.prepareStatement("SELECT field, value FROM layouts_filter WHERE idLayout=? ORDER BY field, value");
           ResultSet rs = layouts.executeQuery())
      {
         while (rs.next())
         {
            String id = rs.getString(1);
            byte[] xml = Version.readResource("layouts/" + id + ".xml");
            write(resources, Path.create("cw", "layouts", id), xml);
            LayoutMeta meta = new LayoutMeta(ImplUtil.unmarshall(new ByteArrayInputStream(xml), Template.class));
            filters.setString(1, id);
            try (ResultSet f = filters.executeQuery())
            {
               while (f.next())
               {
                  FilterEnum field = FilterEnum.values()[f.getInt(1)];
                  String[] values = Arrays.copyOf(meta.getMetas(field), meta.getMetas(field).length + 1);
                  values[values.length - 1] = f.getString(2);
                  meta.setMeta(field, values);
               }
            }
            metas.add(meta);
         }
      }
      catch (SQLException e)
      {
         throw new IOException("cannot read the layouts of the product data", e);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      LayoutMeta.File.store(new DataOutputStream(out), metas.toArray(new LayoutMeta[0]));
      write(resources, Path.create("cw", "layouts", "default.meta"), out.toByteArray());
   }

   private static void write(CWResources resources, Path path, byte[] data) throws IOException
   {
      Result<?, DSErr> r = DS.write(resources.getResources(), path, data);
      if (r.hasErr())
      {
         throw new IOException("cannot install " + path, r.getErr().asException());
      }
   }

   /**
    * A loaded set of layouts.
    */
   public interface ILayouts extends LayoutProvider.LayoutFilterRef
   {
      LayoutMeta[] getMetas() throws InterruptedException;

      Template getTemplate(String layoutId) throws Exception;

      void addRef();

      /**
       * Gives up one reference; the last one frees the set.
       */
      void release();

      @Override
      default void drop()
      {
         release();
      }
   }

   /**
    * A set that reads its templates from the data source and keeps them.
    */
   static class Layouts implements ILayouts
   {
      private final DataSource dataSource;
      private final LayoutMeta[] metas;
      private final Map<String, Template> templates = new HashMap<>();
      private final AtomicInteger refs = new AtomicInteger(1);

      Layouts(DataSource dataSource, LayoutMeta[] metas)
      {
         this.dataSource = dataSource;
         this.metas = metas;
      }

      @Override
      public LayoutMeta[] getMetas()
      {
         return metas;
      }

      @Override
      public synchronized Template getTemplate(String layoutId) throws Exception
      {
         Template t = templates.get(layoutId);
         if (t == null)
         {
            Result<Template, DSErr> r = DS.read(dataSource, Path.create("cw", "layouts", layoutId),
                                                in -> Result.ok(ImplUtil.unmarshall(in, Template.class)));
            if (!r.isOk())
            {
               throw r.getErr().asException();
            }
            t = r.get();
            templates.put(layoutId, t);
         }
         return t;
      }

      @Override
      public void addRef()
      {
         refs.incrementAndGet();
      }

      @Override
      public synchronized void release()
      {
         if (refs.decrementAndGet() == 0)
         {
            templates.clear();
         }
      }
   }

   /**
    * Hands a set on under its own reference.
    */
   public static class LayoutsDelegate implements ILayouts
   {
      private final ILayouts delegate;

      public LayoutsDelegate(ILayouts delegate)
      {
         this.delegate = delegate;
      }

      @Override
      public LayoutMeta[] getMetas() throws InterruptedException
      {
         return delegate.getMetas();
      }

      @Override
      public Template getTemplate(String layoutId) throws Exception
      {
         return delegate.getTemplate(layoutId);
      }

      @Override
      public void addRef()
      {
         delegate.addRef();
      }

      @Override
      public void release()
      {
         delegate.release();
      }
   }

   /**
    * The sets loaded so far, by collection names; a set put under a tag with setLayouts is used for
    * that name instead of the data source.
    */
   public static class LoadedLayouts
   {
      private final DataSource dataSource;
      private final Map<String, ILayouts> loaded = new HashMap<>();

      public LoadedLayouts(DataSource dataSource)
      {
         this.dataSource = dataSource;
      }

      /**
       * The set of the named collections (null or no name names the default one) with one
       * reference for the caller, or null when a collection cannot be read.
       */
      public synchronized ILayouts loadLayouts(String... names)
      {
         String key = String.join(",", nameList(names));
         ILayouts layouts = loaded.get(key);
         if (layouts == null)
         {
            List<LayoutMeta> metas = new ArrayList<>();
            for (String name : nameList(names))
            {
               Result<LayoutMeta[], DSErr> r = DS.read(dataSource, Path.create("cw", "layouts", name + ".meta"),
                                                       in -> Result.ok(LayoutMeta.File.load(new DataInputStream(in))));
               if (!r.isOk())
               {
                  LoggerFactory.getLogger(LayoutRefs.class).warn("cannot load layouts {}: {}", name, r.getErr());
                  return null;
               }
               java.util.Collections.addAll(metas, r.get());
            }
            layouts = new Layouts(dataSource, metas.toArray(new LayoutMeta[metas.size()]));
            loaded.put(key, layouts);
         }
         layouts.addRef();
         return layouts;
      }

      public synchronized void setLayouts(String tag, ILayouts layouts)
      {
         loaded.put(tag, layouts);
      }

      private static List<String> nameList(String[] names)
      {
         List<String> list = new ArrayList<>();
         for (String n : names)
         {
            list.add(n == null ? "default" : n);
         }
         if (list.isEmpty())
         {
            list.add("default");
         }
         return list;
      }
   }
}
