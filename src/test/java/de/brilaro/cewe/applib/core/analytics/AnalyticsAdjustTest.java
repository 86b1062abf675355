package de.brilaro.cewe.applib.core.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.brilaro.cewe.applib.core.analytics.actions.EditorAction;
import de.brilaro.cewe.applib.core.analytics.actions.OrderAction;
import de.brilaro.cewe.applib.core.modules.CWCCustomization;
import de.brilaro.core.app.Build;
import de.brilaro.core.collections.TypedMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnalyticsAdjustTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private AnalyticsAdjust create() {
        return new AnalyticsAdjust(context, new Build("app", "1", "ci", new Date(), "p", "b", "c", Build.Target.IDE, "1"));
    }

    private static String last(AbsAnalyticsCewe analytics) {
        List<AbsAnalyticsCewe.Event> events = analytics.getRecentEvents();
        return events.isEmpty() ? null : events.get(events.size() - 1).toString();
    }

    @Test
    public void eventsGoOutOnlyWithTrackingOnAndCarryTheActiveScreen() {
        AnalyticsAdjust analytics = create();
        analytics.eventOrder(OrderAction.STARTED);
        assertTrue(analytics.getRecentEvents().isEmpty());

        analytics.setTrackingEnabled(true);
        analytics.setActiveScreen("UIS_CheckoutExpress", null);
        analytics.eventOrder(OrderAction.STARTED);
        assertEquals("order{action=STARTED, screen=UIS_CheckoutExpress}", last(analytics));
        assertEquals(2, analytics.getRecentEvents().size());
    }

    @Test
    public void filterRulesOfTheFilePickedByTheCustomizationDropMatchingEvents() throws Exception {
        Files.write(new File(context.getFilesDir(), AnalyticsOmniture.FilterRuleFile.FILE).toPath(),
                "# editor snapping is not sent\n^editor\\{action=SNAP_\n[unclosed\n".getBytes(StandardCharsets.UTF_8));
        CWCCustomization customization = new CWCCustomization(new TypedMap());
        AnalyticsOmniture.FilterRuleFile.manageOmnitureRules(context, customization, true);
        AnalyticsAdjust analytics = create();
        analytics.setTrackingEnabled(true);

        analytics.eventEditorAction(EditorAction.SNAP_ON);
        analytics.eventEditorAction(EditorAction.RESET_VIEW);
        assertEquals(1, analytics.getRecentEvents().size());
        assertEquals("editor{action=RESET_VIEW}", last(analytics));

        // the debug rule file (there is none) takes over: nothing is filtered
        customization.getEntry(AnalyticsOmniture.FilterRuleFile.DEBUG_KEY).setBoolean(true);
        AnalyticsOmniture.FilterRuleFile.manageOmnitureRules(context, customization);
        analytics.eventEditorAction(EditorAction.SNAP_ON);
        assertEquals("editor{action=SNAP_ON}", last(analytics));
    }

    @Test
    public void attributionNamesTheCampaignUntilTheFingerprintIsRemoved() throws Exception {
        AnalyticsAdjust analytics = create();
        assertNull(analytics.getAdjust());

        File folder = new File(context.getFilesDir(), AnalyticsAdjust.STATE_FOLDER);
        assertTrue(folder.mkdirs());
        Files.write(new File(folder, AnalyticsAdjust.ATTRIBUTION_FILE).toPath(),
                "click_label=agency_type_channel_creative_1003\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(1003, analytics.getAdjust().getCREF().getKeyaccount());

        AnalyticsAdjust.removeFingerPrint(context);
        assertNull(analytics.getAdjust());
    }
}
