/*
 * Mirrors the product catalogue delivered by an XTCI service into local storage and answers
 * catalogue, price, shipping, payment, logo and layout queries from that copy. The update methods
 * empty the relational tables, then write articles, add-ons, transfers and the price-list,
 * ordering-details and parameter responses as blobs into the "cw" data source, recording each
 * blob's path in a table row. Reads go through a lazily built EntityCache that resolves those rows
 * to blob paths, unmarshals the blobs and keeps them in memory until the next successful update
 * clears it. Other reads run SQL directly against category, cover and paper tables filled by code
 * outside this class. Any read that needs the stored responses fails with EntityNotFoundException
 * until an update has completed.
 */
package de.brilaro.cewe.resources.internal;

import com.brilaro.wdg.RuntimeContext;
import com.brilaro.wdg.skia.Canvas;
import com.brilaro.wdg.skia.ImageBitmap;
import com.brilaro.wdg.skia.ImageEncoder;
import com.brilaro.wdg.skia.ImageFormat;
import com.brilaro.wdg.skia.Paint;
import com.brilaro.wiz.connector.datasource.DSWizDB;
import com.brilaro.wiz.connector.datasource.WIZDataSource;
import com.brilaro.wiz.relational.WizDBTransaction;

import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.FeaturesResources;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.ServiceProvider;
import de.brilaro.cewe.resources.StyleProvider;
import de.brilaro.cewe.resources.designstyle.DesignStyle;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarV1;
import de.brilaro.cewe.resources.designstyle.calendar.DS_MetaCatalog;
import de.brilaro.cewe.resources.designstyle.calendar.DS_MetaData;
import de.brilaro.cewe.resources.layout.FilterEnum;
import de.brilaro.cewe.resources.layout.LayoutMeta;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.ImplKeyaccountGroupProvider;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.KeyaccountsVisibility;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.internal.ReloadableResourcesCache;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Country;
import de.brilaro.cewe.xtci.model.GenericKeyaccountsResponse;
import de.brilaro.cewe.xtci.model.Group;
import de.brilaro.cewe.xtci.model.IDObject;
import de.brilaro.cewe.xtci.model.InnerElementInt;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.Keyaccount;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.PayMethod;
import de.brilaro.cewe.xtci.model.PaymethodFee;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.PricelistResponseContent;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.cewe.xtci.model.ShipmentMethodFee;
import de.brilaro.cewe.xtci.model.Transfer;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.i18n.CountryCode;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.i18n.UtilI8N;
import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.core.io.UtilIO;
import de.brilaro.core.jdbc.ConnectionPool;
import de.brilaro.core.lang.RefInt;
import de.brilaro.core.log.Log;
import de.brilaro.core.text.UtilText;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import io.Streams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.None;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.datasource.AccessPath;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathWrite;

/**
 * One instance serves as article, service, style and layout provider, so all four roles share the
 * same cache, connection pool and "cw" data source pool.
 */
public class ImplArticleProvider
        implements ArticleProvider, ServiceProvider, StyleProvider, LayoutProvider {
    /**
     * Property key written by insertProperties during an update and read back by getLocale through
     * the properties table.
     */
    public final static String PROPERTY_XTCI_CLIENT_LOCALE = "XTCI_CLIENT_LOCALE";
    /**
     * Article categories whose ArticleCategory filters are kept when template filtering is
     * requested; a category filter outside this set is removed from the filter list, which widens
     * the result rather than emptying it.
     */
    private final static HashSet<ArticleCategory> mTemplateArticleCategories = new HashSet<ArticleCategory>();
    /**
     * Each of these three identifiers is used as the row name in xtci_blobs_responses, as the last
     * path segment of the blob and as the root name passed to ImplUtil.marshall.
     */
    private final static String ID_ORDERDETAILS = "orderdetails";
    private final static String ID_PRICELIST = "pricelist";
    private final static String ID_PARAMS = "params";

    static {
        // Filled once when the class loads; afterwards the set is only read through contains, so
        // threads share it without locking.
        mTemplateArticleCategories.add(ArticleCategory.Calendar);
        mTemplateArticleCategories.add(ArticleCategory.Card);
        mTemplateArticleCategories.add(ArticleCategory.CardXL);
        mTemplateArticleCategories.add(ArticleCategory.Landscape);
        mTemplateArticleCategories.add(ArticleCategory.Portrait);
        mTemplateArticleCategories.add(ArticleCategory.Quadratic);
        // additional panoramics
        mTemplateArticleCategories.add(ArticleCategory.P20x100);
        mTemplateArticleCategories.add(ArticleCategory.P20x80);
        mTemplateArticleCategories.add(ArticleCategory.P30x90);
        mTemplateArticleCategories.add(ArticleCategory.P20x60);
        mTemplateArticleCategories.add(ArticleCategory.PrintCreative);
        mTemplateArticleCategories.add(ArticleCategory.P9er);
        mTemplateArticleCategories.add(ArticleCategory.P10er);
        mTemplateArticleCategories.add(ArticleCategory.P11er);
        mTemplateArticleCategories.add(ArticleCategory.P13er);
        // photoscreen
        mTemplateArticleCategories.add(ArticleCategory.Photoscreen1to2);
        mTemplateArticleCategories.add(ArticleCategory.Photoscreen2to3);
        mTemplateArticleCategories.add(ArticleCategory.Photoscreen3to4);
        mTemplateArticleCategories.add(ArticleCategory.PhotoscreenQuadratic);
        mTemplateArticleCategories.add(ArticleCategory.PhotoscreenSpecial);
        // additional photoscreen panoramics
        mTemplateArticleCategories.add(ArticleCategory.PH_SCREEN20x60);
        mTemplateArticleCategories.add(ArticleCategory.PH_SCREEN20x80);
        mTemplateArticleCategories.add(ArticleCategory.PH_SCREEN30x90);
        mTemplateArticleCategories.add(ArticleCategory.PosterQuadratic);
        mTemplateArticleCategories.add(ArticleCategory.Poster2to3);
        // folding card
        mTemplateArticleCategories.add(ArticleCategory.EventCard);
        mTemplateArticleCategories.add(ArticleCategory.EventCardXL);
        mTemplateArticleCategories.add(ArticleCategory.SquareCard);
        // additional folds
        mTemplateArticleCategories.add(ArticleCategory.LongFold);
        mTemplateArticleCategories.add(ArticleCategory.ShortFold);
        // wall deco
        mTemplateArticleCategories.add(ArticleCategory.WallDeco1to2);
        mTemplateArticleCategories.add(ArticleCategory.WallDeco2to3);
        mTemplateArticleCategories.add(ArticleCategory.WallDeco3to4);
        // additional wall deco
        mTemplateArticleCategories.add(ArticleCategory.WallDeco20x60);
        mTemplateArticleCategories.add(ArticleCategory.WallDeco20x80);
        mTemplateArticleCategories.add(ArticleCategory.WallDeco30x90);
        mTemplateArticleCategories.add(ArticleCategory.WallDecoQuadradic);
    }

    /**
     * When true, template and layout queries filter the in-memory LayoutMeta list; when false they
     * build SQL against the layouts and layouts_filter tables through makeStatement.
     */
    protected boolean mUseLayoutMetas = true;
    /**
     * Created only when a data source pool is given; loadLayoutFilters and setLayouts use it
     * directly, so they need a provider built with a non-null pool.
     */
    LayoutRefs.LoadedLayouts mLoadedLayouts;
    /**
     * Bit n is set once the logo whose LogoType ordinal is n has been found in the data source;
     * setXTCI clears all bits. The object also serves as the lock for getKeyaccountLogo.
     */
    private AtomicInteger logosUpdated = new AtomicInteger(0);
    /**
     * Holds the service given to setXTCI; insertArticles reads the client input source through it
     * rather than through the service passed to update.
     */
    private ConditionalValue<CWMXTCIService> xtciService = new ConditionalValue<>();
    private ConnectionPool pool;
    private Logger logger = LoggerFactory.getLogger(getClass());
    private File dataDirectory;
    /**
     * Built on first use by getCache and reset to null after each successful update, so the next
     * read loads fresh blobs.
     */
    private EntityCache cache;
    private File calendarStyleCatalog;
    /**
     * Only set by the three-argument constructor; fetchDeactivatedArticles reads its
     * "disabledArticles" entry and accepts null.
     */
    private TypedMap configuration;
    DataSourcePool vfsArticles;
    /**
     * Must match the whole value, so "fancy" passes while "fancy2" or "Fancy" does not.
     */
    static Pattern sKnownSubCategory;

    static {
        sKnownSubCategory = Pattern.compile("(lax|fancy|tilted|lap|full|large)");
    }

    /**
     * With a null data source pool the provider keeps working for plain SQL reads, but
     * internalUpdate then writes nothing after emptying the tables and the layout methods cannot
     * be used.
     */
    public ImplArticleProvider(ConnectionPool pool, DataSourcePool vfsArticles) {
        this.pool = pool;
        this.vfsArticles = vfsArticles;
        if (vfsArticles != null) {
            // The loaded layouts are bound to the "cw" data source; get() on the returned optional
            // assumes that source exists in the pool.
            mLoadedLayouts = new LayoutRefs.LoadedLayouts(vfsArticles.getDataSource("cw").get());
        }
    }

    public ImplArticleProvider(ConnectionPool pool, TypedMap config, DataSourcePool vfsArticles) {
        this(pool, vfsArticles);
        this.configuration = config;
    }

    public TypedMap getConfiguration() {
        return configuration;
    }

    /**
     * Runs a full update with four fixed discount types, every transfer model and the shipping
     * groups the service itself reports.
     */
    public void update(Connection pool, XTCIService xtci)
            throws SQLException, XTCIException, XTCIServiceException {

        update(pool, xtci,
                Collections.<DiscountType> unmodifiableList(
                        Arrays.asList(new DiscountType[] { DiscountType.QUANTITY, DiscountType.QUANTITY_FOR_TRANSFER,
                                DiscountType.INHERITED_FOR_ADDONS, DiscountType.THRESHOLD_FOR_TRANSFER })),
                Collections.unmodifiableList(Arrays.asList(TransferModel.values())), xtci.getShippingGroups());
    }

    /**
     * Replaces only the ordering-details blob and its row; the other blobs, rows and the current
     * cache are left as they are.
     */
    public void update(Connection pool, OrderingDetailsResponse orderingDetails)
            throws SQLException {
        updateOrderingDetails(pool, orderingDetails);
    }

    /**
     * Runs the whole refresh as one JDBC transaction so readers never see the tables half emptied;
     * the data-source writes inside it are separate transactions.
     */
    public void update(Connection pool, XTCIService xtci, List<DiscountType> discountTypes,
            List<TransferModel> transferModels, List<ShippingGroup> shippingGroups)
            throws SQLException {
        // Remembered so the connection goes back to the pool in the auto-commit mode it arrived
        // with, whatever happens.
        boolean before = pool.getAutoCommit();

        pool.setAutoCommit(false);
        try {
            // Sets auto-commit off through SQL as well as through JDBC before any statement of the
            // update runs.
            executeStatement(pool, "SET AUTOCOMMIT FALSE");

            internalUpdate(pool, xtci, discountTypes, transferModels, shippingGroups);
            pool.commit();
        } catch (Exception e) {
            e.printStackTrace();
            pool.rollback();

            throw new RuntimeException(e);
        } finally {
            pool.setAutoCommit(before);
        }

        // invalidate the cache after an update
        synchronized (this) {
            // Reached only after a commit, because an exception leaves the method earlier; a
            // failed update keeps the old cache, which still matches the restored rows.
            cache = null;
        }
    }

    /**
     * The order matters: all tables are emptied first, then the price list is fetched and pruned,
     * entities are written in one data-source transaction, and only after that succeeds are the
     * response blobs and properties written.
     */
    private void internalUpdate(Connection pool, XTCIService xtci, List<DiscountType> discountTypes,
            List<TransferModel> transferModels, List<ShippingGroup> shippingGroups)
            throws SQLException, XTCIException, XTCIServiceException, EntityNotFoundException {
        // These deletes run inside the caller's transaction, so a later failure restores the rows;
        // blobs already written to the data source are not rolled back by it.
        executeStatement(pool, "DELETE FROM xtci_blobs_article");
        executeStatement(pool, "DELETE FROM xtci_blobs_addon");
        executeStatement(pool, "DELETE FROM xtci_blobs_transfer");
        executeStatement(pool, "DELETE FROM xtci_blobs_responses");
        executeStatement(pool, "DELETE FROM properties");
        executeStatement(pool, "DELETE FROM article_addon");

        // The request is limited to the article ids listed in production_definitions; if that
        // query fails the list is empty.
        final PricelistResponse pricelistArticleIds = xtci.getPricelistArtIds(transferModels, discountTypes,
                getSupportedArticleIds());
        // Prunes the response in place, so the article blobs and the stored price-list blob both
        // lack articles without a transfer.
        validateXTCI(pricelistArticleIds.getContent());

        final List<String> deactivatedArticles = fetchDeactivatedArticles(configuration);

        if (vfsArticles != null) {
            // SQLException cannot leave the lambda, so it is carried out as a DSErr and turned
            // back into an SQLException below, which makes update roll back.
            Result<None, DSErr> r = vfsArticles.execute(Id.createEmpty("cw"), tx -> {
                try {
                    insertArticles(pool, pricelistArticleIds, deactivatedArticles, tx);
                    insertAddons(pool, pricelistArticleIds, tx);
                    insertTransfers(pool, pricelistArticleIds, tx);
                } catch (SQLException e) {
                    return Result.err(DSErr.auto(e));
                }
                return Result.none();
            });

            if (r.hasErr()) {
                throw new SQLException(r.getErr().asException());
            }

            // Called only after the entity writes succeeded, so the response blobs never describe
            // entities that were not written.
            insertBlobs(pool, xtci, pricelistArticleIds, discountTypes, transferModels, shippingGroups,
                    deactivatedArticles);
            insertProperties(pool, xtci);
        }
    }

    /**
     * Closes the statement even when execution throws, so repeated calls during an update do not
     * leave statements open.
     */
    private static void executeStatement(Connection con, String sql) throws SQLException {
        Statement st = con.createStatement();
        try {
            st.execute(sql);
        } finally {
            st.close();
        }
    }

    /**
     * Reads every row of production_definitions on a fresh pooled connection. A SQL failure is
     * logged and yields the ids collected so far, possibly none, instead of an exception.
     */
    public List<Integer> getSupportedArticleIds() throws EntityNotFoundException {
        List<Integer> result = new ArrayList<>();

        try {
            Connection con = pool.getConnection();
            PreparedStatement psSelect = con.prepareStatement("SELECT * FROM production_definitions");
            ResultSet rs = null;
            try {
                rs = psSelect.executeQuery();
                while (rs.next()) {
                    result.add(rs.getInt("articleId"));
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
                psSelect.close();
                con.close();
            }
        } catch (SQLException e) {
            LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
        }

        return result;
    }

    /**
     * Splits the configured comma list and removes spaces, so "1001, 1002" becomes "1001" and
     * "1002"; the four fixed ids are appended in every case, even without configuration.
     * Duplicates are kept.
     */
    public static List<String> fetchDeactivatedArticles(TypedMap configuration) {
        List<String> deactivatedArticles = new ArrayList<>();
        if (configuration != null) {
            String articleIdsDerived = configuration.getEntry("disabledArticles").getDerivedValue();

            if (articleIdsDerived != null) {
                String[] numberStrings = UtilText.split(articleIdsDerived, ',');

                for (String number : numberStrings) {
                    String articleId = number.replace(" ", "");
                    deactivatedArticles.add(articleId);
                }
            }
        }

        deactivatedArticles.add("9015");
        deactivatedArticles.add("9016");
        deactivatedArticles.add("9400");
        deactivatedArticles.add("9401");
        return deactivatedArticles;
    }

    /**
     * Removes all articles whose shipping group has no matching transfer.
     *
     * @param priceListContent server side content
     */
    private void validateXTCI(PricelistResponseContent priceListContent) {
        // Collects the articles first and removes them afterwards, because removing while
        // iterating the same list would throw ConcurrentModificationException. Each article is
        // compared against every transfer, so the cost grows with articles times transfers.
        List<Article> remove = new ArrayList<>();
        for (Article article : priceListContent.getArticles().getArticles()) {
            boolean needRemove = true;
            for (Transfer transfer : priceListContent.getTransfers().getTransfers()) {
                if (article.getGroup() == transfer.getGroup()) {
                    needRemove = false;
                }
            }
            if (needRemove) {
                remove.add(article);
            }
        }
        for (Article article : remove) {
            priceListContent.getArticles().getArticles().remove(article);
        }
    }

    /**
     * Writes a single row; it relies on internalUpdate having emptied the properties table so the
     * key stays unique.
     */
    private void insertProperties(Connection pool, XTCIService xtci) throws SQLException, XTCIException, XTCIServiceException {
        PreparedStatement ps = pool.prepareStatement("INSERT INTO properties (key,value) VALUES (?,?)");
        ps.setString(1, PROPERTY_XTCI_CLIENT_LOCALE);
        ps.setString(2, xtci.getClientData().getLocale().toString());
        ps.execute();
        ps.close();
    }

    /**
     * The xmldata column receives the blob path, not the XML; EntityCache reads a path back by
     * dropping its first character and splitting the rest on "/", so these strings must keep that
     * shape.
     */
    private void insertBlobs(Connection pool, XTCIService xtci, PricelistResponse priceList,
                             List<DiscountType> discountTypes, List<TransferModel> transferModels, List<ShippingGroup> shippingGroups,
                             List<String> deactivatedArticles)
            throws SQLException, XTCIException, XTCIServiceException {
        PreparedStatement ps = pool.prepareStatement(
                "INSERT INTO xtci_blobs_responses (name,xmldata,lastUpdated) VALUES (?,?,?)");
        final Path fPricelist = Path.create("cw", "xtci_blobs_responses", ID_PRICELIST);
        final Path fOrderDetails = Path.create("cw", "xtci_blobs_responses", ID_ORDERDETAILS);
        final Path fParams = Path.create("cw", "xtci_blobs_responses", ID_PARAMS);

        // All three service calls run before anything is written, so a service failure aborts the
        // update before any response blob changes.
        OrderingDetailsResponse orderingDetails = xtci.getOrderingDetails();
        int keyaccount = xtci.getClientData().getKeyaccountId();
        List<DeliveryType> deliveryTypes = xtci.getDeliveryTypes();

        // VAT inclusion and VAT share are fixed values here, not taken from the service;
        // getVATShare and pricesIncludesVAT return them until the next update.
        final XtciParameters params = new XtciParameters(true,
                .19,
                keyaccount,
                xtci.getServerData().getUrl().toString(),
                discountTypes,
                transferModels,
                shippingGroups,
                deliveryTypes,
                xtci.getClientData().getInputSource(),
                deactivatedArticles);

        // The three response blobs are written in one transaction. A failed transaction is
        // rethrown as SQLException so the outer update rolls back; the rows below are inserted
        // only after it succeeded.
        Result<None, DSErr> ra = vfsArticles.execute(Id.createEmpty("cw"), tx -> {
            // Each ifOk runs the next write only if the previous one succeeded, so the lambda
            // returns the first write error and skips the rest.
            DSPathWrite write = tx.getAbstraction(DSPathWrite.class).get();
            return write.write(fPricelist, out -> {
                Streams.transfer(ImplUtil.marshall(priceList, ID_PRICELIST), out);
                return Result.<None, DSErr>none();
            }).ifOk(written -> write.write(fOrderDetails, out -> {
                Streams.transfer(ImplUtil.marshall(orderingDetails, ID_ORDERDETAILS), out);
                return Result.<None, DSErr>none();
            })).ifOk(written -> write.write(fParams, out -> {
                Streams.transfer(ImplUtil.marshall(params, ID_PARAMS), out);
                return Result.<None, DSErr>none();
            }));
        });

        if (ra.hasErr()) {
            ps.close();
            throw new SQLException(ra.getErr().asException());
        }

        if (ra.isOk()) {
            // The three rows share one prepared statement; each execute uses the parameters set
            // just before it.
            ps.setString(1, ID_PRICELIST);
            ps.setString(2, fPricelist.toString());
            ps.setDate(3, new Date(System.currentTimeMillis()));

            ps.execute();

            ps.setString(1, ID_ORDERDETAILS);
            ps.setString(2, fOrderDetails.toString());
            ps.setDate(3, new Date(System.currentTimeMillis()));
            ps.execute();

            ps.setString(1, ID_PARAMS);
            ps.setString(2, fParams.toString());
            ps.setDate(3, new Date(System.currentTimeMillis()));
            ps.execute();
        }
        ps.close();
    }

    @Override
    public void updateName(Connection pool, XTCIService xtci)
            throws SQLException, XTCIException, XTCIServiceException {
        executeStatement(pool,
                "CREATE TABLE IF NOT EXISTS keyaccount_data (keyaccount INT, name VARCHAR(255), description VARCHAR(255))");

        Keyaccount keyaccount = getGenericKeyaccount(pool, xtci);

        executeStatement(pool, "DELETE FROM keyaccount_data");

        PreparedStatement ps = pool.prepareStatement("insert into keyaccount_data (keyaccount,name,description) values(?,?,?)");
        ps.setInt(1, keyaccount.getId());
        ps.setString(2, keyaccount.getShortName());
        ps.setString(3, keyaccount.getAdDescription());
        ps.execute();
        ps.close();
    }

    /**
     * Builds a locale from the first language and first country of the cached ordering details and
     * looks up the "multicustomer" group entry for it; needs a prior update, because the ordering
     * details come from the cache. When no entry exists, or the client account is not among the
     * entry's accounts, a placeholder account named after its id is returned, so the result is
     * never null.
     */
    private Keyaccount getGenericKeyaccount(Connection pool, XTCIService xtci)
            throws SQLException, XTCIException, XTCIServiceException {
        ImplKeyaccountGroupProvider provider = new ImplKeyaccountGroupProvider(pool);
        KeyaccountGroupProvider.Entry entry;
        try {
            String country = getOrderingDetailsResponse().getContent().getCountries().getCountries().get(0).getId();
            String language = getOrderingDetailsResponse().getContent().getLanguages().getLanguages().get(0).getId();
            // Locale takes language first and country second, the reverse of the order the two
            // values are read above.
            entry = provider.getEntry("multicustomer", new Locale(language, country));
        } catch (EntityNotFoundException e) {
            LoggerFactory.getLogger(getClass()).error("failed to get country entry for keyaccount", e);
            entry = null;
        }
        Keyaccount retval;
        if (entry == null) {
            LoggerFactory.getLogger(getClass())
                    .error("cannot determine parent multicustomer keyaccount for " + xtci.getClientData().getKeyaccountId());


            // Placeholder whose landscape and square change dates are the current time; its
            // menubar date stays null.
            retval = new Keyaccount();
            retval.setId(xtci.getClientData().getKeyaccountId());
            retval.setShortName("" + xtci.getClientData().getKeyaccountId());
            retval.setLandscapeLogoUrlLastChanged(new java.util.Date());
            retval.setSquareLogoUrlLastChanged(new java.util.Date());
        } else {
            retval = getKeyaccount(entry, xtci);
            if (retval == null) {
                try {
                    LoggerFactory.getLogger(getClass()).error(
                            "the keyaccount {} is not declared in its mps country/parent keyaccount for {}",
                            xtci.getClientData().getKeyaccountId(),
                            getOrderingDetailsResponse().getContent().getCountries().getCountries().get(0).getId());
                } catch (EntityNotFoundException eNFE) {
                    LoggerFactory.getLogger(getClass()).error(
                            "the keyaccount {} is not declared in its mps country/parent keyaccount",
                            xtci.getClientData().getKeyaccountId());
                }

                // This placeholder uses epoch zero for both dates, so a cached logo date of epoch
                // zero compares equal in updateKeyAccountLogo and no download is attempted.
                retval = new Keyaccount();
                retval.setId(xtci.getClientData().getKeyaccountId());
                retval.setShortName("" + retval.getId());
                retval.setLandscapeLogoUrlLastChanged(new Date(0L));
                retval.setSquareLogoUrlLastChanged(new Date(0L));
            }
            // Missing change dates become epoch zero so the logo code can compare them; this only
            // happens on the branch where a group entry was found.
            if (retval.getLandscapeLogoUrlLastChanged() == null) {
                LoggerFactory.getLogger(getClass())
                        .error("the keyaccount {} has no landdcape-logo-url-changed-field", retval.getId());
                retval.setLandscapeLogoUrlLastChanged(new Date(0L));
            }
            if (retval.getSquareLogoUrlLastChanged() == null) {
                LoggerFactory.getLogger(getClass())
                        .error("the keyaccount {} has no square-logo-url-changed-field", retval.getId());
                retval.setSquareLogoUrlLastChanged(new Date(0L));
            }
            if (retval.getMenubarLogoUrlLastChanged() == null) {
                LoggerFactory.getLogger(getClass())
                        .error("the keyaccount {} has no menubar-logo-url-changed-field", retval.getId());
                retval.setMenubarLogoUrlLastChanged(new Date(0L));
            }

        }
        return retval;
    }

    private Keyaccount getKeyaccount(KeyaccountGroupProvider.Entry entry, XTCIService xtci)
            throws XTCIException, XTCIServiceException {
        return getKeyaccount(entry.getKeyaccountId(), xtci);
    }

    /**
     * Lists the accounts below the given one for the PHOTOBOOK shipping group with every
     * visibility and returns the one whose id equals the client's own key account, or null when
     * there is none or the response has no content.
     */
    private Keyaccount getKeyaccount(int keyaccount, XTCIService xtci)
            throws XTCIException, XTCIServiceException {
        GenericKeyaccountsResponse keyaccountsResponse = xtci.getKeyaccounts(keyaccount, ShippingGroup.PHOTOBOOK, null,
                KeyaccountsVisibility.ALL);
        int keyaccountId = xtci.getClientData().getKeyaccountId();
        if (keyaccountsResponse.getContent() != null) {
            for (Keyaccount ka : keyaccountsResponse.getContent().getKeyaccounts()) {
                if (ka.getId() == keyaccountId) {
                    return ka;
                }
            }
        }
        return null;
    }

    @Deprecated
    private void insertLogos(Keyaccount keyaccount, XTCIService xtci, Connection pool) throws SQLException {
        PreparedStatement ps = pool.prepareStatement(
                "insert into logo_blobs (keyaccount,logotype,name,lastupdated) values(?,?,?,?)");
        ps.setInt(1, keyaccount.getId());
        ps.setInt(2, LogoType.Landscape.getId());
        ps.setString(3, keyaccount.getShortName());
        ps.setLong(4, keyaccount.getLandscapeLogoUrlLastChanged().getTime());
        ps.execute();
        ps.setInt(1, keyaccount.getId());
        ps.setInt(2, LogoType.Square.getId());
        ps.setString(3, keyaccount.getShortName());
        ps.setLong(4, keyaccount.getLandscapeLogoUrlLastChanged().getTime());
        ps.execute();
        ps.setInt(1, keyaccount.getId());
        ps.setInt(2, LogoType.Menubar.getId());
        ps.setString(3, keyaccount.getShortName());
        if (keyaccount.getMenubarLogoUrlLastChanged() != null) {
            ps.setLong(4, keyaccount.getMenubarLogoUrlLastChanged().getTime());
        } else {
            ps.setLong(4, 0);
        }
        ps.execute();
    }

    /**
     * Downloads only when the cached change date is missing, the remote date is missing or the two
     * differ; for example cached epoch zero against a remote date from the service triggers a
     * download, while two equal dates skip it. A successful write records the remote date; a
     * missing image deletes the stored logo and records null, so the next call checks again. Write
     * or delete errors are only logged and leave the cache entry unchanged, so they are retried
     * later.
     */
    protected void updateKeyAccountLogo(AccessPath aw, final Keyaccount keyaccount, final ReloadableResourcesCache cache,
                                        final String reloadType, final LogoType logoType, final java.util.Date newRemoteChangeDate,
                                        final String url) {
        final java.util.Date cachedChangeDate = cache.getLastChangeDateFromCache(reloadType, keyaccount.getId());

        if (cachedChangeDate == null || newRemoteChangeDate == null
                || cachedChangeDate.compareTo(newRemoteChangeDate) != 0) {
            // we need a change to the cache

            InputStream pngData = ensureImage(keyaccount.getShortName(), url, false);

            if (pngData != null) {
                aw.write(createKeyaccountId(logoType, keyaccount.getId()).toPath(), pngData)
                        .ifOk(ok -> {
                            cache.putLastChangeDateAndValueInCache(reloadType, newRemoteChangeDate,
                                    keyaccount.getId(), Optional.none());
                            return Result.none();
                        })
                        .logErr();

            } else {
                aw.delete(createKeyaccountId(logoType, keyaccount.getId()).toPath())
                        .ifOk(ok -> {
                            cache.putLastChangeDateAndValueInCache(reloadType, null, keyaccount.getId(), Optional.none());
                            return Result.none();
                        })
                        .logErr();
            }
        }
    }

    /**
     * Only a null data source is reported to the caller; every other failure, including the
     * key-account lookup, is logged and swallowed, so some logos may be updated and others not.
     */
    @Override
    public void updateKeyaccountLogos(DataSource ds, XTCIService xtci, Connection pool,
                                      ReloadableResourcesCache cache) {

        if (ds == null) {
            throw new IllegalStateException("TODO fixme: no datasource");
        }

        try {
            Keyaccount keyaccount = getGenericKeyaccount(pool, xtci);

            if (keyaccount != null) {
                final AccessPath aw = DS.access(ds);
                updateKeyAccountLogo(aw, keyaccount, cache, "KA_LANDSCAPE_LOGO",
                        LogoType.Landscape,
                        keyaccount.getLandscapeLogoUrlLastChanged(), keyaccount.getLandscapeLogoURL());
                updateKeyAccountLogo(aw, keyaccount, cache, "KA_SQUARE_LOGO", LogoType.Square,
                        keyaccount.getSquareLogoUrlLastChanged(), keyaccount.getSquareLogoURL());
                updateKeyAccountLogo(aw, keyaccount, cache, "KA_MENUBAR_LOGO",
                        LogoType.Menubar,
                        keyaccount.getMenubarLogoUrlLastChanged(), keyaccount.getMenubarLogoUrl());

                // The cache is committed once after all three logos, so a failure in one does not
                // stop the dates recorded for the others from being saved.
                try {
                    cache.commit();
                } catch (IOException e) {
                    LoggerFactory.getLogger(getClass()).error("Could not commit reloadable resource cache!", e);
                }
            }
        } catch (Throwable e) {
            Log.e(getClass(), e);
        }
    }

    /**
     * Returns the downloaded bytes when the URL is non-empty and loads; a generated image only
     * when the download failed and the flag is set; otherwise null. An empty or null URL gives
     * null even with the flag set.
     */
    private InputStream ensureImage(String text, String url, boolean alsoGenerateEmptyImage) {
        InputStream ret = null;
        if (url != null && !url.isEmpty()) {
            try {
                return provideUrlFile(url);
            } catch (Exception e) {
                LoggerFactory.getLogger(getClass()).error("failed to load from " + url, e);
                if (alsoGenerateEmptyImage) {
                    try {
                        return generateImage(text);
                    } catch (Exception ex) {
                        // Image generation needs no network, so its failure is rethrown unchecked
                        // rather than turned into a null result.
                        throw new RuntimeException("this is not expected", ex);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Copies the whole response into memory so the network stream can be closed before returning;
     * the caller gets a stream that no longer depends on the connection.
     */
    private InputStream provideUrlFile(String url) throws IOException {
        InputStream ret;
        URL u = new URL(url);

        InputStream inputStream = u.openConnection().getInputStream();
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            UtilIO.transfer(inputStream, bout);
            ret = new ByteArrayInputStream(bout.toByteArray());
        } finally {
            inputStream.close();
        }

        return ret;
    }

    /**
     * Draws on a 440 by 120 bitmap. The text is centred horizontally and its baseline sits half a
     * text size below the middle: with a text width of 100 the x position is 220 minus 50, which
     * is 170, and the baseline y is 60 plus 16, which is 76. A null text gives a fully transparent
     * image.
     */
    private InputStream generateImage(String text) throws IOException {
        ImageBitmap bitmap = ImageBitmap.createBitmap(440, 120);
        if (text == null) {
            // transparent
            bitmap.eraseColor(0x00000000);
        } else {
            // white
            bitmap.eraseColor(0xFFFFFFFF);
            Canvas canvas = new Canvas(bitmap);
            Paint p = new Paint();
            p.setTextSize(32f);
            // black
            p.setColor(0xFF000000);
            p.setAntiAlias(true);
            canvas.drawText(text, bitmap.getWidth() / 2 - p.measureText(text) / 2,
                    bitmap.getHeight() / 2 + p.getTextSize() / 2, p);
        }
        // The encoder writes to a file, so the PNG goes through a uniquely named file in the
        // runtime cache directory and is read back into memory.
        File f = new File(RuntimeContext.getInstance().getCacheDirectory(), UUID.randomUUID().toString() + ".png");
        ImageEncoder.encodeFile(bitmap, f, ImageFormat.PNG, 90);
        byte[] arr = new byte[(int) f.length()];
        FileInputStream fin = new FileInputStream(f);
        try {
            fin.read(arr);
            return new ByteArrayInputStream(arr);
        } finally {
            fin.close();
        }
    }

    /**
     * Writes the blob first and then updates the existing row; when no row with that name exists
     * the UPDATE changes nothing. Without a data source pool only the timestamp changes.
     */
    private void updateOrderingDetails(Connection pool, OrderingDetailsResponse orderingDetails)
            throws SQLException {
        final Path fOrderDetails = Path.create("cw", "xtci_blobs_responses", ID_ORDERDETAILS);
        if (vfsArticles != null) {
            Result<?, DSErr> r = vfsArticles.execute(Id.createEmpty("cw"), tx -> {
                return tx.getAbstraction(DSPathWrite.class).get().write(fOrderDetails, out -> {
                    Streams.transfer(ImplUtil.marshall(orderingDetails, ID_ORDERDETAILS), out);
                    return Result.none();
                });
            });
            if (r.hasErr()) {
                throw new SQLException(r.getErr().asException());
            }
        }
        PreparedStatement ps = pool.prepareStatement(
                "UPDATE xtci_blobs_responses SET xmldata=?, lastUpdated=? WHERE name=?");
        ps.setString(1, fOrderDetails.toString());
        ps.setDate(2, new Date(System.currentTimeMillis()));
        ps.setString(3, ID_ORDERDETAILS);
        ps.execute();
        ps.close();
    }

    /**
     * Runs inside the data-source transaction opened by internalUpdate, with one table row per
     * written article blob.
     */
    private void insertArticles(Connection pool, PricelistResponse priceList,
                                List<String> deactivatedArticles, DataSourceTransaction tx)
            throws SQLException {
        PreparedStatement ps = pool.prepareStatement(
                "INSERT INTO xtci_blobs_article (id,xmldata) VALUES (?,?)");

        for (Article a : priceList.getContent().getArticles().getArticles()) {
            // articles of group 23 are always taken, all others only if priced for the client's input source
            if (a.getGroup() != 23) {
                // An article is kept if any of its base prices carries the client's input source;
                // an interrupted lookup is logged and counts as no match for that price.
                boolean skip = true;
                for (Price price : a.getBasePrices().getPrices()) {
                    try {
                        if (price.getInputSource() == xtciService.get().getXTCI().getClientData().getInputSource()
                                .getId()) {
                            skip = false;
                        }
                    } catch (InterruptedException e) {
                        LoggerFactory.getLogger(getClass()).info("Interrupted while trying to check inputsource!");
                    }
                }

                if (skip) {
                    continue;
                }
            }

            // Ids are compared as decimal strings, matching the form produced by
            // fetchDeactivatedArticles.
            if (deactivatedArticles != null && deactivatedArticles.contains(String.valueOf(a.getId()))) {
                continue;
            }

            // The row stores this path, and EntityCache.readArticle later resolves it back into
            // the blob.
            final Path fArticle = Path.create("cw", "xtci_blobs_article", "" + a.getId());
            tx.getAbstraction(DSPathWrite.class).get().write(fArticle, out -> {
                Streams.transfer(ImplUtil.marshall(a, "article"), out);
                return Result.none();
            });

            ps.setInt(1, a.getId());
            ps.setString(2, fArticle.toString());
            ps.execute();
        }
        ps.close();
    }

    /**
     * Nothing is written when the response has no add-on list. Each add-on also writes one
     * article_addon row per linked article, which the add-on queries join against.
     */
    private void insertAddons(Connection pool, PricelistResponse priceList, DataSourceTransaction tx)
            throws SQLException {
        if (priceList.getContent().getAddOns() != null && priceList.getContent().getAddOns().getAddOns() != null) {
            PreparedStatement ps = pool.prepareStatement(
                    "INSERT INTO xtci_blobs_addon (id,xmldata) VALUES (?,?)");

            PreparedStatement psArticleAddonRelation = pool
                    .prepareStatement("INSERT INTO article_addon (articleId,addonId) VALUES (?,?)");

            for (AddOn a : priceList.getContent().getAddOns().getAddOns()) {

                final Path fAddon = Path.create("cw", "xtci_blobs_addon", "" + a.getId());
                tx.getAbstraction(DSPathWrite.class).get().write(fAddon, out -> {
                    Streams.transfer(ImplUtil.marshall(a, "addon"), out);
                    return Result.none();
                });

                ps.setInt(1, a.getId());
                ps.setString(2, fAddon.toString());
                ps.execute();

                for (IDObject idobject : a.getLinkedArticles().getLinkedArticles()) {
                    psArticleAddonRelation.setInt(1, idobject.getId());
                    psArticleAddonRelation.setInt(2, a.getId());
                    psArticleAddonRelation.execute();
                }
            }
            ps.close();
            psArticleAddonRelation.close();
        }
    }

    /**
     * Writes every transfer of the price list, including those whose group no article uses.
     */
    private void insertTransfers(Connection pool, PricelistResponse priceList, DataSourceTransaction tx)
            throws SQLException {
        PreparedStatement ps = pool.prepareStatement(
                "INSERT INTO xtci_blobs_transfer (id,xmldata) VALUES (?,?)");

        for (Transfer a : priceList.getContent().getTransfers().getTransfers()) {
            final Path fTransfer = Path.create("cw", "xtci_blobs_transfer", "" + a.getId());
            tx.getAbstraction(DSPathWrite.class).get().write(fTransfer, out -> {
                Streams.transfer(ImplUtil.marshall(a, "transfer"), out);
                return Result.none();
            });

            ps.setInt(1, a.getId());
            ps.setString(2, fTransfer.toString());
            ps.execute();
        }
        ps.close();
    }

    /**
     * The method is synchronized on this, the same lock update uses when clearing the field, so a
     * caller gets either the current cache or a freshly built one. A caller that keeps an older
     * reference goes on using that older snapshot.
     */
    private synchronized EntityCache getCache() {
        if (cache == null) {
            synchronized (this) {
                if (cache == null) {
                    cache = new EntityCache(pool, vfsArticles);
                }
            }
        }
        return cache;
    }

    /**
     * Returns the list stored with the last update, including the four fixed ids from
     * fetchDeactivatedArticles, not the current configuration.
     */
    @Override
    public List<String> getBlockedArticles() throws EntityNotFoundException {
        EntityCache entityCache = getCache();
        XtciParameters params = entityCache.getXtciParameters();
        return params.getDeactivatedArticles();
    }

    /**
     * Returns a fixed id without checking that the file exists.
     */
    public Id getTransparentPixel() throws Exception {
        return Id.create("cw", "raw", "transparent_pixel.png");
    }

    /**
     * Clearing the bits makes every logo be looked up again, so logos missing under the previous
     * service can be fetched through the new one.
     */
    @Override
    public void setXTCI(CWMXTCIService moduleInterface) {
        logosUpdated.set(0);
        xtciService.set(moduleInterface);

    }

    @Override
    public Id getKeyaccountLogo(LogoType logo) throws EntityNotFoundException, InterruptedException {
        return getKeyaccountLogo(logo, true);
    }

    /**
     * Bit test example: Square with ordinal 1 has mask 2, and with logosUpdated 0b001 the test
     * 0b001 & 2 gives 0, so the data source is checked; the shift binds tighter than &, so no
     * extra parentheses are needed. With interaction allowed and the logo missing, the logos are
     * refreshed through the current service and checked again. The lock is held during that
     * download, so concurrent callers wait for it.
     */
    @Override
    public Id getKeyaccountLogo(LogoType logo, boolean allowInteraction) throws EntityNotFoundException, InterruptedException {
        synchronized (logosUpdated) {

            // we try to cache logos
            Id fLogo = createKeyaccountId(logo, getKeyaccount());

            if ((logosUpdated.get() & 1 << logo.ordinal()) == 0) {


                // Success here only shows the logo is present; the bit then skips this check on
                // later calls.
                Result<?, DSErr> r = DS.get(vfsArticles, fLogo);
                if (r.isOk()) {
                    logosUpdated.set(logosUpdated.get() | (1 << logo.ordinal()));
                } else if (allowInteraction) {

                    try {
                        CWMXTCIService moduleInterface = xtciService.get();
                        if (moduleInterface != null) {
                            Connection con = pool.getConnection();
                            try {
                                // Uses its own pooled connection, closed in the finally block
                                // whether or not the refresh succeeds.
                                updateKeyaccountLogos(vfsArticles.get("cw").get(), moduleInterface.getXTCI(),
                                        con,
                                        moduleInterface.getReloadableResourceCache());
                            } finally {
                                con.close();
                            }
                        }

                        r = DS.get(vfsArticles, fLogo);

                        if (r.isOk()) {
                            logosUpdated.set(logosUpdated.get() | (1 << logo.ordinal()));
                        }
                    } catch (Throwable e) {
                        Log.e(getClass(), e);
                    }
                }


            }

            // fall back to a transparent pixel if the logo is not cached
            if ((logosUpdated.get() & 1 << logo.ordinal()) == 0) {
                try {
                    return getTransparentPixel();
                } catch (Exception e) {
                    Log.e(getClass(), e);
                }
            }

            return fLogo;
        }
    }

    /**
     * For key account 42 and LogoType.Square this gives the path cw, keyaccounts, 42, Square.png;
     * updateKeyAccountLogo writes and deletes at the same path.
     */
    private Id createKeyaccountId(LogoType logo, int keyaccount) {
        return Id.create("cw", "keyaccounts", "" + keyaccount, logo.name() + ".png");
    }

    @Override
    public String getKeyaccountName() throws EntityNotFoundException {
        // The cache stores the first name it reads and returns it for later calls whatever account
        // id is passed, until an update replaces the cache.
        return getCache().getKeyaccountName(getKeyaccount());
    }

    /**
     * An id found as an article is never checked as an add-on, so articles win when both share an
     * id.
     */
    @Override
    public String getName(int id) throws EntityNotFoundException {
        if (hasArticle(id)) {
            return getCache().getArticle(id).getEditorName();
        } else if (hasAddon(id)) {
            return getCache().getAddOn(id).getEditorName();
        }
        throw new EntityNotFoundException("id=" + id);
    }

    @Override
    public InputSource getInputSource() throws EntityNotFoundException {
        return getCache().getXtciParameters().getInputSource();
    }

    @Override
    public int getKeyaccount() throws EntityNotFoundException {
        return getCache().getXtciParameters().getKeyaccount();
    }

    @Override
    public String getServerUrl() throws EntityNotFoundException {
        return getCache().getXtciParameters().getServerUrl();
    }

    /**
     * Uses the first country of the cached ordering details as the primary one.
     */
    @Override
    public CountryCode getPrimaryCountry() throws EntityNotFoundException {
        return CountryCode.getByCode(getCache().getOrderingDetails().getContent().getCountries().getCountries().get(0).getId());
    }

    /**
     * Uses the first currency of the ordering details; all Money values of this provider are built
     * in it.
     */
    @Override
    public CurrencyCode getCurrency() throws EntityNotFoundException {
        return CurrencyCode.getByCode(getCache().getOrderingDetails().getContent().getCurrencies().getCurrencies().get(0).getId());
    }

    @Override
    public int getShippingGroupOfArticle(int articleId) throws EntityNotFoundException {
        return getCache().getArticle(articleId).getGroup();
    }

    @Override
    public Locale getLocale() throws EntityNotFoundException {
        // The stored value is the toString of the client locale, written by insertProperties.
        return UtilI8N.getLocaleFromString(getCache().getPropertyValue(PROPERTY_XTCI_CLIENT_LOCALE));
    }

    @Override
    public Money getArticlePrice(int articleId, int quantity, DeliveryType deliveryType)
            throws EntityNotFoundException {
        return Money.moneyOf(getCurrency(), getArticlePriceInternal(articleId, quantity, deliveryType).getPrice());
    }

    /**
     * With discount prices and a quantity other than 1, the quantity step of the last matching
     * discount price in list order is used. Example: steps 10, 50 and 100 for the client's input
     * source and delivery type with quantity 60 end at 50, so the discount price for 50 applies;
     * quantity 5 leaves the step at 1 and the base price applies. Quantity 1 skips the discount
     * prices entirely.
     */
    Price getArticlePriceInternal(int articleId, int quantity, DeliveryType deliveryType) throws EntityNotFoundException {
        int inputSourceId = getInputSource().getId();
        Article article = getCache().getArticle(articleId);
        Price retval = null;
        if (article != null) {
            if (article.getDiscountPrices() != null && quantity != 1) {

                // use the last matching quantity step
                int quantityStep = 1;
                // Steps are taken in list order, so with an unsorted list a smaller later step can
                // replace a larger one.
                for (Price p : article.getDiscountPrices().getPrices()) {
                    if (inputSourceId == p.getInputSource() && deliveryType.getId() == p.getDeliveryType()
                            && quantity >= p.getQuantity()) {
                        quantityStep = p.getQuantity();
                    }
                }
                if (quantityStep > 1) {
                    Log.d(getClass(),
                            "## In getArticlePrice(), quantity: " + quantity + " so get the discount price to: " + quantityStep);
                    retval = article.getDiscountPrices().getPrice(inputSourceId, deliveryType.getId(), quantityStep);
                } else {
                    retval = article.getBasePrices().getPrice(inputSourceId, deliveryType.getId());
                }

            } else {
                retval = article.getBasePrices().getPrice(inputSourceId, deliveryType.getId());
            }
        }
        // Also reached when no base or discount price matches the input source and delivery type,
        // not only when the article is missing.
        if (retval == null) {
            throw new EntityNotFoundException(
                    "no price for article " + articleId + " for deliveryType " + deliveryType);
        }

        return retval;

    }

    /**
     * Returns the first base price of the article whatever its delivery type or input source; an
     * article without base prices throws like a missing one.
     */
    @Override
    public Money getArticleBasePrice(int articleId) throws EntityNotFoundException {
        CurrencyCode currencyCode = getCurrency();
        Article a = getCache().getArticle(articleId);
        if (a != null) {
            for (Price p : a.getBasePrices().getPrices()) {
                return Money.moneyOf(currencyCode, p.getPrice());
            }
        }
        throw new EntityNotFoundException("article not found " + articleId);
    }

    @Override
    public Money getAddonPrice(int articleId, int addonId, int quantity, DeliveryType deliveryType)
            throws EntityNotFoundException {
        // Delegates with an area quantity of 1, the quantity used to look up the parent article's
        // price.
        return getAddonPrice(articleId, 1, addonId, quantity, deliveryType);

    }

    @Override
    public int getPageStep(int articleId) throws EntityNotFoundException {
        Article a = getCache().getArticle(articleId);
        if (a == null) {
            throw new EntityNotFoundException("article not found " + articleId);
        }
        return a.getPageStep();
    }

    /**
     * The discount branch runs only when the add-on has discount prices, the quantity is not 1 and
     * the parent article itself has discount prices. It scans the add-on's discount prices, then
     * its base prices, and returns for the first price matching delivery type and input source
     * that qualifies: an untyped price always, an INHERITED_FOR_ADDONS price when its level equals
     * the level of the parent's price for the area quantity, a QUANTITY price when its quantity
     * equals the requested one. Otherwise the first matching base price applies. The result is
     * unit price times quantity, e.g. 150 times 3 is 450.
     */
    @Override
    public Money getAddonPrice(int articleId, int areaQuantity, int addonId, int quantity, DeliveryType deliveryType)
            throws EntityNotFoundException {
        CurrencyCode currencyCode = getCurrency();
        int inputSourceId = getInputSource().getId();
        int deliverId = deliveryType.getId();
        boolean hasNoDiscount = true;
        Article a = getArticleById(articleId);
        if (a != null) {
            if (a.getDiscountPrices() != null) {
                if (a.getDiscountPrices().getPrices() != null) {
                    if (a.getDiscountPrices().getPrices().size() != 0) {
                        hasNoDiscount = false;
                    }
                }
            }
        }

        AddOn addOn = getCache().getAddOn(addonId);
        if (addOn.getDiscountPrices() != null && quantity != 1 && hasNoDiscount == false) {
            List<Price>[] priceLists = new List[]{addOn.getDiscountPrices().getPrices(),
                    addOn.getBasePrices().getPrices()};
            // Fetched before the scan even if no inherited price is found, so a parent without a
            // matching price makes this method throw.
            Price parentArticlePrice = getArticlePriceInternal(articleId, areaQuantity, deliveryType);

            for (List<Price> priceList : priceLists) {
                for (int i = 0; i < priceList.size(); i++) {
                    Price p = priceList.get(i);
                    if (p.getDeliveryType() == deliverId && p.getInputSource() == inputSourceId) {
                        if (p.getType() == null) {
                            return Money.moneyOf(currencyCode, p.getPrice() * quantity);
                        }

                        if (p.getType().equals(DiscountType.INHERITED_FOR_ADDONS.getId())) {
                            if (p.getLevel() == parentArticlePrice.getLevel()) {
                                return Money.moneyOf(currencyCode, p.getPrice() * quantity);
                            }
                        } else {
                            if (p.getType().equals(DiscountType.QUANTITY.getId())) {
                                if (quantity == p.getQuantity()) {
                                    return Money.moneyOf(currencyCode, p.getPrice() * quantity);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            List<Price> basePrices = addOn.getBasePrices().getPrices();
            for (int i = 0; i < basePrices.size(); i++) {
                Price p = basePrices.get(i);
                if (p.getDeliveryType() == deliverId && p.getInputSource() == inputSourceId) {
                    return Money.moneyOf(currencyCode, p.getPrice() * quantity);
                }
            }
        }

        // Reached when no price qualified in either branch.
        throw new EntityNotFoundException(
                "no price for addon " + addonId + " for article " + articleId + " for deliveryType " + deliveryType);
    }

    /**
     * Any failure, including an unreadable blob, is reported as a missing add-on.
     */
    @Override
    public boolean hasAddon(int addonId) {
        try {
            AddOn a = getCache().getAddOn(addonId);
            return a != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Any failure, including an unreadable blob, is reported as a missing article.
     */
    @Override
    public boolean hasArticle(int articleId) {
        try {
            Article a = getCache().getArticle(articleId);
            return a != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean pricesIncludesVAT() throws EntityNotFoundException {
        // Both VAT values come from the parameters written by insertBlobs during the last update.
        return getCache().getXtciParameters().isPricesIncludesVAT();

    }

    @Override
    public double getVATShare() throws EntityNotFoundException {
        return getCache().getXtciParameters().getVATShare();
    }


    @Override
    public List<DeliveryType> getDeliveryTypes() throws EntityNotFoundException {
        return getCache().getXtciParameters().getDeliveryTypes();
    }

    @Override
    public List<TransferModel> getTransferModels() throws EntityNotFoundException {
        return getCache().getXtciParameters().getTransferModels();
    }

    @Override
    public List<DiscountType> getDiscountTypes() throws EntityNotFoundException {
        return getCache().getXtciParameters().getDiscountTypes();
    }

    @Override
    public List<ArticleCategory> getArticleCategories(int articleId) throws EntityNotFoundException {

        try {
            // SQL failures and unknown category ids are both turned into EntityNotFoundException
            // here.
            return getCache().getArticleCategories(articleId);
        } catch (Exception e) {
            throw new EntityNotFoundException("no entity for " + articleId, e);
        }
    }

    @Override
    public int getArticleByType(String typeId) throws EntityNotFoundException {
        try {
            // A type without a row makes the cache read past the result, and that failure comes
            // back as EntityNotFoundException.
            return getCache().getArticleIdByType(typeId);
        } catch (Exception e) {
            throw new EntityNotFoundException("no entity for " + typeId, e);
        }
    }

    public OrderingDetailsResponse getOrderingDetailsResponse()
            throws EntityNotFoundException {
        return getCache().getOrderingDetails();

    }

    /**
     * Reports the server timestamp carried in the ordering details, not the time the local row was
     * written.
     */
    @Override
    public Date getLastUpdated() throws EntityNotFoundException {
        OrderingDetailsResponse orderingDetailsResponse = getCache().getOrderingDetails();
        return new Date(orderingDetailsResponse.getServerTimestamp().getTime());
    }

    /**
     * A TreeSet removes duplicates and orders the delivery types by their natural order before
     * they are copied into a list.
     */
    @Override
    public List<DeliveryType> getDeliveryTypes(int articleId) throws EntityNotFoundException {
        TreeSet<DeliveryType> deliveryTypes = new TreeSet<DeliveryType>();
        Article a = getCache().getArticle(articleId);
        for (Price p : a.getBasePrices().getPrices()) {
            deliveryTypes.add(DeliveryType.fromId(p.getDeliveryType()));
        }
        return new ArrayList<>(deliveryTypes);
    }

    /**
     * Merges the delivery types of every article in all given categories, keeping the order in
     * which each type is first seen.
     */
    @Override
    public List<DeliveryType> getDeliveryTypes(ArticleCategory... types) throws EntityNotFoundException {
        List<DeliveryType> retval = new ArrayList<>();
        List<Integer> articleList = getArticles(types);
        if (articleList != null) {
            for (Integer id : articleList) {
                List<DeliveryType> l = getDeliveryTypes(id);
                if (l != null) {
                    for (DeliveryType d : l) {
                        if (!retval.contains(d)) {
                            retval.add(d);
                        }
                    }
                }
            }
        }

        return retval;
    }

    /**
     * Lists only the articles already loaded into the cache by earlier lookups, not every article
     * row in the database.
     */
    @Override
    public List<Integer> getArticles() {
        EntityCache entityCache = getCache();
        return new ArrayList<>(entityCache.articles.keySet());
    }

    @Override
    public List<Integer> getAddOns() throws EntityNotFoundException {
        // Like getArticles, this lists only add-ons already loaded into the cache.
        EntityCache entityCache = getCache();
        return new ArrayList<>(entityCache.addons.keySet());
    }

    @Override
    public List<ArticleCategory> getArticleCategories() {
        return Arrays.asList(ArticleCategory.values());
    }

    @Override
    public List<Integer> getArticles(ArticleCategory... categories) {
        // The cache intersects the article lists of all given categories in every case; this
        // variant reuses category lists already cached.
        return getArticles(false, true, categories);
    }

    @Override
    public List<Integer> getArticlesByCategories(ArticleCategory... categories) {
        // Same intersection as getArticles, but every category list is queried again and replaces
        // the cached one.
        return getArticles(false, false, categories);
    }


    /**
     * Narrows the candidates to those that also carry the preferred category, and falls back to
     * all candidates when none does.
     */
    @Override
    public List<Integer> getPreferredArticles(ArticleCategory prefer, ArticleCategory... categories) {
        List<Integer> articleList = getArticles(categories);
        List<Integer> preferredList = new ArrayList<>(articleList.size());
        for (int id : articleList) {
            try {
                if (getArticleCategories(id).contains(prefer)) {
                    preferredList.add(id);
                }
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }
        return preferredList.isEmpty() ? articleList : preferredList;
    }

    private List<Integer> getArticles(boolean matchAllCategories, boolean fetchCategoriesIfNecessary, ArticleCategory... categories) {
        return getCache().getArticles(matchAllCategories, fetchCategoriesIfNecessary, categories);
    }

    /**
     * Joins categories, stored articles and papers; SQL errors are logged and an empty or partial
     * list is returned.
     */
    @Override
    public List<Integer> getArticles(ArticleCategory category, ArticlePaper paper) {
        List<Integer> result = new ArrayList<>();

        try {
            Connection con = pool.getConnection();
            try {
                PreparedStatement psSelect = con.prepareStatement(
                        "SELECT xtci_blobs_article.id FROM article_categories "
                                + " JOIN xtci_blobs_article ON article_categories.articleId = xtci_blobs_article.id"
                                + " JOIN article_papers ON article_papers.id = article_categories.articleId "
                                + " WHERE article_categories.categoryId=? AND article_papers.type = ?");

                psSelect.setInt(1, category.getId());
                psSelect.setString(2, paper.name());
                ResultSet rs = null;
                try {
                    rs = psSelect.executeQuery();
                    while (rs.next()) {
                        result.add(rs.getInt("id"));
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            } finally {
                try {
                    con.close();
                } catch (SQLException e) {
                    LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
                }
            }
        } catch (SQLException e) {
            LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
        }

        return result;
    }

    @Override
    public Article getArticleById(int articleId) throws EntityNotFoundException {
        EntityCache cache = getCache();
        return cache.getArticle(articleId);
    }


    @Override
    public AddOn getAddOnById(int articleId) throws EntityNotFoundException {
        return getCache().getAddOn(articleId);
    }

    /**
     * First finds the add-on categories for which the article has linked add-ons; when there are
     * none, or the lookup fails, it falls back to the names stored in addon_categories for this
     * id.
     */
    @Override
    public Set<AddonCategory> getAddonCategories(int articleId) {
        try {
            Set<AddonCategory> r = getAddonCategories(articleId, AddonCategory.values());
            if (r.size() == 0) {
                try {
                    return new TreeSet<>(getCache().getAddonCategories(articleId));
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
            return r;
        } catch (EntityNotFoundException e) {
            try {
                return new TreeSet<AddonCategory>(getCache().getAddonCategories(articleId));
            } catch (SQLException e1) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Runs one query per requested category, keeping only those with at least one linked add-on.
     */
    @Override
    public Set<AddonCategory> getAddonCategories(int articleId, AddonCategory... addonCategories)
            throws EntityNotFoundException {
        TreeSet<AddonCategory> retval = new TreeSet<>();

        for (AddonCategory addonCategory : addonCategories) {
            if (getAddOnsByArticle(articleId, addonCategory).size() > 0) {
                retval.add(addonCategory);
            }
        }

        return retval;
    }

    /**
     * Each add-on row is resolved through the cache, so an unreadable add-on blob makes the whole
     * call throw instead of skipping that entry.
     */
    @Override
    public List<AddOn> getAddOnByArticle(int articleId) throws EntityNotFoundException {
        List<AddOn> addOnList = new ArrayList<>();

        try {
            Connection con = pool.getConnection();
            try {
                PreparedStatement psSelect = con.prepareStatement(
                        "SELECT addonId FROM article_addon WHERE articleId=?");

                psSelect.setInt(1, articleId);
                ResultSet rs = null;
                try {
                    rs = psSelect.executeQuery();
                    while (rs.next()) {
                        AddOn addOn = getAddOnById(rs.getInt("addonId"));
                        addOnList.add(addOn);
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            } finally {
                try {
                    con.close();
                } catch (SQLException e) {
                    LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
                }
            }
        } catch (SQLException e) {
            LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
        }

        return addOnList;
    }

    /**
     * Ids come from the table and the transfers from the cache; SQL errors are logged and the
     * transfers collected so far are returned.
     */
    @Override
    public List<Transfer> getTransfers() throws EntityNotFoundException {
        List<Transfer> retval = new ArrayList<>();
        try {
            Connection con = pool.getConnection();
            try {
                PreparedStatement psSelect = con.prepareStatement(
                        "SELECT id FROM xtci_blobs_transfer");

                ResultSet rs = null;
                try {
                    rs = psSelect.executeQuery();
                    while (rs.next()) {
                        retval.add(getCache().getTransfer(rs.getInt("id")));
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            } finally {
                con.close();
            }
        } catch (SQLException e) {
            LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
        }
        return retval;
    }

    /**
     * Joins add-on categories with the article_addon rows written by insertAddons; the add-on id
     * is read from the id column of addon_categories.
     */
    @Override
    public List<AddOn> getAddOnsByArticle(int articleId, AddonCategory category)
            throws EntityNotFoundException {
        List<AddOn> result = new ArrayList<>();

        try {
            Connection con = pool.getConnection();
            try {
                PreparedStatement psSelect = con
                        .prepareStatement("SELECT * FROM addon_categories"
                                + " JOIN article_addon ON article_addon.addonId = addon_categories.id"
                                + " WHERE addon_categories.name = ? and article_addon.articleId = ?");

                psSelect.setString(1, category.getName());
                psSelect.setInt(2, articleId);

                ResultSet rs = null;
                try {
                    rs = psSelect.executeQuery();
                    while (rs.next()) {
                        AddOn addOn = getAddOnById(rs.getInt("id"));
                        result.add(addOn);
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            } finally {
                try {
                    con.close();
                } catch (SQLException e) {
                    LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
                }
            }
        } catch (SQLException e) {
            LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
        }

        return result;
    }

    /**
     * Keeps the cheapest article per cover by base price: if cover "hard" first meets an article
     * at 2999 and then one at 2499, the second replaces the first; an equal price keeps the
     * earlier article.
     */
    @Override
    public Map<ArticleCover, Integer> getCovers(ArticleCategory category) throws EntityNotFoundException {
        Map<ArticleCover, Integer> retval = new HashMap<>();
        Map<ArticleCover, Money> coverPrice = new HashMap<ArticleCover, Money>();

        try {
            Connection con = pool.getConnection();
            try {
                PreparedStatement psSelect = con.prepareStatement(
                        "SELECT article_covers.type, xtci_blobs_article.id FROM article_categories "
                                + " JOIN xtci_blobs_article ON article_categories.articleId = xtci_blobs_article.id"
                                + " JOIN article_covers ON article_covers.id = article_categories.articleId "
                                + " WHERE article_categories.categoryId=? ");

                psSelect.setInt(1, category.getId());
                ResultSet rs = null;
                try {
                    rs = psSelect.executeQuery();
                    while (rs.next()) {
                        ArticleCover cover = ArticleCover.fromStringId(rs.getString("type"));
                        int articleId = rs.getInt("id");
                        if (retval.containsKey(cover)) {
                            Money price = getArticleBasePrice(articleId);
                            if (price.longValue() < coverPrice.get(cover).longValue()) {
                                // we found a cheaper alternative
                                retval.put(cover, articleId);
                                coverPrice.put(cover, price);
                            }
                        } else {
                            retval.put(cover, articleId);
                            coverPrice.put(cover, getArticleBasePrice(articleId));
                        }
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            } finally {
                try {
                    con.close();
                    coverPrice.clear();
                } catch (SQLException e) {
                    LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
                }
            }
        } catch (SQLException e) {
            LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
        }

        return retval;
    }

    /**
     * Same cheapest-per-cover selection, limited to one paper type.
     */
    @Override
    public Map<ArticleCover, Integer> getCovers(ArticleCategory category, ArticlePaper paper)
            throws EntityNotFoundException {
        Map<ArticleCover, Integer> retval = new HashMap<>();
        Map<ArticleCover, Money> coverPrice = new HashMap<>();

        try {
            Connection con = pool.getConnection();
            try {
                PreparedStatement psSelect = con.prepareStatement(
                        "SELECT article_covers.type, xtci_blobs_article.id FROM article_categories "
                                + " JOIN xtci_blobs_article ON article_categories.articleId = xtci_blobs_article.id"
                                + " JOIN article_covers ON article_covers.id = article_categories.articleId "
                                + " JOIN article_papers ON article_papers.id = article_categories.articleId "
                                + " WHERE article_categories.categoryId=? AND article_papers.type=?");

                psSelect.setInt(1, category.getId());
                psSelect.setString(2, paper.toString());
                ResultSet rs = null;
                try {
                    rs = psSelect.executeQuery();
                    while (rs.next()) {
                        ArticleCover cover = ArticleCover.fromStringId(rs.getString("type"));
                        int articleId = rs.getInt("id");
                        if (retval.containsKey(cover)) {
                            Money price = getArticleBasePrice(articleId);
                            if (price.longValue() < coverPrice.get(cover).longValue()) {
                                // we found a cheaper alternative
                                retval.put(cover, articleId);
                                coverPrice.put(cover, price);
                            }
                        } else {
                            retval.put(cover, articleId);
                            coverPrice.put(cover, getArticleBasePrice(articleId));
                        }
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            } finally {
                try {
                    con.close();
                    coverPrice.clear();
                } catch (SQLException e) {
                    LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
                }
            }
        } catch (SQLException e) {
            LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
        }

        return retval;
    }

    /**
     * Each paper maps to one article; when several rows share a paper, the last row read wins.
     */
    @Override
    public Map<ArticlePaper, Integer> getPapers(ArticleCategory category, ArticleCover cover)
            throws EntityNotFoundException {
        Map<ArticlePaper, Integer> retval = new HashMap<>();
        try {
            Connection con = pool.getConnection();
            try {
                PreparedStatement psSelect = con.prepareStatement(
                        "SELECT article_papers.type, xtci_blobs_article.id FROM article_categories "
                                + " JOIN xtci_blobs_article ON article_categories.articleId = xtci_blobs_article.id"
                                + " JOIN article_covers ON article_covers.id = article_categories.articleId "
                                + " JOIN article_papers ON article_papers.id = article_categories.articleId "
                                + " WHERE article_categories.categoryId=? AND article_covers.type=?");

                psSelect.setInt(1, category.getId());
                // The cover name is lowercased before comparison with the stored type.
                psSelect.setString(2, cover.getName().toLowerCase());
                ResultSet rs = null;
                try {
                    rs = psSelect.executeQuery();
                    while (rs.next()) {
                        retval.put(ArticlePaper.fromString(rs.getString("type")), rs.getInt("id"));
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            } finally {
                try {
                    con.close();
                } catch (SQLException e) {
                    LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
                }
            }
        } catch (SQLException e) {
            LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
        }

        return retval;
    }

    /**
     * Returns the type of the last matching row, or null when the article has no cover row or the
     * query fails.
     */
    @Override
    public ArticleCover getCover(int articleId) {
        ArticleCover retval = null;
        try {
            Connection con = pool.getConnection();
            try {
                PreparedStatement psSelect = con.prepareStatement(
                        "SELECT article_covers.type FROM article_covers "
                                + " WHERE id=? ");

                psSelect.setInt(1, articleId);

                ResultSet rs = null;
                try {
                    rs = psSelect.executeQuery();
                    while (rs.next()) {
                        retval = ArticleCover.fromStringId(rs.getString("type"));
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            } finally {
                try {
                    con.close();
                } catch (SQLException e) {
                    LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
                }
            }
        } catch (SQLException e) {
            LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
        }

        return retval;
    }

    /**
     * Returns the paper of the last matching row, or null when there is none or the query fails.
     */
    @Override
    public ArticlePaper getPaper(int articleId) throws EntityNotFoundException {
        ArticlePaper retval = null;
        try {
            Connection con = pool.getConnection();
            try {
                PreparedStatement psSelect = con.prepareStatement(
                        "SELECT article_papers.type FROM article_papers WHERE id=?");

                psSelect.setInt(1, articleId);

                ResultSet rs = null;
                try {
                    rs = psSelect.executeQuery();
                    while (rs.next()) {
                        retval = ArticlePaper.fromString(rs.getString("type"));
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            } finally {
                try {
                    con.close();
                } catch (SQLException e) {
                    LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
                }
            }
        } catch (SQLException e) {
            LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
        }

        return retval;
    }


    /**
     * Groups all articles of the category by paper; a paper appears only when at least one article
     * has it.
     */
    @Override
    public Map<ArticlePaper, List<Integer>> getPapers(ArticleCategory category) throws EntityNotFoundException {
        Map<ArticlePaper, List<Integer>> retval = new HashMap<>();

        try {
            Connection con = pool.getConnection();
            try {
                PreparedStatement ps = con.prepareStatement(
                        "SELECT article_papers.type, xtci_blobs_article.id FROM article_categories "
                                + " JOIN xtci_blobs_article ON article_categories.articleId = xtci_blobs_article.id"
                                + " JOIN article_papers ON article_papers.id = article_categories.articleId "
                                + " WHERE article_categories.categoryId=?");

                ps.setInt(1, category.getId());
                ResultSet rs = null;
                try {
                    rs = ps.executeQuery();
                    while (rs.next()) {
                        ArticlePaper key = ArticlePaper.fromString(rs.getString("type"));
                        List<Integer> list = retval.get(key);
                        if (list == null) {
                            list = new ArrayList<>();
                            retval.put(key, list);
                        }
                        list.add(rs.getInt("id"));

                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            } finally {
                try {
                    con.close();
                } catch (SQLException e) {
                    LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
                }
            }
        } catch (SQLException e) {
            LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
        }

        return retval;
    }

    /**
     * For each paper, picks the article holding the lowest base price over all its prices of any
     * delivery type or input source; on equal prices the first one found stays. A paper whose
     * articles have no prices is left out.
     */
    @Override
    public Map<ArticlePaper, Integer> getCheapestPapers(ArticleCategory category) throws EntityNotFoundException {
        Map<ArticlePaper, List<Integer>> allPapers = getPapers(category);

        Map<ArticlePaper, Integer> cheapest = new HashMap<ArticlePaper, Integer>();

        for (Map.Entry<ArticlePaper, List<Integer>> entry : allPapers.entrySet()) {
            int minValue = Integer.MAX_VALUE;
            Integer minArt = null;
            for (int articleId : entry.getValue()) {
                Article a = getArticleById(articleId);

                for (Price p : a.getBasePrices().getPrices()) {
                    if (p.getPrice() < minValue) {
                        minValue = p.getPrice();
                        minArt = a.getId();
                    }
                }
            }
            if (minArt != null) {
                cheapest.put(entry.getKey(), minArt);
            }
        }

        return cheapest;
    }


    /**
     * Compares first base prices only and throws when the list is empty, so a category without
     * articles is reported as not found.
     */
    private Money getCheapestArticleBasePrice(List<Integer> articles) throws EntityNotFoundException {
        Money cheapest = null;
        for (int art : articles) {
            Money current = getArticleBasePrice(art);
            if (cheapest == null || current.getValue() < cheapest.getValue()) {
                cheapest = current;
            }
        }

        if (cheapest == null) {
            throw new EntityNotFoundException("no price found for " + articles.size() + " articles.");
        }

        return cheapest;
    }

    @Override
    public Money getCheapestArticleBasePrice(final ArticleCategory... categories) throws EntityNotFoundException {
        List<Integer> articles = getArticles(categories);
        return getCheapestArticleBasePrice(articles);
    }

    @Override
    public Money getCheapestArticleBasePrice(final ArticleCategory category, final ArticlePaper format)
            throws EntityNotFoundException {
        List<Integer> articles = getArticles(category, format);
        return getCheapestArticleBasePrice(articles);
    }

    /**
     * Returns the style ids stored for the category; SQL errors are logged and give an empty or
     * partial list.
     */
    @Override
    public List<String> getDesignLayout(ArticleCategory articleCategory) {
        List<String> layouts = new ArrayList<String>();
        try {
            Connection con = pool.getConnection();
            try {
                PreparedStatement ps = con.prepareStatement("SELECT id FROM styles "
                        + " WHERE articleCategory = ?");


                ps.setInt(1, articleCategory.getId());
                ResultSet rs = null;

                try {
                    rs = ps.executeQuery();
                    while (rs.next()) {
                        layouts.add(rs.getString("id"));
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }

            } finally {
                try {
                    con.close();
                } catch (SQLException e) {
                    LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
                }
            }
        } catch (SQLException e) {
            LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
        }
        return layouts;
    }

    /**
     * The catalogue is read from the data source on every call; nothing is cached here.
     */
    @Override
    @NotInMain
    public DS_MetaData[] getDesignStylesForArticle(final int article) throws IOException {
        // fetch lookup for articleId + calendar style
        DS_MetaCatalog catalog = DS_MetaCatalog
                .get(vfsArticles, Id.create("cw", "calendar_style_catalog.xml"));

        return catalog.getStylesForArticle(article);

    }

    @Override
    @NotInMain
    public DS_MetaData getDesignStyleMeta(final String styleId) throws IOException {
        // fetch lookup for articleId + calendar style
        DS_MetaCatalog catalog = DS_MetaCatalog
                .get(vfsArticles, Id.create("cw", "calendar_style_catalog.xml"));

        return catalog.getStyleMeta(styleId);

    }

    @Override
    public DS_CalendarV1 getDesignStyleCalendar(String idStyle) throws EntityNotFoundException {
        return getCache().getDesignStyleCalendar(idStyle);
    }

    @Override
    public DesignStyle getDesignStylePhotobook(String idStyle) throws EntityNotFoundException {
        return getCache().getDesignStylePhotobook(idStyle);
    }

    @Override
    public List<Country> getCountries() throws EntityNotFoundException {
        return getCache().getOrderingDetails().getContent().getCountries().getCountries();
    }

    /**
     * Returns the first base price of the fee whose method id, compared as a string, matches the
     * payment method; null when the price list has no fees or no fee matches.
     */
    @Override
    public Money getPaymentPrice(PaymentMethod paymentMethod) throws EntityNotFoundException {
        PricelistResponse pricelistResponse = getCache().getPricelist();
        if (pricelistResponse.getContent().getPaymethodFees() == null) {
            return null;
        }

        List<PaymethodFee> paymethodFees = pricelistResponse.getContent().getPaymethodFees().getPaymethodFee();
        for (PaymethodFee fee : paymethodFees) {
            if (fee.getPayMethodId().equals(String.valueOf(paymentMethod.getId()))) {
                List<Price> prices = fee.getBasePrices().getPrices();

                int price = prices.get(0).getPrice();
                return Money.moneyOf(getCurrency(), price);
            }
        }

        return null;
    }


    @Override
    public Money getShipmentFees(DeliveryType deliveryType, int inputSourceId)
            throws EntityNotFoundException {
        return getShipmentFees(ShipmentMethod.STANDARD_DELIVERY, deliveryType, inputSourceId);
    }

    /**
     * Sums every base price of every fee for the method that matches both delivery type and input
     * source, so two matching prices of 300 and 200 give 500. Null means the price list has no
     * shipment fee section; zero means nothing matched.
     */
    @Override
    public Money getShipmentFees(ShipmentMethod shipmentMethod, DeliveryType deliveryType,
                                 int inputSourceId) throws EntityNotFoundException {
        PricelistResponse pricelistResponse = getCache().getPricelist();
        if (pricelistResponse.getContent().getShipmentMethodFees() == null ||
                pricelistResponse.getContent().getShipmentMethodFees().getShipmentMethodFee() == null) {
            return null;
        }
        Money sum = Money.moneyOf(getCurrency(), 0L);
        List<ShipmentMethodFee> shipmentMethodFees = pricelistResponse.getContent().getShipmentMethodFees().getShipmentMethodFee();
        for (ShipmentMethodFee fee : shipmentMethodFees) {

            // skip fees without prices or shipment method id
            if (fee.getBasePrices() == null || fee.getShipmentMethodId() == null) continue;

            if (fee.getShipmentMethodId().equals("" + shipmentMethod.getId()))

            {
                List<Price> prices = fee.getBasePrices().getPrices();
                for (Price p : prices) {
                    if (p.getDeliveryType() == deliveryType.getId() &&
                            p.getInputSource() == inputSourceId) {
                        int price = p.getPrice();
                        sum = sum.add(Money.moneyOf(getCurrency(), price));
                    }
                }
            }
        }

        return sum;
    }

    /**
     * Returns an empty list at the first missing level and keeps only methods whose id is known to
     * the ShipmentMethod enum; a non-numeric id throws NumberFormatException.
     */
    @Override
    public List<de.brilaro.cewe.xtci.model.ShipmentMethod> getShipmentMethods() throws EntityNotFoundException {
        List<de.brilaro.cewe.xtci.model.ShipmentMethod> methods = new ArrayList<>();

        if (getCache().getOrderingDetails() == null)
            return methods;
        if (getCache().getOrderingDetails().getContent() == null)
            return methods;
        if (getCache().getOrderingDetails().getContent().getShipmentMethods() == null)
            return methods;
        if (getCache().getOrderingDetails().getContent().getShipmentMethods().getMethods() == null)
            return methods;

        for (de.brilaro.cewe.xtci.model.ShipmentMethod method : getCache().getOrderingDetails().getContent()
                .getShipmentMethods().getMethods()) {
            if (method.getId() != null && ShipmentMethod.fromId(Integer.valueOf(method.getId())) != null) {
                methods.add(method);
            }
        }

        return methods;
    }

    /**
     * Throws at the first missing level and returns the name of the first method whose id maps to
     * the requested enum value.
     */
    @Override
    public String getNameForShipmentMethod(ShipmentMethod shipmentMethod) throws EntityNotFoundException {
        if (getCache().getOrderingDetails() == null)
            throw new EntityNotFoundException("No name for ShipmentMethod: " + shipmentMethod);
        if (getCache().getOrderingDetails().getContent() == null)
            throw new EntityNotFoundException("No name for ShipmentMethod: " + shipmentMethod);
        if (getCache().getOrderingDetails().getContent().getShipmentMethods() == null)
            throw new EntityNotFoundException("No name for ShipmentMethod: " + shipmentMethod);
        if (getCache().getOrderingDetails().getContent().getShipmentMethods().getMethods() == null)
            throw new EntityNotFoundException("No name for ShipmentMethod: " + shipmentMethod);


        for (de.brilaro.cewe.xtci.model.ShipmentMethod method : getCache().getOrderingDetails().getContent()
                .getShipmentMethods().getMethods()) {
            if (method.getId() != null && ShipmentMethod.fromId(Integer.valueOf(method.getId())) != null &&
                    ShipmentMethod.fromId(Integer.valueOf(method.getId())) == shipmentMethod) {
                return method.getName();
            }
        }
        throw new EntityNotFoundException("No name for ShipmentMethod: " + shipmentMethod);
    }

    @Override
    public List<ServiceApiResource> getServiceApiResources() throws EntityNotFoundException {
        return getCache().getOrderingDetails().getContent().getServiceApiResources().getServiceApiResources();
    }

    /**
     * Ids are compared as ints; a missing name throws instead of returning null, unlike
     * getCreditCardName.
     */
    @Override
    public String getPaymentName(PaymentMethod payment) throws EntityNotFoundException {
        List<PayMethod> paymethods = getCache().getOrderingDetails().getContent().getPayMethods().getPaymethods();
        for (PayMethod payMethod : paymethods) {
            if (payMethod.getId() == payment.getId()) {
                return payMethod.getName();
            }
        }
        throw new EntityNotFoundException("No name for PaymentMethod: " + payment);
    }

    @Override
    public String getOnlineTransferMethodName(OnlineTransferMethod transfer)
            throws EntityNotFoundException {
        List<de.brilaro.cewe.xtci.model.OnlineTransferMethod> transferMethods = getCache().getOrderingDetails()
                .getContent().getOnlineTransferMethods().getOnlineTransferMethods();
        for (de.brilaro.cewe.xtci.model.OnlineTransferMethod transferMethod : transferMethods) {
            if (transferMethod.getId() == transfer.getId()) {
                return transferMethod.getName();
            }
        }
        throw new EntityNotFoundException("No name for OnlineTransferMethod: " + transfer);
    }


    /**
     * Looks for group 23 in the ordering details, the same group insertArticles always keeps;
     * missing details count as false.
     */
    @Override
    public boolean hasPhotosSofort() {
        try {
            List<Group> groups = getCache().getOrderingDetails().getContent().getGroups().getGroups();
            for (Group group : groups) {
                if (group.getId() == 23) {
                    return true;
                }
            }

            return false;
        } catch (EntityNotFoundException e) {
            return false;
        }

    }

    /**
     * Any failure while reading the service resources is logged and reported as false.
     */
    @Override
    public boolean isSupportedCMP() {
        try {
            List<de.brilaro.cewe.xtci.model.ServiceApiResource> services = getCache().getOrderingDetails().getContent().getServiceApiResources().getServiceApiResources();
            for (de.brilaro.cewe.xtci.model.ServiceApiResource d : services) {
                if (d.getServiceType().equals("myphotos")) {
                    return true;
                }
            }
        } catch (Throwable e) {
            LoggerFactory.getLogger(getClass()).error("cant find: ", e);
        }
        return false;
    }

    /**
     * Returns the id of the international postcard postage addon.
     *
     * @return addon-id for the international postcard postage, or null if it is not available
     */
    @Override
    public Integer getInternationalPostcardPostage() {
        try {
            // A failed lookup of add-on 8616 is treated like its absence and returns null.
            final AddOn addOn = getAddOnById(8616);

            if (addOn == null) {
                return null;
            } else {
                return addOn.getId();
            }
        } catch (EntityNotFoundException enfe) {
            return null;
        }


    }

    @Override
    public boolean hasCategory(ArticleCategory category) {
        return hasArticleCategory(category);
    }

    /**
     * Shares the intersecting cache lookup and reuses category lists already cached.
     */
    public boolean hasArticleCategory(ArticleCategory category) {
        List<Integer> articles = getArticles(true, true, category);
        return !articles.isEmpty();
    }

    @Override
    public boolean hasArticleWithCategories(ArticleCategory... categories) {
        // Queries every given category again and reports whether at least one article carries all
        // of them.
        List<Integer> articles = getArticles(true, false, categories);
        return !articles.isEmpty();
    }

    @Override
    public String getCreditCardName(CreditCard creditCard) throws EntityNotFoundException {
        List<de.brilaro.cewe.xtci.model.CreditCard> ccards = getCache().getOrderingDetails().getContent().getCreditCards().getCreditCards();
        for (de.brilaro.cewe.xtci.model.CreditCard cc : ccards) {
            if (cc.getId() == creditCard.getId()) {
                return cc.getName();
            }
        }

        return null;
    }

    /**
     * Applies the template category rule before counting; getTemplateCountByFilter below counts
     * without it. Under the layout-meta path only the count is computed, not the templates.
     */
    @Override
    public int getTemplateCount(List<Filter> filter) throws EntityNotFoundException {
        RefInt count = new RefInt();
        getTemplates(filter, count, true, null);
        return count.get();
    }

    @Override
    public int getTemplateCountByFilter(List<Filter> filter) throws EntityNotFoundException {
        RefInt count = new RefInt();
        getTemplates(filter, count, false, null);
        return count.get();
    }

    /**
     * Example: filters A=x, OR(B: y, z) and BETWEEN(C, 1, 5) give three joins filter1 to filter3
     * and the clause "( 0=0 AND ( filter1 field and value ) AND ( 0=1 OR filter2 pair OR filter2
     * pair) AND ( filter3 field, value BETWEEN ? AND ? ) )". The leading 0=0 lets every AND follow
     * something, and 0=1 does the same for OR, so no filters match every layout and an OR without
     * values matches none. The outputs become intFilter A, B, B, C, null and strFilter x, y, z, 1,
     * 5.
     */
    void buildSqlStrings(RefInt filterCount, StringBuilder filterSql, StringBuilder where, List<Filter> filter,
                         List<Integer> outIntFilter, List<String> outStringFilter) {
        where.append("( 0=0");
        for (Filter f : filter) {
            filterCount.incrementAndGet();

            where.append(" AND");
            filterSql.append(String.format(" JOIN layouts_filter AS filter%d ON layouts.id=filter%d.idLayout",
                    filterCount.get(), filterCount.get()));

            if (f instanceof FilterOR) {
                where.append(String.format(" ( 0=1"));
                for (String vs : ((FilterOR) f).getValues()) {
                    where.append(String.format(" OR (filter%d.field=? AND filter%d.value=?)", filterCount.get(),
                            filterCount.get()));

                    outIntFilter.add(f.getType().getId());
                    outStringFilter.add(vs);
                }

                where.append(")");
            } else if (f instanceof FilterBetween) {
                where.append(String.format(" ( filter%d.field=? AND (filter%d.value BETWEEN ? AND ?) ) ",
                        filterCount.get(), filterCount.get()));

                // null marks a value without its own field parameter
                outIntFilter.add(f.getType().getId());
                outIntFilter.add(null);
                FilterBetween fb = (FilterBetween) f;
                outStringFilter.add("" + fb.getMin());
                outStringFilter.add("" + fb.getMax());
            } else {
                where.append(String.format(" ( filter%d.field=? AND filter%d.value=? ) ", filterCount.get(),
                        filterCount.get()));

                outIntFilter.add(f.getType().getId());
                outStringFilter.add(f.getValue());
            }
        }
        where.append(")");
    }

    /**
     * Binds parameters in pairs: each non-null int takes a position and its string the next one,
     * while a null int binds only the string. For the example in buildSqlStrings the positions run
     * 1 and 2 for A, 3 to 6 for the two OR pairs, 7 and 8 for C and its minimum, and 9 for the
     * maximum. The caller must close the returned statement.
     */
    public PreparedStatement makeStatement(Connection pool, List<Filter> filter) throws SQLException {
        RefInt filterCount = new RefInt(0);
        List<Integer> intFilter = new ArrayList<>();
        List<String> strFilter = new ArrayList<>();

        StringBuilder filterSql = new StringBuilder();
        StringBuilder where = new StringBuilder();

        buildSqlStrings(filterCount, filterSql, where, filter, intFilter, strFilter);
        String sql = "SELECT layouts.id FROM layouts " + filterSql.toString() + " WHERE " + where.toString();

        sql += " ORDER BY layouts.imageAreas";
        PreparedStatement ps = pool.prepareStatement(sql);


        for (int i = 0, offset = 1; i < intFilter.size(); i++, offset++) {
            if (intFilter.get(i) != null) {
                ps.setInt(offset, intFilter.get(i));
                offset++;
            }
            ps.setString(offset, strFilter.get(i));
        }

        return ps;
    }

    /**
     * Returns an empty list and sets the count when refCount is given; otherwise returns matching
     * layout ids. The meta path turns any failure into EntityNotFoundException, while the SQL path
     * logs SQL errors and returns the ids collected so far.
     */
    protected List<String> getTemplateIds(List<Filter> filter, RefInt refCount, boolean filterTemplateCategories,
                                          LayoutFilterRef layoutFilterRef) throws EntityNotFoundException {
        List<String> layoutIds = new ArrayList<>();
        try {
            final List<Filter> templatedFilter;
            if (filterTemplateCategories) {
                List<Filter> arrayList = new ArrayList<>(filter.size());
                for (Filter f : filter) {
                    // Category filter values are parsed as integer ids, so a non-numeric value
                    // throws NumberFormatException to the caller.
                    if (filterTemplateCategories && f.getType().equals(FilterEnum.ArticleCategory)) {
                        ArticleCategory articleCategory = ArticleCategory.fromId(Integer.parseInt(f.getValue()));
                        if (mTemplateArticleCategories.contains(articleCategory)) {
                            arrayList.add(f);
                        }
                    } else {
                        arrayList.add(f);
                    }
                }
                templatedFilter = arrayList;
            } else {
                templatedFilter = filter;
            }

            if (mUseLayoutMetas) {

                if (layoutFilterRef == null) {
                    // A ref loaded here is used only within this call.
                    layoutFilterRef = loadLayoutFilters();
                }

                try {
                    LayoutMeta[] metas = LayoutMeta.filterByPredicate(getLayouts(layoutFilterRef).getMetas(),
                            LayoutMeta.compileFilters(templatedFilter));
                    if (refCount != null) {
                        refCount.set(metas.length);
                        return new ArrayList<String>();
                    } else {
                        ArrayList<String> retval = new ArrayList<>(metas.length);
                        for (LayoutMeta m : metas) {
                            retval.add(m.getLayoutId());
                        }

                        return retval;
                    }

                } catch (Throwable e) {
                    throw new EntityNotFoundException(e);
                }
            }

            ResultSet rs = null;


            try {
                Connection pool = this.pool.getConnection();
                try {
                    PreparedStatement ps = makeStatement(pool, templatedFilter);
                    rs = ps.executeQuery();
                    while (rs.next()) {
                        if (refCount != null) {
                            refCount.incrementAndGet();
                        } else {
                            String id = rs.getString("id");
                            layoutIds.add(id);
                        }

                    }
                } finally {
                    pool.close();
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }

            return layoutIds;
        } catch (SQLException e) {
            LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
            return layoutIds;
        }
    }

    protected List<Template> getTemplates(List<Filter> filter, RefInt refCount, boolean filterTemplateCategories,
                                          LayoutFilterRef layoutFilterRef) throws EntityNotFoundException {
        // A feature switch picks the data-source query path or the local table path; only the
        // latter honours a given layout ref.
        if (FeaturesResources.USE_WIZ_DB_LAYOUT_FILTER.isActive()) {
            return getTemplates_wiz(filter, refCount, filterTemplateCategories);
        } else {
            return getTemplates_h2(filter, refCount, filterTemplateCategories, layoutFilterRef);
        }
    }

    /**
     * Changes the caller's list: excluded category filters are removed from it in place. Every
     * matching id is loaded through getTemplateById, which loads and releases layout filters once
     * per template, and any query failure surfaces through assertOk.
     */
    private List<Template> getTemplates_wiz(List<Filter> filter, RefInt refCount, boolean filterTemplateCategories)
            throws EntityNotFoundException {
        List<Filter> retval = new ArrayList<>(filter.size());
        for (Filter f : filter) {
            if (filterTemplateCategories && f.getType().equals(FilterEnum.ArticleCategory)) {
                ArticleCategory articleCategory = ArticleCategory.fromId(Integer.parseInt(f.getValue()));
                if (mTemplateArticleCategories.contains(articleCategory)) {
                    retval.add(f);
                }
            } else {
                retval.add(f);
            }
        }

        filter.clear();
        filter.addAll(retval);

        List<Template> layoutIds = new ArrayList<>();

        ((WIZDataSource) vfsArticles.get("cw").get())
                .execute(DataSource.IsolationLevel.Default, tx -> {
                    try {
                        WizDBTransaction stmtTx = tx.getAbstraction(DSWizDB.class).get().getTransaction();

                        // fetch all ids matching the filter
                        for (String id : stmtTx.query(makeWizStatement(stmtTx, filter), entry -> entry.getPrimaryKey())) {
                            layoutIds.add(getTemplateById(id));
                        }
                        return Result.none();
                    } catch (Exception e) {
                        return Result.err(DSErr.auto(e));
                    }
                }).assertOk();

        if (refCount != null) {
            refCount.set(layoutIds.size());
        }

        return layoutIds;
    }

    /**
     * The first filter starts the where clause as equality on its field name; with no filters
     * every row of layouts is selected.
     */
    private WizDBTransaction.Statement makeWizStatement(WizDBTransaction tx, List<Filter> filter) {
        WizDBTransaction.Table statement = tx.select().from("layouts");
        WizDBTransaction.Statement whereStatement = null;
        for (Filter f : filter) {
            if (whereStatement == null) {
                // first filter
                whereStatement = statement.where(f.getType().getName()).is(f.getValue());
            } else {
                if (f instanceof FilterOR) {
                    whereStatement = whereStatement.or(f.getType().getName()).is(f.getValue());
                } else if (f instanceof FilterBetween) {
                    FilterBetween fb = (FilterBetween) f;
                    whereStatement = statement.where(f.getType().getName()).isInRange(fb.getMin(), fb.getMax());
                } else {
                    whereStatement = statement.where(f.getType().getName()).is(f.getValue());
                }
            }
        }

        if (whereStatement == null) {
            return statement.all();
        }
        return whereStatement;
    }

    /**
     * In the meta path ids come from getTemplateIds and are resolved with the same layout ref; in
     * the SQL path each row is resolved on its own. With refCount given, the meta path returns an
     * empty list and the SQL path only counts.
     */
    private List<Template> getTemplates_h2(List<Filter> filter, RefInt refCount, boolean filterTemplateCategories,
                                           LayoutFilterRef layoutFilterRef) throws EntityNotFoundException {
        List<Template> layoutIds = new ArrayList<>();
        try {
            final List<Filter> templatedFilter;
            if (filterTemplateCategories) {
                List<Filter> arrayList = new ArrayList<>(filter.size());
                for (Filter f : filter) {
                    if (filterTemplateCategories && f.getType().equals(FilterEnum.ArticleCategory)) {
                        ArticleCategory articleCategory = ArticleCategory.fromId(Integer.parseInt(f.getValue()));
                        if (mTemplateArticleCategories.contains(articleCategory)) {
                            arrayList.add(f);
                        }
                    } else {
                        arrayList.add(f);
                    }
                }
                templatedFilter = arrayList;
            } else {
                templatedFilter = filter;
            }

            if (mUseLayoutMetas) {

                if (layoutFilterRef == null) {
                    layoutFilterRef = loadLayoutFilters();
                }

                // Applies the category rule a second time on an already filtered list; the outcome
                // is the same because the set is unchanged.
                List<String> templateIds = getTemplateIds(templatedFilter, refCount, filterTemplateCategories,
                        layoutFilterRef);
                ArrayList<Template> rv = new ArrayList<>(templateIds.size());
                for (String id : templateIds) {
                    rv.add(getTemplateById(id, layoutFilterRef));
                }
                return rv;
            } else {
                ResultSet rs = null;


                try {
                    Connection pool = this.pool.getConnection();
                    try {
                        PreparedStatement ps = makeStatement(pool, templatedFilter);
                        rs = ps.executeQuery();
                        while (rs.next()) {
                            if (refCount != null) {
                                refCount.incrementAndGet();
                            } else {
                                String id = rs.getString("id");
                                Template l = getTemplateById(id);
                                layoutIds.add(l);
                            }

                        }
                    } finally {
                        pool.close();
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }

                return layoutIds;
            }
        } catch (SQLException e) {
            LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
            return layoutIds;
        }
    }

    @Override
    public List<Template> getTemplates(List<Filter> filter) throws EntityNotFoundException {
        return getTemplates(filter, null, true, null);
    }

    @Override
    public List<String> getTemplateIds(List<Filter> filter) throws EntityNotFoundException {
        return getTemplateIds(filter, null, true, null);
    }

    @Override
    public List<String> getTemplateIdsByFilter(List<Filter> filter, LayoutFilterRef layoutFilterRef)
            throws EntityNotFoundException {
        return getTemplateIds(filter, null, false, layoutFilterRef);
    }

    @Override
    public List<String> getTemplateIdsByFilter(List<Filter> filter) throws EntityNotFoundException {
        return getTemplateIds(filter, null, false, null);
    }

    @Override
    public List<Template> getTemplates(List<Filter> filter, LayoutFilterRef layoutFilterRef)
            throws EntityNotFoundException {
        return getTemplates(filter, null, true, layoutFilterRef);
    }

    @Override
    public List<Template> getTemplatesByFilter(List<Filter> filter, LayoutFilterRef layoutFilterRef)
            throws EntityNotFoundException {
        return getTemplates(filter, null, false, layoutFilterRef);
    }

    @Override
    public List<Template> getTemplatesByFilter(List<Filter> filter) throws EntityNotFoundException {
        return getTemplatesByFilter(filter, null);
    }

    /**
     * Loads a fresh layout ref for one lookup and releases it in every case. If no layouts load,
     * the null ref makes getLayouts throw IllegalArgumentException.
     */
    @Override
    public Template getTemplateById(String id) throws EntityNotFoundException {
        LayoutFilterRef layoutFilterRef = loadLayoutFilters();
        try {
            return getTemplateById(id, layoutFilterRef);
        } finally {
            if (layoutFilterRef instanceof LayoutRefs.ILayouts) {
                ((LayoutRefs.ILayouts) layoutFilterRef).release();
            }
        }
    }

    @Override
    public Template getTemplateById(String id, LayoutFilterRef layoutFilterRef) throws EntityNotFoundException {
        // Rejects refs not created by this class before looking up the template.
        LayoutRefs.ILayouts layouts = getLayouts(layoutFilterRef);

        try {
            return layouts.getTemplate(id);
        } catch (Exception e) {
            throw new EntityNotFoundException(e);
        }
    }

    private boolean isKnownSubCategory(String value) {
        return sKnownSubCategory.matcher(value).matches();
    }

    @Override
    public List<String> getSubCategories(List<Filter> preFilter) throws EntityNotFoundException {
        return getSubCategories(preFilter, null);
    }

    /**
     * Collects the distinct known sub-categories of all matching templates; the order of the
     * returned list is unspecified because it comes from a HashSet.
     */
    @Override
    public List<String> getSubCategories(List<Filter> preFilter, LayoutFilterRef layoutRef)
            throws EntityNotFoundException {

        Set<String> set = new HashSet<>();
        for (Template t : getTemplates(preFilter, null, true, layoutRef)) {
            for (InnerElementString i : t.getFilter().getSubCategories()) {
                if (isKnownSubCategory(i.getValue())) {
                    set.add(i.getValue());
                }
            }
        }

        List<String> subCategoryEntryList = new ArrayList<>(set);

        return subCategoryEntryList;
    }

    /**
     * Builds a sorted, duplicate-free list of the first ImageAreas value of each matching layout.
     * Example: with 1, 3 and 5 stored, value 4 gives binarySearch minus 3, so it is inserted at
     * index 2; value 3 is found at index 1 and skipped.
     */
    @Override
    public List<Integer> getLayoutPhotosPerPageCombinations(List<Filter> preFilter, LayoutFilterRef layoutRef)
            throws EntityNotFoundException {
        if (layoutRef == null) {
            layoutRef = loadLayoutFilters();
        }
        LayoutRefs.ILayouts layouts = getLayouts(layoutRef);


        List<Integer> retval = new ArrayList<>(64);
        try {
            LayoutMeta[] filteredLayouts = LayoutMeta.filterByPredicate(layouts.getMetas(),
                    LayoutMeta.compileFilters(preFilter));

            for (LayoutMeta meta : filteredLayouts) {

                String[] vals = meta.getMetas(FilterEnum.ImageAreas);
                if (vals != null && vals.length > 0) {
                    int ppp = LayoutMeta.parseInteger(vals[0]);
                    // keep the list sorted and free of duplicates; a negative result is the insertion point
                    int pos = Collections.binarySearch(retval, ppp);
                    if (pos < 0) {
                        retval.add(-pos - 1, ppp);
                    }
                }
            }

            return retval;
        } catch (InterruptedException e) {
            throw new EntityNotFoundException(e);
        }
    }

    @Override
    public List<Integer> getLayoutPhotosPerPageCombinations(List<Filter> preFilter)
            throws EntityNotFoundException {
        return getLayoutPhotosPerPageCombinations(preFilter, null);
    }

    /**
     * Only the first matching row is used; with no row the read fails, is logged, and null is
     * returned.
     */
    @Override
    public Article getArticle(ArticleCategory category, ArticleCover cover, ArticlePaper paper)
            throws EntityNotFoundException {
        Article article = null;
        try {
            Connection con = pool.getConnection();
            try {
                PreparedStatement psSelect = con.prepareStatement(
                        "SELECT xtci_blobs_article.id FROM article_categories "
                                + " JOIN xtci_blobs_article ON article_categories.articleId = xtci_blobs_article.id"
                                + " JOIN article_covers ON article_covers.id = article_categories.articleId "
                                + " JOIN article_papers ON article_papers.id = article_categories.articleId "
                                + " WHERE article_categories.categoryId=? AND article_covers.type=? AND article_papers.type = ?");

                psSelect.setInt(1, category.getId());
                psSelect.setString(2, cover.getName());
                psSelect.setString(3, paper.name());
                ResultSet rs = null;
                try {
                    rs = psSelect.executeQuery();
                    rs.next();
                    article = getArticleById(rs.getInt("id"));

                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            } finally {
                try {
                    con.close();
                } catch (SQLException e) {
                    LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
                }
            }
        } catch (SQLException e) {
            LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
        }
        return article;
    }

    /**
     * A page step of zero or less throws rather than choosing an add-on category.
     */
    @Override
    public AddonCategory getAdditionalPagesAddonCategory(int articleId) throws EntityNotFoundException {
        int pageStep = getArticleById(articleId).getPageStep();
        if (pageStep <= 0) {
            Log.e(getClass(), "pageStep not set for article " + articleId);
            throw new EntityNotFoundException("pageStep not set for article " + articleId);
        } else {
            return AddonCategory.getAddonPagesForPageStep(pageStep);
        }

    }

    /**
     * Only refs created by this implementation can be used, because the cast needs the ILayouts
     * type.
     */
    LayoutRefs.ILayouts getLayouts(LayoutFilterRef layoutFilterRef) {
        if (!(layoutFilterRef instanceof LayoutRefs.ILayouts)) {
            throw new IllegalArgumentException("given LayoutFilterRef not created by this implementation");
        }
        return (LayoutRefs.ILayouts) layoutFilterRef;
    }

    /**
     * Runs under the mLoadedLayouts lock, so concurrent loads and setLayouts calls are serialised.
     * A null array is turned into one null name before loading. The delegate gets addRef before
     * release is called on the loaded layouts, and the caller releases the returned ref when done,
     * as getTemplateById does.
     */
    @Override
    public LayoutFilterRef loadLayoutFilters(String... layoutNames) {
        synchronized (mLoadedLayouts) {
            if (layoutNames == null) {
                layoutNames = new String[]{null};
            }
            LayoutRefs.ILayouts loadLayouts = mLoadedLayouts.loadLayouts(layoutNames);
            if (loadLayouts == null) {
                return null;
            }
            LayoutRefs.LayoutsDelegate layoutsDelegate = new LayoutRefs.LayoutsDelegate(loadLayouts);
            layoutsDelegate.addRef();

            loadLayouts.release();

            return layoutsDelegate;
        }
    }

    @Override
    public LayoutFilterRef loadLayoutFilters() {
        return loadLayoutFilters((String[]) null);
    }

    @Override
    public void setLayouts(String tag, LayoutRefs.ILayouts layouts) {
        mLoadedLayouts.setLayouts(tag, layouts);
    }

    /**
     * Stores the update parameters as a blob: scalar values as attributes and the lists as element
     * lists of ids. The typed enum lists carry no serializer annotation, so after unmarshalling
     * they are null and each getter rebuilds its list once from the stored ids.
     */
    @Root(name = ID_PARAMS)
    public static class XtciParameters {

        @Attribute
        private boolean pricesIncludesVAT;
        @Attribute
        private double VATShare;
        @Attribute
        private int keyaccount;
        @Attribute
        private String serverUrl;

        /**
         * Filled directly by the full constructor; after unmarshalling they stay null until the
         * matching getter builds them.
         */
        private transient List<DiscountType> tdiscountTypes;

        private transient List<TransferModel> ttransferModels;

        private transient List<ShippingGroup> tshippingGroups;

        private transient List<DeliveryType> tdeliveryTypes;

        @Attribute
        private int inputSource;

        private transient List<String> tdeactivatedArticles;

        @ElementList(entry = "discountType")
        private List<InnerElementString> discountTypes;
        @ElementList(entry = "transferModel")
        private List<InnerElementInt> transferModels;
        @ElementList(entry = "shippingGroup")
        private List<InnerElementInt> shippingGroups;
        @ElementList(entry = "deliveryType")
        private List<InnerElementInt> deliveryTypes;
        @ElementList(entry = "deactivatedArticles")
        private List<InnerElementString> deactivatedArticles;

        public XtciParameters(boolean pricesIncludesVAT, double VATShare, int keyaccount, String serverUrl,
                              List<DiscountType> discountTypes, List<TransferModel> transferModels, List<ShippingGroup> shippingGroups,
                              List<DeliveryType> deliveryTypes, InputSource inputSource, List<String> deactivatedArticles) {
            super();
            this.pricesIncludesVAT = pricesIncludesVAT;
            this.VATShare = VATShare;
            this.keyaccount = keyaccount;
            this.serverUrl = serverUrl;
            this.tdiscountTypes = discountTypes;
            this.ttransferModels = transferModels;
            this.tshippingGroups = shippingGroups;
            this.tdeliveryTypes = deliveryTypes;
            // Only the id is stored; getInputSource maps it back through InputSource.fromId.
            this.inputSource = inputSource.getId();
            this.tdeactivatedArticles = deactivatedArticles;



            // The id lists are built from the same arguments as the typed lists, so both views
            // agree when an object is marshalled.
            this.discountTypes = new ArrayList<>();
            for (DiscountType dt : discountTypes) {
                this.discountTypes.add(new InnerElementString(dt.getId()));
            }

            this.transferModels = new ArrayList<>();
            for (TransferModel dt : transferModels) {
                this.transferModels.add(new InnerElementInt(dt.getId()));
            }

            this.shippingGroups = new ArrayList<>();
            for (ShippingGroup dt : shippingGroups) {
                this.shippingGroups.add(new InnerElementInt(dt.getId()));
            }

            this.deliveryTypes = new ArrayList<>();
            for (DeliveryType dt : deliveryTypes) {
                this.deliveryTypes.add(new InnerElementInt(dt.getId()));
            }

            this.deactivatedArticles = new ArrayList<>();
            for (String dt : deactivatedArticles) {
                this.deactivatedArticles.add(new InnerElementString(dt));
            }
        }

        @SuppressWarnings("unused")
        public XtciParameters() {
            super();
        }


        public boolean isPricesIncludesVAT() {
            return pricesIncludesVAT;
        }

        public double getVATShare() {
            return VATShare;
        }

        public InputSource getInputSource() {
            return InputSource.fromId(inputSource);
        }

        /**
         * Builds the enum list from the stored ids on first call and returns the same list on
         * later calls.
         */
        public List<DiscountType> getDiscountTypes() {
            if (tdiscountTypes == null) {
                tdiscountTypes = new ArrayList<>();
                for (InnerElementString iestr : discountTypes) {
                    tdiscountTypes.add(DiscountType.fromId(iestr.getValue()));
                }
            }

            return tdiscountTypes;
        }

        public List<TransferModel> getTransferModels() {
            if (ttransferModels == null) {
                ttransferModels = new ArrayList<>();
                for (InnerElementInt iestr : transferModels) {
                    ttransferModels.add(TransferModel.fromId(iestr.getValue()));
                }
            }

            return ttransferModels;
        }

        public List<ShippingGroup> getShippingGroups() {
            if (tshippingGroups == null) {
                tshippingGroups = new ArrayList<>();
                for (InnerElementInt iestr : shippingGroups) {
                    tshippingGroups.add(ShippingGroup.fromId(iestr.getValue()));
                }
            }

            return tshippingGroups;
        }

        public List<DeliveryType> getDeliveryTypes() {
            if (tdeliveryTypes == null) {
                tdeliveryTypes = new ArrayList<>();
                for (InnerElementInt iestr : deliveryTypes) {
                    tdeliveryTypes.add(DeliveryType.fromId(iestr.getValue()));
                }
            }

            return tdeliveryTypes;
        }

        /**
         * Returns the stored strings themselves; getBlockedArticles hands this list out to
         * callers.
         */
        public List<String> getDeactivatedArticles() {
            if (tdeactivatedArticles == null) {
                tdeactivatedArticles = new ArrayList<>();
                for (InnerElementString iestr : deactivatedArticles) {
                    tdeactivatedArticles.add(iestr.getValue());
                }
            }

            return tdeactivatedArticles;
        }

        public int getKeyaccount() {
            return keyaccount;
        }

        public String getServerUrl() {
            return serverUrl;
        }
    }

    /**
     * Snapshot of one update: every public accessor is synchronized on the instance and loaded
     * entries are never evicted, so the cache lives until update replaces the provider's field.
     * Entity lookups resolve a table row to a blob path and unmarshal the blob from the "cw" data
     * source.
     */
    static class EntityCache {
        private OrderingDetailsResponse orderDetails;
        private PricelistResponse pricelist;
        private XtciParameters parameters;
        private ConnectionPool pool;
        private Map<Integer, Article> articles;
        private Map<Integer, AddOn> addons;
        private Map<Integer, Transfer> transfers;
        /**
         * Maps type strings from production_definitions to article ids once each has been queried.
         */
        private Map<String, Integer> otxtType2ArticleId;
        private Map<Integer, List<AddonCategory>> art2addonCategories;
        private Map<Integer, List<ArticleCategory>> art2categories;
        /**
         * Holds one id list per queried category; getArticles reuses or replaces these lists
         * depending on its second flag.
         */
        private Map<ArticleCategory, List<Integer>> category2articles;
        private Map<String, Template> templates;
        private Map<String, DesignStyle> stylesPB;
        private Map<String, DS_CalendarV1> stylesCal;
        private DataSourcePool vfsArticles;

        private String keyaccountName;

        public EntityCache(ConnectionPool pool, DataSourcePool vfsArticles) {
            this.pool = pool;
            articles = new HashMap<>();
            addons = new HashMap<>();
            transfers = new HashMap<>();
            otxtType2ArticleId = new HashMap<>();
            art2addonCategories = new HashMap<>();
            art2categories = new HashMap<>();
            category2articles = new HashMap<>();
            templates = new HashMap<>();
            stylesPB = new HashMap<>();
            stylesCal = new HashMap<>();
            this.vfsArticles = vfsArticles;
        }


        /**
         * The single field holds only the first name read, whichever account id later calls pass.
         * The id is an int, so concatenating it into the SQL text adds only digits. A missing row
         * makes getString fail, which is reported as EntityNotFoundException.
         */
        public synchronized String getKeyaccountName(int keyaccount) throws EntityNotFoundException {
            if (keyaccountName != null) {
                return keyaccountName;
            }
            try {
                Connection pool = this.pool.getConnection();
                try {
                    ResultSet rs = pool.createStatement().executeQuery(
                            "select name from keyaccount_data where keyaccount=" + keyaccount);
                    try {
                        rs.next();
                        keyaccountName = rs.getString(1);
                        return keyaccountName;
                    } finally {
                        rs.close();
                    }
                } finally {
                    pool.close();
                }
            } catch (Exception e) {
                throw new EntityNotFoundException("keyaccount:" + keyaccount, e);
            }
        }

        /**
         * Not cached; every call queries the properties table and returns the first matching
         * value.
         */
        public synchronized String getPropertyValue(String key) throws EntityNotFoundException {
            try {
                Connection pool = this.pool.getConnection();
                try {
                    PreparedStatement ps = pool.prepareStatement("SELECT value FROM properties WHERE key=?");
                    ps.setString(1, key);
                    ResultSet rs = ps.executeQuery();
                    try {
                        List<String> retval = new ArrayList<>(2);

                        if (rs.next()) {
                            return rs.getString(1);
                        }

                        throw new EntityNotFoundException("no such property " + key);
                    } finally {
                        rs.close();
                    }
                } finally {
                    pool.close();
                }
            } catch (EntityNotFoundException e) {
                throw e;
            } catch (Exception e) {
                throw new EntityNotFoundException(e);
            }


        }

        /**
         * A failed read is not cached, so the next call tries again.
         */
        public synchronized Article getArticle(int articleId) throws EntityNotFoundException {
            Article a = articles.get(articleId);
            if (a == null) {
                try {
                    a = readArticle(articleId);
                    articles.put(articleId, a);
                } catch (Exception e) {
                    throw new EntityNotFoundException("entity with id not found: " + articleId, e);
                }
            }
            return a;
        }

        /**
         * Example: Calendar with articles 1, 2 and 3 and Card with 2, 3 and 4 give 2 and 3, in the
         * first category's order. The first flag does not change the result; the second decides
         * whether cached category lists are reused or queried again. Categories without rows cache
         * an empty list, and an empty category argument returns null.
         */
        public synchronized List<Integer> getArticles(boolean matchAllCategories, boolean fetchCategoriesIfNecessary, ArticleCategory... categories) {
            List<ArticleCategory> filteredCategories;
            if (fetchCategoriesIfNecessary) {
                // only query categories which are not cached yet
                filteredCategories = de.brilaro.core.collections.Collections.filter(Arrays.asList(categories),
                        ac -> !category2articles.containsKey(ac));
            } else {
                filteredCategories = Arrays.asList(categories);
            }
            if (!filteredCategories.isEmpty()) {

                Connection connection = null;
                try {
                    connection = pool.getConnection();
                    PreparedStatement ps = connection.prepareStatement(
                            "SELECT article_categories.articleId FROM article_categories "
                                    + " JOIN xtci_blobs_article ON article_categories.articleId = xtci_blobs_article.id"
                                    + " WHERE article_categories.categoryId=?");

                    // One prepared statement is reused for all categories, with only the category
                    // id rebound each time.
                    for (ArticleCategory category : filteredCategories) {
                        ps.setInt(1, category.getId());
                        ResultSet rs = ps.executeQuery();
                        try {
                            List<Integer> list = new ArrayList<Integer>();


                            while (rs.next()) {
                                int articleId = rs.getInt("articleId");
                                list.add(articleId);
                            }

                            category2articles.put(category, list);
                        } finally {
                            rs.close();
                        }
                    }


                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    if (connection != null) {
                        try {
                            connection.close();
                        } catch (SQLException e) {
                            LoggerFactory.getLogger(getClass()).error("Could not close connection!", e);
                        }
                    }
                }
            }

            List<Integer> rv = null;
            for (ArticleCategory c : categories) {
                if (rv == null) {
                    // the articles of the first category are intersected with those of the following ones
                    rv = new ArrayList<>(category2articles.get(c));
                } else {
                    rv.retainAll(category2articles.get(c));
                }
            }
            return rv;

        }

        public synchronized Transfer getTransfer(int transferId) throws EntityNotFoundException {
            Transfer a = transfers.get(transferId);
            if (a == null) {
                try {
                    a = readTransfer(transferId);
                    transfers.put(transferId, a);
                } catch (Exception e) {
                    throw new EntityNotFoundException("entity with id not found: " + transferId, e);
                }
            }
            return a;
        }

        /**
         * Cached lists are unmodifiable, so callers cannot change the shared copy. An id the enum
         * cannot resolve throws and caches nothing.
         */
        public synchronized List<ArticleCategory> getArticleCategories(int articleId) throws SQLException {
            List<ArticleCategory> retval = art2categories.get(articleId);
            if (retval != null) {
                return retval;
            }
            Connection pool = this.pool.getConnection();
            try {
                PreparedStatement ps = pool
                        .prepareStatement("SELECT categoryId FROM article_categories WHERE articleId=?");
                ps.setInt(1, articleId);
                ResultSet rs = ps.executeQuery();
                try {
                    List<ArticleCategory> list = new ArrayList<>(2);

                    while (rs.next()) {
                        int intId = rs.getInt(1);
                        ArticleCategory id = ArticleCategory.fromId(intId);
                        if (id == null) {
                            throw new RuntimeException("db contains category which cannot be resolved by enum " + intId);
                        }

                        list.add(id);
                    }

                    retval = Collections.unmodifiableList(list);
                    art2categories.put(articleId, retval);

                    return retval;
                } finally {
                    rs.close();
                }
            } finally {
                pool.close();
            }
        }

        /**
         * Queries addon_categories by the given id; a connection is taken from the pool even when
         * the cached list is returned.
         */
        public synchronized List<AddonCategory> getAddonCategories(int articleId) throws SQLException {
         
        	Connection pool = this.pool.getConnection();
            try {  
            	List<AddonCategory> retval = art2addonCategories.get(articleId);
                if (retval != null) {
                    return retval;
                }
            	PreparedStatement ps = pool.prepareStatement("SELECT name FROM addon_categories WHERE id=?");
                ps.setInt(1, articleId);
                ResultSet rs = ps.executeQuery();
                try {
                    List<AddonCategory> list = new ArrayList<>(2);

                    while (rs.next()) {
                        String name = rs.getString(1);
                        AddonCategory id = AddonCategory.fromStringId(name);
                        if (id == null) {
                            throw new RuntimeException(
                                    "db contains category which cannot be resolved by enum " + name);
                        }

                        list.add(id);
                    }

                    retval = Collections.unmodifiableList(list);
                    art2addonCategories.put(articleId, retval);

                    return retval;
                } finally {
                    rs.close();
                }
            } finally {
                pool.close();
            }
        }

        /**
         * A type without a row fails when the value is read after next() returns false, and that
         * SQLException reaches the caller.
         */
        public synchronized int getArticleIdByType(String otxtType) throws SQLException {
            Connection pool = this.pool.getConnection();
            try {
                Integer retval = otxtType2ArticleId.get(otxtType);
                if (retval != null) {
                    return retval;
                }
                PreparedStatement ps = pool
                        .prepareStatement("SELECT articleId FROM production_definitions WHERE typeId=?");
                ps.setString(1, otxtType);
                ResultSet rs = ps.executeQuery();
                try {
                    rs.next();
                    retval = rs.getInt(1);
                    otxtType2ArticleId.put(otxtType, retval);

                    return retval;
                } finally {
                    rs.close();
                }
            } finally {
                pool.close();
            }
        }

        public synchronized Template getTemplate(String layoutId) throws EntityNotFoundException {
            Template t = templates.get(layoutId);
            if (t == null) {
                try {
                    t = readTemplate(layoutId);
                    templates.put(layoutId, t);
                } catch (Exception e) {
                    throw new EntityNotFoundException("entity with id not found: " + layoutId, e);
                }
            }
            return t;
        }

        public synchronized DesignStyle getDesignStylePhotobook(String styleId) throws EntityNotFoundException {
            DesignStyle t = stylesPB.get(styleId);
            if (t == null) {
                try {
                    t = readStylePB(styleId);
                    stylesPB.put(styleId, t);
                } catch (Exception e) {
                    throw new EntityNotFoundException("entity with id not found: " + styleId, e);
                }
            }
            return t;
        }

        public synchronized DS_CalendarV1 getDesignStyleCalendar(String styleId) throws EntityNotFoundException {
            DS_CalendarV1 t = stylesCal.get(styleId);
            if (t == null) {
                try {
                    t = readStyleCal(styleId);
                    stylesCal.put(styleId, t);
                } catch (Exception e) {
                    throw new EntityNotFoundException("entity with id not found: " + styleId, e);
                }
            }
            return t;
        }

        /**
         * For a stored value such as "/cw/xtci_blobs_article/42", the first character is dropped
         * and the rest split into cw, xtci_blobs_article and 42. Column labels are matched without
         * regard to case in JDBC, so "xmlData" reads the selected xmldata column.
         */
        private Article readArticle(int articleId) throws SQLException, IOException {
            Connection pool = this.pool.getConnection();
            try {
                PreparedStatement ps = pool
                        .prepareStatement("SELECT xmldata FROM xtci_blobs_article WHERE id=?");
                ps.setInt(1, articleId);
                ResultSet rs = ps.executeQuery();
                try {
                    // Only this reader checks for a missing row itself; the other readers let the
                    // column read fail instead.
                    if (!rs.next()) {
                        throw new SQLException("no result for id " + articleId + ": " + ps);
                    }

                    String xmlPath = rs.getString("xmlData");
                    xmlPath = xmlPath.substring(1);
                    Path p = Path.create(xmlPath.split("/"));
                    final Result<Article, DSErr> r = DS.read(vfsArticles.getDataSource("cw").get(), p,
                            in -> Result.ok(ImplUtil.unmarshall(in, Article.class)));

                    if (!r.isOk()) {
                        throw new IOException(r.getErr().asException());
                    }

                    return r.get();
                } finally {
                    rs.close();
                }
            } finally {
                pool.close();
            }
        }

        private Transfer readTransfer(int transferId) throws SQLException, IOException {
            Connection pool = this.pool.getConnection();
            try {
                PreparedStatement ps = pool
                        .prepareStatement("SELECT xmldata FROM xtci_blobs_transfer WHERE id=?");
                ps.setInt(1, transferId);
                ResultSet rs = ps.executeQuery();
                try {
                    rs.next();
                    String xmlPath = rs.getString("xmlData");
                    xmlPath = xmlPath.substring(1);
                    Path p = Path.create(xmlPath.split("/"));

                    final Result<Transfer, DSErr> r = DS.read(vfsArticles.getDataSource("cw").get(), p,
                            in -> Result.ok(ImplUtil.unmarshall(in, Transfer.class)));

                    if (!r.isOk()) {
                        throw new IOException(r.getErr().asException());
                    }

                    return r.get();
                } finally {
                    rs.close();
                }
            } finally {
                pool.close();
            }
        }

        /**
         * Layouts are read straight from the data source by id without a table lookup.
         */
        private Template readTemplate(String layoutId) throws SQLException, IOException {
            final Result<Template, DSErr> r = DS.read(vfsArticles.getDataSource("cw").get(), Path.create("cw", "layouts", layoutId),
                    in -> Result.ok(ImplUtil.unmarshall(in, Template.class)));

            if (!r.isOk()) {
                throw new IOException(r.getErr().asException());
            }

            return r.get();
        }

        /**
         * Both style readers share this query; which type is unmarshalled depends on the caller.
         */
        private PreparedStatement createReadStyle(Connection pool) throws SQLException {
            return pool
                    .prepareStatement("SELECT xmldata FROM styles WHERE id=?");
        }

        private DesignStyle readStylePB(String styleId) throws SQLException, IOException {
            Connection pool = this.pool.getConnection();
            try {
                PreparedStatement ps = createReadStyle(pool);
                ps.setString(1, styleId);
                ResultSet rs = ps.executeQuery();
                try {
                    rs.next();
                    String xmlPath = rs.getString("xmlData");
                    xmlPath = xmlPath.substring(1);
                    Path p = Path.create(xmlPath.split("/"));

                    final Result<DesignStyle, DSErr> r = DS.read(vfsArticles.getDataSource("cw").get(), p,
                            in -> Result.ok(ImplUtil.unmarshall(in, DesignStyle.class)));

                    if (!r.isOk()) {
                        throw new IOException(r.getErr().asException());
                    }

                    return r.get();
                } finally {
                    rs.close();
                }
            } finally {
                pool.close();
            }
        }

        private DS_CalendarV1 readStyleCal(String styleId) throws SQLException, IOException {
            Connection pool = this.pool.getConnection();
            try {
                PreparedStatement ps = createReadStyle(pool);
                ps.setString(1, styleId);
                ResultSet rs = ps.executeQuery();
                try {
                    rs.next();

                    String xmlPath = rs.getString("xmlData");
                    xmlPath = xmlPath.substring(1);
                    Path p = Path.create(xmlPath.split("/"));

                    final Result<DS_CalendarV1, DSErr> r = DS.read(vfsArticles.getDataSource("cw").get(), p,
                            in -> Result.ok(ImplUtil.unmarshall(in, DS_CalendarV1.class)));

                    if (!r.isOk()) {
                        throw new IOException(r.getErr().asException());
                    }

                    return r.get();
                } finally {
                    rs.close();
                }
            } finally {
                pool.close();
            }
        }

        private void destroy() throws SQLException {

        }

        /**
         * A failed read is not cached, so later calls retry it.
         */
        public synchronized AddOn getAddOn(int addOnId) throws EntityNotFoundException {
            AddOn a = addons.get(addOnId);
            if (a == null) {
                try {
                    a = readAddon(addOnId);
                    addons.put(addOnId, a);
                } catch (Exception e) {
                    throw new EntityNotFoundException("not found " + addOnId, e);
                }
            }
            return a;
        }

        private AddOn readAddon(int entityId) throws SQLException, IOException {
            Connection pool = this.pool.getConnection();
            try {
                PreparedStatement ps = pool
                        .prepareStatement("SELECT xmldata FROM xtci_blobs_addon WHERE id=?");
                ps.setInt(1, entityId);
                ResultSet rs = ps.executeQuery();
                try {
                    rs.next();
                    String xmlPath = rs.getString("xmlData");
                    xmlPath = xmlPath.substring(1);
                    Path p = Path.create(xmlPath.split("/"));

                    final Result<AddOn, DSErr> r = DS.read(vfsArticles.getDataSource("cw").get(), p,
                            in -> Result.ok(ImplUtil.unmarshall(in, AddOn.class)));

                    if (!r.isOk()) {
                        throw new IOException(r.getErr().asException());
                    }

                    return r.get();
                } finally {
                    rs.close();
                }
            } finally {
                pool.close();
            }
        }

        /**
         * Loaded once per cache; every later call returns the same object until update replaces
         * the cache.
         */
        public synchronized OrderingDetailsResponse getOrderingDetails() throws EntityNotFoundException {
            if (orderDetails == null) {
                try {
                    orderDetails = readOrderdetails();
                } catch (Exception e) {
                    throw new EntityNotFoundException(e);
                }
            }
            return orderDetails;
        }

        private OrderingDetailsResponse readOrderdetails() throws SQLException, IOException {
            Connection pool = this.pool.getConnection();
            try {
                PreparedStatement ps = createBlobQuery(pool);
                ps.setString(1, ID_ORDERDETAILS);
                ResultSet rs = ps.executeQuery();
                try {
                    rs.next();
                    String xmlPath = rs.getString("xmlData");
                    xmlPath = xmlPath.substring(1);
                    Path p = Path.create(xmlPath.split("/"));

                    final Result<OrderingDetailsResponse, DSErr> r = DS.read(vfsArticles.getDataSource("cw").get(), p,
                            in -> Result.ok(ImplUtil.unmarshall(in, OrderingDetailsResponse.class)));

                    if (!r.isOk()) {
                        throw new IOException(r.getErr().asException());
                    }

                    return r.get();
                } finally {
                    rs.close();
                }
            } finally {
                pool.close();
            }
        }

        /**
         * Loaded once per cache; the payment and shipment fee lookups read it.
         */
        public synchronized PricelistResponse getPricelist() throws EntityNotFoundException {
            if (pricelist == null) {
                try {
                    pricelist = readPricelist();
                } catch (Exception e) {
                    throw new EntityNotFoundException(e);
                }
            }
            return pricelist;
        }

        private PricelistResponse readPricelist() throws SQLException, IOException {
            Connection pool = this.pool.getConnection();
            try {
                PreparedStatement ps = createBlobQuery(pool);
                ps.setString(1, ID_PRICELIST);
                ResultSet rs = ps.executeQuery();
                try {
                    rs.next();
                    String xmlPath = rs.getString("xmlData");
                    xmlPath = xmlPath.substring(1);
                    Path p = Path.create(xmlPath.split("/"));

                    final Result<PricelistResponse, DSErr> r = DS.read(vfsArticles.getDataSource("cw").get(), p,
                            in -> Result.ok(ImplUtil.unmarshall(in, PricelistResponse.class)));

                    if (!r.isOk()) {
                        throw new IOException(r.getErr().asException());
                    }

                    return r.get();
                } finally {
                    rs.close();
                }
            } finally {
                pool.close();
            }
        }

        /**
         * Loaded once per cache; most scalar getters of the provider read their values from here.
         */
        public synchronized XtciParameters getXtciParameters() throws EntityNotFoundException {
            if (parameters == null) {
                try {
                    parameters = readXtciParameters();
                } catch (Exception e) {
                    throw new EntityNotFoundException(e);
                }
            }
            return parameters;
        }

        /**
         * All three response readers share this query and differ only in the name they bind.
         */
        private PreparedStatement createBlobQuery(Connection pool) throws SQLException {
            return pool.prepareStatement("SELECT xmldata FROM xtci_blobs_responses WHERE name=?");
        }

        private XtciParameters readXtciParameters() throws SQLException, IOException {
            Connection pool = this.pool.getConnection();
            try {
                PreparedStatement ps = createBlobQuery(pool);
                ps.setString(1, ID_PARAMS);
                ResultSet rs = ps.executeQuery();
                try {
                    // Without a stored row this fails with IOException, which getXtciParameters
                    // reports as EntityNotFoundException, so reads before a completed update fail
                    // this way.
                    if (!rs.next()) {
                        throw new IOException("no result available");
                    }

                    String xmlPath = rs.getString("xmlData");
                    xmlPath = xmlPath.substring(1);
                    Path p = Path.create(xmlPath.split("/"));

                    final Result<XtciParameters, DSErr> r = DS.read(vfsArticles.getDataSource("cw").get(), p,
                            in -> Result.ok(ImplUtil.unmarshall(in, XtciParameters.class)));

                    if (!r.isOk()) {
                        throw new IOException(r.getErr().asException());
                    }

                    return r.get();
                } finally {
                    rs.close();
                }
            } finally {
                pool.close();
            }
        }
    }

}
