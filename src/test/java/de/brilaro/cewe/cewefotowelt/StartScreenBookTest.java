package de.brilaro.cewe.cewefotowelt;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.applib_book.assistent.photobook.UIS_AssistentStylePB_V2;
import de.brilaro.cewe.applib_book.assistent.photobook.UIS_PhotoselectionPB;
import de.brilaro.cewe.applib_book.autogenerator.UIS_AutoGenConfigurePages;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.VFSUnix;

import static org.junit.Assert.assertEquals;

/**
 * A photo book from the start screen: format, photos, design style, page count; the autogenerator
 * places the photos and the book opens in its editor (the app starts once per process, so in a test
 * class and fork of its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenBookTest {
    @Test
    public void aBookOfTwelvePhotosOpensInTheEditorWithThePhotos() throws Exception {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        for (int i = 0; i < 12; i++) {
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.HSVToColor(new float[]{i * 30, 1, 1}));
            try (FileOutputStream out = new FileOutputStream(new File(camera, "photo" + i + ".jpg"))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        StartScreen.Started started = StartScreen.start();
        StartScreen.tap(started.activity, started.activity.getString(ViewFull_MainStart.getTitleRes(PageType.BOOK)));
        StartScreen.tap(started.activity, started.activity.getString(R.string.pl_product_photobook));

        // the photos: the whole folder through the file picker's selection
        UIS_PhotoselectionPB photos = StartScreen.awaitScreen(started.activity, UIS_PhotoselectionPB.class);
        if (!de.brilaro.android.sourcemanager.SM.getDSP().canResolve(VFS.ID_DEFAULT)) de.brilaro.android.sourcemanager.SM.getDSP().add(VFS.getDefault()); // TEMPHACK
        photos.getFilepicker().getSelection().setSelectionType(de.brilaro.android.fileselection.IFileSelection.SelectionType.Mutliple); // TEMPHACK until issue 9 lands
        photos.getFilepicker().getSelection().select(VFSUnix.createFromFile(VFS.ID_DEFAULT, camera)).await();
        StartScreen.tap(started.activity, started.activity.getString(R.string.button_next));
        StartScreen.awaitScreen(started.activity, UIS_AssistentStylePB_V2.class);
        StartScreen.tap(started.activity, "Plain");
        StartScreen.awaitScreen(started.activity, UIS_AutoGenConfigurePages.class);
        StartScreen.tap(started.activity, started.activity.getString(R.string.button_next));

        UIS_EditorPhotobook editor = StartScreen.awaitScreen(started.activity, UIS_EditorPhotobook.class);
        StartScreen.screenshot(started.activity.getWindow().getDecorView(), new File("target/book-editor.png"));
        Set<Id> placed = new HashSet<>();
        ((ProjectDocument) editor.getPrjEngineCtrl().getData()).eachArea(area -> {
            if (area.hasAbstraction(AreaImage.class) && area.getAbstraction(AreaImage.class).getImage() != null) {
                placed.add(area.getAbstraction(AreaImage.class).getImage());
            }
            return true;
        });
        assertEquals(12, placed.size());
    }
}
