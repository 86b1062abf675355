package de.brilaro.cewe.cewefotowelt.modules;

import android.net.Uri;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.modules.CeweUriParser;
import de.brilaro.cewe.applib.core.modules.moduriparse.ModUriAdditionalProjectContent;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.service.ServiceStartScreenCategories;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;

import org.json.JSONException;

import std.services.Services;

/**
 * Links of this app: {@code <app scheme>://start/<page>} opens the start screen at a product
 * category (a {@link PageType} name, any case); {@code <app scheme>://project/<start class>?content=<json>}
 * starts a project of the start class (an article category id) with the content that the JSON
 * names ({@link ModUriAdditionalProjectContent}: its style and pages).
 */
public class CeweUriParserFotowelt extends CeweUriParser {
    public static final String HOST_START = "start";
    public static final String HOST_PROJECT = "project";
    public static final String QUERY_CONTENT = "content";

    private final String mScheme;
    private ServiceStartScreenCategories mCategories;

    public CeweUriParserFotowelt(ServiceActivityEvents<AbsActivityCewe> events) {
        super(events);
        mScheme = events.getActivity().getString(R.string.app_uri_scheme);
    }

    @Override
    protected AbsUserInterfaceState.OnSwitchState createState(Uri uri, UIController<?> controller) {
        if (!mScheme.equals(uri.getScheme()) || !HOST_START.equals(uri.getHost()) || uri.getPathSegments().size() != 1) {
            return null;
        }
        PageType page;
        try {
            page = PageType.valueOf(uri.getPathSegments().get(0).toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (controller != null && controller.getCurrentUIS() instanceof UIS_MainStart) {
            // a start screen shows: it turns to the page itself, as a second one can't open over it
            UIS_MainStart shown = (UIS_MainStart) controller.getCurrentUIS();
            main.run(() -> shown.goToPage(page, true));
            return null;
        }
        return () -> new UIS_MainStart((de.brilaro.cewe.cewefotowelt.ui.UIController) controller,
                UIS_MainStart.class.getName(), page, mCategories);
    }

    @Override
    protected boolean isKnown(Uri uri) {
        return super.isKnown(uri) || getProjectContent(uri) != null;
    }

    @Override
    public void switchUIStateFromIntentUri(UIStates.UIDirection direction, UIController<?> controller) {
        Uri uri = getIntentUri();
        ModUriAdditionalProjectContent content = uri == null ? null : getProjectContent(uri);
        if (content != null) {
            ProjectSpecifics.switchToUIS(direction, controller, null, Integer.parseInt(uri.getPathSegments().get(0)), false, content);
        } else {
            // a start screen gets its categories once they are built, as ProjectSpecifics' start screen does
            Services.runOnce(controller, ServiceStartScreenCategories.class, categories -> {
                mCategories = categories;
                super.switchUIStateFromIntentUri(direction, controller);
            });
        }
    }

    /**
     * @return the content of a project link, or null if the link is none
     */
    private ModUriAdditionalProjectContent getProjectContent(Uri uri) {
        if (!mScheme.equals(uri.getScheme()) || !HOST_PROJECT.equals(uri.getHost()) || uri.getPathSegments().size() != 1
                || !uri.getPathSegments().get(0).matches("\\d+") || uri.getQueryParameter(QUERY_CONTENT) == null) {
            return null;
        }
        try {
            Integer.parseInt(uri.getPathSegments().get(0));
            return new ModUriAdditionalProjectContent(uri.getQueryParameter(QUERY_CONTENT));
        } catch (JSONException | NumberFormatException e) {
            return null;
        }
    }
}
