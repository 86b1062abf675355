package com.brilaro.wiz.relational;

import com.brilaro.wiz.NamePath;
import com.brilaro.wiz.pack.UnionStage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a relational engine gets to work on for one table: where its rows and its own data lie in
 * the stage, and the table's schema.
 */
public final class WizDBTxContext {
    private final NamePath dataRoot;
    private final NamePath metaRoot;
    private final SchemaInfo schemaInfo;
    private final UnionStage stage;

    public WizDBTxContext(NamePath dataRoot, NamePath metaRoot, SchemaInfo schemaInfo, UnionStage stage) {
        this.dataRoot = dataRoot;
        this.metaRoot = metaRoot;
        this.schemaInfo = schemaInfo;
        this.stage = stage;
    }

    public NamePath getDataRoot() {
        return dataRoot;
    }

    public NamePath getMetaRoot() {
        return metaRoot;
    }

    public SchemaInfo getSchemaInfo() {
        return schemaInfo;
    }

    public UnionStage getStage() {
        return stage;
    }

    /**
     * The settings of a table, e.g. "columns" (list of names) and "fanout" (number).
     */
    public static final class SchemaInfo {
        private final boolean creating;
        private final Map<String, Object> values;

        public SchemaInfo(boolean creating, Map<String, Object> values) {
            this.creating = creating;
            this.values = values;
        }

        /**
         * @return true if the table is being created by this transaction
         */
        public boolean isCreating() {
            return creating;
        }

        public List<String> getList(String key) {
            List<String> l = new ArrayList<>();
            Object v = values.get(key);
            if (v instanceof List) {
                for (Object o : (List<?>) v) {
                    l.add(String.valueOf(o));
                }
            }
            return l;
        }

        public int getInt(String key) {
            Object v = values.get(key);
            return v instanceof Number ? ((Number) v).intValue() : 0;
        }

        public Map<String, Object> getValues() {
            return values;
        }
    }
}
