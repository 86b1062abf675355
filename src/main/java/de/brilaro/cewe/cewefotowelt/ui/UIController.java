package de.brilaro.cewe.cewefotowelt.ui;

import android.content.Context;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.CFWModuleManager;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_Wait;
import de.brilaro.cewe.cewefotowelt.ApplicationCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.BuildConfig;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.core.concurrent.FutureManager;

import std.annotations.NotInMain;

/**
 * The screen controller of this app: it switches between the app's screens and reaches the app's
 * modules.
 */
public class UIController extends de.brilaro.cewe.applib.core.ui.UIController<AbsActivityCewe> {

    public UIController(ServiceActivityEvents<AbsActivityCewe> events, FutureManager futureManager,
                        ServicePermissions<AbsActivityCewe> permissions) {
        super(events, futureManager, permissions);
    }

    /**
     * @return the controller of the running activity, or null if there is none
     */
    public static UIController getInstance(Context context) {
        return (UIController) de.brilaro.cewe.applib.core.ui.UIController.getInstance(context);
    }

    @Override
    public boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    @Override
    public ApplicationCeweFotowelt getApplication() {
        return (ApplicationCeweFotowelt) getActivity().getApplication();
    }

    @Override
    public CFWModuleManager getCEWE() {
        return ((AbsApplicationCewe) getActivity().getApplication()).getCEWEModuleManager();
    }

    @Override
    public CWWorkspace getWorkspace() {
        return getCEWE().getModule(CWMWorkspace.class).getWorkspace();
    }

    /**
     * Creates the modules anew and waits on the wait screen until they are ready.
     */
    @Override
    public void restartModules() {
        getCEWE().reset();
        getCEWE().start();
        setGoingBackward(() -> new UIS_Wait(this));
    }

    /**
     * Resets the app's state and modules and waits on the wait screen until they are ready.
     */
    @Override
    public void resetApplication() {
        getApplication().reset();
        setGoingBackward(() -> new UIS_Wait(this));
    }

    @Override
    public void switchToPriorState(UIStates.UIDirection dir) {
        if (!goBackward()) {
            switchToUIStateStart(dir);
        }
    }

    @NotInMain
    @Override
    public boolean switchToUIState(UIStates.UIDirection dir, CWProject<?> project) {
        ProjectSpecifics.switchToUIS(dir, this, null, project, false);
        return true;
    }

    @Override
    public void switchToUIStateShoppingCart(UIStates.UIDirection dir) {
        UIStates.setGoing(dir, this, () -> new de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart<>(this));
    }

    @Override
    public void switchToUIStateStart(UIStates.UIDirection dir) {
        ProjectSpecifics.switchToUISStart(dir, this);
    }

    /**
     * Goes back to the preferred screen if it is the one before the current; else to the start
     * screen.
     */
    @Override
    public void switchToUpState(UIStates.UIDirection dir, Class<? extends AbsUserInterfaceState> preferredTopState) {
        if (preferredTopState != null && preferredTopState.equals(getLastStateFromHistory())) {
            goBackward();
        } else {
            switchToUIStateStart(dir);
        }
    }
}
