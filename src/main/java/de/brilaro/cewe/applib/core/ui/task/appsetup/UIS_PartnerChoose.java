/*
 * A setup screen where the user picks a retail partner (keyaccount), either from a list fetched
 * from the XTCI service or by typing a code. The constructor sets up the action bar and an XTCI
 * client configured for the entry's keyaccount, then starts the list request. A non-empty list is
 * shown, and choosing an entry opens a confirmation dialog that can move on to UIS_SetupComplete.
 * An empty result, or the list's country button, moves to UIS_CountryChooser. A code goes through
 * its own request, and the first keyaccount it returns completes setup.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.RetailerAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.views.future.ComponentFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.XTCI;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.cewe.xtci.model.GenericKeyaccountsResponse;
import de.brilaro.cewe.xtci.model.Keyaccount;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.lang.Function;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.slf4j.LoggerFactory;

public class UIS_PartnerChoose extends AbsUISAppSetup {
	// ID of the generic MultiCustomer group
	private static final int MULTICUSTOMER_GENERIC_GROUP = 5;
	private ViewPartnerChooseByList mViewPartnerChooseByList;
	/**
	 * Non-null while the accept-partner confirmation is open; the selection callback treats it as
	 * a toggle.
	 */
	private Dialog mDlgAcceptPartner;
	private KeyaccountGroupProvider.Entry mKeyaccountGroupEntry;
	private Locale mLocale;
	private OnPartnerSelectedListener mOnPartnerSelectedListener;
	private final String mKeyaccountGroup;
	/**
	 * Not read here; only passed on to UIS_CountryChooser.
	 */
	private final Set<Locale> mDeactivatedCountries;
	private XTCI mXTCI;
	private CWCXTCIService mXTCIConfiguration;
	/**
	 * Two-thread pool built in the constructor and handed to ViewPartnerChooseByList; this class
	 * submits no work to it.
	 */
	private ListeningExecutorService mExec;


	public UIS_PartnerChoose(final UIController controller,
			KeyaccountGroupProvider.Entry keyaccountGroupEntry, String keyaccountGroup,
			Set<Locale> deactivatedCountries,
			OnPartnerSelectedListener onPartnerSelectedListener) throws SwitchingException {
		super(controller);
		mOnPartnerSelectedListener = onPartnerSelectedListener;

		// The enter-code icon sits inside the menu item's action view, so its click listener has
		// to be wired once the menu is created.
		getActionbarConfigurator().setActionbarMenu(R.menu.appsetup_partnerchoose_icon)
				.setListenerOnCreateOptionsMenu(new StandardActionbarConfigurator.ListenerOnCreateOptionsMenu() {

					@Override
					public void onCreateOptionsMenu(Menu menu) {
						// Assumes the item's action view is a LinearLayout containing
						// action_enter_code; any other layout fails the cast or returns null.
						LinearLayout actionCode =
								(LinearLayout) menu.findItem(R.id.action_choose_code).getActionView();

						ImageView enterCodeBtn =
								(ImageView) actionCode.findViewById(R.id.action_enter_code);
						enterCodeBtn.setOnClickListener((v) -> {
							createPartnerCodeDialog(controller);
						});
					}
				});
		getActionbarConfigurator().setTitle(R.string.choose_partner_title);
		Log.w(getClass(), "Setting ActionBarCustomViewTitle from UIS_PartnerChoose! (no title)");
		// Applied after the menu and title are set so that both take effect.
		getActionbarConfigurator().apply();




		this.mKeyaccountGroupEntry = keyaccountGroupEntry;
		mLocale = keyaccountGroupEntry.getLocale();
		mKeyaccountGroup = keyaccountGroup;
		mDeactivatedCountries = deactivatedCountries;

		mXTCI = new XTCIImpl();
		// One configuration copy feeds both the CORE_DEBUG check and CWCXTCIService. A missing
		// CORE_DEBUG entry counts as false, so no request or response logging is attached.
		TypedMap map = TypedMap.copy(getCEWEConfiguration());
		if (map.getEntry("CORE_DEBUG").getBoolean(false)) {
			mXTCI.setRequestCallback(new XTCIImpl.DEBUG_Log());
			mXTCI.setResponseCallback(new XTCIImpl.DEBUG_Log());
		}
		mXTCIConfiguration = new CWCXTCIService(map);
		// The same keyaccount id is also passed explicitly to every getKeyaccounts call below.
		mXTCIConfiguration.setKeyaccount(mKeyaccountGroupEntry.getKeyaccountId());

		mExec = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(2,
				new NamedThreadFactory("partnerlogos", 1, true)));

		// Must stay last: the submitted callable reads mXTCI, mXTCIConfiguration and
		// mKeyaccountGroupEntry, and the list view receives mExec.
		initAsync();
	}

	/**
	 * A code entered in the full-screen dialog is passed to handleCode; the dialog's back-button
	 * handler is empty.
	 */
	private void createPartnerCodeDialog(UIController controller) {
		ViewEnterPartnerCode viewEnterPartnerCode = new ViewEnterPartnerCode(controller.getContext(),
				UIProperties.IsScreenTablet(), false, this::handleCode);
		viewEnterPartnerCode.setBackgroundColor(controller.getDefaultColorBackground());

		UtilDialog
				.createFullscreen(controller, viewEnterPartnerCode, getContext().getResources()
						.getString(R.string.dialog_enter_code_hint))
				.setBackButtonListener((dialog) -> {
				}).create().show();
	}

	/**
	 * mutate() keeps the color filter off other drawables that share this one's constant state.
	 * SRC_IN with GRAY paints every visible pixel flat gray and keeps the alpha shape. A null
	 * input returns null.
	 */
	public static Drawable convertDrawableToGrayScale(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		Drawable res = drawable.mutate();
		res.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
		return res;
	}

	@Override
	public String getName() {
		return "PartnerChooseByCode";
	}

	/**
	 * Fetches the partner list. Network failures show the no-internet dialog, and XTCI error 1005
	 * shows the generic exception dialog; both return true. Any other failure returns false, so
	 * this interceptor does not claim it.
	 */
	private void initAsync() {
		FutureManager.FutureEnvironmentBuilder builder =
				new ComponentFutureManager(getController()).prepare(getPartners());
		builder.backtrace();
		builder.setThrowableInterceptor(new FutureManager.FailedFutureInterceptor() {

			@Override
			public boolean intercept(ListenableFuture<?> future, Throwable t) {
				if (XTCIException.isNetworkException(t)) {
					showDialogInternetProblem(getController());
					return true;
				} else if (XTCIException.isException(t, 1005)) {
					DefaultFutureManager
							.showExceptionDialog(getController(), t, null, null,
									null);
					return true;
				}
				return false;
			}
		});
		builder.attach().addCallback(new PostFutureCallback<GenericKeyaccountsResponse>() {

			@Override
			public void onCompleted(final GenericKeyaccountsResponse content) {
				// A null content, a null list or an empty list all lead straight to the country
				// chooser without showing the list.
				if (content.getContent() != null && content.getContent().getKeyaccounts() != null
						&& content.getContent().getKeyaccounts().size() != 0) {
					mViewPartnerChooseByList = new ViewPartnerChooseByList(getController(), getContext(),
							content.getContent().getKeyaccounts(), mExec, mKeyaccountGroupEntry,
							isAccountLimitEnabled(),
							(btn) -> goToCountryChooser(),
							(btn) -> createPartnerCodeDialog(getController()));

					// Acts as a toggle. With no dialog open, a selection opens the confirmation.
					// If a dialog is already open, the next selection only dismisses it and clears
					// the field.
					mViewPartnerChooseByList.setSelectedCallback(new Function<Keyaccount, Void>() {

						@Override
						public Void apply(final Keyaccount result) {
							if (mDlgAcceptPartner == null) {
								final String message =
										mContext.getString(R.string.dialog_partner_message, result.getShortName());
								mDlgAcceptPartner = DialogBuilderFactory.showNoYesDialog(mContext,
										TextRes.from(R.string.dialog_partner_title), TextRes.from(message),
										new de.brilaro.android.core.ui.dialogs.OnClickListener() {

											@Override
											public void onClick(Dialog dlg) {
												// Undoes the list selection and clears the field, so
												// the next selection opens a new dialog.
												mViewPartnerChooseByList.deselect();
												dlg.dismiss();
												mDlgAcceptPartner = null;
											}
										},
										new de.brilaro.android.core.ui.dialogs.OnClickListener() {
											@Override
											public void onClick(Dialog dlg) {
												// Go forward
												if (mOnPartnerSelectedListener != null) {
													mOnPartnerSelectedListener.onPartnerSelected(getController());
												}
												setGoingForward(new OnSwitchState() {
													@Override
													public AbsUserInterfaceState switchState()
															throws SwitchingException {
														// The MANUAL retailer analytics event is sent when
														// the switch actually runs, not when the button is
														// pressed.
														final CWMAnalytics m = ((UIController) mController)
																.getCEWE()
																.getModule(CWMAnalytics.class);
														m.getAnalytics().eventRetailer(RetailerAction.MANUAL);
														// Carries the entry's locale and the chosen
														// keyaccount's id into the completion state.
														return new UIS_SetupComplete(getController(), mKeyaccountGroupEntry.getLocale(),
																result.getId(),
																AbsAnalyticsCewe.PartnerSelectionType.MANUAL);
													}
												});

												dlg.dismiss();
											}
										});
							} else {
								mDlgAcceptPartner.dismiss();
								mDlgAcceptPartner = null;
							}
							return null;
						}
					});
					// Replaces the content only in the non-empty case; otherwise the screen moves
					// on without showing a list.
					setContentView(mViewPartnerChooseByList);
				} else {
					goToCountryChooser();
				}
			}

		});
	}

	/**
	 * Restores the account-limit flag saved by goToCountryChooser. It defaults to true and uses
	 * the saved flag only when the saved group entry equals this screen's entry. Example: after
	 * returning from the country chooser with the same entry, the saved flag wins; with a
	 * different entry it stays true. Interruption or execution failures also leave it true.
	 */
	private boolean isAccountLimitEnabled() {
		boolean accountLimitEnabled = true;
		try {
			Object keyaccountGroupEntry =
					mController.loadDataTransient("keyaccountGroupEntry", UIS_PartnerChoose.class).get();
			if (Objects.equals(keyaccountGroupEntry, mKeyaccountGroupEntry)) {
				accountLimitEnabled =
						(Boolean) mController.loadDataTransient("keyaccountLimitEnabled", UIS_PartnerChoose.class).get();
			}
		} catch (InterruptedException | ExecutionException ignored) {
		}
		return accountLimitEnabled;
	}

	/**
	 * Same request as getPartners except that the code is passed as the filter argument.
	 */
	private ListenableFuture<GenericKeyaccountsResponse> getPartnersForCode(final String code) {
		return GCD
				.submit("getMulticustomerPartners", new Callable<GenericKeyaccountsResponse>() {
					@Override
					public GenericKeyaccountsResponse call() throws Exception {
						return mXTCI.getKeyaccounts(mXTCIConfiguration.getXTCIServerData(),
								mXTCIConfiguration.getXTCIClientData(), mKeyaccountGroupEntry.getKeyaccountId(),
								MULTICUSTOMER_GENERIC_GROUP, code, null);
					}
				});
	}

	private ListenableFuture<GenericKeyaccountsResponse> getPartners() {
		return GCD
				.submit("getMulticustomerPartners", new Callable<GenericKeyaccountsResponse>() {

					@Override
					public GenericKeyaccountsResponse call() throws Exception {
						return mXTCI.getKeyaccounts(mXTCIConfiguration.getXTCIServerData(),
								mXTCIConfiguration.getXTCIClientData(),
								mKeyaccountGroupEntry.getKeyaccountId(),
								MULTICUSTOMER_GENERIC_GROUP, null, null);
					}
				});
	}

	private void showDialogInvalidCode() {
		DialogBuilderFactory.showMessageDialog(getContext(), TextRes.from(R.string.message_title_hint),
				TextRes.from(R.string.dialog_enter_code_invalid));
	}

	/**
	 * Static so it can be called with just a controller. The open-settings button does not dismiss
	 * the dialog; only the close button does.
	 */
	static void showDialogInternetProblem(final UIController controller) {
		DialogBuilderMessage message =
				DialogBuilderFactory.getInstance().newDialogBuilderMessage(controller.getContext());
		message.setTitle(TextRes.from(R.string.error_nointernet_title))
				.setMessage(TextRes.from(R.string.nointernet_partnerselection));
		message.addButton(TextRes.from(R.string.button_opensettings), new OnClickListener() {

			@Override
			public void onClick(Dialog dlg) {
				controller.openNetworkSettings();
			}
		});
		message.addButton(TextRes.from(R.string.button_close), new OnClickListener() {

			@Override
			public void onClick(Dialog dlg) {
				dlg.dismiss();
			}
		});
		message.create().show();
	}

	/**
	 * The CODE analytics event fires after proceedWithCode returns, including for a blank code
	 * that was only rejected locally.
	 */
	private void handleCode(final String code) {
		proceedWithCode(code);

		final CWMAnalytics m = ((UIController) mController)
				.getCEWE()
				.getModule(CWMAnalytics.class);
		m.getAnalytics().eventRetailer(RetailerAction.CODE);
	}

	private void proceedWithCode(String code) {
		// A whitespace-only code such as "  " trims to length 0 and is rejected without a network
		// request.
		if (code.trim().length() == 0) {
			showDialogInvalidCode();
		} else {
			FutureManager.FutureEnvironmentBuilder builder =
					new ComponentFutureManager(getController(), null).prepare(getPartnersForCode(code))
							.setMessageObject(R.string.code_checkingcode);

			// Every failure is handled here and returns true: network problems get the no-internet
			// dialog, and all others appear as an invalid code.
			builder.setThrowableInterceptor(new FutureManager.FailedFutureInterceptor() {

				@Override
				public boolean intercept(ListenableFuture<?> future, Throwable t) {
					if (XTCIException.isNetworkException(t)) {
						showDialogInternetProblem(getController());
					} else {
						showDialogInvalidCode();
					}
					return true;
				}
			});
			builder.attach().addCallback(new PostFutureCallback<GenericKeyaccountsResponse>() {

				@Override
				public void onCompleted(GenericKeyaccountsResponse result) {
					if (result.getContent() == null || result.getContent().getKeyaccounts() == null
							|| result.getContent().getKeyaccounts().size() == 0) {
						showDialogInvalidCode();
					} else {
						// Only the first returned keyaccount is used; any further entries are
						// ignored.
						Keyaccount keyValue = result.getContent().getKeyaccounts().get(0);
						LoggerFactory.getLogger(getClass()).debug("you have to use the keyaccount: {}", keyValue.getId());
						onComplete(keyValue.getId());
					}
				}
			});
		}
	}

	/**
	 * Used by the code path: it notifies the listener immediately, then switches to
	 * UIS_SetupComplete with the CODE selection type.
	 */
	private void onComplete(final int keyaccount) {
		if (mOnPartnerSelectedListener != null) {
			mOnPartnerSelectedListener.onPartnerSelected(getController());
		}

		setGoingForward(new OnSwitchState() {

			@Override
			public AbsUserInterfaceState switchState() throws SwitchingException {
				// Uses mLocale, captured from the group entry in the constructor.
				return new UIS_SetupComplete(getController(), mLocale, keyaccount, AbsAnalyticsCewe.PartnerSelectionType.CODE);
			}
		});
	}

	private void goToCountryChooser() {
		// The view is null when the fetch returned no partners, so nothing is saved then. State is
		// stored only when leaving from a shown list, which lets isAccountLimitEnabled restore the
		// list's flag later.
		if (mViewPartnerChooseByList != null) {
			mController.saveDataTransient("keyaccountGroupEntry",
					UIS_PartnerChoose.class, mKeyaccountGroupEntry);
			mController.saveDataTransient("keyaccountLimitEnabled",
					UIS_PartnerChoose.class, mViewPartnerChooseByList.getAccoutLimitEnabled());
		}

		setGoingForward(new OnSwitchState() {

			@Override
			public AbsUserInterfaceState switchState() throws SwitchingException {
				return new UIS_CountryChooser(getController(), mKeyaccountGroupEntry,
						mKeyaccountGroup, mDeactivatedCountries);
			}
		});
	}

	/**
	 * Called in both the list and code paths before the forward switch is scheduled.
	 */
	public interface OnPartnerSelectedListener {
		void onPartnerSelected(UIController controller);
	}
}
