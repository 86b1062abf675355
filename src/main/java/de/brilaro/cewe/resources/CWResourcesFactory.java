/*
 * Builds or reopens the product data in a cache directory and holds it open until destroy. The
 * constructor compares a stamp file with the resource database's hash. On a mismatch it wipes the
 * database directory, runs the verified script, installs the shipped content and writes the stamp
 * as the last step. It then creates the providers over one connection pool and one resource store.
 * All of these share the pool, and one ImplArticleProvider serves four of the provider interfaces.
 * destroy shuts H2 down and then releases the held connection, the pool and the store, in that
 * order.
 */
package de.brilaro.cewe.resources;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.dlp.DLCManagerImpl;
import de.brilaro.cewe.resources.internal.ImplArticleProvider;
import de.brilaro.cewe.resources.internal.LayoutRefs;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.ImplKeyaccountGroupProvider;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.jdbc.ConnectionPool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.h2.tools.RunScript;
import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Opens the product data in a cache directory: the article database (H2, built from the shipped
 * SQL script whenever the script's hash differs from the one it was built from) and the resource
 * store "cw", which then also gets the content shipped with the script.
 */
public class CWResourcesFactory implements CWResources
{
   /**
    * The H2 file system the article database is opened with.
    */
   public enum H2Filesystem
   {
      /**
       * These prefixes go straight after "jdbc:h2:" in the URL; the constructor uses FILE when it
       * is given null.
       */
      FILE("file:"), NIO("nio:"), NIO_MAPPED("nioMapped:");

      private final String prefix;

      H2Filesystem(String prefix)
      {
         this.prefix = prefix;
      }

      public String getPrefix()
      {
         return prefix;
      }
   }

   /**
    * Settings every connection needs: the given statements use KEY and VALUE as column names.
    */
   static final String H2_SETTINGS = ";NON_KEYWORDS=KEY,VALUE";

   /**
    * The one pool that the article provider and the construction manual, background and design
    * providers all query.
    */
   private final ConnectionPool pool;
   private final WIZDataSource resources;
   private final ImplArticleProvider articleProvider;
   private final AddressLayoutProvider addressLayoutProvider;
   private final ConstructionManualsProvider constructionManualsProvider;
   private final BackgroundProvider backgroundProvider;
   private final DesignsProvider designsProvider;
   /**
    * Taken from the pool once, kept open for the object's lifetime and closed only by destroy;
    * every getKeyaccountGroupProvider call wraps this same connection.
    */
   private final Connection keyaccountConnection;
   /**
    * Volatile because setDlcManager can replace it after construction while other threads read it
    * through getDlcManager.
    */
   private volatile DLCManager dlcManager;
   /**
    * Written only inside the synchronized customize, where it is logged.
    */
   private String customization;

   public CWResourcesFactory(File cacheDir, CWMResources.ResourceDatabase db, H2Filesystem filesystem, String tweaks,
                             TypedMap configuration, DLCManager dlcManager) throws IOException, SQLException
   {
      this.dlcManager = dlcManager;
      File dbDir = new File(cacheDir, "db");
      String name = db.getDatabaseName();
      // Strips the text from the last dot onward: "articles.sql" gives "articles", which names
      // both the stamp "articles.hash" and the H2 database files. A name without a dot is used as
      // it stands.
      String baseName = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
      File stamp = new File(dbDir, baseName + ".hash");
      // The stamp's bytes are decoded as UTF-8 and compared exactly with the hash, so any extra
      // character in the file, such as a trailing newline, forces a rebuild.
      boolean build = !stamp.isFile() || !db.getOriginalHash().equals(new String(Files.readAllBytes(stamp.toPath()), StandardCharsets.UTF_8));
      if (build)
      {
         // The script must run into an empty database, so the old database files go first.
         deleteTree(dbDir);
      }
      if (!dbDir.isDirectory() && !dbDir.mkdirs())
      {
         throw new IOException("cannot create " + dbDir);
      }
      // With FILE, dbDir "/c/db", baseName "articles" and no tweaks, this gives
      // "jdbc:h2:file:/c/db/articles;NON_KEYWORDS=KEY,VALUE"; any tweaks follow after one more
      // ';'.
      String url = "jdbc:h2:" + (filesystem == null ? H2Filesystem.FILE : filesystem).getPrefix()
            + new File(dbDir, baseName).getAbsolutePath() + H2_SETTINGS
            + (tweaks == null || tweaks.isEmpty() ? "" : ";" + tweaks);
      pool = new ConnectionPool(url, "sa", "");
      resources = WIZDataSource.open("cw", new File(cacheDir, "cw"));
      try
      {
         if (build)
         {
            // readScript checks size and hash before any SQL runs, so a damaged script never
            // reaches the emptied database.
            byte[] script = readScript(db);
            try (Connection c = pool.getConnection())
            {
               RunScript.execute(c, new InputStreamReader(new ByteArrayInputStream(script), StandardCharsets.UTF_8));
            }
            // These steps need the script's tables to exist: installShippedResponses reads
            // xtci_blobs_responses. pool and resources are already assigned when this is passed
            // on.
            DLCManagerImpl.installShipped(this);
            LayoutRefs.installShipped(this);
            installShippedResponses();
            // The stamp is written only after every step above has succeeded, so a build that
            // fails part-way leaves no matching stamp and is redone at the next construction.
            Files.write(stamp.toPath(), db.getOriginalHash().getBytes(StandardCharsets.UTF_8));
            LoggerFactory.getLogger(CWResourcesFactory.class).info("built the article database from {}", name);
         }
         articleProvider = new ImplArticleProvider(pool, configuration, DataSourcePool.create(resources));
         addressLayoutProvider = new AddressLayoutProvider(resources, Id.create("cw", "address_layouts"));
         // The held connection is opened after the build, against the finished database.
         keyaccountConnection = pool.getConnection();
         constructionManualsProvider = new ConstructionManualsProvider(pool);
         backgroundProvider = new BackgroundProvider(pool);
         designsProvider = new DesignsProvider(pool);
      }
      catch (Throwable t)
      {
         // Closing the pool and the store before rethrowing releases them on any failure. Since t
         // is never reassigned, Java's precise rethrow lets the constructor still declare only
         // IOException and SQLException.
         pool.close();
         resources.destroy();
         throw t;
      }
   }

   /**
    * Puts the order server's responses that the script ships (rows of xtci_blobs_responses, their
    * files beside the script) into the resource store, where the rows point.
    */
   private void installShippedResponses() throws IOException, SQLException
   {
      try (Connection c = pool.getConnection();
           ResultSet rs = c.createStatement().executeQuery("SELECT xmldata FROM xtci_blobs_responses"))
      {
         while (rs.next())
         {
            // Drops the leading '/' and splits: "/cw/x/y.xml" becomes the path cw, x, y.xml. Each
            // row is expected to start with "/cw/", whose removal gives the shipped resource name
            // "x/y.xml".
            Path path = Path.create(rs.getString(1).substring(1).split("/"));
            Result<?, DSErr> r = DS.write(resources, path, Version.readResource(rs.getString(1).substring("/cw/".length())));
            // Any failed write aborts the build with the store's error as cause.
            if (r.hasErr())
            {
               throw new IOException("cannot install " + path, r.getErr().asException());
            }
         }
      }
   }

   /**
    * The shipped script, checked against the size and MD5 that the resource database names; from
    * the zip when it names one.
    */
   static byte[] readScript(CWMResources.ResourceDatabase db) throws IOException
   {
      byte[] script;
      if (db.getZipName() == null)
      {
         script = Version.readResource(db.getDatabaseName());
      }
      else
      {
         script = null;
         try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(Version.readResource(db.getZipName()))))
         {
            // The loop stops at the first entry whose name equals the database name; readAllBytes
            // then reads only that entry.
            for (ZipEntry e = zin.getNextEntry(); e != null && script == null; e = zin.getNextEntry())
            {
               if (e.getName().equals(db.getDatabaseName()))
               {
                  script = zin.readAllBytes();
               }
            }
         }
         if (script == null)
         {
            throw new IOException(db.getDatabaseName() + " missing in " + db.getZipName());
         }
      }
      // The size is compared first, and the MD5 only when the sizes agree. This is the same hash
      // that the constructor compares with the stamp.
      if (script.length != db.getOriginalSize() || !Version.md5Hex(script).equals(db.getOriginalHash()))
      {
         throw new IOException("product data " + db.getDatabaseName() + " does not match its size and hash");
      }
      return script;
   }

   /**
    * Deletes depth-first so that directories are empty when deleted. listFiles gives null for a
    * plain or missing file, and a failed delete is only logged, so the build goes on.
    */
   private static void deleteTree(File f)
   {
      File[] children = f.listFiles();
      if (children != null)
      {
         for (File c : children)
         {
            deleteTree(c);
         }
      }
      if (f.exists() && !f.delete())
      {
         LoggerFactory.getLogger(CWResourcesFactory.class).warn("cannot delete {}", f);
      }
   }

   /**
    * Sets the customization the product data is used for: the app's resource version, the
    * resource set of its keyaccount group (e.g. "mps") and the client's locale.
    */
   public synchronized void customize(String resourceVersion, String resourceId, Locale locale)
   {
      // For example, version "7", resource id "mps" and Locale.GERMANY give "7/mps/de_DE".
      customization = resourceVersion + "/" + resourceId + "/" + locale;
      LoggerFactory.getLogger(CWResourcesFactory.class).info("product data customized for {}", customization);
   }

   /**
    * Reads every category's articles into the article cache.
    */
   public void prefetch()
   {
      for (ArticleCategory c : ArticleCategory.values())
      {
         // The result is discarded; only the side effect of each hasCategory call is wanted.
         articleProvider.hasCategory(c);
      }
   }

   /**
    * Writes the article database to disk.
    */
   public void sync()
   {
      try (Connection c = pool.getConnection())
      {
         c.createStatement().execute("CHECKPOINT");
      }
      catch (SQLException e)
      {
         LoggerFactory.getLogger(CWResourcesFactory.class).error("sync of the article database failed", e);
      }
   }

   /**
    * Each step's failure is only logged, so the later steps still run: the held connection, then
    * the pool, then the store.
    */
   public void destroy()
   {
      // closes the database also while connections are still open
      try (Connection c = pool.getConnection())
      {
         c.createStatement().execute("SHUTDOWN");
      }
      catch (SQLException e)
      {
         LoggerFactory.getLogger(CWResourcesFactory.class).warn("shutting the article database down failed", e);
      }
      try
      {
         keyaccountConnection.close();
      }
      catch (SQLException e)
      {
         LoggerFactory.getLogger(CWResourcesFactory.class).warn("closing a connection failed", e);
      }
      pool.close();
      resources.destroy();
   }

   @Override
   public ImplArticleProvider getArticleProvider()
   {
      return articleProvider;
   }

   @Override
   public LayoutProvider getLayoutProvider()
   {
      // The same object is returned as article, layout, service and style provider, so
      // ImplArticleProvider implements all four interfaces.
      return articleProvider;
   }

   @Override
   public ServiceProvider getServiceProvider()
   {
      return articleProvider;
   }

   @Override
   public StyleProvider getStyleProvider()
   {
      return articleProvider;
   }

   @Override
   public AddressLayoutProvider getAddressLayoutProvider()
   {
      return addressLayoutProvider;
   }

   @Override
   public KeyaccountGroupProvider getKeyaccountGroupProvider()
   {
      // Every call builds a new provider over the one connection held since construction.
      return new ImplKeyaccountGroupProvider(keyaccountConnection);
   }

   @Override
   public ConstructionManualsProvider getConstructionManualsProvider()
   {
      return constructionManualsProvider;
   }

   public BackgroundProvider getBackgroundProvider()
   {
      return backgroundProvider;
   }

   public DesignsProvider getDesignsProvider()
   {
      return designsProvider;
   }

   @Override
   public ConnectionPool getConnectionPool()
   {
      return pool;
   }

   @Override
   public WIZDataSource getResources()
   {
      return resources;
   }

   @Override
   public DLCManager getDlcManager()
   {
      return dlcManager;
   }

   /**
    * Because the field is volatile, later getDlcManager calls on any thread return the new
    * manager.
    */
   public void setDlcManager(DLCManager dlcManager)
   {
      this.dlcManager = dlcManager;
   }
}
