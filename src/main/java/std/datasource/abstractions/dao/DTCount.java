package std.datasource.abstractions.dao;

/**
 * DTO field: a number of entries.
 */
public class DTCount extends ImmutableDataTransfer<Long> {
    public DTCount(Long value) {
        super(value);
    }

    @Override
    public DTCount setValue(Long value) {
        return new DTCount(value);
    }
}
