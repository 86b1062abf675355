package de.brilaro.cewe.cewefotowelt;

import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;

import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib_book.autogenerator.UIS_AutoGenConfigurePages;
import de.brilaro.cewe.resources.ArticleCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

/**
 * A link that names a book's content (its design style) starts the book assistant with that style
 * at the page count.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenProjectLinkTest {
    @Test
    public void linkWithProjectContentStartsTheBookWithItsStyle() throws Exception {
        StartScreen.Started started = StartScreen.start();
        Uri link = new Uri.Builder().scheme("photoproducts").authority("project")
                .appendPath(String.valueOf(ArticleCategory.Photobook.getId()))
                .appendQueryParameter("content", "{\"style\":\"plain\",\"pages\":[{\"texts\":[\"Holiday\"]}]}").build();
        new Instrumentation().callActivityOnNewIntent(started.activity, new Intent(Intent.ACTION_VIEW, link));

        UIS_AutoGenConfigurePages pages = StartScreen.awaitScreen(started.activity, UIS_AutoGenConfigurePages.class);
        Field settings = UIS_AutoGenConfigurePages.class.getDeclaredField("mSettings");
        settings.setAccessible(true);
        assertEquals("plain", ((InfoAssistent) settings.get(pages)).getStyle());
    }
}
