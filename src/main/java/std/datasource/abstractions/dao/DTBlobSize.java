package std.datasource.abstractions.dao;

/**
 * DTO field: the size of the entry's content in bytes.
 */
public class DTBlobSize extends ImmutableDataTransfer<Long> {
    public DTBlobSize(Long value) {
        super(value);
    }

    @Override
    public DTBlobSize setValue(Long value) {
        return new DTBlobSize(value);
    }
}
