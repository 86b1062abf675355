package de.brilaro.cewe.resources.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.Version;
import de.brilaro.cewe.resources.internal.ImplArticleProvider;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.cewe.xtci.internal.XTCIServiceImpl;
import de.brilaro.core.collections.TypedMap;

import java.sql.Connection;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtcistub.XTCIStubServer;

/**
 * The XTCI data update of the start against the stub order server on localhost: the price list
 * fills the article data of the shipped products, the address layouts arrive.
 */
public class CWMResourcesUpdateXTCIDataTest
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private XTCIStubServer server;
   private ExecutorService exec;
   private CWResourcesFactory factory;

   @Before
   public void setUp() throws Exception
   {
      server = new XTCIStubServer(0);
      server.start();
      exec = Executors.newCachedThreadPool();
      factory = new CWResourcesFactory(tmp.newFolder(), new CWMResources.ResourceDatabase(Version.getDatabaseFilename(), Version.getDatabaseMD5(), Version.getDatabaseSize()),
                                       CWResourcesFactory.H2Filesystem.FILE, null, new TypedMap(), null);
   }

   @After
   public void tearDown()
   {
      factory.destroy();
      exec.shutdownNow();
      server.stop();
   }

   private XTCIService xtci(int keyaccount)
   {
      return new XTCIServiceImpl(new XTCIImpl(), XTCIServerData.fromString(server.getUrl(), false),
                                 new XTCIClientData(keyaccount, Locale.GERMANY, InputSource.MOBILE_APP, "test", "test", "1", null), null, exec);
   }

   @Test
   public void updateFillsTheShippedProductsFromTheOrderServer() throws Exception
   {
      final XTCIService xtci = xtci(1000);
      ImplArticleProvider provider = factory.getArticleProvider();
      provider.setXTCI(new CWMXTCIService(null)
      {
         @Override
         public XTCIService getXTCI()
         {
            return xtci;
         }
      });
      AddressLayoutProvider layouts = factory.getAddressLayoutProvider();
      CWMResourcesUpdateXTCIData update = new CWMResourcesUpdateXTCIData();
      assertTrue(update.mustRebuild(provider, layouts, xtci));
      assertFalse(provider.hasCategory(ArticleCategory.Photobook));

      try (Connection c = factory.getConnectionPool().getConnection())
      {
         provider.update(c, xtci);
      }
      layouts.updateFromXTCI(xtci);

      assertEquals(3, provider.getArticles(ArticleCategory.Photobook).size());
      assertEquals(3, provider.getArticles(ArticleCategory.Calendar).size());
      assertTrue(provider.hasCategory(ArticleCategory.Card));
      assertEquals("Photo book A4 portrait, hardcover", provider.getArticleById(1001).getName());
      assertEquals(2995, provider.getArticleBasePrice(1001).getValue());
      assertEquals(1000, provider.getKeyaccount());
      assertFalse(update.mustRebuild(provider, layouts, xtci));
      // no field mappings loaded: the form's field names; e-mail is required by the DE rules
      assertArrayEquals(new String[]{"firstname=required", "lastname=required", "street=required", "zip=required",
            "city=required", "email=required"},
                        layouts.getAddressLayout(AddressLayoutProvider.LayoutType.BILLING_PRIVATE, "DE", 1000).gatherXTCIFlags());
   }

   @Test
   public void keyaccountChangeForcesRebuildAndServerErrorsCarryTheirCode() throws Exception
   {
      XTCIService de = xtci(1000);
      factory.getArticleProvider().setXTCI(new CWMXTCIService(null)
      {
         @Override
         public XTCIService getXTCI()
         {
            return de;
         }
      });
      try (Connection c = factory.getConnectionPool().getConnection())
      {
         factory.getArticleProvider().update(c, de);
      }
      assertTrue(new CWMResourcesUpdateXTCIData().mustRebuild(factory.getArticleProvider(), factory.getAddressLayoutProvider(), xtci(1001)));
      try
      {
         xtci(4711).getOrderingDetails();
         fail("unknown keyaccount accepted");
      }
      catch (XTCIServiceException e)
      {
         assertEquals(11, e.getCode());
      }
   }
}
