/*
 * A View used only for its constructor, which opens the store-finder dialog and acts on the user's
 * choice. A selected store with a location id is sent to the server as the user's last location,
 * and its id is written into the open cart's point-of-sales property. All of this runs in a forked
 * task. One of three callbacks then runs through main: success, error after an exception dialog,
 * or noSelection.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.view.View;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationFinderFactory;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationQuery;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.shoppingcart.Cart;

import java.io.IOException;

public class ViewMyAccountSelectFilial extends View {
	public ViewMyAccountSelectFilial(final UIController controller, final XTCIService xtciService, final Runnable error
			, final Runnable success, final Runnable noSelection) {
		super(controller.getContext());

		LocationFinderFactory.getInstance().showDialog(controller, true,
				R.string.my_account_change_last_store_button_text, R.string.my_account_overview_change_last_shop,
				locationFinder -> {
					// The finder searches stores using the configuration from the XTCI module.
					LocationQuery query = LocationQuery.queryStores(
							controller.getCEWE().getModule(CWMXTCIService.class).getConfigurationAbstraction());
					locationFinder.search(query);
				}, (locationFuture, wasCanceled) -> {
					// Only a present location with an id counts as a selection, and only if the
					// dialog was not canceled. Anything else runs noSelection.
					if (locationFuture.isPresent()
							&& locationFuture.get().getLocId() != null
							&& !wasCanceled) {
						final int locId = locationFuture.get().getLocId().getValue();
						Forked.fork(() -> {
							try {
								// The server is updated first. If this throws, the cart is left
								// unchanged.
								xtciService.updateUserLastLocationId(xtciService.getLoginName(), locId);

								//update locId in CWMCart
								Cart cart = controller.getCEWE().getModule(CWMCart.class).getCartmanager().getCart();
								// The cart is changed only if there is one and it has properties.
								// The edited properties are written back and committed.
								if (cart != null && cart.getProperties() != null) {
									TypedMap properties = cart.getProperties();
									CEWECartProperties cartProperties = new CEWECartProperties(properties);
									cartProperties.setPointOfSalesLocationId(locId);
									cart.setProperties(cartProperties.getProperties());
									cart.commit();
								}

								main.run(success);
							} catch (XTCIException | IOException e) {
								main.run(() -> {
									// Handles both exception types the same way. The dialog is
									// shown first, then the optional error callback runs.
									DefaultFutureManager.showExceptionDialog(controller, e, null, null, null);
									if (error != null) {
										error.run();
									}
								});
							}
						});
					} else {
						main.run(noSelection);
					}
				});
	}
}
