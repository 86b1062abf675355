/*
 * Shows the shopping cart as a scrolling list of project entries grouped by shipping group,
 * followed by a subtotal and the bottom buttons. init stores the controller, resources and cart,
 * adds a waiting view and calls createView. createView computes the project models on a background
 * executor and then builds every view on the main thread. Tapping an entry opens a full-screen
 * dialog holding a ViewProductDetails, which is kept in a field so a later rebuild can push fresh
 * data into it. Navigation and empty-cart events go out through the listener and callback supplied
 * by the caller; init must run before createView or the wait methods, since they use the fields it
 * sets.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.WaitingView;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.lang.RefObject;
import de.brilaro.shoppingcart.Cart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;

public class ViewShoppingCartNew extends FrameLayout {

    private Cart mCart;
    private CWResources mCwResources;
    /**
     * Read when each entry and each detail view is created, so a callback set after the list is
     * built does not reach entries that already exist.
     */
    private ProjectActionCallback mProjectActionCallback;
    private UIController mController;
    private Bitmap mNoPreview;
    private PricelistPriceProvider mPricelistProvider;
    protected WaitingView mWaitingView;
    private CartStateCallback mCartStateCallback;
    private UIS_Shoppingcart.CartNavigationListener mCartNavigationListener;
    /**
     * The detail view currently shown in the dialog, or null when none is open; parentCloseView
     * resets it.
     */
    private ViewProductDetails mViewProductDetails;
    private ViewTotal mViewTotal;

    public ViewShoppingCartNew(@NonNull Context context) {
        super(context);
    }

    public ViewShoppingCartNew(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewShoppingCartNew(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setProjectActionCallback(ProjectActionCallback callback) {
        mProjectActionCallback = callback;
    }

    /**
     * Always true; no state of the cart is checked.
     */
    public boolean canChangeQuantity() {
        return true;
    }

    public void init(final UIController controller, CWWorkspace cwWorkspace, CWResources resources,
                     Cart cart, UIS_Shoppingcart.CartNavigationListener cartNavigationListener) {
        // Removing the old children lets init be called again to rebuild the view from a new cart.
        removeAllViews();
        mController = controller;
        mCartNavigationListener = cartNavigationListener;

        mCwResources = resources;
        mWaitingView = new WaitingView(getContext());
        // Added first, so the scroll view added later in createView is drawn above it in this
        // FrameLayout.
        addView(mWaitingView);
        mNoPreview = BitmapFactory.decodeResource(controller.getContext().getResources(), de.brilaro.cewe.applib.core.R.drawable.global_project_no_image);
        mPricelistProvider = new PricelistPriceProvider(cwWorkspace, mCwResources, getContext());
        mCart = cart;
        // createView relies on every field set above, so it has to come last.
        createView();
    }

    private void createView() {
        ScrollView scrollView = new ScrollView(getContext());
        LinearLayout projectLinearLayout = new LinearLayout(getContext());
        projectLinearLayout.setOrientation(LinearLayout.VERTICAL);

        // Filled on the main thread with the distinct shipping groups in order of first
        // appearance; declared here so the callback lambda can capture it.
        List<String> shippingGroups = new ArrayList<>();
        // Builds the models off the main thread; the action passed in switches the UI back to the
        // prior state when the provider runs it.
        Task.create(Exec.inBackground(), () -> {
            try {
                return mPricelistProvider.createProjectModels(mCart, () -> mController.switchToPriorState(UIStates.UIDirection
                        .Backward));
            } catch (Exception e) {
                // Any exception is turned into an error result, so the main-thread callback
                // handles it in its error branch.
                return Result.<List<ModelProject>, DSErr>err(DSErr.auto(e));
            }
        }).whenDone(Exec.inMain(), (result) -> {

            // This callback runs on the main executor, which is why all views are created inside
            // it.
            if (result.isOk()) {
                // TODO: eine intelligentere waehrung beziehen??
                Money totalMoney = null;
                try {
                    // The subtotal starts at zero in the article provider's currency; if the
                    // currency lookup fails, the exception is rethrown unchecked.
                    totalMoney = Money.moneyOf(mCwResources.getArticleProvider().getCurrency(), 0);
                } catch (EntityNotFoundException e) {
                    throw new RuntimeException(e);
                }

                //noinspection ConstantConditions
                List<ModelProject> projects = result.get();
                // Sorting by project id gives a fixed display order; a pair where either project
                // or its id is null compares as equal.
                Collections.sort(projects, (p1, p2) -> {
                    if (p1 == null || p1.getProjectId() == null || p2 == null || p2.getProjectId() == null) {
                        return 0;
                    }
                    return p1.getProjectId().compareTo(p2.getProjectId());
                });

                // Collects each non-null shipping group once; e.g. projects sorted as A(g1),
                // B(g2), C(g1) give groups [g1, g2].
                for (int counter = 0; counter < projects.size(); ++counter) {
                    String currentShippingGroup = projects.get(counter).getShippingGroup();
                    if (currentShippingGroup != null && !shippingGroups.contains(currentShippingGroup)) {
                        shippingGroups.add(currentShippingGroup);
                    }
                }

                LinearLayout shippingGroupLinearLayout = new LinearLayout(getContext());
                shippingGroupLinearLayout.setOrientation(LinearLayout.VERTICAL);

                for (int groupCounter = 0; groupCounter < shippingGroups.size(); groupCounter++) {
                    String currentShippingGroup = shippingGroups.get(groupCounter);
                    LinearLayout linearLayout = new LinearLayout(getContext());
                    linearLayout.setOrientation(LinearLayout.VERTICAL);

                    // Scans all projects for each group, so in the example above g1 shows A then C
                    // and g2 shows B. Projects whose shipping group is null match no group, so
                    // they are neither shown nor added to the subtotal.
                    for (int positionCounter = 0; positionCounter < projects.size(); positionCounter++) {
                        ModelProject currentProject = projects.get(positionCounter);
                        if (currentShippingGroup.equals(currentProject.getShippingGroup())) {
                            if (mViewProductDetails != null) {
                                // If a detail dialog is open for this project, it gets the freshly
                                // built model, so it does not keep showing the previous data.
                                if (currentProject.getProjectId().equals(mViewProductDetails.getProjectId())) {
                                    try {
                                        mViewProductDetails.setModelProject(currentProject);
                                    } catch (InterruptedException e) {
                                        LoggerFactory.getLogger(getClass()).error(
                                                "Error while setting model",
                                                e);
                                    }
                                }
                            }
                            ViewProjectInCart viewProjectInCart = createEntry(currentProject, true);
                            viewProjectInCart.setBackgroundDrawable(getContext().getResources().getDrawable(de
                                    .brilaro.cewe.applib.core.R.drawable
                                    .button_project_in_cart_background));

                            viewProjectInCart.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // The dialog is created only after the detail view that must
                                    // dismiss it, so this holder lets parentCloseView and the
                                    // back-button handler reach it later.
                                    final RefObject<Dialog> rDialog = new RefObject<>();
                                    mViewProductDetails = new ViewProductDetails(mController,
                                            mController.getCEWE().getModule(AbsCWMWorkspace.class)
                                                    .getServiceWorkspace(),
                                            mController.getCEWE().getModule(CWMAnalytics.class)
                                                    .getAnalytics(),
                                            null,
                                            mProjectActionCallback,
                                            ViewShoppingCartNew.this){
                                        @Override
                                        public void parentCloseView() {
                                            rDialog.get().dismiss();
                                            // Clearing the field means a later rebuild no longer
                                            // pushes models into a closed view.
                                            mViewProductDetails = null;
                                        }

                                        @Override
                                        void onClickShipmentPriceDisclaimer(View view) {
                                            ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward,
                                                    mController,
                                                    "",
                                                    mController.getPriceListCategoriesForStandardSideMenu(),
                                                    null,
                                                    null);
                                        }
                                    };

                                    try {
                                        mViewProductDetails.setModelProject(currentProject);
                                    } catch (InterruptedException e) {
                                        LoggerFactory.getLogger(getClass()).error(
                                                "Error while setting model",
                                                e);
                                    }
                                    String detailTitle = getContext().getResources()
                                                                     .getString(R.string.product_options_detail_title);
                                    // The back button does not dismiss at once; it posts the
                                    // dismissal through the controller with a delay of 10.
                                    rDialog.set(UtilDialog.createFullscreen(mController,
                                            mViewProductDetails,
                                            detailTitle)
                                                          .setCancelButtonVisible(true)
                                                          .setBackButtonListener(dialog -> mController.postIn(10,
                                                                  () -> rDialog.get().dismiss()))
                                                          .create());
                                    rDialog.get().show();
                                }
                            });

                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(0, 0, 0, UIProperties.dipToPix(1));
                            linearLayout.addView(viewProjectInCart, layoutParams);
                            // Only projects placed in a group are summed, so the subtotal matches
                            // the visible entries.
                            totalMoney = totalMoney.add(currentProject.getTotalPriceMoney());
                        }
                    }

                    shippingGroupLinearLayout.addView(linearLayout);

                }

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                        .MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, 0);
                projectLinearLayout.addView(shippingGroupLinearLayout, layoutParams);


                ViewTotal.Callbacks aViewTotalCallback = new ViewTotal.Callbacks() {
                    @Override
                    public void onClickShippingCosts(ViewTotal view) {
                        ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward,
                                mController,
                                "",
                                mController.getPriceListCategoriesForStandardSideMenu(),
                                null,
                                null);
                    }
                };

                float textSizeBig = 16.0f;
                float textSizeSmall = 12.0f;
                mViewTotal = new ViewTotal(mController, aViewTotalCallback, textSizeBig, textSizeSmall);
                // The plain sum is passed through setPrice rather than a ModelCart, so the
                // shipping adjustments of ViewTotal.setModel are not applied here.
                mViewTotal.setPrice(totalMoney);
                projectLinearLayout.addView(mViewTotal);

                ViewShoppingCartBottomButtons bottomButtons = new ViewShoppingCartBottomButtons(mController, 16);
                // Both buttons only forward to the navigation listener passed to init.
                bottomButtons.setAddProductViewClickListener(view -> mCartNavigationListener.onAddProduct());
                bottomButtons.setBtnToCheckoutListener(view -> mCartNavigationListener.onGoToCheckout());
                projectLinearLayout.addView(bottomButtons, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                scrollView.addView(projectLinearLayout);
                // Added after the waiting view, so the list is drawn over it.
                addView(scrollView);

                // The empty-cart callback fires after the empty list, subtotal and buttons have
                // been added; nothing happens if no callback is set.
                if(projects.size() == 0){
                    if(mCartStateCallback != null){
                        mCartStateCallback.onCartEmpty();
                    }
                }

            } else {
                // An interrupted task is ignored; every other error is rethrown as an unchecked
                // exception on the main thread.
                if (result.getErr().getType() != AsyncErr.AsyncErrType.Interrupted) {
                    throw new RuntimeException(result.getErr().asException());
                }
            }

            return Result.none();
        });
    }

    private ViewProjectInCart createEntry(ModelProject model, boolean delAble) {

        // Every entry shares the one no-preview bitmap decoded in init; the deletable flag is
        // passed through unchanged.
        ViewProjectInCart viewProjectInCart = new ViewProjectInCart(mController, delAble, mNoPreview);
        viewProjectInCart.setModel(model);

        viewProjectInCart.setProjectActionCallback(mProjectActionCallback);
        return viewProjectInCart;
    }

    /**
     * Both wait methods delegate to the waiting view created in init, so they cannot be called
     * before init.
     */
    protected void showWait() {
        mWaitingView.showWait();
    }

    protected void hideWait() {
        mWaitingView.hideWait();
    }

    public void setCart(Cart cart){
        // Only stores the cart; the shown list is not rebuilt, and a later init replaces the cart
        // with its own argument.
        mCart = cart;
    }

    public void setCartStateCallback(CartStateCallback cartStateCallback) {
        mCartStateCallback = cartStateCallback;
    }
}
