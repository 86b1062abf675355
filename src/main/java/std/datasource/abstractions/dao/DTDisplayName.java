package std.datasource.abstractions.dao;

/**
 * DTO field: the name to show for the entry.
 */
public class DTDisplayName extends ImmutableDataTransfer<String> {
    public DTDisplayName(String value) {
        super(value);
    }

    @Override
    public DTDisplayName setValue(String value) {
        return new DTDisplayName(value);
    }
}
