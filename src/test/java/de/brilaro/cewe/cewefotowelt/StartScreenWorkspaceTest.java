package de.brilaro.cewe.cewefotowelt;

import android.widget.TextView;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPostcard;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowPopupMenu;

import static de.brilaro.cewe.cewefotowelt.StartScreenSideMenuTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * From the side menu: the workspace with a project made on the start screen (the app starts once
 * per process, so in a class and fork of its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenWorkspaceTest {
    @Test
    public void aProjectOpensShowsItsOptionsAndItsDamagedDetailsAndIsDeleted() throws Exception {
        ActivityCeweFotowelt a = StartScreen.start().activity;
        StartScreen.tap(a, a.getString(ViewFull_MainStart.getTitleRes(PageType.POSTCARD)));
        StartScreen.tap(a, AbsApplicationCewe.getCeweResources(a).getArticleProvider().getName(5001));
        StartScreen.awaitScreen(a, UIS_EditorPostcard.class);
        menu(a, R.string.nav_open);
        StartScreen.awaitScreen(a, UIS_Workspace.class);
        // the row shows when the project was last saved
        awaitTextHolding(decor(a), new SimpleDateFormat("MM/dd/yyyy").format(new Date()));
        // its first line names the project, and the line below tells its kind
        TextView name = StartScreenCheckoutTest.await(a, TextView.class, v -> v.getText().toString().startsWith(a.getString(R.string.sc_created_at, "")));
        assertTrue(name.getTop() < StartScreen.findShown(decor(a), "Postcard").getTop());
        StartScreen.touch(a, "Postcard");
        StartScreen.awaitScreen(a, UIS_EditorPostcard.class);
        // Back (twice, past the editor's note) leaves the project for My projects, and Back there
        // for the editor that My projects was opened from
        a.onBackPressed();
        a.onBackPressed();
        StartScreen.awaitScreen(a, UIS_Workspace.class);
        a.onBackPressed();
        StartScreen.awaitScreen(a, UIS_EditorPostcard.class);
        menu(a, R.string.nav_open);
        StartScreen.awaitScreen(a, UIS_Workspace.class);

        // a touch on the row's "⋮" shows its options only: the project does not open
        StartScreen.touch(a, "\u22EE");
        assertEquals(a.getString(R.string.workspace_action_delete),
                ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getTitle().toString());
        StartScreen.runLooper(100);
        assertTrue(UIController.getInstance(a).getCurrentUIS() instanceof UIS_Workspace);

        // the pack files cut short (again after any late save of the editor): the project is damaged
        for (int round = 0; round < 2; round++) {
            StartScreen.runLooper(100);
            for (File f : Files.walk(UIController.getInstance(a).getWorkspace().getFolder().toPath()).map(Path::toFile).toArray(File[]::new)) {
                if (f.isFile() && f.getPath().contains(File.separator + "packs" + File.separator)) {
                    try (RandomAccessFile pack = new RandomAccessFile(f, "rw")) {
                        pack.setLength(pack.length() / 2);
                    }
                }
            }
        }
        StartScreen.touch(a, "Postcard");
        awaitText(dialog(), a.getString(R.string.pm_damaged_msg));
        clickButton(dialog(), a.getString(R.string.editor_contextmenu_delete));
        clickButton(dialog(), a.getString(android.R.string.yes));
        awaitText(decor(a), a.getString(R.string.workspace_no_projects_local));
    }
}
