package std.datasource.abstractions.dao;

/**
 * DTO field: whether the entry holds content (Regular) or children (Directory).
 */
public class DTEntryType extends ImmutableDataTransfer<DTEntryType.EntryType> {

    public enum EntryType {
        Regular,
        Directory
    }

    public DTEntryType(EntryType value) {
        super(value);
    }

    @Override
    public DTEntryType setValue(EntryType value) {
        return new DTEntryType(value);
    }
}
