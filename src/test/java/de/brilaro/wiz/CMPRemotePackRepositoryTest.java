/*
 * Pushes a one-commit Wiz repository into a project of an in-memory FakeCloud under one login,
 * then pulls it into a second, empty repository under another login. It checks that the branch
 * head and the file bytes arrive unchanged and that the push releases the project lock.
 */
package de.brilaro.wiz;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.MergeStrategy;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.pack.Stage;

import de.brilaro.cewe.cmp2.FakeCloud;
import de.brilaro.cewe.cmp2.compat.CompatSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import static com.brilaro.wiz.WizRepositoryTest.path;
import static com.brilaro.wiz.WizRepositoryTest.put;
import static com.brilaro.wiz.WizRepositoryTest.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Robolectric, because the http client reads the Android SDK level when it loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CMPRemotePackRepositoryTest {
    /**
     * Gives each repository its own fresh folder, which is removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pushesARepositoryIntoACloudProjectAndPullsItBack() throws Exception {
        // try-with-resources closes the fake cloud even when an assertion fails.
        try (FakeCloud cloud = new FakeCloud()) {
            // The project has to exist before either repository opens it by the name "p1".
            cloud.addProject("p1");
            Options options = Options.OptionsBuilder.createDefaultV1().create();
            Wiz a = Wiz.open(tmp.newFolder("a"), options);
            Stage stage = a.openStage("s");
            put(stage, path("page.txt"), "page 1".getBytes(StandardCharsets.UTF_8));
            Hash commit = a.commit(stage, "master", "first", 1000L).getHash();

            // Opens the remote for p1 through a session logged in as "phone" and pushes branch
            // master into it.
            a.push("master", CMPRemotePackRepository.open(new CompatSession(cloud.loggedIn("phone")), "p1", null).get(), false, MergeStrategy.AUTO_MERGE_OVERWRITE, null);
            // the push gives the project's lock back
            assertFalse(cloud.projects.get("p1").has("lockId"));

            // A separate folder and session, so the pulled content can only come through the
            // cloud.
            Wiz b = Wiz.open(tmp.newFolder("b"), options);
            b.pull("master", CMPRemotePackRepository.open(new CompatSession(cloud.loggedIn("tablet")), "p1", null).get(), MergeStrategy.AUTO_MERGE_OVERWRITE, false, null);
            assertEquals(commit, b.getHead("master").getCommit());
            assertArrayEquals("page 1".getBytes(StandardCharsets.UTF_8), read(b, commit, path("page.txt")));
        }
    }
}
