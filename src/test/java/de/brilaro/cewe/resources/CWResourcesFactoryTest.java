/*
 * Opens the article database from the shipped product data in a temporary folder and checks its
 * contents. It also checks that the database is reused while its stored script hash matches, and
 * that a script with a wrong hash is refused. Every opened factory is destroyed in finally, so the
 * same folder is reopened only after the previous factory is released.
 */
package de.brilaro.cewe.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.collections.TypedMap;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The shipped product data becomes the article database: each category of the start screen has
 * articles, and the keyaccount groups resolve.
 */
public class CWResourcesFactoryTest
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Describes the shipped database by its zip name, file name, MD5 and sizes, all taken from
    * Version.
    */
   static CWMResources.ResourceDatabase shipped()
   {
      return new CWMResources.ResourceDatabase(Version.getZipFilename(), Version.getDatabaseFilename(), Version.getDatabaseMD5(),
                                               Version.getDatabaseSize(), Version.getDatabaseCompressedSize());
   }

   static CWResourcesFactory open(File dir) throws Exception
   {
      // Keeps the H2 database as files in the given folder, so a later open of the same folder
      // finds it again.
      return new CWResourcesFactory(dir, shipped(), CWResourcesFactory.H2Filesystem.FILE, null, new TypedMap(), null);
   }

   @Test
   public void shippedDataHasArticlesInEveryStartScreenCategory() throws Exception
   {
      CWResourcesFactory factory = open(tmp.newFolder());
      try
      {
         List<Integer> ids = factory.getArticleProvider().getSupportedArticleIds();
         ArticleCategory[] startScreen = {ArticleCategory.Photobook, ArticleCategory.Photoprint, ArticleCategory.Photoscreen,
               ArticleCategory.Poster, ArticleCategory.GreetingCard, ArticleCategory.Card, ArticleCategory.Calendar};
         for (ArticleCategory c : startScreen)
         {
            int n = 0;
            // Counts the supported articles whose categories include c; at least one is required.
            for (int id : ids)
            {
               if (factory.getArticleProvider().getArticleCategories(id).contains(c))
               {
                  n++;
               }
            }
            assertTrue(c + " has articles", n >= 1);
         }
         // The multicustomer key account group resolves to id 1000 for the German locale.
         assertEquals(1000, factory.getKeyaccountGroupProvider().getEntry("multicustomer", Locale.GERMANY).getKeyaccountId());
      }
      finally
      {
         factory.destroy();
      }
   }

   @Test
   public void databaseIsKeptWhileTheScriptIsUnchangedAndRebuiltOtherwise() throws Exception
   {
      File dir = tmp.newFolder();
      CWResourcesFactory factory = open(dir);
      // try-with-resources closes the connection before the factory is destroyed.
      try (Connection c = factory.getConnectionPool().getConnection())
      {
         // Deleting the production definitions of article 1001 shows whether the next open reuses
         // this database or builds a new one.
         c.createStatement().execute("DELETE FROM production_definitions WHERE articleId=1001");
      }
      finally
      {
         factory.destroy();
      }

      factory = open(dir);
      try
      {
         // 1001 is still missing, so the database was kept.
         assertFalse(factory.getArticleProvider().getSupportedArticleIds().contains(1001));
      }
      finally
      {
         factory.destroy();
      }

      // a database built from another script is rebuilt from the shipped one
      File stamp = new File(new File(dir, "db"), "productdata.hash");
      // Overwriting the stored hash in db/productdata.hash makes it mismatch the shipped script.
      java.nio.file.Files.write(stamp.toPath(), "other".getBytes());
      factory = open(dir);
      try
      {
         // 1001 is back, so the database was rebuilt.
         assertTrue(factory.getArticleProvider().getSupportedArticleIds().contains(1001));
      }
      finally
      {
         factory.destroy();
      }
   }

   @Test(expected = IOException.class)
   public void scriptNotMatchingItsHashIsRefused() throws Exception
   {
      CWMResources.ResourceDatabase db = shipped();
      // A hash that does not match the script makes the constructor throw IOException.
      db.setOriginalHash("0123");
      new CWResourcesFactory(tmp.newFolder(), db, CWResourcesFactory.H2Filesystem.FILE, null, new TypedMap(), null);
   }
}
