package std.datasource.abstractions.dao;

import java.util.List;

/**
 * DTO field: the ids of entries that represent this one (e.g. album covers).
 */
public class DTRepresentatives extends ImmutableDataTransfer<List<Id>> {
    public DTRepresentatives(List<Id> value) {
        super(value);
    }

    @Override
    public DTRepresentatives setValue(List<Id> value) {
        return new DTRepresentatives(value);
    }
}
