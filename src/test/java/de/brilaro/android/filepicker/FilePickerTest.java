/*
 * Checks that a file picker shows a local directory that is registered as a data source. Three
 * files go into a temporary folder, which is registered twice under DS_ID: once as a VFSUnix in
 * the data-source provider and once as a DirSource in the source manager. The picker's view is
 * hosted in a Robolectric activity. Each asynchronous load is followed by idleFor, which drains
 * the main looper while background work posts its results. The test then checks the current
 * location, what the listeners received, a select-all over the three files, and that the later of
 * two quick loads decides where the picker ends.
 */
package de.brilaro.android.filepicker;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.app2.WDYApplication;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.sourcemanager.SourceManager;

import std.Optional;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.VFSUnix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A file picker opened on a directory of a source lists its files, tells listeners the location
 * and that there are files, and selects a file in its selection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FilePickerTest.TestApp.class)
public class FilePickerTest {
    /**
     * Each test gets a fresh directory, which is deleted afterwards, so the three files and the
     * album folder from one run are not seen by another run.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * This id keys the VFSUnix in the data-source provider and is also the id the old source is
     * removed by before the DirSource is added.
     */
    private static final String DS_ID = DTOAdapterTest.DS_ID;

    public static class TestApp extends WDYApplication {
    }

    public static class TestActivity extends WDYActivity<TestApp> {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that it already applies to anything the
            // base class builds while it is being created.
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * Keeps idling the main looper until ms of wall-clock time have passed, sleeping 10 ms between
     * rounds so that background threads can post their results; 1500 ms gives roughly 150 rounds.
     * The final idle runs whatever was posted during the last sleep.
     */
    private static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensADirectoryAndSelectsAFile() throws Exception {
        File root = mTmp.getRoot();
        // Exactly three files are written because the select-all check below expects three
        // selected files.
        for (String n : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            try (FileOutputStream out = new FileOutputStream(new File(root, n))) {
                out.write(new byte[]{1});
            }
        }
        // get throws IllegalStateException until init has run, so init runs only if no earlier
        // code in this JVM already started the manager.
        try {
            SourceManager.get();
        } catch (IllegalStateException notYet) {
            SourceManager.init();
        }
        // Removing before adding means an entry left under DS_ID by an earlier registration is
        // replaced, so the id is not held by two entries.
        SM.getDSP().remove(DS_ID);
        SM.getDSP().add(new VFSUnix(DS_ID, root));
        DTOAdapterTest.DirSource source = new DTOAdapterTest.DirSource(root);
        SM.get().removeSourceBySourceId(DS_ID);
        SM.get().addSource(source);

        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        // Grants the read permission on the shadow application, so a permission check made while
        // loading reports it as granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ContextProvider cp = new ContextProvider() {
            @Override
            public Context getContext() {
                return activity;
            }

            @Override
            public AuthCache getAuthCache() {
                return null;
            }
        };

        IFilePicker picker = new FilePickerBuilder(cp, activity.getServicePermissions()).build();
        List<Optional<Id>> locations = new ArrayList<>();
        List<Boolean> hasFiles = new ArrayList<>();
        // Every reported location and has-files value is recorded, so the checks below see that a
        // report was made, not only the state the picker ended in.
        picker.registerOnChangeIdListener((s, id) -> locations.add(id));
        picker.registerOnHasFilesChangedListener(hasFiles::add);
        activity.setContentView(picker.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Id dir = source.getRootDirectory();
        // an error fixed elsewhere before the picker loads
        SM.get().notifyOnErrFixed(dir, null, null);
        // Loading runs in the background; its results can only be seen after idleFor has run the
        // looper.
        picker.load(new IFilePicker.LocationSettings(source, dir, null, false));
        idleFor(1500);

        assertEquals(Optional.some(dir), picker.getCurrentLocation());
        // The list's contents are used as the failure message, so a failure shows which locations
        // were actually reported.
        assertTrue(locations.toString(), locations.contains(Optional.some(dir)));
        assertTrue(hasFiles.toString(), hasFiles.contains(Boolean.TRUE));
        assertTrue(picker.currentLocationHasFiles());

        // select all files of the directory (a single selection would keep only the last)
        picker.getSelection().setSelectionType(de.brilaro.android.fileselection.IFileSelection.SelectionType.Mutliple);
        picker.selectAllInCurrentLocation();
        idleFor(500);
        // The three selected files are a.jpg, b.jpg and c.jpg, the only entries in the root at
        // this point.
        assertEquals(3, picker.getSelection().getSelectedFiles().size());

        // a folder that needs a lookup, then the root at once: the picker ends on the root
        assertTrue(new File(root, "album").mkdir());
        // The second load is issued straight after this one, before the lookup for the album
        // folder has finished, so the first load is still pending when the root is requested.
        picker.load(new IFilePicker.LocationSettings(source, Id.create(DS_ID, "album"), null, false));
        picker.load(new IFilePicker.LocationSettings(source, dir, null, false));
        idleFor(1500);
        assertEquals(Optional.some(dir), picker.getCurrentLocation());
        // destroy is called once the assertions have passed, releasing the picker after its last
        // use.
        picker.destroy();
    }
}
