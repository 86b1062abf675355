/*
 * Exposes the files of a wiz repository through the std data source abstractions. execute takes a
 * lock, opens a stage with a fresh unique name and layers it over the current "master" commit. It
 * then hands a Transaction to the caller's function. Afterwards the stage is committed to the head
 * if the result is ok and something changed; otherwise it is discarded. Transaction implements the
 * queries, reads and writes over that union stage, and each change sets its modified flag. Tables
 * under ".wizdb" are created on first request and closed just before the commit.
 */
package com.brilaro.wiz.connector.datasource;

import com.brilaro.wiz.Name;
import com.brilaro.wiz.NamePath;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.pack.Stage;
import com.brilaro.wiz.pack.UnionStage;
import com.brilaro.wiz.relational.WizDBTransaction;
import com.brilaro.wiz.root.Head;
import com.brilaro.wiz.tree.MergeTree;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import std.Destroyable;
import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathId;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

/**
 * A data source whose files live in a wiz repository. Every transaction works on a stage over the
 * head "master"; when it ends with a successful result, its changes become a new commit of the
 * head, otherwise they are discarded. Transactions run one at a time.
 */
public final class WIZDataSource implements DataSource, Destroyable {
    /**
     * The single head every transaction reads from and commits to.
     */
    private static final String HEAD = "master";
    /**
     * Where the tables of {@link DSWizDB} lie.
     */
    private static final NamePath DB_ROOT = NamePath.wrap(Name.create(".wizdb"));

    /**
     * Serves both as this data source's id and as the namespace of every Id built from a path.
     */
    private final String id;
    private final Wiz wiz;
    /**
     * Held for the whole of execute, so transactions on different threads run strictly one after
     * another.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * All three isolation levels are declared guaranteed; execute ignores the level it is given
     * and serializes every transaction under lock.
     */
    private final Capabilities capabilities = Capabilities.CapabilitiesBuilder.declare()
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPath.class)))
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPathChildren.class)))
            .addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None))
            .addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Default))
            .addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Best))
            .addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathRead.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSIdWrite.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathWrite.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathDelete.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathMkDir.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathMove.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathId.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSWizDB.class))
            .addProjection(Capabilities.Cap.guaranteed(DTId.class))
            .addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
            .addProjection(Capabilities.Cap.guaranteed(DTPath.class))
            .addProjection(Capabilities.Cap.guaranteed(DTParentPath.class))
            .addProjection(Capabilities.Cap.guaranteed(DTDisplayName.class))
            .addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
            .addProjection(Capabilities.Cap.guaranteed(DTBlobSize.class))
            .addProjection(Capabilities.Cap.guaranteed(DTRevision.class))
            .create();

    private WIZDataSource(String id, Wiz wiz) {
        this.id = id;
        this.wiz = wiz;
    }

    /**
     * Opens the repository in folder as a data source, creating it if needed.
     */
    public static WIZDataSource open(String id, File folder) throws IOException {
        // Unlike WorkingDirectory, folder here is the repository itself, not a folder holding
        // ".wiz".
        return new WIZDataSource(id, Wiz.open(folder, Options.OptionsBuilder.createDefaultV1().create()));
    }

    public Wiz getWiz() {
        return wiz;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> function) {
        lock.lock();
        try {
            // The random UUID gives each transaction its own stage name.
            Stage stage = wiz.openStage("tx-" + UUID.randomUUID());
            Transaction tx;
            try {
                Head head = wiz.getHead(HEAD);
                // base is null while the head does not exist yet.
                NodeCommit base = head == null ? null : wiz.getCommit(head.getCommit());
                tx = new Transaction(new UnionStage(stage, base));
            } catch (IOException e) {
                // This early return comes before the try whose finally discards the stage, so the
                // stage is cleaned up here instead.
                stage.destroy();
                return Result.err(DS.mapDSErr(e, "cannot open " + wiz.getFolder()));
            }
            // Set only after a successful commit; on every other path, including error results,
            // read-only transactions and exceptions, the finally block discards the stage.
            boolean done = false;
            try {
                Result<T, DSErr> result = function.apply(tx);
                // A successful transaction that changed nothing is not committed, and an error
                // result throws away all staged writes.
                if (result.isOk() && tx.modified) {
                    if (tx.db != null) {
                        // The tables are closed only on the commit path and before wiz.commit; on
                        // other paths they are dropped along with the stage.
                        tx.db.close();
                    }
                    // Each committing transaction becomes one commit with a fixed message and the
                    // current time in milliseconds.
                    wiz.commit(stage, HEAD, "transaction", System.currentTimeMillis());
                    done = true;
                }
                return result;
            } catch (IOException e) {
                // Closing the tables or committing failed; done is still false, so the stage is
                // discarded.
                return Result.err(DS.mapDSErr(e, "cannot commit to " + wiz.getFolder()));
            } finally {
                if (!done) {
                    try {
                        // A failed discard is only logged, so the result already chosen is still
                        // returned.
                        stage.discard();
                    } catch (IOException e) {
                        org.slf4j.LoggerFactory.getLogger(getClass()).warn("failed to discard stage", e);
                    }
                }
            }
        } finally {
            // Released only after commit or discard has finished.
            lock.unlock();
        }
    }

    /**
     * Holds nothing of its own to release; the Wiz instance is left open.
     */
    @Override
    public void destroy() {
    }

    private static NamePath toNamePath(Path path) {
        return NamePath.fromPath(path);
    }

    private static DSErr notFound(Path path) {
        // Used both for paths that never existed and for entries marked deleted.
        return new DSErr(DSErr.DSErrType.ResourceNotFound, "no such entry " + path);
    }

    /**
     * The abstractions of one transaction, all working on its stage.
     */
    private final class Transaction implements DataSourceTransaction, DSQuery, DSIdRead, DSPathRead, DSIdWrite, DSPathWrite,
            DSPathDelete, DSPathMkDir, DSPathMove, DSPathId, DSWizDB {
        /**
         * Staged changes seen over the base commit, so reads see this transaction's own writes.
         */
        private final UnionStage stage;
        /**
         * Set by write, delete, mkdir, move and the first getTransaction call; execute commits
         * only when it is true.
         */
        private boolean modified;
        /**
         * Created on the first getTransaction call and kept for the rest of the transaction.
         */
        @Nullable
        private WizDBTransaction db;

        Transaction(UnionStage stage) {
            this.stage = stage;
        }

        @Override
        public <T> Result<T, DSErr> getAbstraction(Class<T> abstractionType) {
            // Any implemented abstraction is answered with this object, except
            // DataSourceTransaction itself.
            if (abstractionType.isInstance(this) && abstractionType != DataSourceTransaction.class) {
                return Result.ok(abstractionType.cast(this));
            }
            return Result.err(DSErr.invalidAbstraction(abstractionType));
        }

        @Override
        public WizDBTransaction getTransaction() {
            // Opening the tables marks the transaction modified, so even one that only reads
            // tables is committed.
            if (db == null) {
                db = new WizDBTransaction(stage, DB_ROOT);
                modified = true;
            }
            return db;
        }

        @Nullable
        private MergeTree.TreeNode find(Path path) throws IOException {
            MergeTree.TreeNode n = stage.getCurrentTree().getRoot().getFromTree(toNamePath(path));
            // Deleted entries are reported as absent, so callers handle one null case for both.
            return n == null || n.isDeleted() ? null : n;
        }

        private DTO toDTO(Path path, MergeTree.TreeNode node) throws IOException {
            DTOBuilder b = DTOBuilder.define(id)
                    .put(DTId.class, new DTId(Id.create(id, path)))
                    .put(DTPath.class, new DTPath(path))
                    .put(DTDisplayName.class, new DTDisplayName(path.isRoot() ? "" : path.getLastSegment()));
            // The root has no parent, so its DTO carries no parent path or parent id.
            Optional<Path> parent = path.getParent();
            if (parent.isPresent()) {
                b.put(DTParentPath.class, new DTParentPath(parent.get()));
                b.put(DTParentId.class, new DTParentId(Id.create(id, parent.get())));
            }
            if (node instanceof MergeTree.TreeNodeBlob) {
                MergeTree.TreeNodeBlob blob = (MergeTree.TreeNodeBlob) node;
                // The size is added only when the blob node can be found; the revision comes from
                // the hash alone.
                NodeBlob n = (NodeBlob) stage.getNode(blob.getBlob());
                b.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular));
                // The blob hash serves as the revision, so it changes exactly when the referenced
                // content hash changes.
                b.put(DTRevision.class, new DTRevision(blob.getBlob().toString()));
                if (n != null) {
                    b.put(DTBlobSize.class, new DTBlobSize(n.getStreamSize()));
                }
            } else {
                // Every node that is not a blob is reported as a directory.
                b.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));
            }
            return b.create();
        }

        /**
         * A missing path yields an empty iterator, not an error.
         */
        private Result<Iterator<DTO>, DSErr> single(Path path) throws IOException {
            List<DTO> res = new ArrayList<>(1);
            MergeTree.TreeNode n = find(path);
            if (n != null) {
                res.add(toDTO(path, n));
            }
            return Result.ok(DS.iteratorFrom(res));
        }

        private Result<Iterator<DTO>, DSErr> children(Path path) throws IOException {
            MergeTree.TreeNode n = find(path);
            // A missing path, a deleted entry or a file all give ResourceNotFound.
            if (!(n instanceof MergeTree.TreeNodeDir)) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "not a directory: " + path));
            }
            List<DTO> res = new ArrayList<>();
            for (MergeTree.TreeNode c : ((MergeTree.TreeNodeDir) n).getChildren()) {
                if (!c.isDeleted()) {
                    // Child paths are built from each child's name; deleted children are left out.
                    res.add(toDTO(path.child(c.getName().toString()), c));
                }
            }
            return Result.ok(DS.iteratorFrom(res));
        }

        @Override
        public Result<Capabilities, DSErr> getCapabilities() {
            return Result.ok(capabilities);
        }

        @Override
        public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> func) {
            // Each query shape is tried; the first match in the order id, parent id, path, parent
            // path decides.
            Optional<QueryByFilterId.QueryByFilterIdAccess> byId = Queries.getMaster(QueryByFilterId.class).apply(query);
            Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> byParentId = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
            Optional<QueryByFilterPath.QueryByFilterPathAccess> byPath = Queries.getMaster(QueryByFilterPath.class).apply(query);
            Optional<QueryByFilterPathChildren.QueryByFilterPathChildrenAccess> byParentPath = Queries.getMaster(QueryByFilterPathChildren.class).apply(query);
            try {
                Result<Iterator<DTO>, DSErr> it;
                if (byId.isPresent()) {
                    it = single(byId.get().getId().toPath());
                } else if (byParentId.isPresent()) {
                    it = children(byParentId.get().getParentId().toPath());
                } else if (byPath.isPresent()) {
                    it = single(byPath.get().getPath());
                } else if (byParentPath.isPresent()) {
                    it = children(byParentPath.get().getParentPath());
                } else {
                    // The query has none of the four declared shapes.
                    return Result.err(DSErr.invalidQuery(query));
                }
                // func runs only if the lookup succeeded; otherwise the error is passed through.
                return it.ifOk(func);
            } catch (IOException e) {
                return Result.err(DS.mapDSErr(e, "cannot query " + wiz.getFolder()));
            }
        }

        @Override
        public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> func) {
            // Ids are derived from paths, so the id-based operations delegate to the path-based
            // ones.
            return read(id.toPath(), func);
        }

        @Override
        public <Res> Result<Res, DSErr> read(Path path, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> func) {
            try {
                com.brilaro.wiz.BlobWriter.StreamInfo<Result<Res, DSErr>> info = stage.read(toNamePath(path), func);
                // A null result from the stage means there is no content at that path.
                if (info == null) {
                    return Result.err(notFound(path));
                }
                return info.getValue();
            } catch (IOException e) {
                return Result.err(DS.mapDSErr(e, "cannot read " + path));
            }
        }

        @Override
        public <Res> Result<Res, DSErr> write(Id id, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> func) {
            return write(id.toPath(), func);
        }

        /**
         * The content replaces the path only if the function succeeds.
         */
        @Override
        public <Res> Result<Res, DSErr> write(Path path, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> func) {
            try {
                // The whole content is buffered in memory first, so a failing function leaves the
                // stage untouched.
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                Result<Res, DSErr> result = func.apply(content);
                if (result.hasErr()) {
                    return result;
                }
                // Only after success are the buffered bytes copied into the stage.
                stage.write(toNamePath(path), out -> {
                    content.writeTo(out);
                    return None.NIL;
                });
                modified = true;
                return result;
            } catch (IOException e) {
                return Result.err(DS.mapDSErr(e, "cannot write " + path));
            }
        }

        @Override
        public Result<None, DSErr> delete(Path path) {
            try {
                // Deleting a missing or already deleted path is reported as not found rather than
                // staged.
                if (find(path) == null) {
                    return Result.err(notFound(path));
                }
                stage.remove(toNamePath(path));
                modified = true;
                return Result.none();
            } catch (IOException e) {
                return Result.err(DS.mapDSErr(e, "cannot delete " + path));
            }
        }

        @Override
        public Result<None, DSErr> mkdir(Path path) {
            try {
                // No existence check is made before staging the directory.
                stage.putDir(toNamePath(path));
                modified = true;
                return Result.none();
            } catch (IOException e) {
                return Result.err(DS.mapDSErr(e, "cannot create " + path));
            }
        }

        @Override
        public Result<None, DSErr> move(Path from, Path to) {
            try {
                // Only the source is checked here; what happens at an existing destination is left
                // to stage.move.
                if (find(from) == null) {
                    return Result.err(notFound(from));
                }
                stage.move(toNamePath(from), toNamePath(to));
                modified = true;
                return Result.none();
            } catch (IOException e) {
                return Result.err(DS.mapDSErr(e, "cannot move " + from));
            }
        }

        @Override
        public Result<Id, DSErr> resolve(Path path) {
            try {
                if (find(path) == null) {
                    return Result.err(notFound(path));
                }
                // The Id is computed from the data source id and path, matching the one toDTO puts
                // on entries.
                return Result.ok(Id.create(id, path));
            } catch (IOException e) {
                return Result.err(DS.mapDSErr(e, "cannot resolve " + path));
            }
        }
    }
}
