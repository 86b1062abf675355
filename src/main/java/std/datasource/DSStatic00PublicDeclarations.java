package std.datasource;

import java.util.List;

import std.BinaryFunction;
import std.Result;

/**
 * Public helper types of the data source API.
 */
public final class DSStatic00PublicDeclarations {

    private DSStatic00PublicDeclarations() {
        throw new InternalError();
    }

    /**
     * An iterator over a list; the list is read anew on each access, so subclasses may fill
     * mList after construction.
     */
    public static class ListIterator<T> implements Iterator<T> {
        protected final List<T> mList;
        private long mPosition = -1;

        public ListIterator(List<T> list) {
            mList = list;
        }

        @Override
        public Result<Long, DSErr> getSizeHint() {
            return Result.ok((long) mList.size());
        }

        @Override
        public Result<T, DSErr> getCurrent() {
            if (mPosition < 0 || mPosition >= mList.size()) {
                return Result.err(new DSErr(DSErr.DSErrType.NoData, "no entry at " + mPosition));
            }
            return Result.ok(mList.get((int) mPosition));
        }

        /**
         * Moves at most to the last entry (or back to the first); returns how far it moved.
         */
        @Override
        public Result<Long, DSErr> move(long offset) {
            long target = mPosition + offset;
            if (target >= mList.size()) {
                target = mList.size() - 1;
            }
            if (target < 0 && offset < 0) {
                target = mList.isEmpty() ? -1 : 0;
            }
            long moved = target - mPosition;
            mPosition = target;
            return Result.ok(moved);
        }

        @Override
        public Result<Iterator<T>, DSErr> revalidate() {
            mPosition = -1;
            return Result.ok(this);
        }
    }

    /**
     * How DS.locateBlobGeneric searches: the score function rates a candidate for a searched DTO
     * (0 or less: no match); at most MAX_RESULTS candidates are kept per searched DTO, and at
     * most MAX_JOBS_IN_QUEUE directories wait to be listed.
     */
    public static class BlobSearchConfig {
        public int MAX_RESULTS = 10;
        public int MAX_JOBS_IN_QUEUE = 1000;
        private final BinaryFunction<Integer, DTO, DTO> mScore;

        public BlobSearchConfig(BinaryFunction<Integer, DTO, DTO> score) {
            mScore = score;
        }

        /**
         * @return the score of the candidate for the searched DTO
         */
        public int score(DTO searchFor, DTO candidate) {
            Integer s = mScore.apply(searchFor, candidate);
            return s == null ? 0 : s;
        }
    }
}
