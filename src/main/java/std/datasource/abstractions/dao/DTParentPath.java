package std.datasource.abstractions.dao;

/**
 * DTO field: the path of the parent entry.
 */
public class DTParentPath extends ImmutableDataTransfer<Path> {
    public DTParentPath(Path value) {
        super(value);
    }

    @Override
    public DTParentPath setValue(Path value) {
        return new DTParentPath(value);
    }
}
