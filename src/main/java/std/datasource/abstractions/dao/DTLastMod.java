package std.datasource.abstractions.dao;

/**
 * DTO field: the time of the last change, in ms since the epoch.
 */
public class DTLastMod extends ImmutableDataTransfer<Long> {
    public DTLastMod(Long value) {
        super(value);
    }

    @Override
    public DTLastMod setValue(Long value) {
        return new DTLastMod(value);
    }
}
