package de.brilaro.DataSourceGooglePhotos.iterators;

import de.brilaro.google.exceptions.GoogleException;
import de.brilaro.googlephotos.PhotosClient;

/**
 * Paging for the iterators: pages are loaded one after the other, following each page's token,
 * until enough entries are there or the last page is loaded.
 */
public final class UtilIterators {

    private UtilIterators() {
    }

    /**
     * What an iterator offers to load its pages.
     */
    public interface FetchUpToFuns<R> {
        /** Entries loaded so far. */
        int itemCount();

        /** Token of the next page, null after the last page (and before the first). */
        String nextPageToken();

        /** Loads the next page and returns all entries loaded so far. */
        R grow() throws GoogleException, InterruptedException;
    }

    /**
     * What an iterator offers to move its index.
     */
    public interface MoveAccessFuns {
        int itemCount();

        /** Loads pages until at least cnt entries are there; false when there are fewer. */
        boolean fetchUpTo(int cnt) throws InterruptedException, GoogleException;
    }

    /**
     * Loads pages until funs holds at least cnt entries. The first page is loaded when nothing is
     * loaded yet (mergedResponse null), later ones as long as there is a next page token.
     */
    public static <R> boolean fetchEntriesUpTo(PhotosClient client, int cnt, R mergedResponse, int pageSize, FetchUpToFuns<R> funs) throws InterruptedException, GoogleException {
        boolean loaded = mergedResponse != null;
        while (funs.itemCount() < cnt && (!loaded || funs.nextPageToken() != null)) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            funs.grow();
            loaded = true;
        }
        return funs.itemCount() >= cnt;
    }

    /**
     * The index cnt entries from currentIndex, loading pages as needed. Like the list iterators,
     * it stops at the last entry going forward and at the first going back (-1 when there is none).
     */
    public static int moveToIndex(int currentIndex, long cnt, MoveAccessFuns funs) throws InterruptedException, GoogleException {
        long target = currentIndex + cnt;
        if (cnt > 0) {
            funs.fetchUpTo((int) Math.min(Integer.MAX_VALUE, target + 1));
            target = Math.min(target, funs.itemCount() - 1);
            return (int) Math.max(target, currentIndex);
        }
        if (target < 0 && cnt < 0) {
            return funs.itemCount() == 0 ? -1 : 0;
        }
        return (int) target;
    }
}
