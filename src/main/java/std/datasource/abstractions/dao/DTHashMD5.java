package std.datasource.abstractions.dao;

/**
 * DTO field: the MD5 hash of the content, as hex.
 */
public class DTHashMD5 extends ImmutableDataTransfer<String> {
    public DTHashMD5(String value) {
        super(value);
    }

    @Override
    public DTHashMD5 setValue(String value) {
        return new DTHashMD5(value);
    }
}
