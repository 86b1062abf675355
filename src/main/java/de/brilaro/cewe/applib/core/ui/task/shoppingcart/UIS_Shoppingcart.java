/*
 * Builds the cart screen around a ViewShoppingCartNew and turns the view's callbacks into changes
 * to the cart held by the CWMCart module. A change to an order (its count, its removal or a
 * duplicate) edits that cart, commits it and then calls showCart. showCart re-initialises the view
 * with the current cart and a navigation listener for adding products or going to the express
 * checkout. Editing and adding recipients load the project from the workspace and switch to its
 * editor. Measuring and layout are handed to the single child view.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.os.Bundle;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UIS_CheckoutExpress;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.Order;

import std.Result;

/**
 * The shopping cart screen: the ordered projects with their quantities and prices; from here the
 * user goes on to the checkout or back to add products.
 */
public class UIS_Shoppingcart<UICtrl extends UIController<?>> extends AbsUIS<UICtrl, WDYActivity> {

    public interface CartNavigationListener {
        void onAddProduct();

        void onGoToCheckout();
    }

    private final ViewShoppingCartNew mView;

    public UIS_Shoppingcart(UICtrl controller) throws SwitchingException {
        super(controller, "shoppingcart");
        getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                .setActiveScreen(getClass().getSimpleName(), controller.getActivity());

        // The action bar is cleared first so that nothing set by an earlier screen remains; the up
        // action then returns to the previous UI state.
        getActionbarConfigurator().clear().apply();
        getActionbarConfigurator()
                .setHierarchyUpAction(R.string.checkout_cart_title, menuItem -> goBackToPriorUIState())
                .apply();

        mView = new ViewShoppingCartNew(getContext());
        mView.setProjectActionCallback(new ProjectActionCallback() {
            @Override
            public void onQuantityChange(ModelProject project, int quantity) {
                // Orders are matched to a project by content id. When none matches, the change is
                // dropped and the view is not refreshed.
                Order order = findOrder(project);
                if (order != null) {
                    order.setCount(quantity);
                    // The change is committed before showCart reads the cart again to rebuild the
                    // view.
                    getCartModule().commit();
                    showCart();
                }
            }

            @Override
            public void onOrderEdit(ModelProject project) {
                editProject(project);
            }

            @Override
            public void onAddRecipient(ModelProject project) {
                // recipients are added in the project's editor
                editProject(project);
            }

            @Override
            public void onOrderRemove(ModelProject project) {
                Order order = findOrder(project);
                if (order != null) {
                    // The order is taken out of the cart's own order list, then the cart is
                    // committed and shown again.
                    getCart().getOrders().remove(order);
                    getCartModule().commit();
                    showCart();
                }
            }

            @Override
            public void onProjectDuplicate(ModelProject project) {
                // a copy of the project, on its own, into My projects and the cart
                Result<CWProject, ?> copy = getWorkspace().copy(project.getProjectId());
                // If the copy fails, only a warning is logged and the cart stays as it was.
                if (copy.isOk()) {
                    UtilProject.addProjectToCart(getContext(), copy.get());
                    showCart();
                } else {
                    getLogger().warn("cannot copy project {} of the cart", project.getProjectId());
                }
            }
        });
        // The view is filled with the cart before it is added to this screen.
        showCart();
        addView(mView);
    }

    /**
     * Going back to the cart: the controller finds this constructor by its parameter types.
     */
    public UIS_Shoppingcart(UICtrl controller, Bundle savedInstanceState) throws SwitchingException {
        this(controller);
    }

    private void showCart() {
        mView.init(getController(), getWorkspace(),
                getCEWE().getModule(CWMResources.class).getFactory(), getCart(),
                new CartNavigationListener() {
                    @Override
                    public void onAddProduct() {
                        // Adding a product goes backward to the start screen rather than forward.
                        ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, getController());
                    }

                    @Override
                    public void onGoToCheckout() {
                        // setGoingForward receives a lambda that builds the checkout screen, not a
                        // finished screen.
                        setGoingForward(() -> new UIS_CheckoutExpress<>(getController(), false));
                    }
                });
    }

    private CWMCart getCartModule() {
        return getCEWE().getModule(CWMCart.class);
    }

    private Cart getCart() {
        return getCartModule().getCartmanager().getCart();
    }

    private Order findOrder(ModelProject project) {
        for (Order order : getCart().getOrders()) {
            // The first order whose content id equals the project id wins; if the cart holds more
            // than one such order, the later ones are never reached here.
            if (order.getContentId().equals(project.getProjectId())) {
                return order;
            }
        }
        return null;
    }

    private void editProject(ModelProject project) {
        Result<CWProject, ?> loaded = getWorkspace().load(project.getProjectId());
        if (loaded.isOk()) {
            // The editor opens going forward. A project that cannot be loaded leaves the user on
            // the cart with a logged warning.
            ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, getController(), null, loaded.get(), false);
        } else {
            getLogger().warn("cannot open project {} of the cart", project.getProjectId());
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // The child fills the controller's width and height, starting at top t and at x 0 whatever
        // l is.
        mView.layout(0, t, mController.getWidth(), mController.getHeight());
    }

    @Override
    public String getName() {
        return "Shoppingcart";
    }
}
