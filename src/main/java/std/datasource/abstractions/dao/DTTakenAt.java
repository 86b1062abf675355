package std.datasource.abstractions.dao;

/**
 * DTO field: the time the photo was taken, in ms since the epoch.
 */
public class DTTakenAt extends ImmutableDataTransfer<Long> {
    public DTTakenAt(Long value) {
        super(value);
    }

    @Override
    public DTTakenAt setValue(Long value) {
        return new DTTakenAt(value);
    }
}
