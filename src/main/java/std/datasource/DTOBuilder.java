package std.datasource;

import java.util.LinkedHashMap;
import java.util.Map;

import std.datasource.abstractions.dao.Field;

/**
 * Collects the fields of a DTO.
 */
public final class DTOBuilder {

    private final String mDataSourceId;
    private final Map<Class<? extends Field<?>>, Field<?>> mFields = new LinkedHashMap<>();

    private DTOBuilder(String dataSourceId) {
        mDataSourceId = dataSourceId;
    }

    public static DTOBuilder define(String dataSourceId) {
        return new DTOBuilder(dataSourceId);
    }

    /**
     * A builder holding the fields of the given DTO.
     */
    public static DTOBuilder define(DTO copyFrom) {
        return from(copyFrom);
    }

    /**
     * A builder holding the fields of the given DTO.
     */
    public static DTOBuilder from(DTO dto) {
        DTOBuilder b = new DTOBuilder(dto.getDataSourceId());
        b.mFields.putAll(dto.getFields());
        return b;
    }

    /**
     * Sets the field; null removes it.
     */
    public <F extends Field<?>> DTOBuilder put(Class<F> type, F field) {
        if (field == null) {
            mFields.remove(type);
        } else {
            mFields.put(type, field);
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public <F extends Field<?>> F get(Class<F> type) {
        return (F) mFields.get(type);
    }

    public DTO create() {
        return new DTO(mDataSourceId, mFields);
    }
}
