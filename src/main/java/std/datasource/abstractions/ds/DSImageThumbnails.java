/*
 * Declares image thumbnails for entries: mapSize turns a requested width and height into a
 * ThumbnailMapping of the data source, if one fits, and read opens that thumbnail of the entry
 * with the given Id and hands its stream to the function.
 */
package std.datasource.abstractions.ds;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

public interface DSImageThumbnails {

    /**
     * Identifies one thumbnail size of a data source.
     */
    final class ThumbnailMapping {
        private final int mId;

        private ThumbnailMapping(int id) {
            mId = id;
        }

        public static ThumbnailMapping createWithId(int id) {
            return new ThumbnailMapping(id);
        }

        public int getId() {
            return mId;
        }

        @Override
        public boolean equals(Object o) {
            // Two mappings are equal when their ids match, so one made by createWithId can stand
            // for one returned by mapSize; hashCode returns the id to agree with this.
            return o instanceof ThumbnailMapping && ((ThumbnailMapping) o).mId == mId;
        }

        @Override
        public int hashCode() {
            return mId;
        }

        @Override
        public String toString() {
            return "ThumbnailMapping(" + mId + ")";
        }
    }

    /**
     * The thumbnail that fits the requested size, if the data source has one.
     */
    Optional<ThumbnailMapping> mapSize(int width, int height);

    <Res> Result<Res, DSErr> read(Id id, ThumbnailMapping thumbnailMapping, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> func);
}
