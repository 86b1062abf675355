package std.datasource.abstractions.dao;

/**
 * DTO field: the id of the parent entry.
 */
public class DTParentId extends ImmutableDataTransfer<Id> {
    public DTParentId(Id value) {
        super(value);
    }

    @Override
    public DTParentId setValue(Id value) {
        return new DTParentId(value);
    }
}
