/*
 * Describes the design element server as a data source: its id, the client settings and the
 * declared capabilities. execute builds a new DataSourceOnlineAssetsTransaction for each call,
 * passing this source and the client, and ignores the isolation level. getApiURL reads the
 * server's base url from a system property.
 */
package de.brilaro.ds.onlineassets;

import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTCategory;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTTags;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * The design elements of the design element server as a data source; each transaction talks to
 * the server through {@link DataSourceOnlineAssetsTransaction}.
 */
public class DataSourceOnlineAssets implements DataSource {
    /**
     * The value getId returns.
     */
    public static final String ID = "onlineassets";
    /**
     * The system property that names the design element server the app uses by default (unless the
     * configuration names one, see {@link CWClient#getAlternateApiLink()}).
     */
    public static final String PROPERTY_API_URL = "dlp.server.url";
    public static final String DEFAULT_API_URL = "http://localhost:8766/dlp/api/";

    private final CWClient mClient;
    /**
     * Built once for each data source instance. The category and tags projections are optional, so
     * an entry may lack them.
     */
    private final Capabilities mCapabilities = Capabilities.CapabilitiesBuilder.declare()
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
            .addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None))
            .addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Default))
            .addAbstraction(Capabilities.Cap.guaranteed(DSQuery.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSImageThumbnails.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSRemote.class))
            .addProjection(Capabilities.Cap.guaranteed(DTId.class))
            .addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
            .addProjection(Capabilities.Cap.guaranteed(DTDisplayName.class))
            .addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
            .addProjection(Capabilities.Cap.guaranteed(DTLastMod.class))
            .addProjection(Capabilities.Cap.optional(DTCategory.class))
            .addProjection(Capabilities.Cap.optional(DTTags.class))
            .create();

    public DataSourceOnlineAssets(CWClient client) {
        mClient = client;
    }

    /**
     * @return the base url of the design element server, that of the system property
     * {@value #PROPERTY_API_URL} (default {@value #DEFAULT_API_URL})
     */
    public static Result<String, DSErr> getApiURL() {
        // The default is used when the property is unset. This method does not look at the
        // client's alternate link.
        String url = System.getProperty(PROPERTY_API_URL, DEFAULT_API_URL);
        return Result.ok(url.endsWith("/") ? url : url + "/");
    }

    public CWClient getClient() {
        return mClient;
    }

    /**
     * Returns the same object on every call.
     */
    public Capabilities getCapabilities() {
        return mCapabilities;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> function) {
        // The isolation level is not passed on; each call gets a fresh transaction bound to this
        // source and its client.
        return function.apply(new DataSourceOnlineAssetsTransaction(this, mClient));
    }
}
