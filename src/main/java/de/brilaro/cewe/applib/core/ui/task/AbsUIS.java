package de.brilaro.cewe.applib.core.ui.task;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.ui.model.IOnClickRunnable;
import de.brilaro.android.views.ViewMenuItemIconText.MenuItemIconText;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.CFWModuleManager;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.UIS_Info;
import de.brilaro.cewe.applib.core.ui.task.order_status.OrderInfoQueryActivity;
import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.collections.TypedMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A screen of the app: a user interface state that reaches the app's modules and workspace
 * through its controller.
 */
public abstract class AbsUIS<UICtrl extends UIController<?>, Activity extends WDYActivity> extends AbsUserInterfaceState<UICtrl> {
    /**
     * Values that one screen leaves for the next one (e.g. issues to show once a project opens).
     */
    private static final Map<String, Object> sTransientStorage = new HashMap<>();
    private final Logger mLogger = LoggerFactory.getLogger(getClass());
    private boolean mStateSwitchAllowed = true;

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

    /**
     * @return the app's configuration (the map the configuration module keeps)
     */
    public TypedMap getCEWEConfiguration() {
        return getCEWE().getModule(CWMConfiguration.class).getConfiguration();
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

    public UIController.CWActionbarConfigurator getActionbarConfigurator() {
        return (UIController.CWActionbarConfigurator) mController.getActionbarConfigurator();
    }

    /**
     * The keyaccount's link to the user's account pages, or null when it has none or can't be
     * read. Blocks while the order server is asked.
     */
    public static String getMyAccountLink(XTCIService xtci) {
        try {
            return xtci.getURLMyAccountAsync().get();
        } catch (Exception e) {
            LoggerFactory.getLogger(AbsUIS.class).warn("my account link not available", e);
            return null;
        }
    }

    public Map<String, Object> getTransientStorage() {
        return sTransientStorage;
    }

    /**
     * While not allowed (e.g. in a full screen mode), this screen does not go back to the prior one.
     */
    public void setStateSwitchAllowed(boolean allowed) {
        mStateSwitchAllowed = allowed;
    }

    public boolean isStateSwitchAllowed() {
        return mStateSwitchAllowed;
    }

    protected void goBackToPriorUIState() {
        if (isStateSwitchAllowed()) {
            mController.goBackward();
        }
    }

    /**
     * The back button goes back to the prior screen; without one (or while switching is not
     * allowed) the activity handles it.
     */
    @Override
    public boolean dispatchBackButtonClick() {
        return isStateSwitchAllowed() && mController.goBackward();
    }

    /**
     * The up arrow of the action bar goes back like the back button.
     */
    protected void goBackUpAction() {
        goBackToPriorUIState();
    }

    /**
     * Empties the view and, from the last to the first, all view groups within it.
     */
    protected void destroyRecursive(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                destroyRecursive(group.getChildAt(i));
            }
            group.removeAllViews();
        }
    }

    /**
     * @param withHome whether the menu has the entry to the start screen
     * @param project  the project that the screen shows (the price list is opened for it)
     * @return the entries of the side menu of the app's screens: the close header, then rows that
     * open their screens
     */
    public ArrayList<Object> getStandardSideMenu(boolean withHome, CWProject<?> project) {
        ArrayList<Object> items = new ArrayList<>();
        items.add(mController.getSideMenuHeaderCloseButton());
        if (withHome) {
            items.add(getSideMenuItemHome());
        }
        items.add(new MenuItemIconText(R.drawable.global_icon_menu_open, R.string.nav_open,
                () -> UIStates.setGoingForward(mController, UIController.class, ServiceProjects.class, UIS_Workspace::new)));
        items.add(new MenuItemIconText(R.drawable.global_icon_menu_prices, R.string.nav_prices,
                () -> ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward, mController, "",
                        mController.getPriceListCategoriesForStandardSideMenu(), null, project)));
        items.add(new MenuItemIconText(R.drawable.global_icon_menu_info, R.string.nav_info,
                () -> UIStates.setGoingForward(mController, () -> new UIS_Info(mController, 1))));
        items.add(new MenuItemIconText(R.drawable.global_icon_menu_hotline, R.string.nav_hotline,
                () -> UIStates.setGoingForward(mController, () -> new UIS_Info(mController, 0))));
        items.add(new MenuItemIconText(R.drawable.global_icon_menu_account, R.string.nav_account,
                () -> ProjectSpecifics.switchToUISMyAccount(UIStates.UIDirection.Forward, mController)));
        if (getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().getOrderinfoEnabled()) {
            items.add(new MenuItemIconText(R.drawable.global_icon_menu_orderinfo, R.string.nav_orderinfo,
                    () -> OrderInfoQueryActivity.start(getContext())));
        }
        return items;
    }

    /**
     * @return the side menu entry that leads to the start screen
     */
    protected IOnClickRunnable getSideMenuItemHome() {
        return new MenuItemIconText(R.drawable.global_icon_menu_home, R.string.nav_home,
                () -> mController.switchToUIStateStart(UIStates.UIDirection.Backward));
    }

    @Override
    protected void release() {
    }

    @Override
    protected boolean releasePriorStateChange(Runnable task) {
        return false;
    }
}
