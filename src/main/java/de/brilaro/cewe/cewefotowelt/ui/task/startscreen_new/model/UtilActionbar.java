package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;

/**
 * The action bar of the start screen: the app's name on the main page, the title of the current
 * choice with a way up elsewhere.
 */
public final class UtilActionbar {

    private UtilActionbar() {
    }

    private static StandardActionbarConfigurator getConfigurator(ViewContext ctx) {
        UIS_MainStart screen = ctx.getScreen();
        return screen.getActionbarConfigurator();
    }

    /**
     * Shows the title of the state's current choice; "up" runs the back action.
     */
    public static void configureWithState(ViewContext ctx, ISelectionState state, Runnable back) {
        StandardActionbarConfigurator configurator = getConfigurator(ctx).clear();
        configurator.setTitle(state.getActionBarTitle(ctx));
        configurator.setHierarchyUpAction(item -> back.run());
        configurator.apply();
    }

    /**
     * Shows the app's name and the side menu, as on the start screen's main page.
     *
     * @param apply false to leave applying the configuration to the caller
     */
    public static void setMain(ViewContext ctx, boolean apply) {
        StandardActionbarConfigurator configurator = getConfigurator(ctx).clear();
        configurator.setTitleAppName();
        configurator.enableSideMenu(ctx.getScreen().getStandardSideMenu(true, null));
        if (apply) {
            configurator.apply();
        }
    }
}
