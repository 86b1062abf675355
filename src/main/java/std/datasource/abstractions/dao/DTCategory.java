package std.datasource.abstractions.dao;

/**
 * DTO field: the category of the entry.
 */
public class DTCategory extends ImmutableDataTransfer<String> {
    public DTCategory(String value) {
        super(value);
    }

    @Override
    public DTCategory setValue(String value) {
        return new DTCategory(value);
    }
}
