/*
 * Holds an entry's media kind as an immutable DTO field and defines Filter, an immutable set of
 * accepted kinds. Filters are built with is() and combined with and() or or(), each of which
 * returns a new filter. accepts(DTO) reads the field from the DTO and lets through a DTO whose
 * lookup fails.
 */
package std.datasource.abstractions.dao;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import std.datasource.DTO;

/**
 * DTO field: the kind of media the entry holds.
 */
public class DTMimeType extends ImmutableDataTransfer<DTMimeType.MimeType> {

    public enum MimeType {
        Image,
        Video,
        Other;

        /**
         * A set of accepted mime types.
         */
        public static final class Filter {
            private final Set<MimeType> mAccepted;

            private Filter(Set<MimeType> accepted) {
                mAccepted = accepted;
            }

            public static Filter is(MimeType... types) {
                // EnumSet.copyOf throws on an empty collection, so no arguments go through noneOf
                // and give a filter that accepts nothing; duplicates collapse, so is(Image, Image)
                // accepts Image alone.
                return new Filter(types.length == 0 ? EnumSet.noneOf(MimeType.class) : EnumSet.copyOf(Arrays.asList(types)));
            }

            /**
             * Accepts what both filters accept.
             */
            public Filter and(Filter other) {
                // Fills a fresh set so that neither filter changes, e.g. is(Image,
                // Video).and(is(Video, Other)) accepts only Video.
                EnumSet<MimeType> res = EnumSet.noneOf(MimeType.class);
                res.addAll(mAccepted);
                res.retainAll(other.mAccepted);
                return new Filter(res);
            }

            /**
             * Accepts what either filter accepts.
             */
            public Filter or(Filter other) {
                // The union, e.g. is(Image).or(is(Video)) accepts Image and Video but not Other.
                EnumSet<MimeType> res = EnumSet.noneOf(MimeType.class);
                res.addAll(mAccepted);
                res.addAll(other.mAccepted);
                return new Filter(res);
            }

            public boolean accepts(MimeType type) {
                return mAccepted.contains(type);
            }

            /**
             * A DTO without mime type is accepted (e.g. a directory).
             */
            public boolean accepts(DTO dto) {
                std.Result<MimeType, ?> type = dto.get(DTMimeType.class);
                // Any error from the lookup counts as accepted; otherwise the stored kind must be
                // in the set.
                return type.hasErr() || accepts(type.get());
            }

            @Override
            public String toString() {
                return "Filter" + mAccepted;
            }
        }
    }

    public DTMimeType(MimeType value) {
        super(value);
    }

    @Override
    public DTMimeType setValue(MimeType value) {
        return new DTMimeType(value);
    }
}
