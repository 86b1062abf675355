/*
 * Keeps one RelationalEngine per table name, all working on one UnionStage. createTable writes a
 * schema file holding the fanout, the column count and each column name in modified UTF-8, then
 * opens the engine with a creating SchemaInfo. engine opens an existing table lazily by reading
 * that file back into a values map with the same keys. Engines stay cached until close calls
 * onClose on each and forgets them. Queries run through select().from(table), which asks the
 * engine for a Table.
 */
package com.brilaro.wiz.relational;

import com.brilaro.wiz.Name;
import com.brilaro.wiz.NamePath;
import com.brilaro.wiz.pack.UnionStage;
import com.brilaro.wiz.relational.magedb.MageDB;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import std.Procedure;

/**
 * Tables of rows kept in the tree of a stage below a root path: each table has its rows under
 * &lt;root&gt;/&lt;table&gt;/rows and its schema and engine data under &lt;root&gt;/&lt;table&gt;/meta.
 */
public final class WizDBTransaction {
    private static final Name ROWS = Name.create("rows");
    private static final Name META = Name.create("meta");
    private static final Name SCHEMA = Name.create("schema.bin");

    private final UnionStage stage;
    private final NamePath root;
    private final Map<String, RelationalEngine> engines = new HashMap<>();

    public WizDBTransaction(UnionStage stage, NamePath root) {
        this.stage = stage;
        this.root = root;
    }

    /**
     * Creates the table with the given columns; its rows are spread over fanout folder levels.
     */
    public void createTable(String table, List<String> columns, int fanout) throws IOException {
        NamePath tableRoot = root.getChild(Name.create(table));
        // Written through the stage, replacing any schema at this path; the layout must match the
        // reader in engine.
        stage.write(tableRoot.concat(NamePath.wrap(META, SCHEMA)), out -> {
            DataOutputStream d = new DataOutputStream(out);
            d.writeInt(fanout);
            d.writeInt(columns.size());
            for (String c : columns) {
                d.writeUTF(c);
            }
            // Flushes so the wrapping stream hands every byte on before the callback returns.
            d.flush();
            return null;
        });
        Map<String, Object> values = new HashMap<>();
        // Copies the list, so later changes to the caller's list do not reach the engine.
        values.put("columns", new ArrayList<>(columns));
        values.put("fanout", fanout);
        // true tells the engine the table is being created.
        open(table, new WizDBTxContext.SchemaInfo(true, values));
    }

    private RelationalEngine open(String table, WizDBTxContext.SchemaInfo schema) throws IOException {
        NamePath tableRoot = root.getChild(Name.create(table));
        // Every table gets a new MageDB engine on each open.
        RelationalEngine engine = new MageDB();
        engine.onOpen(new WizDBTxContext(tableRoot.getChild(ROWS), tableRoot.getChild(META), schema, stage));
        // Replaces any engine cached under this name, such as when createTable runs for a table
        // already opened.
        engines.put(table, engine);
        return engine;
    }

    private RelationalEngine engine(String table) throws IOException {
        RelationalEngine engine = engines.get(table);
        if (engine != null) {
            return engine;
        }
        NamePath schemaPath = root.getChild(Name.create(table)).concat(NamePath.wrap(META, SCHEMA));
        Map<String, Object> values = new HashMap<>();
        // read returns null when no blob lies at the path, which is taken to mean the table does
        // not exist; fields are read in the order createTable writes them.
        if (stage.read(schemaPath, in -> {
            DataInputStream d = new DataInputStream(in);
            values.put("fanout", d.readInt());
            int n = d.readInt();
            List<String> columns = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                columns.add(d.readUTF());
            }
            values.put("columns", columns);
            return null;
        }) == null) {
            throw new IOException("no such table " + table);
        }
        // false marks an existing table, so the engine does not set it up again.
        return open(table, new WizDBTxContext.SchemaInfo(false, values));
    }

    /**
     * Replaces the row of key in table by the entry that the procedure fills.
     */
    public void update(String table, String key, Procedure<Entry> procedure) throws IOException {
        engine(table).update(key, procedure);
    }

    public Select select() {
        return table -> {
            try {
                return engine(table).createTableStatement(stage);
            } catch (IOException e) {
                // from cannot throw IOException, so failures are rethrown wrapped in std.Panic.
                throw new std.Panic(e);
            }
        };
    }

    /**
     * @return the mapped rows that the statement matches
     */
    public <R> List<R> query(Statement statement, Function<R, Entry> mapper) throws IOException {
        return statement.query(mapper);
    }

    public void close() {
        for (RelationalEngine e : engines.values()) {
            // Each engine is told the transaction it closes with; clearing makes later calls
            // reopen the tables.
            e.onClose(this);
        }
        engines.clear();
    }

    public interface Select {
        Table from(String table);
    }

    public interface Table {
        Comparator where(String column);

        /**
         * Matches every row.
         */
        Statement all();
    }

    public interface Comparator {
        Statement is(long value);

        Statement is(double value);

        Statement is(String value);

        Statement isLargerThan(long value);

        Statement isSmallerThan(long value);

        Statement isLargerThan(double value);

        Statement isSmallerThan(double value);

        Statement isInRange(long from, long to);

        Statement isInRange(double from, double to);
    }

    public interface Statement {
        Comparator and(String column);

        Comparator or(String column);

        /**
         * Matches the rows that this and all the others match.
         */
        Statement union(Statement... others);

        <R> List<R> query(Function<R, Entry> mapper) throws IOException;
    }
}
