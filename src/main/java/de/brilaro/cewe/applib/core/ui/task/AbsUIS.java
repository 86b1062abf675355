package de.brilaro.cewe.applib.core.ui.task;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.ui.model.IOnClickRunnable;
import de.brilaro.cewe.applib.core.CFWModuleManager;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.project.CWWorkspace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A screen of the app: a user interface state that reaches the app's modules and workspace
 * through its controller.
 */
public abstract class AbsUIS<UICtrl extends UIController<?>, Activity extends WDYActivity> extends AbsUserInterfaceState<UICtrl> {
    private final Logger mLogger = LoggerFactory.getLogger(getClass());

    /**
     * @param id       the name of the screen, as the switching log shows it
     * @param receiver views of the prior screen that stay
     */
    public AbsUIS(UICtrl controller, String id, View... receiver) throws SwitchingException {
        super(controller, id, receiver);
    }

    public Context getContext() {
        return mContext;
    }

    public UICtrl getController() {
        return mController;
    }

    @SuppressWarnings("unchecked")
    public Activity getActivity() {
        return (Activity) mController.getActivity();
    }

    public CFWModuleManager getCEWE() {
        return mController.getCEWE();
    }

    public CWWorkspace getWorkspace() {
        return mController.getWorkspace();
    }

    public Resources getResources() {
        return mContext.getResources();
    }

    public Logger getLogger() {
        return mLogger;
    }

    public StandardActionbarConfigurator getActionbarConfigurator() {
        return mController.getActionbarConfigurator();
    }

    /**
     * @return the side menu entry that leads to the start screen
     */
    protected IOnClickRunnable getSideMenuItemHome() {
        return () -> mController.switchToUIStateStart(UIStates.UIDirection.Backward);
    }

    @Override
    protected void release() {
    }

    @Override
    protected boolean releasePriorStateChange(Runnable task) {
        return false;
    }
}
