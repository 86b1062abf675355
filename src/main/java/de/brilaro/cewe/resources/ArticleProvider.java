/*
 * Declares the lookups that the rest of the app makes over the product data. Articles and addons
 * are addressed by int ids, and the enums of this package (ArticleCategory, ArticleCover,
 * ArticlePaper, AddonCategory) select among them. Most methods declare the checked
 * EntityNotFoundException, so callers must handle it. The getArticles family,
 * getArticleCategories(), setXTCI, getCover, getAddonCategories(int),
 * getInternationalPostcardPostage and the has- and is- queries do not declare it.
 * CWResourcesFactory hands out one ImplArticleProvider as this interface and also as the layout,
 * service and style provider, and its prefetch calls hasCategory for every category.
 */
package de.brilaro.cewe.resources;

import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Country;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.cewe.xtci.model.Transfer;
import de.brilaro.core.i18n.CountryCode;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The articles the keyaccount offers: categories, covers, papers, prices, addons and transfers, from the shipped product data and the last XTCI update.
 */
public interface ArticleProvider
{
   /**
    * Takes a single JDBC Connection plus an XTCIService for this call alone, unlike setXTCI, which
    * stores a CWMXTCIService; it can fail with SQL as well as XTCI errors.
    */
   void updateName(Connection pool, XTCIService xtci) throws SQLException, XTCIException, XTCIServiceException;

   List<String> getBlockedArticles() throws EntityNotFoundException;

   void setXTCI(CWMXTCIService moduleInterface);

   String getName(int id) throws EntityNotFoundException;

   InputSource getInputSource() throws EntityNotFoundException;

   int getKeyaccount() throws EntityNotFoundException;

   String getServerUrl() throws EntityNotFoundException;

   CountryCode getPrimaryCountry() throws EntityNotFoundException;

   CurrencyCode getCurrency() throws EntityNotFoundException;

   int getShippingGroupOfArticle(int articleId) throws EntityNotFoundException;

   Locale getLocale() throws EntityNotFoundException;

   /**
    * The quantity and the delivery type both enter the price, while getArticleBasePrice below
    * takes only the article id.
    */
   Money getArticlePrice(int articleId, int quantity, DeliveryType deliveryType) throws EntityNotFoundException;

   Money getArticleBasePrice(int articleId) throws EntityNotFoundException;

   Money getAddonPrice(int articleId, int addonId, int quantity, DeliveryType deliveryType) throws EntityNotFoundException;

   /**
    * A page step can be passed to AddonCategory.getAddonPagesForPageStep, which accepts only 1, 2
    * or 4 and throws IllegalArgumentException for any other step; for example, step 2 gives
    * AdditionalPages2.
    */
   int getPageStep(int articleId) throws EntityNotFoundException;

   /**
    * This overload inserts areaQuantity between articleId and addonId; all of them are ints, so
    * arguments passed to the wrong overload or in the wrong order still compile.
    */
   Money getAddonPrice(int articleId, int areaQuantity, int addonId, int quantity, DeliveryType deliveryType) throws EntityNotFoundException;

   boolean hasAddon(int addonId);

   boolean hasArticle(int articleId);

   boolean pricesIncludesVAT() throws EntityNotFoundException;

   double getVATShare() throws EntityNotFoundException;

   List<DeliveryType> getDeliveryTypes() throws EntityNotFoundException;

   List<TransferModel> getTransferModels() throws EntityNotFoundException;

   List<DiscountType> getDiscountTypes() throws EntityNotFoundException;

   List<ArticleCategory> getArticleCategories(int articleId) throws EntityNotFoundException;

   int getArticleByType(String typeId) throws EntityNotFoundException;

   Date getLastUpdated() throws EntityNotFoundException;

   List<DeliveryType> getDeliveryTypes(int articleId) throws EntityNotFoundException;

   /**
    * The three getDeliveryTypes overloads take nothing, one article id or category varargs.
    */
   List<DeliveryType> getDeliveryTypes(ArticleCategory... types) throws EntityNotFoundException;

   List<Integer> getArticles();

   List<Integer> getAddOns() throws EntityNotFoundException;

   List<ArticleCategory> getArticleCategories();

   List<Integer> getArticles(ArticleCategory... categories);

   List<Integer> getArticlesByCategories(ArticleCategory... categories);

   List<Integer> getPreferredArticles(ArticleCategory prefer, ArticleCategory... categories);

   /**
    * Returns article ids, whereas getArticle(category, cover, paper) further down returns one
    * Article model.
    */
   List<Integer> getArticles(ArticleCategory category, ArticlePaper paper);

   Article getArticleById(int articleId) throws EntityNotFoundException;

   AddOn getAddOnById(int articleId) throws EntityNotFoundException;

   Set<AddonCategory> getAddonCategories(int articleId);

   /**
    * Unlike the one-argument overload above, this one takes AddonCategory varargs and declares
    * EntityNotFoundException.
    */
   Set<AddonCategory> getAddonCategories(int articleId, AddonCategory... addonCategories) throws EntityNotFoundException;

   List<AddOn> getAddOnByArticle(int articleId) throws EntityNotFoundException;

   List<Transfer> getTransfers() throws EntityNotFoundException;

   List<AddOn> getAddOnsByArticle(int articleId, AddonCategory category) throws EntityNotFoundException;

   Map<ArticleCover, Integer> getCovers(ArticleCategory category) throws EntityNotFoundException;

   Map<ArticleCover, Integer> getCovers(ArticleCategory category, ArticlePaper paper) throws EntityNotFoundException;

   Map<ArticlePaper, Integer> getPapers(ArticleCategory category, ArticleCover cover) throws EntityNotFoundException;

   ArticleCover getCover(int articleId);

   ArticlePaper getPaper(int articleId) throws EntityNotFoundException;

   /**
    * Each paper maps to a list of Integers here, while getPapers(category, cover) and
    * getCheapestPapers map each paper to a single Integer.
    */
   Map<ArticlePaper, List<Integer>> getPapers(ArticleCategory category) throws EntityNotFoundException;

   Map<ArticlePaper, Integer> getCheapestPapers(ArticleCategory category) throws EntityNotFoundException;

   Money getCheapestArticleBasePrice(ArticleCategory... categories) throws EntityNotFoundException;

   Money getCheapestArticleBasePrice(ArticleCategory category, ArticlePaper format) throws EntityNotFoundException;

   List<Country> getCountries() throws EntityNotFoundException;

   Money getPaymentPrice(PaymentMethod paymentMethod) throws EntityNotFoundException;

   Money getShipmentFees(DeliveryType deliveryType, int inputSourceId) throws EntityNotFoundException;

   /**
    * The ShipmentMethod parameter is the imported enum; getShipmentMethods below returns the model
    * class of the same simple name, which is why it is written fully qualified.
    */
   Money getShipmentFees(ShipmentMethod shipmentMethod, DeliveryType deliveryType, int inputSourceId) throws EntityNotFoundException;

   List<de.brilaro.cewe.xtci.model.ShipmentMethod> getShipmentMethods() throws EntityNotFoundException;

   String getNameForShipmentMethod(ShipmentMethod shipmentMethod) throws EntityNotFoundException;

   List<ServiceApiResource> getServiceApiResources() throws EntityNotFoundException;

   String getPaymentName(PaymentMethod payment) throws EntityNotFoundException;

   String getOnlineTransferMethodName(OnlineTransferMethod transfer) throws EntityNotFoundException;

   boolean hasPhotosSofort();

   boolean isSupportedCMP();

   /**
    * The boxed Integer return type admits null, unlike the int results elsewhere in this
    * interface.
    */
   Integer getInternationalPostcardPostage();

   boolean hasCategory(ArticleCategory category);

   boolean hasArticleWithCategories(ArticleCategory... categories);

   String getCreditCardName(CreditCard creditCard) throws EntityNotFoundException;

   Article getArticle(ArticleCategory category, ArticleCover cover, ArticlePaper paper) throws EntityNotFoundException;

   AddonCategory getAdditionalPagesAddonCategory(int articleId) throws EntityNotFoundException;
}
