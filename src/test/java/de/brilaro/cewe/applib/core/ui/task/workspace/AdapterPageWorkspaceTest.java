/*
 * Creates one pager page through AdapterPageWorkspace over a ProjectsDataSet, destroys it, then
 * deletes a project and checks that the destroyed page's list adapter signals no change. This
 * shows destroyItem detaches the page from the data set.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Looper;
import android.widget.FrameLayout;

import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.service.projects.ProjectJob;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdapterPageWorkspaceTest {

    /**
     * A page that the pager destroys no longer follows the projects: a change rebuilds no list of it.
     */
    @Test
    public void aDestroyedPageNoLongerFollowsTheProjects() {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // SourceManager.get throws IllegalStateException before init, so init runs only when
            // no earlier code in this JVM has done it.
            SourceManager.get();
        } catch (IllegalStateException notYet) {
            SourceManager.init();
        }
        ProjectsDataSet projects = new ProjectsDataSet(new ServiceProjects(context, null, null,
                ProjectJob.OnlineResourceMode.LOCAL_STYLE), null);
        // The factory returns an empty AbsProjectScrollView subclass, and there is a single tab
        // named "All".
        AdapterPageWorkspace pages = new AdapterPageWorkspace(() -> new ProjectScrollViewFactory.AbsProjectScrollView(context) {
        }, projects, null, Collections.singletonList(new AdapterPageWorkspace.ViewModelTab("All")));
        FrameLayout container = new FrameLayout(context);
        // Position 0 is the only tab.
        MVW_BasicScrollList<?> page = pages.instantiateItem(container, 0);
        pages.destroyItem(container, 0, page);
        int[] changes = {0};
        // The observer is registered after destroyItem, so only notifications that reach the
        // destroyed page are counted.
        page.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });

        projects.delete("p1", true);
        // Drains the main looper so any change notification posted by the delete arrives before
        // the count is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, changes[0]);
    }
}
