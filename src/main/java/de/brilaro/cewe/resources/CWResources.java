package de.brilaro.cewe.resources;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.core.jdbc.ConnectionPool;

/**
 * The product data of the app: the article database and the resource store, and the providers
 * that read them.
 */
public interface CWResources
{
   ArticleProvider getArticleProvider();

   LayoutProvider getLayoutProvider();

   ServiceProvider getServiceProvider();

   StyleProvider getStyleProvider();

   AddressLayoutProvider getAddressLayoutProvider();

   KeyaccountGroupProvider getKeyaccountGroupProvider();

   ConstructionManualsProvider getConstructionManualsProvider();

   ConnectionPool getConnectionPool();

   /**
    * The resource store ("cw"): XTCI blobs, layouts, logos and address layouts.
    */
   WIZDataSource getResources();

   /**
    * The downloadable content, or null when the app has none.
    */
   DLCManager getDlcManager();
}
