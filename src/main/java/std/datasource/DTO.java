package std.datasource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import std.Result;
import std.datasource.abstractions.dao.Field;

/**
 * An immutable data transfer object: the fields known of one entry of a data source, keyed by
 * their class. Made with a DTOBuilder.
 */
public final class DTO {

    private final String mDataSourceId;
    private final Map<Class<? extends Field<?>>, Field<?>> mFields;

    DTO(String dataSourceId, Map<Class<? extends Field<?>>, Field<?>> fields) {
        mDataSourceId = dataSourceId;
        mFields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
    }

    public static DTOBuilder define(String dataSourceId) {
        return DTOBuilder.define(dataSourceId);
    }

    /**
     * See DTOFactory.
     */
    public static de.brilaro.core.json.JSONObject toJson(DTO dto) {
        return DTOFactory.getFactory().toJson(dto);
    }

    public static Result<DTO, DSErr> fromJson(de.brilaro.core.json.JSONObject json) {
        return DTOFactory.getFactory().fromJson(json);
    }

    public String getDataSourceId() {
        return mDataSourceId;
    }

    /**
     * The value of the field; a NoData error if the DTO lacks it.
     */
    @SuppressWarnings("unchecked")
    public <T> Result<T, DSErr> get(Class<? extends Field<T>> type) {
        Field<?> f = mFields.get(type);
        if (f == null) {
            return Result.err(new DSErr(DSErr.DSErrType.NoData, "no " + type.getSimpleName() + " in " + this));
        }
        return Result.ok((T) f.getValue());
    }

    /**
     * The value of the field, or the default if the DTO lacks it.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Class<? extends Field<T>> type, T defaultValue) {
        Field<?> f = mFields.get(type);
        return f == null ? defaultValue : (T) f.getValue();
    }

    @SuppressWarnings("unchecked")
    public <F extends Field<?>> F getField(Class<F> type) {
        return (F) mFields.get(type);
    }

    /**
     * The field itself; a NoData error if the DTO lacks it.
     */
    public <F extends Field<?>> Result<F, DSErr> getAbstraction(Class<F> type) {
        F f = getField(type);
        if (f == null) {
            return Result.err(new DSErr(DSErr.DSErrType.NoData, "no " + type.getSimpleName() + " in " + this));
        }
        return Result.ok(f);
    }

    public boolean has(Class<? extends Field<?>> type) {
        return mFields.containsKey(type);
    }

    public Set<Class<? extends Field<?>>> getFieldTypes() {
        return mFields.keySet();
    }

    Map<Class<? extends Field<?>>, Field<?>> getFields() {
        return mFields;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DTO)) {
            return false;
        }
        DTO dto = (DTO) o;
        return mDataSourceId.equals(dto.mDataSourceId) && mFields.equals(dto.mFields);
    }

    @Override
    public int hashCode() {
        return mDataSourceId.hashCode() * 31 + mFields.hashCode();
    }

    @Override
    public String toString() {
        return "DTO(" + mDataSourceId + ", " + mFields.values() + ")";
    }
}
