package de.brilaro.cewe.cewefotowelt;

import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;

import de.brilaro.cewe.applib_book.assistent.photobook.UIS_PhotoselectionPB;
import de.brilaro.cewe.applib_book.autogenerator.UIS_AutoGenConfigurePages;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.resources.ArticleCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * A link that names a book's content (its design style) starts the book assistant: the photos,
 * then the page count, and the book opens in its editor with that style.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenProjectLinkTest {
    @Test
    public void linkWithProjectContentStartsTheBookWithItsStyle() throws Exception {
        StartScreenPrintsTest.makePhotos();
        StartScreen.Started started = StartScreen.start();
        ActivityCeweFotowelt activity = started.activity;
        Uri link = new Uri.Builder().scheme("photoproducts").authority("project")
                .appendPath(String.valueOf(ArticleCategory.Photobook.getId()))
                .appendQueryParameter("content", "{\"style\":\"plain\",\"pages\":[{\"texts\":[\"Holiday\"]}]}").build();
        // the same link with an article number past the int range is ignored
        Uri tooLong = link.buildUpon().path(null).appendPath("99999999999").build();
        new Instrumentation().callActivityOnNewIntent(activity, new Intent(Intent.ACTION_VIEW, tooLong));
        assertSame(started.screen, StartScreen.awaitScreen(activity, UIS_MainStart.class));
        new Instrumentation().callActivityOnNewIntent(activity, new Intent(Intent.ACTION_VIEW, link));

        // the photos, as for the start screen's book; the named style leads on to the page count
        StartScreen.awaitScreen(activity, UIS_PhotoselectionPB.class);
        StartScreenPrintsTest.selectCameraPhotos(activity);
        StartScreen.tap(activity, activity.getString(R.string.button_next));
        StartScreen.awaitScreen(activity, UIS_AutoGenConfigurePages.class);
        StartScreen.tap(activity, activity.getString(R.string.button_next));

        UIS_EditorPhotobook editor = StartScreen.awaitScreen(activity, UIS_EditorPhotobook.class);
        StartScreen.screenshot(activity.getWindow().getDecorView(), new File("target/screenshots/project-link-book.png"));
        assertEquals("plain", editor.getPrjEngineCtrl().getData().getDesignStyle());
    }
}
