package std.datasource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import std.Function;
import std.Optional;
import std.Result;
import std.datasource.abstractions.dao.Id;

/**
 * A set of data sources by their id. It resolves an entry by the data source id of its Id and
 * may carry a cache (a VFS) for the entries of its data sources.
 */
public class DataSourcePool implements AccessId {

    private final Map<String, DataSource> mDataSources = new LinkedHashMap<>();
    private DataSource mCache;

    protected DataSourcePool() {
    }

    /**
     * A pool of the given data sources; of two with the same id the later one counts.
     */
    public static DataSourcePool create(DataSource... dataSources) {
        DataSourcePool pool = new DataSourcePool();
        for (DataSource ds : dataSources) {
            pool.add(ds);
        }
        return pool;
    }

    /**
     * A new pool with the data sources of all given pools, and the first cache set among them.
     * Of two data sources with the same id the one of the later pool counts.
     */
    public static DataSourcePool merge(DataSourcePool... pools) {
        DataSourcePool res = new DataSourcePool();
        for (DataSourcePool p : pools) {
            if (p == null) {
                continue;
            }
            synchronized (p) {
                res.mDataSources.putAll(p.mDataSources);
                if (res.mCache == null) {
                    res.mCache = p.mCache;
                }
            }
        }
        return res;
    }

    public synchronized void add(DataSource dataSource) {
        mDataSources.put(dataSource.getId(), dataSource);
    }

    public synchronized Optional<DataSource> remove(String id) {
        return Optional.some(mDataSources.remove(id));
    }

    public synchronized List<DataSource> getDataSources() {
        return new ArrayList<>(mDataSources.values());
    }

    public synchronized Optional<DataSource> getDataSource(String id) {
        return Optional.some(mDataSources.get(id));
    }

    public Optional<DataSource> getDataSource(Id id) {
        return getDataSource(id.getDataSourceId());
    }

    public Optional<DataSource> get(String id) {
        return getDataSource(id);
    }

    public boolean canResolve(Id id) {
        return getDataSource(id).isPresent();
    }

    public boolean canResolve(String dataSourceId) {
        return getDataSource(dataSourceId).isPresent();
    }

    public synchronized void setCache(DataSource cache) {
        mCache = cache;
    }

    public synchronized Optional<DataSource> getCache() {
        return Optional.some(mCache);
    }

    /**
     * Runs the function in a transaction of the data source of the id.
     */
    public <T> Result<T, DSErr> execute(Id id, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
        return transact(id.getDataSourceId(), DataSource.IsolationLevel.Default, fn);
    }

    /**
     * A ResourceNotFound error if no data source has the id (or the id is null).
     */
    @Override
    public <T> Result<T, DSErr> transact(String dataSourceId, DataSource.IsolationLevel level, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
        Optional<DataSource> ds = dataSourceId == null ? Optional.<DataSource>none() : getDataSource(dataSourceId);
        if (ds.isEmpty()) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no data source " + dataSourceId + " in " + this));
        }
        return ds.get().transact(dataSourceId, level, fn);
    }

    @Override
    public synchronized String toString() {
        return "DataSourcePool" + mDataSources.keySet();
    }
}
