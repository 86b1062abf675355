package std.datasource.abstractions.dao;

/**
 * DTO field: the id of the entry.
 */
public class DTId extends ImmutableDataTransfer<Id> {
    public DTId(Id value) {
        super(value);
    }

    @Override
    public DTId setValue(Id value) {
        return new DTId(value);
    }
}
