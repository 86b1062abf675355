/*
 * Collects action bar, side menu and action mode settings through chained setters and later pushes
 * them onto the activity's support action bar. apply closes the side menu if needed,
 * applyConfiguration posts runConfig through the controller, and runConfig reads the fields as
 * they are at that moment. Setters that affect the bar's look call startAppliedCheck, which clears
 * mApplied; runConfig sets it again. Menu clicks from the options menu, context menu and action
 * mode all go through mActions by item id and share one 500 ms debounce in mLastAction. The
 * private wrapper view draws a title next to a custom view when both are configured.
 */
package de.brilaro.android.core.ui.lifecycle;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import de.brilaro.android.core.R;
import de.brilaro.android.core.api.API;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.AdapterArray;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * AB is the concrete subtype returned by every chaining setter, so subclasses can chain their own
 * methods; getThis casts to it unchecked.
 */
public class StandardActionbarConfigurator<AB extends StandardActionbarConfigurator> implements ActionbarConfigurator{
    public static final int LOCK_MODE_UNLOCKED = 0;
    /**
     * Lock mode to completely lock the edge track to keep the layout in a desired state,
     * with the menu drawer invisible.
     */
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;

    /**
     * Lock mode to completely lock the edge track to keep the layout in a desired state,
     * with the menu drawer visible.
     */
    public static final int LOCK_MODE_LOCKED_OPEN = 2;


    /**
     * Time of the last click that passed the debounce. It starts at 0, so the first click always
     * passes. It is updated before the action lookup, so a click on an unmapped item also opens a
     * new 500 ms window.
     */
    private long mLastAction;

    /**
     * A click is accepted only if more than this many ms passed since the last accepted one; e.g.
     * accepted at 1000, a click at 1400 is dropped (400 is not above 500) and one at 1501 is
     * accepted.
     */
    private final int TIMEOUT_DURATION_MS = 500;


    /**
     * Called by dispatchOnCreateOptionsMenu right after mActionbarMenuId is inflated, so it can
     * adjust the inflated items.
     */
    public static interface ListenerOnCreateOptionsMenu {
        public void onCreateOptionsMenu(Menu menu);
    }

    /**
     * Called after the action mode menu is inflated or its custom view is set, both when the mode
     * starts and on every prepare.
     */
    public static interface ListenerOnCreateActionMode {
        public void onCreateActionMode(ActionMode mode, Menu menu);
    }

    /**
     * Called from the action mode's destroy callback after mActionMode and the action mode
     * settings are reset.
     */
    public static interface ListenerOnDestroyActionMode {
        public void onDestroyActionMode(ActionMode action);
    }


    /**
     * Stored in mActions under a menu item id and invoked by both the options-menu and action-mode
     * click paths.
     */
    public static interface OnMenuItemClicked {
        public void onMenuItemClicked(MenuItem item);
    }

    /**
     * When null, runConfig hides the bar title; it also decides whether a custom view gets wrapped
     * with a title.
     */
    private TextRes mTitle;
    private TextRes mTitleActionMode;
    /**
     * Menu resource inflated in dispatchOnCreateOptionsMenu; null means no options menu is
     * created.
     */
    private Integer mActionbarMenuId;
    /**
     * Actions mapped by their menu item ids
     */
    private Map<Integer, OnMenuItemClicked> mActions = new TreeMap<Integer, OnMenuItemClicked>();
    /**
     * Set only by setHierarchyUpAction. Without a side menu, false hides the up arrow; with a side
     * menu it is passed negated to the controller.
     */
    private boolean mHomeAsUp;
    /**
     * Side menu content; if mSidemenuCustomView is also set, runConfig uses the custom view and
     * ignores this adapter.
     */
    private Adapter mSidemenuAdapter;
    private View mCustomView;
    private View mSidemenuCustomView;

    /**
     * Null until clear or setCustomView assigns it; both use MATCH_PARENT in each dimension unless
     * explicit params are given.
     */
    private ActionBar.LayoutParams mLayoutParamsCustView;
    /**
     * Used only when mActionModeMenuId is null. clear leaves it alone; it is reset when the action
     * mode is destroyed.
     */
    private View mActionModeCustomView;

    private UIController mController;


    //set if all configuration is apply to real implementation
    private boolean mApplied = true;

    /**
     * While non-null, startAppliedCheck leaves mApplied untouched; runConfig removes it from the
     * controller's callbacks and clears it.
     */
    private Runnable mRunCheckApplied;

    /**
     * Remembered so runConfig can give the title inside a custom view wrapper the same color as
     * the toolbar title.
     */
    private Integer mTitleTextColor;
    private Integer mActionModeMenuId;
    /**
     * Running support action mode, non-null from its start until its destroy callback runs.
     */
    private ActionMode mActionMode;

    /**
     * Only stored and returned through getSlideContent/setSlideContent.
     */
    private boolean mShouldSlideContent = false;
    private boolean mSideMenuShouldHaveFullHeight = false;
    private boolean mMoveToolbarInFrontOfSideMenu = false;

    /**
     * Read in the action mode click handler; when true, the mode finishes after a mapped item runs
     * its action.
     */
    private boolean mFinishActionModeAfterItemSelect;

    private ListenerOnDestroyActionMode mListenerOnDestroyActionMode;
    private ListenerOnCreateOptionsMenu mListenerOnCreateOptionsmenu;
    private ListenerOnCreateActionMode mListenerOnCreateActionMode;

    public StandardActionbarConfigurator(UIController controller){
        this.mController = controller;
    }

    /**
     * Finishes a running action mode before its listeners are cleared. It does not reset
     * mTitleActionMode, mActionModeCustomView, mSideMenuShouldHaveFullHeight or
     * mShouldSlideContent, and it does not clear mApplied. Nothing reaches the bar until apply
     * runs again.
     */
    @TargetApi(11)
    public StandardActionbarConfigurator clear() {
        finishActionMode();
        mActionbarMenuId = null;
        mTitle = null;
        mTitleTextColor = null;
        mHomeAsUp = false;
        mActions.clear();
        mSidemenuAdapter = null;
        mSidemenuCustomView = null;
        mCustomView = null;
        mListenerOnCreateOptionsmenu = null;
        mActionModeMenuId = null;
        mActionMode = null;
        mFinishActionModeAfterItemSelect = false;
        mListenerOnDestroyActionMode = null;
        mListenerOnCreateActionMode = null;
        mMoveToolbarInFrontOfSideMenu = false;
        mLayoutParamsCustView = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        return this;
    }

    public AB enableSideMenu(Adapter adapter) {
        startAppliedCheck();
        this.mSidemenuAdapter = adapter;
        return getThis();
    }

    /**
     * The list is wrapped in an AdapterArray configured by createAdapterArray, with separators
     * enabled.
     */
    public AB enableSideMenu(ArrayList array){
        startAppliedCheck();
        AdapterArray adapterArray = createAdapterArray();
        adapterArray.setArray(array);
        this.mSidemenuAdapter = adapterArray;
        return getThis();
    }



    /**
     * sets the actionbar visibility to not visible
     */
    public void hide(){
        // Acts on the bar right away rather than through the stored configuration; it does nothing
        // when the activity has no support action bar.
        ActionBar	actionbar			= mController.getActivity().getSupportActionBar();

        if (actionbar != null) {
            actionbar.hide();
        }
    }

    /**
     * sets the actionbar visibility to visible
     */
    public void show(){
        ActionBar	actionbar			= mController.getActivity().getSupportActionBar();

        if (actionbar != null) {
            actionbar.show();
        }
    }

    public AB enableSideMenu(Object[] array) {
        startAppliedCheck();

        AdapterArray adapterArray = createAdapterArray();
        adapterArray.setArray(array);
        this.mSidemenuAdapter = adapterArray;
        return getThis();
    }

    /**
     * Takes precedence over any adapter given to the other enableSideMenu overloads.
     */
    public AB enableSideMenu(View customView) {
        startAppliedCheck();
        this.mSidemenuCustomView = customView;
        return getThis();
    }

    /**
     * Unlike the enable methods, this does not call startAppliedCheck; the side menu is only
     * disabled when runConfig next runs and finds both fields null.
     */
    public AB disableSideMenu() {
        this.mSidemenuAdapter = null;
        this.mSidemenuCustomView = null;
        return getThis();
    }

    /**
     * Passed to the controller's enableSidemenu call in runConfig; it has no effect while the side
     * menu is disabled.
     */
    public AB setSideMenuToFullHeight(boolean shouldHaveFullheight)
    {
        startAppliedCheck();
        this.mSideMenuShouldHaveFullHeight = shouldHaveFullheight;
        return getThis();
    }

    public AB setMoveToolbarInFrontOfSideMenu(boolean value) {
        startAppliedCheck();
        this.mMoveToolbarInFrontOfSideMenu = value;
        return getThis();
    }

    public AB setFinishActionModeAfterItemSelect(boolean value){
        this.mFinishActionModeAfterItemSelect = value;
        return getThis();
    }

    /**
     * Builds the adapter with the controller's context and fixed text and separator colors, shared
     * by the list and array overloads.
     */
    private AdapterArray createAdapterArray(){
        AdapterArray adapterArray = new AdapterArray(mController.getContext());
        adapterArray.setEnabledSeparator(true);
        adapterArray.setTextColor(-2236963);

        adapterArray.setSeparatorColor(-9670798);
        return adapterArray;
    }

    /**
     * Applied to the toolbar right away. View.setBackground exists only from Jelly Bean (API 16),
     * so older versions use the deprecated setBackgroundDrawable.
     */
    public void setBackgroundDrawable(Drawable drawable){
        UIViewGroup uiViewGroup = mController.getViewGroup();
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            uiViewGroup.getToolBar().setBackgroundDrawable(drawable);
        }else{
            uiViewGroup.getToolBar().setBackground(drawable);
        }
    }

    public void setBackgroundColor(int color){
        UIViewGroup uiViewGroup = mController.getViewGroup();
        uiViewGroup.getToolBar().setBackgroundColor(color);
    }

    /**
     * Colors the toolbar title now and keeps the color for the custom view wrapper built in
     * runConfig.
     */
    public void setTitleTextColor(int color){
        UIViewGroup uiViewGroup = mController.getViewGroup();
        uiViewGroup.getToolBar().setTitleTextColor(color);
        mTitleTextColor = color;
    }

    /**
     * Changes the toolbar right away and requests a new layout so the changed flag takes effect.
     */
    public AB setRespectInLayout(boolean newState){
        UIViewGroup uiViewGroup = mController.getViewGroup();
        uiViewGroup.getToolBar().setRespectInLayout(newState);
        uiViewGroup.getToolbar().requestLayout();
        return getThis();
    }

    /**
     * Closes the sidemenu and applies the configuration after the animation is finished
     */
    public void apply()
    {
        // If closeSidemenu reports true, applying waits for the drawer animation end listener;
        // otherwise it starts at once. In both cases runConfig still runs later through a post.
        if (mController.closeSidemenu() == true)
        {
            mController.setDrawerAnimationEndedListener(() -> applyConfiguration(mController.getActivity()));
        }
        else
        {
            applyConfiguration(mController.getActivity());
        }
    }


    /**
     * Only for internal use
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public final void applyConfiguration(final Activity activity)
    {
        // Final so subclasses hook into runConfig instead. Because the work is posted, setters
        // called after apply but before the post runs are still picked up.
        mController.post(() -> runConfig(activity));
    }

    /**
     * Requires an AppCompatActivity with a support action bar; the cast fails for other activities
     * and a missing bar throws. Order: title, side menu and home indicator, custom view, options
     * menu refresh, mApplied, then action mode.
     */
    protected void runConfig(Activity activity)
    {
        AppCompatActivity actBarAc = (AppCompatActivity)activity;
        ActionBar actionbar = actBarAc.getSupportActionBar();

        if (actionbar == null)
        {
            throw new RuntimeException("the activity does not have an actionbar");
        }

        if (mTitle != null)
        {
            actionbar.setTitle(mTitle.getText(activity));
            actionbar.setDisplayShowTitleEnabled(true);
        } else
        {// disable title
            actionbar.setDisplayShowTitleEnabled(false);
        }


        // Without a side menu, home-as-up display stays enabled in both branches; only the
        // indicator drawable decides whether the arrow is seen.
        if (mSidemenuAdapter == null && mSidemenuCustomView == null)
        {
            mController.disableSidemenu();
            actionbar.setDisplayShowHomeEnabled(false);
            actionbar.setDisplayHomeAsUpEnabled(true);

            if (!mHomeAsUp)
            {
                // empty indicator hides the home-as-up arrow
                actionbar.setHomeAsUpIndicator(new Drawable()
                {
                    // Draws nothing and reports TRANSPARENT, so the up slot keeps its place but
                    // shows no arrow.
                    public void draw(Canvas canvas)
                    {
                    }

                    public int getOpacity()
                    {
                        return PixelFormat.TRANSPARENT;
                    }

                    public void setAlpha(int alpha)
                    {
                    }

                    public void setColorFilter(ColorFilter colorFilter)
                    {
                    }
                });
            } else
            {
                // A resource id of 0 restores the theme's default up indicator.
                actionbar.setHomeAsUpIndicator(0);
            }

        } else
        {

            // The custom view wins when both side menu fields are set.
            if (mSidemenuCustomView != null)
            {
                mController.enableSidemenuCustom(mSidemenuCustomView, !mHomeAsUp, mSideMenuShouldHaveFullHeight, mMoveToolbarInFrontOfSideMenu);
            } else
            {
				mController.enableSidemenuDefault(mSidemenuAdapter, !mHomeAsUp, mSideMenuShouldHaveFullHeight, mMoveToolbarInFrontOfSideMenu);
            }

            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }


        // The bar's own title is turned off because the title, if any, is drawn inside the
        // wrapper.
        if (mCustomView != null)
        {
            actionbar.setDisplayShowCustomEnabled(true);
            actionbar.setDisplayShowTitleEnabled(false);

            // A custom view that is still in a wrapper from an earlier apply is reused and gets
            // its title updated. Otherwise a new wrapper is built, which detaches the view from
            // any other parent.
            if (mTitle != null)
            {
                LayoutActionBarWithCustomView abar;
                if (mCustomView.getParent() != null && mCustomView.getParent() instanceof LayoutActionBarWithCustomView)
                {
                    abar = (LayoutActionBarWithCustomView) mCustomView.getParent();
                    if (mTitle != null)
                    {
                        abar.setTitle(mTitle);
                    }
                } else
                {
                    abar = new LayoutActionBarWithCustomView(mTitle, mCustomView);
                }
                // set title color, if present
                if (mTitleTextColor != null)
                {
                    abar.setTitleTextColor(mTitleTextColor);
                }

                actionbar.setCustomView(abar, mLayoutParamsCustView);
            } else
            {

                // Without a title, the view is taken out of an old wrapper first, since a view can
                // have only one parent.
                if (mCustomView.getParent() instanceof LayoutActionBarWithCustomView)
                {
                    ((ViewGroup) mCustomView.getParent()).removeView(mCustomView);
                }
                actionbar.setCustomView(mCustomView, mLayoutParamsCustView);
            }

        } else
        {
            // An empty placeholder view replaces any earlier custom view on the bar.
            actionbar.setDisplayShowCustomEnabled(false);
            View view = new View(getController().getContext());
            actionbar.setCustomView(view);

        }
        // Rebuilds the options menu so it reflects the current menu id and actions.
        actBarAc.supportInvalidateOptionsMenu();
        this.mApplied = true;
        if (this.mRunCheckApplied != null)
        {
            mController.removeCallbacks(mRunCheckApplied);
            this.mRunCheckApplied = null;
        }

        // With neither an action mode menu nor a custom view configured, any running mode is
        // finished.
        if (mActionModeMenuId == null && mActionModeCustomView == null)
        {
            if (mActionMode != null)
            {
                mActionMode.finish();
            }
        } else
        {//need invalidation and change
            // A running mode is invalidated so onPrepareActionMode rebuilds its menu from the
            // current fields; otherwise a new mode is started.
            if (mActionMode != null)
            {
                mActionMode.invalidate();
            } else
            {//new action mode
                mActionMode = actBarAc.startSupportActionMode(new ActionMode.Callback()
                {
                    @Override
                    @TargetApi(11)
                    public boolean onCreateActionMode(ActionMode mode, Menu menu)
                    {
                        // The menu id wins over the custom view. Returning false when neither is
                        // set keeps the mode from starting.
                        if(mActionModeMenuId != null)
                        {
                            activity.getMenuInflater().inflate(mActionModeMenuId, menu);
                            if (mListenerOnCreateActionMode != null)
                            {
                                mListenerOnCreateActionMode.onCreateActionMode(mode, menu);
                            }
                            return true;
                        }else if(mActionModeCustomView != null){
                            mode.setCustomView(mActionModeCustomView);
                            if (mListenerOnCreateActionMode != null)
                            {
                                mListenerOnCreateActionMode.onCreateActionMode(mode, menu);
                            }
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
                    {
                        // Clearing first lets an invalidate re-inflate the menu without
                        // duplicating items.
                        menu.clear();
                        return onCreateActionMode(mode, menu);
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
                    {
                        // Ignored while the controller is switching or inside the debounce window.
                        // It returns true in every case, so the event is always consumed, unlike
                        // dispatchOnOptionsItemSelected, which returns false when nothing handled
                        // it.
                        if (mController.isSwitching() == false)
                        {

                            OnMenuItemClicked obj = mActions.get(item.getItemId());
                            long now = System.currentTimeMillis();
                            if (now - mLastAction > TIMEOUT_DURATION_MS)
                            {
                                mLastAction = now;
                                if (obj != null)
                                {
                                    obj.onMenuItemClicked(item);
                                    if(mFinishActionModeAfterItemSelect) {
                                        mode.finish();
                                    }
                                    return true;
                                }
                            }
                        }
                        return true;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode)
                    {
                        // Resetting the settings means the next runConfig will not restart the
                        // mode unless setActionMode is called again.
                        mActionMode = null;
                        mActionModeMenuId = null;
                        mActionModeCustomView = null;
                        if (mListenerOnDestroyActionMode != null)
                        {
                            mListenerOnDestroyActionMode.onDestroyActionMode(mode);
                        }
                    }
                });
            }

            // startSupportActionMode returns null when the callback refuses to create the mode, so
            // the title is set only for a running mode.
            if (mActionMode != null)
            {
                if (mTitleActionMode != null)
                {
                    mActionMode.setTitle(mTitleActionMode.getText(activity));
                }
            }
        }


    }

    public AB setListenerOnDestroyActionMode(ListenerOnDestroyActionMode aListenerOnDestroyActionMode)
    {
        this.mListenerOnDestroyActionMode = aListenerOnDestroyActionMode;
        return getThis();
    }

    public AB setActionbarMenu(Integer menuId)
    {
        // Marks the configuration unapplied; the new menu shows only after runConfig refreshes the
        // options menu.
        startAppliedCheck();
        this.mActionbarMenuId = menuId;
        return getThis();
    }

    public AB setTitle(String string)
    {
        return setTitle(TextRes.from(string));
    }

    public AB setTitle(int stringId)
    {
        return setTitle(TextRes.from(stringId));
    }

    /**
     * Requires the manifest's application label to be a string resource; a literal label gives
     * labelRes 0 and the lookup fails.
     */
    public AB setTitleAppName(){
        Context context = mController.getContext();
        int value = context.getApplicationInfo().labelRes;
        return setTitle(context.getString(value));
    }

    public AB setTitle(TextRes title)
    {
        startAppliedCheck();
        this.mTitle = title;
        return getThis();
    }

    public AB setTitleActionMode(String txt)
    {
        return setTitleActionMode(TextRes.from(txt));
    }

    public AB setTitleActionMode(int stringId)
    {
        return setTitleActionMode(TextRes.from(stringId));
    }

    public AB setTitleActionMode(TextRes title)
    {
        startAppliedCheck();
        this.mTitleActionMode = title;
        return getThis();
    }

    public AB setHierarchyUpAction(String title, OnMenuItemClicked onMenuItemClicked)
    {
        setTitle(title);
        return setHierarchyUpAction(onMenuItemClicked);
    }

    public AB setHierarchyUpAction(int title, OnMenuItemClicked onMenuItemClicked)
    {
        setTitle(title);
        return setHierarchyUpAction(onMenuItemClicked);
    }

    /**
     * Registers the callback under android.R.id.home, so a tap on the up button reaches it through
     * the dispatch methods. It also marks the up arrow as wanted.
     */
    public AB setHierarchyUpAction(OnMenuItemClicked onMenuItemClicked)
    {
        startAppliedCheck();
        addAction(android.R.id.home, onMenuItemClicked);
        this.mHomeAsUp = true;
        return getThis();
    }

    /**
     * Does not mark the configuration unapplied: the dispatch methods read mActions directly, so
     * the action works at once.
     */
    public AB addAction(int menuId, OnMenuItemClicked action)
    {
        mActions.put(menuId, action);
        return getThis();
    }

    /**
     * sets a custom view in the actionbar.
     * layouting depends on {@linkplain ActionBar.LayoutParams#MATCH_PARENT}
     */
    public AB setCustomView(View customView)
    {
        // Any layout params given earlier are replaced with MATCH_PARENT in each dimension.
        startAppliedCheck();
        this.mCustomView = customView;
        mLayoutParamsCustView = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

        return getThis();
    }

    /**
     * sets a custom view in the actionbar with the given layoutparams
     */
    public AB setCustomView(View customView, ActionBar.LayoutParams layoutparams)
    {
        startAppliedCheck();
        if (layoutparams == null)
        {
            throw new NullPointerException();
        }
        this.mCustomView = customView;
        this.mLayoutParamsCustView = layoutparams;
        return getThis();
    }


    /**
     * Returns true only when a menu id is configured; the listener runs after inflation and can
     * adjust the items.
     */
    public boolean dispatchOnCreateOptionsMenu(Activity activity, Menu menu)
    {
        if (mActionbarMenuId != null)
        {
            activity.getMenuInflater().inflate(mActionbarMenuId, menu);
            if (mListenerOnCreateOptionsmenu != null)
            {
                mListenerOnCreateOptionsmenu.onCreateOptionsMenu(menu);
            }
            return true;
        }
        return false;

    }

    /**
     * Returns false while switching, inside the debounce window, or when no action is mapped, so
     * the caller can fall back to default handling. E.g. last accepted at 2000, a tap at 2300
     * returns false and leaves mLastAction unchanged.
     */
    public boolean dispatchOnOptionsItemSelected(MenuItem item)
    {
        if (mController.isSwitching() == false)
        {
            long now = System.currentTimeMillis();
            if (Math.abs(now - mLastAction) > TIMEOUT_DURATION_MS)
            {
                mLastAction = now;
                OnMenuItemClicked listener = mActions.get(item.getItemId());
                if (listener != null)
                {
                    listener.onMenuItemClicked(item);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Context menu items share the same action map and the same debounce as options items.
     */
    public boolean dispatchOnContextItemSelected(MenuItem item)
    {
        return dispatchOnOptionsItemSelected(item);
    }

    /**
     * Takes effect only on the next apply. If both a menu id and a custom view are set, the menu
     * id is used.
     */
    public AB setActionMode(Integer menuId)
    {
        this.mActionModeMenuId = menuId;
        return getThis();
    }

    public AB setActionMode(View customView)
    {
        this.mActionModeCustomView = customView;
        return getThis();
    }

    /**
     * Returns true only when API.isHoneycomb() holds and a mode is running. mActionMode itself is
     * cleared later by the destroy callback, not here.
     */
    @TargetApi(11)
    public boolean finishActionMode()
    {
        if (API.isHoneycomb())
        {
            if (mActionMode != null)
            {
                mActionMode.finish();
                return true;
            }
        }
        return false;
    }


    public AB setListenerOnCreateOptionsMenu(ListenerOnCreateOptionsMenu listenerOnCreateOptionsmenu)
    {
        this.mListenerOnCreateOptionsmenu = listenerOnCreateOptionsmenu;
        return getThis();
    }

    public AB setListenerOnCreateActionMode(ListenerOnCreateActionMode listener)
    {
        this.mListenerOnCreateActionMode = listener;
        return getThis();
    }

    private boolean isApplied()
    {
        return mApplied;
    }

    protected final UIController getController()
    {
        return mController;
    }

    /**
     * Marks the configuration as not yet applied unless an applied-check runnable is pending.
     */
    private void startAppliedCheck()
    {
        if (mRunCheckApplied != null)
        {
            return;
        }
        mApplied = false;
    }

    public boolean openSidemenu() {
        return mController.openSidemenu();
    }

    /**
     * closes the sidemenu with a sliding animation
     */
    public boolean closeSidemenu() {
        return mController.closeSidemenu();
    }

    public boolean toggleSidemenu() {
        return mController.toggleSidemenu();
    }

    /**
     * True from the start of an action mode until its destroy callback clears mActionMode.
     */
    public boolean isActionModeActive() {
        return mActionMode != null;
    }

    public int getToolbarHeight(){
        UIViewGroup uiViewGroup = getController().getViewGroup();
        return uiViewGroup.getToolBarHeight();
    }

    public boolean getSlideContent(){
        return mShouldSlideContent;
    }

    public void setSlideContent(boolean value){
        mShouldSlideContent = value;
    }

    public void setSideMenuMargin(int margin){
        mController.setSideMenuMargin(margin);
    }

    public int getSideMenuMargin(){
        return mController.getSideMenuMargin();
    }

    public void setSideMenuWidth(int width){
        mController.setSideMenuLayoutParamsWidth(width);
    }

    public void setSideMenuDrawerLayoutMode(int mode){
        mController.setSideMenuDrawerLayoutMode(mode);
    }

    /**
     * Unchecked cast; correct only when the concrete class is declared with itself as AB.
     */
    private AB getThis()
    {
        return (AB) this;
    }





    /**
     * Lays out an optional bold, single-line title at the left and the custom view after it plus
     * padding, each centered vertically.
     */
    private static class LayoutActionBarWithCustomView extends ViewGroup{
        private final View mCustomView;
        private TextView mViewTitle;

        public LayoutActionBarWithCustomView(View customView){
            this((TextRes)null, customView);
        }
        public LayoutActionBarWithCustomView(int aTextRes, View customView){
            this(TextRes.from(aTextRes), customView);
        }

        public LayoutActionBarWithCustomView(String title, View customView){
            this(TextRes.from(title), customView);
        }


        /**
         * A view that already has a parent is detached and an error is logged. The title TextView
         * exists only when title is non-null.
         */
        public LayoutActionBarWithCustomView(TextRes title, View customView){
            super(customView.getContext());
            if(customView.getParent() != null)
            {
                ((ViewGroup)customView.getParent()).removeView(customView);
                if(title != null) {
                    Log.e(getClass(), "ERROR: Tried to add a custom view, which already has a parent!!! (Title: " + title.getText(customView.getContext()) + ")");
                }else{
                    Log.e(getClass(), "ERROR: Tried to add a custom view, which already has a parent!!! (Title: null)");
                }
            }
            mCustomView = customView;
            addView(mCustomView);
            Context context = customView.getContext();
            if(title != null){
                /*
				 * 	Title
				 */

                mViewTitle = new TextView(context);
                mViewTitle.setSingleLine(true);
                mViewTitle.setTextSize(18.0f);
                mViewTitle.setGravity(Gravity.CENTER_VERTICAL);

                mViewTitle.setTextColor(context.getResources().getColor(R.color.actionbar_text_color));
                mViewTitle.setText(title.getText(context));
                mViewTitle.setTypeface(Typeface.DEFAULT_BOLD);
                addView(mViewTitle);
            }
        }

        /**
         * Valid only on a wrapper built with a title; mViewTitle is null otherwise. runConfig
         * builds wrappers only with a non-null title.
         */
        public void setTitle(TextRes text){
            mViewTitle.setText(text.getText(getContext()));
        }

        public void setTitleTextColor(int color){
            mViewTitle.setTextColor(color);
        }

        /**
         * E.g. height 56, title measured 100×30: the title sits at y 13 and x 0–100, and the
         * custom view starts at x 100 plus padding, centered the same way.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            int height = getMeasuredHeight();
            int xOffset = 0;
            if(mViewTitle != null){
                int yOffset = (height / 2) - (mViewTitle.getMeasuredHeight() / 2 );
                mViewTitle.layout(xOffset, yOffset, xOffset + mViewTitle.getMeasuredWidth(), yOffset + mViewTitle.getMeasuredHeight());
                xOffset += mViewTitle.getMeasuredWidth();
            }
            xOffset += UIProperties.GetPadding();
            int yOffset = height / 2 - mCustomView.getMeasuredHeight() / 2;

            mCustomView.layout(xOffset, yOffset, xOffset + mCustomView.getMeasuredWidth(), yOffset + mCustomView.getMeasuredHeight());
        }

        /**
         * The title gets at most the full width and exactly the full height. The custom view gets
         * exactly the width that remains, e.g. 400 − 120 (title) − 16 (padding) = 264, clamped to
         * 0.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            int widthUnspecified = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            int heightExactly = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

            if(mViewTitle != null) {
                mViewTitle.measure(widthUnspecified, heightExactly);
            }

            int remainingWidth;
            if(mViewTitle != null){
                remainingWidth = width + 0 - mViewTitle.getMeasuredWidth() - UIProperties.GetPadding();
            } else {
                remainingWidth = width + 0 - UIProperties.GetPadding();
            }
            int remainSpec = MeasureSpec.makeMeasureSpec(Math.max(0, remainingWidth), MeasureSpec.EXACTLY);


            mCustomView.measure(remainSpec, heightExactly);

            setMeasuredDimension(width, height);
        }
    }
}
