/*
 * Answers queries over the imported objects held by DataSourceIntentContent and reads their bytes
 * from the data source each one came from. withEntries understands two query shapes: children of
 * the root (empty parent id) lists every imported object, and a filter by id picks the objects
 * whose DTId equals that id. read picks the media store when the id's data source id matches the
 * media store's id and the unix file system otherwise. It then delegates to that source's own
 * DSIdRead inside a transaction of isolation None. Beyond its three references and a fixed
 * capability set, the transaction keeps no state.
 */
package de.brilaro.android.core.app2.intent.ds;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import de.brilaro.ds.mediastore.DataSourceMediaStore;

import std.ExceptionalFunction;
import std.Function;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.implementations.VFSUnix;

/**
 * The abstractions of {@link DataSourceIntentContent}: its root lists the imported objects; their
 * content is read from the data source they came from (the file system or the media store).
 */
class DataSourceIntentContentTransaction implements DataSourceTransaction, DSQuery, DSIdRead {
    private final DataSourceIntentContent mDataSource;
    private final VFSUnix mDsUnix;
    private final DataSourceMediaStore mDsMediaStore;
    /**
     * The declared capabilities match what this class handles: the two query masters tried in
     * withEntries, isolation None and Default, and the id-read abstraction served by
     * getAbstraction.
     */
    private final Capabilities mCapabilities = Capabilities.CapabilitiesBuilder.declare()
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
            .addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.None))
            .addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Default))
            .addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
            .create();

    DataSourceIntentContentTransaction(DataSourceIntentContent dataSource, VFSUnix dsUnix, DataSourceMediaStore dsMediaStore) {
        mDataSource = dataSource;
        mDsUnix = dsUnix;
        mDsMediaStore = dsMediaStore;
    }

    @Override
    public <T> Result<T, DSErr> getAbstraction(Class<T> abstractionType) {
        // Any interface this class implements, such as DSQuery or DSIdRead, is returned as this
        // object. Asking for DataSourceTransaction itself is refused with invalidAbstraction, even
        // though the cast would succeed.
        if (abstractionType.isInstance(this) && abstractionType != DataSourceTransaction.class) {
            return Result.ok(abstractionType.cast(this));
        }
        return Result.err(DSErr.invalidAbstraction(abstractionType));
    }

    @Override
    public Result<Capabilities, DSErr> getCapabilities() {
        return Result.ok(mCapabilities);
    }

    @Override
    public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> func) {
        Optional<QueryByFilterId.QueryByFilterIdAccess> byId = Queries.getMaster(QueryByFilterId.class).apply(query);
        Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> byParent = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
        List<DTO> found = new ArrayList<>();
        // The children query is checked first, so a query that both masters accept is treated as a
        // children query. A non-empty parent id gives an empty result, not an error.
        if (byParent.isPresent()) {
            if (byParent.get().getParentId().isEmpty()) {
                found.addAll(mDataSource.getContent());
            }
        } else if (byId.isPresent()) {
            for (DTO dto : mDataSource.getContent()) {
                // Objects that have no DTId are skipped instead of failing the query.
                Result<?, ?> id = dto.get(DTId.class);
                if (id.isOk() && byId.get().getId().equals(id.get())) {
                    found.add(dto);
                }
            }
        } else {
            // Any other query shape ends here with an invalid-query error, and func is never
            // called.
            return Result.err(DSErr.invalidQuery(query));
        }
        return func.apply(DS.iteratorFrom(found));
    }

    @Override
    public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> func) {
        // When the media store is null, every read goes to the unix file system.
        DataSource origin = mDsMediaStore != null && mDsMediaStore.getId().equals(id.getDataSourceId()) ? mDsMediaStore : mDsUnix;
        return origin.execute(DataSource.IsolationLevel.None, tx -> tx.getAbstraction(DSIdRead.class).ifOk(r -> r.read(id, func)));
    }
}
