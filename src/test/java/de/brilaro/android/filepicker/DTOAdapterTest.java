/*
 * Builds a temporary folder holding three files and an album folder of 25 pictures, registers a
 * VFSUnix data source for it under DS_ID with the source manager, and reads it through DTOAdapter
 * and AsyncDTOIterator. Reading runs in the background. waitFor polls isComplete while idling the
 * main looper, so results posted to the main thread are delivered before the assertions. The tests
 * check sorting by last modified and by name, reading past several pages, the image mime filter,
 * stepping back from a later page, and the error path for a directory that does not exist. setUp
 * runs before each test and registers the source afresh for that test's folder.
 */
package de.brilaro.android.filepicker;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.datasourceviewgetter.ImplDataSourceViewGetter;
import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.SM;

import std.concurrent.Exec;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.implementations.VFSUnix;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A DTOAdapter reads a directory of a source in the background, page by page, and lists it
 * sorted and filtered; a loading row ends the list until the last page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DTOAdapterTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * The one id shared by DirSource, the registered VFSUnix and the Id of the missing directory.
     */
    static final String DS_ID = "dtoadapter-test";

    /**
     * The source of the test: the files of the temporary folder.
     */
    static final class DirSource extends BaseSource<VFSUnix> {
        /**
         * The folder whose files the source lists.
         */
        private final File mRoot;

        DirSource(File root) {
            // The two numeric constructor arguments are passed as 0.
            super(DS_ID, 0, 0);
            mRoot = root;
        }

        @Override
        protected VFSUnix createDataSource() {
            return new VFSUnix(DS_ID, mRoot);
        }

        @Override
        public String getId() {
            return DS_ID;
        }

        @Override
        public int getPreferredLocation() {
            return 0;
        }

        @Override
        public boolean hasMetaDataAPI() {
            return false;
        }

        @Override
        public boolean isOnlineSource() {
            return false;
        }
    }

    private DirSource mSource;
    /**
     * Gives the application as context and no auth cache.
     */
    private final ContextProvider mCP = new ContextProvider() {
        @Override
        public Context getContext() {
            return RuntimeEnvironment.getApplication();
        }

        @Override
        public AuthCache getAuthCache() {
            return null;
        }
    };

    @Before
    public void setUp() throws Exception {
        File root = mTmp.getRoot();
        // The times are old.jpg at 1,000,000 ms, notes.txt at 2,000,000 and new.jpg at 3,000,000;
        // with the album at 500,000, descending order is new, notes, old, album.
        write(new File(root, "old.jpg"), 1_000_000L);
        write(new File(root, "new.jpg"), 3_000_000L);
        write(new File(root, "notes.txt"), 2_000_000L);
        File dir = new File(root, "album");
        assertTrue(dir.mkdir());
        for (int i = 0; i < 25; i++) {
            // Zero-padded names p00..p24 make name order match number order; the times rise by
            // 1000 ms per file.
            write(new File(dir, String.format("p%02d.jpg", i)), 1_000_000L + i * 1000L);
        }
        // after its files, which change it
        dir.setLastModified(500_000L);
        // get is tried first, and init runs only when it throws IllegalStateException, so a
        // manager set up earlier in the same process is kept.
        try {
            de.brilaro.android.sourcemanager.SourceManager.get();
        } catch (IllegalStateException notYet) {
            de.brilaro.android.sourcemanager.SourceManager.init();
        }
        // Removing first replaces any data source registered under DS_ID by an earlier test for
        // its own folder.
        SM.getDSP().remove(DS_ID);
        SM.getDSP().add(new VFSUnix(DS_ID, root));
        mSource = new DirSource(root);
    }

    private static void write(File f, long lastMod) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{1, 2, 3});
        }
        // The time is set after the stream is closed, because writing the three bytes changes the
        // modification time.
        f.setLastModified(lastMod);
    }

    private static void waitFor(DTOAdapter adapter) throws InterruptedException {
        // Up to 500 rounds of idling plus 10 ms of sleep, about five seconds, before the last idle
        // and the completion check.
        for (int i = 0; i < 500 && !adapter.isComplete(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("reading did not end", adapter.isComplete());
    }

    private DTOAdapter adapter(std.datasource.abstractions.dao.Id dir, DTMimeType.MimeType.Filter filter,
                               FilePickerSettings.Sorting sorting, List<Object> errors) {
        Context ctx = RuntimeEnvironment.getApplication();
        // The fifth argument is null, and every error the adapter reports is appended to errors.
        return new DTOAdapter(mCP, mSource, new ImplDataSourceViewGetter(ctx, SM.getDSP()), dir, null,
                (a, err) -> errors.add(err), filter, sorting);
    }

    private static String name(DTO dto) {
        // Falls back to "?" when a DTO has no display name.
        return dto.get(DTDisplayName.class, "?");
    }

    @Test
    public void listsSortedByLastModifiedAndEndsLoading() throws Exception {
        List<Object> errors = new ArrayList<>();
        List<IAsyncDTOIterator.DataSetChangedSignal> refreshed = new ArrayList<>();
        List<Boolean> hasFiles = new ArrayList<>();
        DTOAdapter a = adapter(mSource.getRootDirectory(), null, FilePickerSettings.Sorting.LastModifiedDescending, errors);
        a.setOnHasFilesChangedListener(hasFiles::add);
        // before reading: only the loading row
        assertEquals(1, a.getCount());
        // The single entry before any reading is the loading row, which has no item.
        assertNull(a.getItem(0));

        a.refresh(refreshed::add);
        waitFor(a);

        assertTrue(errors.isEmpty());
        // One refresh delivers exactly one signal to its callback.
        assertEquals(1, refreshed.size());
        // Exactly the four entries with no loading row, so the last page was read.
        assertEquals(4, a.getCount());
        assertEquals("new.jpg", name(a.getItem(0)));
        assertEquals("notes.txt", name(a.getItem(1)));
        assertEquals("old.jpg", name(a.getItem(2)));
        assertEquals("album", name(a.getItem(3)));
        // getId gives the same Id as the DTId stored in the item.
        assertEquals(a.getItem(0).get(std.datasource.abstractions.dao.DTId.class).get(), a.getId(0).get());
        // Only the last reported value counts, since the listener may fire more than once during
        // reading.
        assertEquals(Boolean.TRUE, hasFiles.get(hasFiles.size() - 1));
    }

    @Test
    public void readsAllPagesAndFilters() throws Exception {
        List<Object> errors = new ArrayList<>();
        DTOAdapter root = adapter(mSource.getRootDirectory(), null, FilePickerSettings.Sorting.NameAscending, errors);
        root.refresh(null);
        waitFor(root);
        // The album's Id becomes the directory of the next adapter.
        std.datasource.abstractions.dao.Id album = root.getId(0).get();
        assertEquals("album", name(root.getItem(0)));

        // 25 files need three pages of ten
        DTOAdapter inAlbum = adapter(album, null, FilePickerSettings.Sorting.NameAscending, errors);
        inAlbum.refresh(null);
        waitFor(inAlbum);
        // Exactly 25 entries with no loading row means every page was read.
        assertEquals(25, inAlbum.getCount());
        assertEquals("p00.jpg", name(inAlbum.getItem(0)));
        assertEquals("p24.jpg", name(inAlbum.getItem(24)));

        // only pictures (and folders, which have no mime type)
        DTOAdapter images = adapter(mSource.getRootDirectory(), DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image),
                FilePickerSettings.Sorting.NameAscending, errors);
        images.refresh(null);
        waitFor(images);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < images.getCount(); i++) {
            names.add(name(images.getItem(i)));
        }
        // Only membership is checked, not the number of entries.
        assertTrue(names.toString(), !names.contains("notes.txt") && names.contains("new.jpg"));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void iteratorStepsBackFromALaterPage() throws Exception {
        // A children query of the root that requests all projections, with callbacks run through
        // Exec.inMain.
        AsyncDTOIterator it = new AsyncDTOIterator(Exec.inMain(), mSource.getDataSource(), Queries.getMaster(QueryByFilterIdChildren.class)
                .create(DSQuery.ProjectionBuilder.<DTO>all(), mSource.getRootDirectory()));
        it.requestFirst();
        it.requestNext();
        it.requestNext();
        // After two requestNext calls past the first page, a previous page exists.
        assertTrue(it.hasPrevious());
        // one page of nine back from the third page
        it.requestPrevious();
        assertEquals(9, it.getEstimatedSizeTillFirst());
        // The iterator is destroyed explicitly because no adapter owns it.
        it.destroy();
    }

    @Test
    public void reportsAMissingDirectory() throws Exception {
        List<Object> errors = new ArrayList<>();
        List<IAsyncDTOIterator.DataSetChangedSignal> refreshed = new ArrayList<>();
        // A path under DS_ID that does not exist in the folder.
        DTOAdapter a = adapter(std.datasource.abstractions.dao.Id.create(DS_ID, "no", "such", "dir"),
                null, FilePickerSettings.Sorting.NameAscending, errors);
        a.refresh(refreshed::add);
        waitFor(a);
        // On failure the list is empty, without even a loading row.
        assertEquals(0, a.getCount());
        assertEquals(IAsyncDTOIterator.DataSetChangedSignal.Failed, refreshed.get(0));
        // Exactly one error is reported for the missing directory.
        assertEquals(1, errors.size());
    }
}
