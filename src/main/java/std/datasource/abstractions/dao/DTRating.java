package std.datasource.abstractions.dao;

/**
 * DTO field: the rating (score) of the entry.
 */
public class DTRating extends ImmutableDataTransfer<Long> {
    public DTRating(Long value) {
        super(value);
    }

    @Override
    public DTRating setValue(Long value) {
        return new DTRating(value);
    }
}
