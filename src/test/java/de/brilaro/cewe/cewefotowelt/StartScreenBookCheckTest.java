/*
 * Builds a photo book whose 26 page sides all hold one of 12 generated photos and opens it in the
 * book editor. It then checks the editor's cart action twice. With every photo area filled, the
 * cart screen opens and no project check dialog is shown. After a two-photo layout is put on the
 * right side of the second double page, one photo area is empty. The cart action then shows the
 * check dialog with one warning for "Page 3", and its Next button goes on to the cart. Each wait
 * is a loop bounded by StartScreen.TIMEOUT_MS that steps the paused main looper with runLooper.
 */
package de.brilaro.cewe.cewefotowelt;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.DialogProjectCheck;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPhotobook;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.internal.ImplUtil;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The project check of the book editor's cart action on a book whose pages all hold photos but one
 * of whose photo areas is empty (the app starts once per process, so in a test class and fork of
 * its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenBookCheckTest {
    @Test
    public void theCheckListsAnEmptyPhotoAreaAndTheBookGoesOnToTheCart() throws Exception {
        StartScreen.Started started = StartScreen.start();
        UIController ui = UIController.getInstance(started.activity);
        CWProjectBook book = ui.getCEWE().getModule(CWMWorkspace.class).getWorkspace()
                .create(CWProjectBook.class, "Check", DTProjectStatus.ProjectStatus.Normal).get();
        // 12 photos, the autogenerator puts them in turn on all 26 page sides: no page is empty
        List<Id> sides = new ArrayList<>();
        // Runs once per page side. Only the first 12 passes write a PNG; every pass adds an id for
        // photo i % 12, so side 12 takes photo0 again and side 25 takes photo1.
        for (int i = 0; i < 26; i++) {
            if (i < 12) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                Bitmap photo = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
                // A hue of i * 30 degrees gives the 12 photos 12 different full colours, from 0 to
                // 330.
                photo.eraseColor(Color.HSVToColor(new float[]{i * 30, 1, 1}));
                photo.compress(Bitmap.CompressFormat.PNG, 100, png);
                DS.write(book.getData(), Path.create("photo" + i + ".png"), png.toByteArray()).assertOk();
            }
            sides.add(Id.create(book.getData().getId(), "photo" + i % 12 + ".png"));
        }
        // The page claim of 26 matches the 26 photo ids, so the autogenerator has a photo for each
        // page side.
        book.autoGenerateProduct(new CWProjectBook.AutoGeneratorParams().setIdArticle(1001).setPageClaim(26).setUsersPhotos(sides)
                .setDesignStyle(AbsApplicationCewe.getCeweResources(started.activity).getDlcManager().getDesignStyle("plain")));
        // The book is saved before the editor is opened on it.
        book.save(CWProject.SafeKind.User).assertOk();
        UIStates.setGoingForward(ui, () -> new UIS_EditorPhotobook(ui, "", book, false));
        StartScreen.awaitScreen(started.activity, UIS_EditorPhotobook.class);

        // the complete book: the cart action's check finds nothing and the book goes to the cart
        StartScreen.tap(started.activity, "Cart");
        StartScreen.awaitScreen(started.activity, UIS_Shoppingcart.class);
        // The latest dialog is either no dialog or another kind; either way, no project check
        // stopped the book on its way to the cart.
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogProjectCheck);
        // The editor is opened again from the cart on the same book, and its engine is taken for
        // the direct edits below.
        UIStates.setGoingForward(ui, () -> new UIS_EditorPhotobook(ui, "", book, false));
        PrjEngineCtrlPhotobook engine = StartScreen.awaitScreen(started.activity, UIS_EditorPhotobook.class).getPrjEngineCtrl();

        // the layout of two photos dropped onto the right side of the second double page, which holds one photo
        engine.gotoPrjGrpId(GroupId.DoublePage1, true);
        // The layout is read from the app's resources and unmarshalled into a Template.
        Template layout = DS.read(AbsApplicationCewe.getCeweResources(started.activity).getResources(), Path.create("cw", "layouts", "photo2_only"),
                in -> Result.<Template, DSErr>ok(ImplUtil.unmarshall(in, Template.class))).get();
        // setContent returns true once the layout is applied to the right page of DoublePage1.
        assertTrue(engine.setContent(layout, ViewDragTargets.DropSection.APPLY_TO_RIGHT_PAGE));
        // The layout's areas may appear only on later looper turns. The loop waits until
        // DoublePage1 has an image area with no image, or until the timeout.
        for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; System.currentTimeMillis() < end && engine.getData()
                .getGroup(GroupId.DoublePage1).getSortedAreas().stream().noneMatch(a -> a.hasAbstraction(AreaImage.class) && a.getAbstraction(AreaImage.class).isEmpty()); ) {
            StartScreen.runLooper(1);
        }

        // the cart action: the check lists the page with the empty photo area as a warning, and the book goes on
        StartScreen.tap(started.activity, "Cart");
        // The check dialog opens asynchronously. findings stays null until the latest dialog is a
        // DialogProjectCheck, and the loop ends once its visible texts include "Page 3".
        Dialog check = null;
        List<String> findings = null;
        for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; System.currentTimeMillis() < end
                && (findings == null || !findings.contains("Page 3")); ) {
            StartScreen.runLooper(1);
            check = ShadowDialog.getLatestDialog();
            findings = check instanceof DialogProjectCheck ? StartScreen.visibleTexts(check.getWindow().getDecorView()) : null;
        }
        // The right side of DoublePage1 is listed as "Page 3" with one warning, plus an overall
        // count of one warning and the Edit and Next buttons.
        assertEquals("project check", Arrays.asList("Page 3", "1 warning", "Edit", "1 warning", "Next"), findings);
        // A few more looper turns let the dialog finish laying out before the screenshot.
        StartScreen.runLooper(20);
        StartScreen.screenshot(check.getWindow().getDecorView(), new File("target/screenshots/book-check.png"));
        // A warning does not block ordering: Next takes the book on to the cart screen.
        StartScreen.findShown(check.getWindow().getDecorView(), started.activity.getString(R.string.button_next)).performClick();
        StartScreen.awaitScreen(started.activity, UIS_Shoppingcart.class);
    }
}
