package std.datasource.abstractions.dao;

/**
 * DTO field: a revision tag that changes with the content.
 */
public class DTRevision extends ImmutableDataTransfer<String> {
    public DTRevision(String value) {
        super(value);
    }

    @Override
    public DTRevision setValue(String value) {
        return new DTRevision(value);
    }
}
