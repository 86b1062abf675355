/*
 * Offers static shortcuts that run one transaction per call on a DSHandle at the Default isolation
 * level and, inside it, look up the abstraction the operation needs (DSIdRead, DSPathWrite,
 * DSQuery and so on) from the transaction. Calls with an Id pass the id's data source id to
 * transact, while calls with a Path pass null so the handle's own data source is used. Stream work
 * goes through copy and toBytes, and entry lookups go through the DSQuery cursor helpers first and
 * toList. locateBlobGeneric runs a breadth-first search built on list. Every outcome, including a
 * missing abstraction, comes back as a Result carrying a DSErr.
 */
package std.datasource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.RefObject;
import std.Result;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathId;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

/**
 * Shortcuts for the common operations on a handle (data source, transaction or pool). An Id
 * picks the data source by its data source id; a Path means the handle's own data source.
 * Reads and writes by Id fall back to the path abstractions with the id's path.
 */
public final class DS {

    /**
     * Every shortcut here that calls transact passes this level, so callers cannot pick another
     * one through them.
     */
    private static final DataSource.IsolationLevel LEVEL = DataSource.IsolationLevel.Default;

    /**
     * Throwing keeps the class uninstantiable even when the constructor is reached through
     * reflection.
     */
    private DS() {
        throw new InternalError();
    }

    // ------------------------------------------------------------------------------------------
    // read and write

    public static <T> Result<T, DSErr> read(DSHandle h, final Id id, final ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> fn) {
        // The id picks the data source; DSIdRead is preferred, and only when the transaction lacks
        // it does the read fall back to DSPathRead with the id turned into a path.
        return h.transact(id.getDataSourceId(), LEVEL, t -> {
            Result<DSIdRead, DSErr> r = t.getAbstraction(DSIdRead.class);
            if (r.isOk()) {
                return r.get().read(id, fn);
            }
            // When DSPathRead is missing as well, the result of this lookup is what the caller
            // gets.
            return t.getAbstraction(DSPathRead.class).ifOk(p -> p.read(id.toPath(), fn));
        });
    }

    public static <T> Result<T, DSErr> read(DSHandle h, final Path path, final ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> fn) {
        // A null data source id makes the handle use its own data source.
        return h.transact(null, LEVEL, t -> t.getAbstraction(DSPathRead.class).ifOk(p -> p.read(path, fn)));
    }

    /**
     * Copies the content into the stream, which stays open.
     */
    public static Result<None, DSErr> read(DSHandle h, Path path, final OutputStream out) {
        // copy reads until end of stream, so the whole content lands in out before the transaction
        // ends.
        return read(h, path, in -> {
            copy(in, out);
            return Result.none();
        });
    }

    /**
     * The whole content is held in memory as one array.
     */
    public static Result<byte[], DSErr> readBytes(DSHandle h, Path path) {
        return read(h, path, DS::toBytes);
    }

    public static Result<byte[], DSErr> readBytes(DSHandle h, Id id) {
        return read(h, id, DS::toBytes);
    }

    public static <T> Result<T, DSErr> write(DSHandle h, final Id id, final ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> fn) {
        // Mirrors read by id: DSIdWrite first, then DSPathWrite on the id's path.
        return h.transact(id.getDataSourceId(), LEVEL, t -> {
            Result<DSIdWrite, DSErr> w = t.getAbstraction(DSIdWrite.class);
            if (w.isOk()) {
                return w.get().write(id, fn);
            }
            return t.getAbstraction(DSPathWrite.class).ifOk(p -> p.write(id.toPath(), fn));
        });
    }

    public static <T> Result<T, DSErr> write(DSHandle h, final Path path, final ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> fn) {
        return h.transact(null, LEVEL, t -> t.getAbstraction(DSPathWrite.class).ifOk(p -> p.write(path, fn)));
    }

    /**
     * Writes what the stream holds; the stream stays open.
     */
    public static Result<None, DSErr> write(DSHandle h, Path path, final InputStream in) {
        // in is read to its end inside the write transaction; neither stream is closed here.
        return write(h, path, out -> {
            copy(in, out);
            return Result.none();
        });
    }

    public static Result<None, DSErr> write(DSHandle h, Path path, final byte[] data) {
        // The array is wrapped, not copied, so changing it during the call changes what is
        // written.
        return write(h, path, new ByteArrayInputStream(data));
    }

    public static Result<None, DSErr> delete(DSHandle h, final Id id) {
        // Unlike read and write there is no id-based abstraction; the id only picks the data
        // source and is turned into a path.
        return h.transact(id.getDataSourceId(), LEVEL, t -> t.getAbstraction(DSPathDelete.class).ifOk(d -> d.delete(id.toPath())));
    }

    public static Result<None, DSErr> delete(DSHandle h, final Path path) {
        return h.transact(null, LEVEL, t -> t.getAbstraction(DSPathDelete.class).ifOk(d -> d.delete(path)));
    }

    // ------------------------------------------------------------------------------------------
    // entries

    public static Result<DTO, DSErr> get(DSHandle h, Id id) {
        // Fetches all fields of the entry with the given id from the id's data source; first turns
        // an empty result into ResourceNotFound.
        return first(h, id.getDataSourceId(), Queries.getMaster(QueryByFilterId.class).create(DSQuery.ProjectionBuilder.all(), id), id);
    }

    public static Result<DTO, DSErr> get(DSHandle h, Path path) {
        // Same as get by id, but filtered by path on the handle's own data source.
        return first(h, null, Queries.getMaster(QueryByFilterPath.class).create(DSQuery.ProjectionBuilder.all(), path), path);
    }

    /**
     * Returns the first entry of the query; what is only used in the error message.
     */
    private static Result<DTO, DSErr> first(DSHandle h, String dsId, DSQuery.Query<?> q, Object what) {
        return h.transact(dsId, LEVEL, t -> t.getAbstraction(DSQuery.class).ifOk(query -> query.withEntries(q, it -> {
            // The cursor starts before the first entry, so one step lands on it; with a
            // ListIterator over an empty list, move(1) from -1 clamps to -1 and reports 0 moved,
            // giving ResourceNotFound.
            Result<Long, DSErr> moved = it.move(1);
            if (moved.hasErr()) {
                return Result.err(moved.getErr());
            }
            if (moved.get() < 1) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "not found: " + what));
            }
            return it.getCurrent();
        })));
    }

    /**
     * true if the entry exists; other errors than ResourceNotFound are passed on.
     */
    public static Result<Boolean, DSErr> exists(DSHandle h, Id id) {
        return exists(get(h, id));
    }

    public static Result<Boolean, DSErr> exists(DSHandle h, Path path) {
        return exists(get(h, path));
    }

    /**
     * Maps the outcome of get: a DTO means true, ResourceNotFound means false, and any other
     * error, such as a missing DSQuery abstraction, is passed on.
     */
    private static Result<Boolean, DSErr> exists(Result<DTO, DSErr> r) {
        if (r.isOk()) {
            return Result.ok(true);
        }
        if (r.getErr().getType() == DSErr.DSErrType.ResourceNotFound) {
            return Result.ok(false);
        }
        return Result.err(r.getErr());
    }

    /**
     * The children of the entry.
     */
    public static Result<List<DTO>, DSErr> list(DSHandle h, Id id) {
        // Children are queried in the id's data source; the path variant uses the handle's own
        // one.
        return list(h, id.getDataSourceId(), Queries.getMaster(QueryByFilterIdChildren.class).create(DSQuery.ProjectionBuilder.all(), id));
    }

    public static Result<List<DTO>, DSErr> list(DSHandle h, Path path) {
        return list(h, null, Queries.getMaster(QueryByFilterPathChildren.class).create(DSQuery.ProjectionBuilder.all(), path));
    }

    public static Result<List<DTO>, DSErr> list(DSHandle h, DSQuery.Query<?> query) {
        // Runs an arbitrary query on the handle's own data source and collects every entry.
        return list(h, null, query);
    }

    private static Result<List<DTO>, DSErr> list(DSHandle h, String dsId, DSQuery.Query<?> query) {
        return h.transact(dsId, LEVEL, t -> t.getAbstraction(DSQuery.class).ifOk(q -> q.withEntries(query, DS::toList)));
    }

    public static Result<List<DTO>, DSErr> query(DSHandle h, DSQuery.Query<?> query) {
        return list(h, null, query);
    }

    public static <T> Result<T, DSErr> query(DSHandle h, DSQuery.Query<?> query, Function<Result<T, DSErr>, Iterator<DTO>> fn) {
        // Hands fn the raw cursor, so it can stop early or read entries in another way than
        // toList.
        return h.transact(null, LEVEL, t -> t.getAbstraction(DSQuery.class).ifOk(q -> q.withEntries(query, fn)));
    }

    /**
     * The entries from the cursor's position on.
     */
    public static Result<List<DTO>, DSErr> toList(Iterator<DTO> it) {
        // Steps one entry at a time until move reports no progress; over a two-entry ListIterator
        // the moves return 1, 1 and then 0, giving both entries.
        List<DTO> res = new ArrayList<>();
        while (true) {
            Result<Long, DSErr> moved = it.move(1);
            if (moved.hasErr()) {
                return Result.err(moved.getErr());
            }
            if (moved.get() < 1) {
                return Result.ok(res);
            }
            Result<DTO, DSErr> cur = it.getCurrent();
            // Any cursor error ends the walk and drops the entries collected so far.
            if (cur.hasErr()) {
                return Result.err(cur.getErr());
            }
            res.add(cur.get());
        }
    }

    public static <T> Iterator<T> iteratorFrom(List<T> list) {
        // The list is kept by reference, so later changes to it show through the iterator.
        return new DSStatic00PublicDeclarations.ListIterator<>(list);
    }

    /**
     * The id of the entry at the path, through DSPathId or else the handle's data source id.
     */
    public static Result<Id, DSErr> resolveId(DSHandle h, final Path path) {
        return h.transact(null, LEVEL, t -> {
            // DSPathId is preferred; otherwise the entry is fetched by path inside the same
            // transaction and its DTId field is returned, a NoData error if the entry carries
            // none.
            Result<DSPathId, DSErr> r = t.getAbstraction(DSPathId.class);
            if (r.isOk()) {
                return r.get().resolve(path);
            }
            return get(t, path).ifOk(dto -> dto.get(DTId.class));
        });
    }

    /**
     * Runs the function in a transaction of the data source; its result is passed on whatever
     * its error type, an error of the data source itself as it is.
     */
    @SuppressWarnings("unchecked")
    public static <T, E> Result<T, E> executeTransaction(DataSource ds, DataSource.IsolationLevel level, final Function<Result<T, E>, DataSourceTransaction> fn) {
        // ds.execute only returns None, so the function's own result is carried out through this
        // holder.
        final RefObject<Result<T, E>> res = new RefObject<>();
        Result<None, DSErr> r = ds.execute(level, t -> {
            res.value = fn.apply(t);
            return Result.none();
        });
        // If execute failed, its DSErr is returned; if it succeeded without running the function,
        // a NoData DSErr is returned. In both cases a DSErr is handed back typed as E.
        if (res.value == null || r.hasErr()) {
            return (Result<T, E>) (Result<?, ?>) Result.err(r.hasErr() ? r.getErr() : new DSErr(DSErr.DSErrType.NoData));
        }
        return res.value;
    }

    /**
     * The name to show: the display name, else the last segment of the path or id.
     */
    public static String getReadableName(DTO dto) {
        // A display name that is present but null is skipped, so the path is tried next; with no
        // name, path or id the result is the empty string.
        Result<String, DSErr> name = dto.get(DTDisplayName.class);
        if (name.isOk() && name.get() != null) {
            return name.get();
        }
        Result<Path, DSErr> path = dto.get(DTPath.class);
        if (path.isOk()) {
            return path.get().getLastSegment();
        }
        Result<Id, DSErr> id = dto.get(DTId.class);
        if (id.isOk()) {
            return id.get().getLastSegment();
        }
        return "";
    }

    public static DSErr mapDSErr(IOException e, String message) {
        // Kinds map as in DSErr.map, e.g. FileNotFoundException to ResourceNotFound and
        // ConnectException to ServiceUnavailable; a null message keeps only the cause.
        return DSErr.map(e, message);
    }

    /**
     * Path based access to the data source.
     */
    public static AccessPath access(final DataSource ds) {
        // Each method delegates to the DS shortcuts with ds as the handle; transact ignores the
        // given data source id and runs on ds with the given level.
        return new AccessPath() {
            @Override
            public Result<None, DSErr> write(Path path, byte[] data) {
                return DS.write(ds, path, data);
            }

            @Override
            public Result<None, DSErr> write(Path path, InputStream in) {
                return DS.write(ds, path, in);
            }

            @Override
            public Result<byte[], DSErr> read(Path path) {
                return readBytes(ds, path);
            }

            @Override
            public Result<None, DSErr> delete(Path path) {
                return DS.delete(ds, path);
            }

            @Override
            public <T> Result<T, DSErr> transact(String dataSourceId, DataSource.IsolationLevel level, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
                return ds.execute(level, fn);
            }
        };
    }

    /**
     * Searches the tree below root (breadth first) for entries that match the given DTOs by the
     * config's score. Returns for each given DTO its best candidates, best first.
     */
    public static Result<Map<DTO, List<DTO>>, DSErr> locateBlobGeneric(DataSource ds, Id root, List<DTO> searchFor, DSStatic00PublicDeclarations.BlobSearchConfig config) {
        // A LinkedHashMap keeps the results in the order of searchFor; DTOs equal to one another
        // share one entry.
        final Map<DTO, List<Scored>> found = new LinkedHashMap<>();
        for (DTO s : searchFor) {
            found.put(s, new ArrayList<Scored>());
        }
        Deque<Id> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            // Checked before each directory listing, so a long search stops at the next step after
            // an interrupt, with a ChannelError wrapping an Interrupted AsyncErr.
            if (Thread.currentThread().isInterrupted()) {
                return Result.err(DSErr.channelIoErr(new std.concurrent.AsyncErr(std.concurrent.AsyncErr.AsyncErrType.Interrupted)));
            }
            Result<List<DTO>, DSErr> children = list(ds, queue.poll());
            if (children.hasErr()) {
                // A directory that cannot be found any more is skipped and the search goes on.
                if (children.getErr().getType() == DSErr.DSErrType.ResourceNotFound) {
                    continue;
                }
                return Result.err(children.getErr());
            }
            for (DTO c : children.get()) {
                // Entries without an entry type count as Regular and are scored, not descended
                // into.
                if (c.get(DTEntryType.class, DTEntryType.EntryType.Regular) == DTEntryType.EntryType.Directory) {
                    Optional<Id> cid = Optional.some(c.get(DTId.class, null));
                    // A directory is queued only when it carries a DTId and fewer than
                    // MAX_JOBS_IN_QUEUE directories are waiting; otherwise its whole subtree is
                    // left out of the search. The root itself is listed but never scored.
                    if (cid.isPresent() && queue.size() < config.MAX_JOBS_IN_QUEUE) {
                        queue.add(cid.get());
                    }
                    continue;
                }
                for (Map.Entry<DTO, List<Scored>> e : found.entrySet()) {
                    // Each file is rated against every searched DTO, and only positive scores are
                    // kept.
                    int score = config.score(e.getKey(), c);
                    if (score > 0) {
                        e.getValue().add(new Scored(c, score));
                    }
                }
            }
        }
        Map<DTO, List<DTO>> res = new LinkedHashMap<>();
        for (Map.Entry<DTO, List<Scored>> e : found.entrySet()) {
            List<Scored> l = e.getValue();
            // Highest score first: scores 3, 7, 5 become 7, 5, 3. List.sort is stable, so equal
            // scores keep the order in which they were found.
            l.sort((a, b) -> Integer.compare(b.mScore, a.mScore));
            List<DTO> best = new ArrayList<>();
            // At most MAX_RESULTS candidates are kept; with 0 or less every list comes back empty.
            for (int i = 0; i < l.size() && i < config.MAX_RESULTS; i++) {
                best.add(l.get(i).mDto);
            }
            res.put(e.getKey(), best);
        }
        return Result.ok(res);
    }

    /**
     * Pairs a candidate with its score so the lists can be sorted before the scores are dropped.
     */
    private static final class Scored {
        final DTO mDto;
        final int mScore;

        Scored(DTO dto, int score) {
            mDto = dto;
            mScore = score;
        }
    }

    // ------------------------------------------------------------------------------------------

    private static Result<byte[], DSErr> toBytes(InputStream in) throws IOException {
        // Buffers the whole stream in memory; used as the read callback by both readBytes
        // variants.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return Result.ok(out.toByteArray());
    }

    /**
     * Copies in 8192-byte chunks until read returns -1 and returns the number of bytes copied.
     * Neither stream is closed or flushed, so the caller keeps ownership of both.
     */
    static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        int r;
        while ((r = in.read(buf)) != -1) {
            out.write(buf, 0, r);
            total += r;
        }
        return total;
    }
}
