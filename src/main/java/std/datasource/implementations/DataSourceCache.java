package std.datasource.implementations;

import de.brilaro.core.json.JSONObject;

import java.nio.charset.StandardCharsets;

import std.None;
import std.Result;
import std.concurrent.LockSet;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIteratorSerializer;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Keeps copies of entries of other data sources in a cache data source: their content below
 * "blob/" (getCachePath), their DTO below "dto/", stored query iterators below "iterator/".
 * updateId drops the cached content of an entry whose revision changed.
 */
public final class DataSourceCache {

    private static final LockSet<Id> sLocks = LockSet.createLockHashSet();

    private DataSourceCache() {
        throw new InternalError();
    }

    /**
     * The path of the cached content of the entry.
     */
    public static Path getCachePath(Id id) {
        return under("blob", id);
    }

    /**
     * The path of one variant of the cached content of the entry (e.g. per locale and version).
     */
    public static Path getCachePath(Id id, String variant) {
        return Path.createChild(getCachePath(id), variant);
    }

    private static Path under(String area, Id id) {
        return Path.createChild(Path.create(area, id.getDataSourceId()), id.toPath().getSegments().toArray(new String[0]));
    }

    private static Path dtoPath(Id id) {
        Path p = under("dto", id);
        return Path.createChild(p.getParent().get(), p.getLastSegment() + ".dto.json");
    }

    /**
     * Blocks until the current thread holds the entry's lock; reentrant.
     */
    public static void lockId(Id id) throws InterruptedException {
        sLocks.lock(id);
    }

    public static void unlockId(Id id) {
        sLocks.unlock(id);
    }

    /**
     * The cached DTO of the entry; ResourceNotFound if none is cached.
     */
    public static Result<DTO, DSErr> getDTO(DataSource cache, Id id) {
        return DS.read(cache, dtoPath(id), in -> DTO.fromJson(new JSONObject(new String(readAll(in), StandardCharsets.UTF_8))));
    }

    /**
     * The cached DTO of the entry, else the source's, which is cached then.
     */
    public static Result<DTO, DSErr> getDTO(DataSource cache, DSHandle source, Id id) {
        Result<DTO, DSErr> cached = getDTO(cache, id);
        if (cached.isOk()) {
            return cached;
        }
        return updateId(cache, source, id);
    }

    /**
     * Reads the entry's DTO from the source and caches it. If its revision (or else its last
     * modification) differs from the cached DTO's, the cached content is dropped.
     */
    public static Result<DTO, DSErr> updateId(DataSource cache, DSHandle source, Id id) {
        Result<DTO, DSErr> current = DS.get(source, id);
        if (current.hasErr()) {
            return current;
        }
        Result<DTO, DSErr> cached = getDTO(cache, id);
        if (cached.isOk() && !sameRevision(cached.get(), current.get())) {
            Result<None, DSErr> d = DS.delete(cache, getCachePath(id));
            if (d.hasErr() && d.getErr().getType() != DSErr.DSErrType.ResourceNotFound) {
                return Result.err(d.getErr());
            }
        }
        byte[] json = DTO.toJson(current.get()).toString().getBytes(StandardCharsets.UTF_8);
        Result<None, DSErr> w = DS.write(cache, dtoPath(id), json);
        if (w.hasErr()) {
            return Result.err(w.getErr());
        }
        return current;
    }

    private static boolean sameRevision(DTO a, DTO b) {
        String ra = a.get(DTRevision.class, null);
        String rb = b.get(DTRevision.class, null);
        if (ra != null || rb != null) {
            return ra != null && ra.equals(rb);
        }
        Long la = a.get(DTLastMod.class, null);
        Long lb = b.get(DTLastMod.class, null);
        return la != null && la.equals(lb);
    }

    /**
     * Deletes everything cached.
     */
    public static void clear(DataSource cache) {
        for (String area : new String[]{"blob", "dto", "iterator"}) {
            DS.delete(cache, Path.create(area));
        }
    }

    private static Path iteratorPath(DataSource ds, DSQuery.Query<?> query) {
        return Path.create("iterator", ds.getId(), Integer.toHexString(query.hashCode()) + ".json");
    }

    /**
     * Stores the iterator of the query, through the data source's DSIteratorSerializer.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Result<None, DSErr> putIterator(DataSource cache, DataSource ds, DSQuery.Query<?> query, Iterator iterator) {
        Result<JSONObject, DSErr> json = ds.execute(DataSource.IsolationLevel.None,
                t -> t.getAbstraction(DSIteratorSerializer.class).ifOk(s -> s.marshal(iterator, null)));
        if (json.hasErr()) {
            return Result.err(json.getErr());
        }
        return DS.write(cache, iteratorPath(ds, query), json.get().toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The iterator stored for the query; ResourceNotFound if there is none.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Result<Iterator, DSErr> getIterator(DataSource cache, DataSource ds, DSQuery.Query<?> query) {
        Result<byte[], DSErr> bytes = DS.readBytes(cache, iteratorPath(ds, query));
        if (bytes.hasErr()) {
            return Result.err(bytes.getErr());
        }
        JSONObject json = new JSONObject(new String(bytes.get(), StandardCharsets.UTF_8));
        return (Result) ds.execute(DataSource.IsolationLevel.None, t -> t.getAbstraction(DSIteratorSerializer.class).ifOk(s -> s.unmarshal(json)));
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int r;
        while ((r = in.read(buf)) != -1) {
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }
}
