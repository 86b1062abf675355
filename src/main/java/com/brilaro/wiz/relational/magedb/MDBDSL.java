/*
 * Builds query predicates as a backward-linked chain of statement objects and evaluates them by
 * scanning every row blob under the data root. A Table starts a chain with a Comparator, whose
 * comparison methods create a statement holding the column, the encoded value, the AND/OR operator
 * and the prior statement; and/or on that statement start the next Comparator. Evaluation walks
 * from the newest link back to a Stmt_true at the start, so operators combine strictly left to
 * right without precedence. query reads each row into one reused Row and collects mapper results
 * for rows where applies is true.
 */
package com.brilaro.wiz.relational.magedb;

import com.brilaro.wiz.BlobWriter;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.pack.UnionStage;
import com.brilaro.wiz.relational.Entry;
import com.brilaro.wiz.relational.Function;
import com.brilaro.wiz.relational.WizDBTransaction;
import com.brilaro.wiz.ser.Struct;
import com.brilaro.wiz.tree.MergeTree;
import com.brilaro.wiz.tree.TreeEntryType;

import io.Streams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Panic;
import std.RefObject;

class MDBDSL {
    private enum Op {
        AND, OR
    }

    /**
     * Entry point of the DSL; both methods start a fresh chain bound to this MageDB.
     */
    static class MDBTable implements WizDBTransaction.Table {
        private final MageDB mageDB;

        MDBTable(MageDB mageDB) {
            this.mageDB = mageDB;
        }

        @Override
        public WizDBTransaction.Comparator where(String name) {
            // Passing null makes the comparator start its chain with Stmt_true, so under AND the
            // first comparison decides on its own.
            return new MDBComp(mageDB, Field.create(mageDB.getIndex(), name), null, Op.AND);
        }

        @Override
        public WizDBTransaction.Statement all() {
            return new Stmt_true(mageDB);
        }
    }

    /**
     * Holds one pending comparison until a comparison method supplies the value; each such method
     * returns a new statement and leaves this object unchanged.
     */
    static class MDBComp implements WizDBTransaction.Comparator {

        private final MageDB mageDB;
        private final Op op;
        private final Field field;
        @Nullable
        private AbsMDBStmt priorStatement;
        private byte[] value;

        MDBComp(MageDB mageDB, Field field, @Nullable AbsMDBStmt stmt, Op op) {
            this.mageDB = mageDB;
            this.field = field;
            priorStatement = stmt != null ? stmt : new Stmt_true(mageDB);
            this.op = op;
        }

        @Override
        public WizDBTransaction.Statement is(long value) {
            // Longs are encoded with Struct.varBytesOf, doubles and strings with Struct.bytesOf;
            // every comparison then runs on these encoded bytes through Row.memcmp, not on the
            // numbers themselves.
            return new Stmt_is(mageDB, priorStatement, op, field, Struct.varBytesOf(value));
        }

        @Override
        public WizDBTransaction.Statement is(double value) {
            return new Stmt_is(mageDB, priorStatement, op, field, Struct.bytesOf(value));
        }

        @Override
        public WizDBTransaction.Statement is(String value) {
            return new Stmt_is(mageDB, priorStatement, op, field, Struct.bytesOf(value));
        }

        @Override
        public WizDBTransaction.Statement isLargerThan(long value) {
            return new Stmt_largerThan(mageDB, priorStatement, op, field, Struct.varBytesOf(value));
        }

        @Override
        public WizDBTransaction.Statement isSmallerThan(long value) {
            return new Stmt_smallerThan(mageDB, priorStatement, op, field, Struct.varBytesOf(value));
        }

        @Override
        public WizDBTransaction.Statement isLargerThan(double value) {
            return new Stmt_largerThan(mageDB, priorStatement, op, field, Struct.bytesOf(value));
        }

        @Override
        public WizDBTransaction.Statement isSmallerThan(double value) {
            return new Stmt_smallerThan(mageDB, priorStatement, op, field, Struct.bytesOf(value));
        }

        @Override
        public WizDBTransaction.Statement isInRange(long from, long to) {
            // Both bounds are inclusive, as Stmt_inRange tests memcmp >= 0 against from and <= 0
            // against to.
            return new Stmt_inRange(mageDB, priorStatement, op, field, Struct.varBytesOf(from), Struct.varBytesOf(to));
        }

        @Override
        public WizDBTransaction.Statement isInRange(double from, double to) {
            return new Stmt_inRange(mageDB, priorStatement, op, field, Struct.bytesOf(from), Struct.bytesOf(to));
        }

        @Nullable
        AbsMDBStmt getPriorStatement() {
            return priorStatement;
        }
    }


    /**
     * Shared base of all statements: and/or start the next link with this as its prior, and query
     * runs the chain over the stored rows.
     */
    static abstract class AbsMDBStmt implements WizDBTransaction.Statement {
        private final ColumnIndex index;
        private MageDB mageDB;
        /**
         * Prior link in the chain; null only for Stmt_true, whose applies never reads it.
         */
        private AbsMDBStmt chainedStatement;

        public AbsMDBStmt(MageDB mageDB, AbsMDBStmt chainedStatement) {
            this.index = mageDB.getIndex();
            this.mageDB = mageDB;
            this.chainedStatement = chainedStatement;
        }

        @Override
        public WizDBTransaction.Comparator and(String columnName) {
            return new MDBComp(mageDB, Field.create(index, columnName), this, Op.AND);
        }

        @Override
        public WizDBTransaction.Comparator or(String columnName) {
            return new MDBComp(mageDB, Field.create(index, columnName), this, Op.OR);
        }

        @Override
        public WizDBTransaction.Statement union(WizDBTransaction.Statement... others) {
            return new Stmt_union(mageDB, this, others);
        }

        AbsMDBStmt getChainedStatement() {
            return chainedStatement;
        }

        @Override
        public <R> List<R> query(Function<R, Entry> mapper) throws IOException {
            UnionStage unionStage = mageDB.getStage();
            // Resolves the data root in the stage's current tree; the cast assumes that path is a
            // directory.
            MergeTree.TreeNodeDir nodeDir = (MergeTree.TreeNodeDir) unionStage.getCurrentTree().getRoot().getFromTree(mageDB.getContext().getDataRoot());
            if (nodeDir == null) {
                throw new Panic("");
            }

            ArrayList<R> resultList = new ArrayList<>();
            // The Row, buffer and flag are reused for every visited entry, and each reconfigure
            // replaces the previous row's content.
            Row row = new Row();
            Streams.ByteArrayOutputStream out = new Streams.ByteArrayOutputStream();
            RefObject<Boolean> warnShownOnce = new RefObject<Boolean>(false);
            // DeepAll visits nested directories too; only blob entries are treated as rows, and
            // returning true keeps the walk going.
            nodeDir.forEach(MergeTree.MergeTreeVisitOption.DeepAll, entry -> {
                if (entry.getType() == TreeEntryType.Blob) {
                    MergeTree.TreeNodeBlob nodeBlob = (MergeTree.TreeNodeBlob) entry;
                    Hash h = nodeBlob.getBlob();
                    NodeBlob n = (NodeBlob) unionStage.getNode(h);
                    if (n == null) {
                        throw new Panic();
                    }

                    // Reference-encoded blobs are streamed through the stage into the shared
                    // buffer; others carry their bytes inline in the node.
                    if (n.getEncoding() == NodeBlob.DataEncoding.Reference) {
                        BlobWriter.StreamInfo res = unionStage.read(h, in -> {
                            out.reset();
                            Streams.transfer(in, out);
                            // Records that at least one reference blob was read, so the warning
                            // below is logged once per query rather than once per row.
                            warnShownOnce.set(true);
                            row.reconfigure(mageDB.getIndex(), nodeBlob.getName(), out.getBackingArray(), 0); // FIXME memcopy
                            return null;
                        });
                        if (res == null) {
                            throw new Panic();
                        }
                    } else {
                        byte[] data = n.getData();
                        if (data == null) {
                            throw new Panic();
                        }
                        row.reconfigure(mageDB.getIndex(), nodeBlob.getName(), data, 0);
                    }
                    if (applies(row)) {
                        resultList.add(mapper.apply(row.asEntry()));
                    }
                }
                return true;
            });

            if (warnShownOnce.get()) {
                LoggerFactory.getLogger(getClass()).warn("using reference nodes can get slow, reconfigure wiz so that row objects are always embedded");
            }

            return resultList;
        }

        /**
         * Decides whether a row matches; each comparison subclass first evaluates its prior link,
         * so a chain of n comparisons makes n nested calls per row.
         */
        abstract boolean applies(Row read) throws IOException;

    }


    /**
     * Neutral start of every chain: it matches all rows, so all() returns every row and AND with
     * it leaves the first comparison unchanged.
     */
    static class Stmt_true extends AbsMDBStmt {

        public Stmt_true(MageDB mageDB) {
            super(mageDB, null);
        }

        @Override
        boolean applies(Row read) throws IOException {
            return true;
        }
    }

    static class Stmt_is extends AbsMDBStmt {

        private final Field field;
        private final byte[] value;
        private final Op op;

        Stmt_is(MageDB mageDB, AbsMDBStmt chained, Op op, Field field, byte[] value) {
            super(mageDB, chained);
            this.field = field;
            this.value = value;
            this.op = op;
        }

        @Override
        boolean applies(Row read) throws IOException {
            // Evaluation is left to right without precedence:
            // where(a).is(1).or(b).is(2).and(c).is(3) matches when ((a==1 or b==2) and c==3); with
            // OR, memcmp is skipped once the prior chain already matches.
            switch (op) {
                case AND:
                    return getChainedStatement().applies(read) && read.memcmp(field, value) == 0;
                case OR:
                    return getChainedStatement().applies(read) || read.memcmp(field, value) == 0;
            }

            // Reached only if op holds a value not handled by the cases above.
            throw new Panic();
        }
    }

    static class Stmt_largerThan extends AbsMDBStmt {

        private final Field field;
        private final byte[] value;
        private final Op op;

        Stmt_largerThan(MageDB mageDB, AbsMDBStmt chained, Op op, Field field, byte[] value) {
            super(mageDB, chained);
            this.field = field;
            this.value = value;
            this.op = op;
        }

        @Override
        boolean applies(Row read) throws IOException {
            switch (op) {
                case AND:
                    // A positive memcmp means the column's bytes order after the given value.
                    return getChainedStatement().applies(read) && read.memcmp(field, value) > 0;
                case OR:
                    return getChainedStatement().applies(read) || read.memcmp(field, value) > 0;
            }

            throw new Panic();
        }
    }

    static class Stmt_smallerThan extends AbsMDBStmt {

        private final Field field;
        private final byte[] value;
        private final Op op;

        Stmt_smallerThan(MageDB mageDB, AbsMDBStmt chained, Op op, Field field, byte[] value) {
            super(mageDB, chained);
            this.field = field;
            this.value = value;
            this.op = op;
        }

        @Override
        boolean applies(Row read) throws IOException {
            switch (op) {
                case AND:
                    // A negative memcmp means the column's bytes order before the given value.
                    return getChainedStatement().applies(read) && read.memcmp(field, value) < 0;
                case OR:
                    return getChainedStatement().applies(read) || read.memcmp(field, value) < 0;
            }

            throw new Panic();
        }
    }

    static class Stmt_inRange extends AbsMDBStmt {

        private final Field field;
        private final byte[] from;
        private final byte[] to;
        private final Op op;

        Stmt_inRange(MageDB mageDB, AbsMDBStmt chained, Op op, Field field, byte[] from, byte[] to) {
            super(mageDB, chained);
            this.field = field;
            this.from = from;
            this.to = to;
            this.op = op;
        }

        @Override
        boolean applies(Row read) throws IOException {
            switch (op) {
                case AND:
                    return getChainedStatement().applies(read) && read.memcmp(field, from) >= 0 && read.memcmp(field, to) <= 0;
                case OR:
                    // Since && binds tighter than ||, this reads prior || (from <= x && x <= to).
                    return getChainedStatement().applies(read) || read.memcmp(field, from) >= 0 && read.memcmp(field, to) <= 0;
            }

            throw new Panic();
        }
    }

    static class Stmt_union extends AbsMDBStmt {
        /**
         * Further statements that must all match; each must be an AbsMDBStmt from this DSL, as
         * applies casts them.
         */
        private final WizDBTransaction.Statement[] others;

        public Stmt_union(MageDB mageDB, AbsMDBStmt chained, WizDBTransaction.Statement[] others) {
            super(mageDB, chained);

            this.others = others;
        }

        @Override
        boolean applies(Row read) throws IOException {
            // A row passes only if the chain before this link and every statement in others apply;
            // the first failure returns false without testing the rest.
            if (!getChainedStatement().applies(read)) {
                return false;
            }

            for (WizDBTransaction.Statement stmt : others) {
                if (!((AbsMDBStmt) stmt).applies(read)) {
                    return false;
                }
            }
            return true;
        }
    }
}
