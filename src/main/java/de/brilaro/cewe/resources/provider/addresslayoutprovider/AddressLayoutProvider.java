package de.brilaro.cewe.resources.provider.addresslayoutprovider;

import de.brilaro.cewe.resources.address_layouts.AddressLayout;
import de.brilaro.cewe.resources.address_layouts.xml.Layout;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.dao.Id;

/**
 * The address forms of the keyaccount, loaded from XTCI as a zip of layout files and kept in the
 * resource store.
 */
public class AddressLayoutProvider
{
   /**
    * The address forms; the name is the layout's name in the layout files.
    */
   public enum LayoutType
   {
      BILLING_PRIVATE("billing_private"), BILLING_COMPANY("billing_company"), DELIVERY("delivery");

      private final String layoutName;

      LayoutType(String layoutName)
      {
         this.layoutName = layoutName;
      }

      public String getLayoutName()
      {
         return layoutName;
      }
   }

   private final AddressLayout.Cache cache;
   private final DataSource dataSource;
   private final Id basepath;

   public AddressLayoutProvider(DataSource dataSource, Id basepath)
   {
      this.dataSource = dataSource;
      this.basepath = basepath;
      cache = new AddressLayout.Cache(dataSource, basepath);
   }

   /**
    * True once layouts were loaded from XTCI (and not reset since).
    */
   public boolean isValid()
   {
      return cache.isValid();
   }

   public void reset()
   {
      cache.reset();
   }

   /**
    * Replaces the stored layouts by the ones XTCI gives now.
    */
   public void updateFromXTCI(XTCIService xtci) throws IOException, InterruptedException
   {
      byte[] zip;
      try
      {
         zip = xtci.getAddressLayouts();
      }
      catch (XTCIException e)
      {
         throw new IOException("address layouts not available", e);
      }
      // the cache replaces the layouts folder, so it must exist before the first import
      Result<Boolean, DSErr> exists = DS.exists(dataSource, basepath);
      if (exists.isOk() && !exists.get())
      {
         Result<None, DSErr> made = dataSource.execute(DataSource.IsolationLevel.Default,
                                                       tx -> tx.getAbstraction(DSPathMkDir.class).ifOk(m -> m.mkdir(basepath.toPath())));
         if (made.hasErr())
         {
            throw new IOException(made.getErr().asException());
         }
      }
      cache.streamZIPToDisk(new ByteArrayInputStream(zip), System.currentTimeMillis());
   }

   /**
    * The form of the type for the country (iso code) and keyaccount, with the country's field rules.
    */
   public Layout getAddressLayout(LayoutType type, String country, int keyaccount) throws IOException, InterruptedException
   {
      return cache.getLayout(type.getLayoutName(), country, keyaccount);
   }
}
