/*
 * Exercises CompatSession against a FakeCloud that holds project p1 and records each request it
 * receives as a string, so tests can check both returned values and traffic. Sessions are built
 * from an API logged in under a device name, and the tests cover uploads, replacement, locking and
 * the mapping of API failures to DSErr. Each test gets a fresh cloud in setUp, which tearDown
 * closes.
 */
package de.brilaro.cewe.cmp2.compat;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.FakeCloud;
import de.brilaro.cewe.cmp2.account.session.CMPLoginWithPassword;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.cewe.cmp2.errors.APIError;
import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.cmp2.projects.files.CMPFile;
import de.brilaro.core.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.List;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.DTBlobSize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Robolectric, because the http client reads the Android SDK level when it loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CompatSessionTest {
    /**
     * A new instance per test, so projects, locks and the request log never carry over between
     * tests.
     */
    private FakeCloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new FakeCloud();
        cloud.addProject("p1");
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    @Test
    public void logsInListsProjectsAndUploadsAFileUnderALock() {
        CompatSession session = new CompatSession(cloud.loggedIn("phone"));

        List<CMPProject> projects = session.getProjects().get();
        assertEquals(1, projects.size());
        byte[] data = "content of a".getBytes(StandardCharsets.UTF_8);
        // The writer lambda streams the bytes, the length is passed separately, and the last
        // argument is left null.
        CMPFile file = session.upload(projects.get(0), "a.txt", out -> out.write(data), data.length, null).get();

        assertEquals("a.txt", file.getTitle());
        assertArrayEquals(data, cloud.content("p1", "a.txt"));
        // the lock taken for the upload is given back
        assertFalse(cloud.projects.get("p1").has("lockId"));
        // The last recorded request must be the lock release, so the release comes after the
        // upload itself.
        assertEquals("DELETE projects/p1/lockHint", cloud.requests.get(cloud.requests.size() - 1));
    }

    @Test
    public void aPhotoKeepsAFileSizeBeyondTwoGigabytes() {
        CompatSession session = new CompatSession(cloud.loggedIn("phone"));
        // 3000000000 exceeds the largest int (2147483647), so the size only survives if it is
        // carried as a long from the photo JSON into the DTO.
        JSONObject video = cloud.addPhoto(null, "clip.mp4", 64, 48, new byte[0]).put("filesize", 3000000000L);

        CMPPhoto photo = session.getDetailedPhoto(video.getString("id")).get();
        // The size is read from the DTO that the photo converts to, under the DTBlobSize key.
        assertEquals(Long.valueOf(3000000000L), photo.asDTO(null).get().get(DTBlobSize.class).get());
    }

    @Test
    public void refusedLoginsAndMissingSessionsMapToAuthenticationDenied() {
        API api = cloud.api("phone");
        // mapErr turns the refused password login into a DSErr whose cause keeps the API error.
        Result<CMPSession, DSErr> wrong = CompatSession.mapErr(api.account.session.post(new CMPLoginWithPassword("me@example.org", "phone", "wrong", true)));
        assertEquals(DSErr.DSErrType.AuthenticationDenied, wrong.getErr().getType());
        assertEquals(APIError.Cause.INVALID_LOGIN, wrong.getErr().getCauseErr().get().getType());

        // The request count is noted so the next call can be shown to send nothing.
        int sent = cloud.requests.size();
        // This API was never logged in, so there is no session.
        Result<List<CMPProject>, DSErr> noSession = new CompatSession(api).getProjects();
        assertEquals(DSErr.DSErrType.AuthenticationDenied, noSession.getErr().getType());
        assertEquals(APIError.Cause.UNAUTHORIZED, noSession.getErr().getCauseErr().get().getType());
        // An unchanged count means the missing session is detected locally, without a request.
        assertEquals(sent, cloud.requests.size());
    }

    @Test
    public void replaceKeepsOnlyTheNewFileOfThatName() {
        CompatSession session = new CompatSession(cloud.loggedIn("phone"));
        CMPProject project = session.getProject("p1").get();
        session.upload(project, "refs", out -> out.write(1), 1, null).get();
        session.upload(project, "other", out -> out.write(2), 1, null).get();

        // Replacing "refs" must not add a file: the listing still has two files, the stored
        // content is the new byte, and the returned file's id is among those listed.
        CMPFile replaced = session.replace(project, "refs", out -> out.write(3), 1, null).get();

        List<CMPFile> files = session.getFiles(project).get();
        assertEquals(2, files.size());
        assertArrayEquals(new byte[]{3}, cloud.content("p1", "refs"));
        assertTrue(files.stream().anyMatch(f -> f.getId().equals(replaced.getId())));
    }

    @Test
    public void onlyTheLockingDeviceCountsAsSameDevice() {
        CompatSession phone = new CompatSession(cloud.loggedIn("phone"));
        CompatSession tablet = new CompatSession(cloud.loggedIn("tablet"));
        // forceLock returns the project carrying the phone's lock.
        CMPProject locked = phone.forceLock(phone.getProject("p1").get()).get();

        assertTrue(phone.isLockedBySameDevice(locked));
        // Same cloud, different device name, so the tablet does not count as the locker.
        assertFalse(tablet.isLockedBySameDevice(locked));

        // the tablet takes the lock over; the phone's lock id is no longer valid
        CMPProject stolen = tablet.forceLock(tablet.getProject("p1").get()).get();
        assertTrue(tablet.isLockedBySameDevice(stolen));
        Result<None, DSErr> release = phone.deleteLock(locked);
        // Releasing with the stale lock id fails with ResourceLocked.
        assertEquals(DSErr.DSErrType.ResourceLocked, release.getErr().getType());
        // a failed release keeps the lock id, so it can be retried
        assertNotNull(locked.getLockId());
    }
}
