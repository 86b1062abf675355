/*
 * Drives one order through the fulfillment processor as a UI state. The constructor registers this
 * object on the message bus as the processor's frontend service, starts or resumes a purchase on a
 * background task, and then replaces the wait view with a progress view. The processor reports
 * back through the XTCIFulfillmentFrontendService callbacks. Progress and preview callbacks only
 * update views. The payment, retry, duplicate-check and session callbacks post their dialog work
 * to the controller and block their caller on a SettableFuture until an answer is set. The shared
 * mActivePurchaseId is set once the purchase call returns and is read by every cancel path.
 * Cancellation ends at the express checkout state and completion at the order success state.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.DecErrType;
import com.brilaro.wdg.DecodingException;
import com.brilaro.wdg.IBitmap;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.OrderAction;
import de.brilaro.cewe.applib.core.analytics.actions.ProjectAction;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMFulfillment;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UIS_CheckoutExpress;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart.ViewOrderProject;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelProject;
import de.brilaro.cewe.applib.core.ui.views.ViewTimeLine;
import de.brilaro.cewe.applib.core.ui.views.future.CustomActionFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;
import de.brilaro.cewe.cart.ProviderResponse;
import de.brilaro.cewe.cart.XTCIFulfillmentFrontendService;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.ppm.checker.CheckerFactory;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.project.check.issues.TextEmojiIssue;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.enums.SessionEndReason;
import de.brilaro.cewe.xtci.model.OrderDeclarationResponse;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.IsolatedFutureDispatcher;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.OutOfMemoryRuntimeException;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.log.Log;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.Order;
import de.brilaro.wdg.android.BitmapPoolFactory;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;

/**
 * In charge of the whole order process: starts or resumes a purchase, shows its progress (with previews, if enabled)
 * and asks the user how to go on for payments, retries and errors.
 * <p>
 * After the purchase is complete, this UI redirects to the order success state of ProjectSpecifics.
 */
public class UIS_Fulfillment<UICtrl extends UIController<?>, Act extends
		AbsActivityCewe<? extends AbsApplicationCewe>> extends AbsUIS_Fulfillment<UICtrl, Act>
		implements XTCIFulfillmentFrontendService {

	/**
	 * The cancel-confirmation dialog that is currently shown. It is kept so that the payment,
	 * retry and completion handlers and release() can dismiss it before they show their own UI.
	 */
	private Dialog mDialogCancel;
	/**
	 * Progress view used when the preview is enabled. It stays null until the purchase task
	 * completes, so every callback checks it before use.
	 */
	private ViewPrepareProgress mPreviewViewProgress;
	/**
	 * Plain progress view used when the preview is disabled. It is null until the purchase task
	 * completes.
	 */
	private ViewProgress mViewProgress;
	/**
	 * Id of the running purchase. It is filled from the background purchase task and read through
	 * getUninterruptibly() by every cancel and delay-finish call.
	 */
	private ConditionalValue<String> mActivePurchaseId = new ConditionalValue<>();
	/**
	 * Renders the preview bitmaps on a single thread.
	 */
	private Executor mRenderExec = Exec.newFixedThreadPool(1, "renderPreviews", 5);
	/**
	 * Records whether bitmap pooling was on when this state opened. The constructor turns pooling
	 * off, and release() turns it back on only if it was on before.
	 */
	private boolean mEnableBitmapPoolingOnFinish;
	/**
	 * Processor from the CWMFulfillment module that runs the purchase and calls back into this
	 * state.
	 */
	private XTCIFulfillmentProcessor mFulfillmentProcessor;
	/**
	 * Progress from the previous onProgress call, or null before the first report. It is used to
	 * detect stage changes and is passed to the preview view.
	 */
	private XTCIFulfillmentProcessor.FulfillmentProgress mLastProgress;
	/**
	 * True when the state was built with a purchase id to resume. In onPurchaseCanceled it decides
	 * whether to return to the start state or to checkout.
	 */
	private boolean mResume;
	/**
	 * Read once from the customization configuration. It selects which progress view is used and
	 * gates all preview rendering.
	 */
	private boolean mPreviewEnabled;
	//only created if the fulfillment preview is enabled
	protected PPE_Fulfillment mPPE;
	private IsolatedFutureDispatcher.DataProvider<ProviderResponse, XTCIFulfillmentProcessor.PurchaseFormPaymentContext> mPaymentProvider;

	/**
	 * Resumes the given purchase or starts a new purchase for the given cart.
	 */
	protected UIS_Fulfillment(UICtrl con, String resumePurchase, CartOrderpartsCalculations cart, ViewTimeLine timeLine) throws
			SwitchingException {
		super(con, cart, timeLine);
		con.getCEWE().getModule(CWMAnalytics.class).getAnalytics().setActiveScreen(this
				.getClass().getSimpleName(), con.getActivity());

		// The pooling setting is captured before pooling is disabled, so release() can restore
		// exactly the prior setting.
		mEnableBitmapPoolingOnFinish = BitmapPoolFactory.isPoolingEnabled();
		BitmapPoolFactory.disablePooling();
		// This wait view stays up until the background purchase task completes and
		// startOrResumePurchase swaps in a progress view.
		setContentView(new ViewPleaseWait(getContext()));

		mFulfillmentProcessor = getCEWE().getModule(CWMFulfillment.class)
				.getFulfillmentProcessor();

		mLastProgress = null;
		// A non-null purchase id means an interrupted purchase is resumed. The factory methods
		// resume() and order() choose between the two modes.
		mResume = resumePurchase != null;
		mPreviewEnabled = ((UIController) mController).getCEWE()
				.getModule(CWMCustomization.class).getConfiguration().isFulFillmentPreviewEnabled();
		if (mPreviewEnabled)
		{
			// Created only with the preview enabled, so mPPE is null otherwise and release()
			// checks for that.
			mPPE = new PPE_Fulfillment(con);
		}
		/**
		 * register this state as frontend service for the callbacks of the fulfillment processor
		 */
		MessageBusFactory.getStandardBus().registerServiceWeakly(XTCIFulfillmentProcessor.MBUS_FULFILLMENT_FRONTEND_SERVICE, XTCIFulfillmentFrontendService.class, this);
		mPaymentProvider = new IsolatedFutureDispatcher.DataProvider<ProviderResponse, XTCIFulfillmentProcessor
				.PurchaseFormPaymentContext>() {
			@Override
			public void getData(XTCIFulfillmentProcessor.PurchaseFormPaymentContext ctx, SettableFuture<ProviderResponse> future) throws Exception {}
		};

		//only 1 active purchase possible
		if ( mFulfillmentProcessor.getActivePurchases().size() > 0 ) {
			// If another purchase is already active, the constructor shows a message and returns
			// early. No purchase starts, the screen-on flag and action bar are not set, and the
			// wait view stays.
			DialogBuilderFactory.showMessageDialog(getContext(), null, TextRes.from(R.string.not_more_than_one_fulfillment));
			return;
		}

		// The purchase runs asynchronously, so the lines below execute before the purchase id is
		// known.
		startOrResumePurchase(resumePurchase, cart);

		mCartCalculated = cart;
		// Keeps the screen on for the whole order; release() clears the flag again.
		mController.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Installs the transfer title and an up action that opens the cancel dialog.
		setupActionBar (true);
		// The close icon is 24dp wide and as tall as the smaller of the toolbar's measured height
		// and the minimum click size. For example, a 56px toolbar with a 48px minimum gives 48px.
		Drawable d = UtilDrawable.getPaddedDrawable(getContext(), R.drawable.global_icon_menu_close, UIProperties.dipToPix(24), Math.min(getToolBar().getMeasuredHeight(), getContext().getResources().getDimensionPixelSize(R.dimen.minClickSize)));
		mController.post(() -> mController.getActivity().getSupportActionBar().setHomeAsUpIndicator(d));
	}

	/**
	 * Builds a state that resumes the interrupted purchase with this id. No cart or timeline is
	 * passed.
	 */
	public static UIS_Fulfillment resume( UIController con, String purchaseId ) throws SwitchingException {
		return new UIS_Fulfillment( con, purchaseId, null, null );
	}

	/**
	 * Builds a state that starts a new purchase for the calculated cart and hands the timeline to
	 * the base class.
	 */
	public static UIS_Fulfillment order(UIController con, CartOrderpartsCalculations cart, ViewTimeLine timeLine) throws SwitchingException {
		return new UIS_Fulfillment(con, null, cart, timeLine);
	}

	/**
	 * Same as the three-argument order(), but without a timeline.
	 */
	public static UIS_Fulfillment order(UIController con, CartOrderpartsCalculations cart) throws SwitchingException {
		return new UIS_Fulfillment(con, null, cart, null);
	}

	/**
	 * Resets the action bar to the transfer title. With withCancel true, the up button opens the
	 * cancel dialog; with false, no up action is set, which is the form
	 * signalCancellationNoLongerPossible uses.
	 */
	private void setupActionBar( boolean withCancel) {
		Log.w(getClass(), "Setting ActionBarCustomViewTitle from UIS_Fulfillment! (Title: " + getRString(R.string.nav_transfer) + ")");
		StandardActionbarConfigurator configurator = getActionbarConfigurator();
		configurator.clear()
				.setTitle(R.string.nav_transfer);
		if (withCancel) {
			configurator.setHierarchyUpAction(new StandardActionbarConfigurator.OnMenuItemClicked() {
				@Override
				public void onMenuItemClicked(MenuItem item) {
					onCancelOrder();
				}
			});
		}
		configurator.apply();
	}

	/**
	 * Runs the purchase on the "purchase" GCD queue. When it completes, the wait view is replaced
	 * by either the preview progress view or the plain progress view.
	 */
	private void startOrResumePurchase(final String resumePurchase, final CartOrderpartsCalculations cartCalculated) {

		getFutureManager().prepare(GCD.submit("purchase", new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						// Resume path: the processor continues the interrupted purchase, and the
						// given id becomes the active purchase id.
						if ( resumePurchase != null ) {
							mFulfillmentProcessor.resumeInterruptedPurchase(resumePurchase);
							mActivePurchaseId.set(resumePurchase);
						} else {
							// Before the purchase starts, the content ids of all cart orders are
							// stored under the "unfinished" token. Cancel paths later call
							// removeUnconfirmed, and completion replaces the token with
							// "unconfirmed" order ids.
							List<String> orders = new LinkedList<>();
							for (Order order : getCEWE().getModule(CWMCart.class).getCartmanager().getCart().getOrders())
							{
								orders.add(order.getContentId());
							}
							UnconfirmedOrdersToken.putUnconfirmed("unfinished", orders);
							// purchase() returns the new purchase id, which is stored only once
							// that call returns.
							mActivePurchaseId.set( mFulfillmentProcessor.purchase(cartCalculated, getCEWE().getModule(CWMXTCIService.class).getXTCI(), true));
						}

						return null;
					}
				})).attach().addCallback(new PostFutureCallback<Void>(){
			@Override
			protected void onCompleted( Void res) {
				// The view is chosen from mPreviewEnabled. Progress reports that arrive before
				// this point find both views null, and onProgress skips their view update.
				if (mPreviewEnabled)
				{
					mPreviewViewProgress = createViewPrepareProgress();
					setContentView(mPreviewViewProgress);
				}
				else
				{
					mViewProgress = new ViewProgress(getContext());
					setContentView( mViewProgress );
				}
			}
		});
	}

	/**
	 * Factory for the preview progress view that subclasses can override. The view shares mPPE
	 * with the render callbacks.
	 */
	protected ViewPrepareProgress createViewPrepareProgress() {
		return new ViewPrepareProgress((UIController) mController, mPPE, true);
	}

	/**
	 * Each call returns a new CustomActionFutureManager for the controller.
	 */
	public FutureManager getFutureManager() {
		return new CustomActionFutureManager( getController(), null);
	}

	@Override
	public void signalCancellationNoLongerPossible() {
		setupActionBar(false);
	}

	@Override
	protected void release() {
		if ( mPPE != null ) {
			mPPE.destroy();
		}
		if (mEnableBitmapPoolingOnFinish)
		{
			BitmapPoolFactory.enablePooling();
		}

		((UIController) mController).getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if ( mDialogCancel != null ) {
			mDialogCancel.dismiss();
		}

		super.release();
	}

	@Override
	public boolean dispatchBackButtonClick() {
		onCancelOrder();
		return true;
	}

	/**
	 * Opens the cancel dialog. Confirming clears the unconfirmed-orders token and returns to
	 * checkout; declining does nothing. It returns None so it fits the Lang.matchTrace handlers.
	 */
	private None onCancelOrder() {
		onCancelOrder(new Runnable() {
			@Override
			public void run() {
				UnconfirmedOrdersToken.removeUnconfirmed();
				goBackToConfirmation();
			}
		}, null);
		return None.NIL;
	}

	/**
	 * Runs the task on the controller's queue. Blocking callbacks use this to hand their dialog
	 * work off their own thread.
	 */
	private void post( Runnable run ) {
		getController().post(run);
	}

	/**
	 * Maps each reason to its localized string in input order and falls back to the enum name for
	 * reasons without a string. An empty input list gives an empty list.
	 */
	private List<String> getReadableSessionEndReasons(List<SessionEndReason> values)
	{
		List<String> list = new ArrayList<>();
		for (SessionEndReason reason : values)
		{
			switch (reason)
			{
				case BLANK:
					list.add(getRString(R.string.session_end_reason_blank));
					break;
				case OTHERS:
					list.add(getRString(R.string.session_end_reason_others));
					break;
				case PAYMENT:
					list.add(getRString(R.string.session_end_reason_payment));
					break;
				case PERSONAL:
					list.add(getRString(R.string.session_end_reason_personal));
					break;
				case TIME:
					list.add(getRString(R.string.session_end_reason_time));
					break;
				case UPLOAD:
					list.add(getRString(R.string.session_end_reason_upload));
					break;
				default:
					list.add(reason.name());
			}
		}

		return list;
	}

	/**
	 * Cancels the active purchase without asking and clears the unconfirmed token. The finally
	 * block returns to checkout even if cancel throws.
	 */
	private None onCancelOrderWithoutDialog()
	{
		try {
			mFulfillmentProcessor.cancel(mActivePurchaseId.getUninterruptibly(), true);
			UnconfirmedOrdersToken.removeUnconfirmed();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			goBackToConfirmation();
		}
		return None.NIL;
	}

	/**
	 * Shows a confirmation dialog that cannot be cancelled, or returns at once if the state is
	 * already disappearing. While the dialog is up, the order finish is delayed.
	 */
	private void onCancelOrder(final Runnable cancelled, final Runnable notCancelled) {
		if (isDisappearingOrDisappeared()) {
			return;
		}
		/*
		 * we have to prevent finish before pressing the cancel button
		 */
		mFulfillmentProcessor.setDelayOrderFinishOf(mActivePurchaseId.getUninterruptibly(), true);

		// The dialog is stored in mDialogCancel so other handlers can dismiss it. The first button
		// cancels the purchase and runs cancelled even if cancel throws.
		mDialogCancel = Dlg.buildMessage(mContext).setMessage(R.string.fulfillment_msg_cancel).addButton(TextRes.from(R.string.cancel), new OnClickListener() {
					@Override
					public void onClick(Dialog d) {
						d.dismiss();
						try {
							mFulfillmentProcessor.cancel(mActivePurchaseId.getUninterruptibly(), true);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (cancelled != null) {
								cancelled.run();
							}
						}
					}
				}
		).addButton(TextRes.from(R.string.dialog_result_btn), new OnClickListener() {
					@Override
					public void onClick(Dialog d) {
						// The second button keeps the order going and runs notCancelled. The
						// payment flow uses this to reopen its form.
						d.dismiss();
						if (notCancelled != null) {
							notCancelled.run();
						}
					}
				}
		).setOnDismissListener(new Dialog.ListenerOnDismiss() {
					@Override
					public void onDismiss(Dialog dialog, boolean cancelled) {
						// Both buttons dismiss the dialog, so this runs after either one and
						// always lifts the finish delay set above.
						mFulfillmentProcessor.setDelayOrderFinishOf(mActivePurchaseId.getUninterruptibly(), false);
					}
				}
		).setCancelable(false).create();
		mDialogCancel.show();
	}

	/**
	 * Shows the payment form and completes the future with the response of the payment provider.
	 */
	private void handlePaymentFormDialog(final SettableFuture<ProviderResponse> future, final
	XTCIFulfillmentProcessor.PurchaseFormPaymentContext ctx) {

		// Logs the order id, and also the project ids and the price when they are present.
		LoggerFactory.getLogger(getClass()).info("requesting payment for {}", ctx.getOrderId());
		if (ctx.getProjectIds() != null) {
			LoggerFactory.getLogger(getClass()).info("contains projects {}",
					Collections.toString(ctx.getProjectIds()));
		}
		if (ctx.getMoney() != null) {
			LoggerFactory.getLogger(getClass()).info("price to pay {}", ctx.getMoney());
		}

		HandlerFactory.getInstance().getDefaultHandler().post(new Runnable() {
			@Override
			public void run() {
				final DialogWebsiteFormPayment dlg = new DialogWebsiteFormPayment(getController(), ctx, future);
				// Any open cancel dialog is dismissed so it is not left on screen with the payment
				// form.
				if ( mDialogCancel != null ) {
					mDialogCancel.dismiss();
				}
				dlg.show();
				// Cancelling the form asks whether to cancel the order. Confirming completes the
				// future with null; declining reopens the form with the same future and context.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						UIS_Fulfillment.this.onCancelOrder(new Runnable(){
							@Override
							public void run() {
								future.set(null);
							}
						}, new Runnable(){
							@Override
							public void run() {
								handlePaymentFormDialog(future, ctx);
							}
						});
					}
				});

				// However the future is completed, by success or by failure, the payment dialog is
				// closed.
				future.addCallback(new PostFutureCallback<ProviderResponse>() {
					@Override
					protected void onCompleted(ProviderResponse result) {
						dlg.dismiss();
					}

					@Override
					protected void onFailed(Throwable t) {
						super.onFailed(t);
						dlg.dismiss();
					}
				});
			}
		});
	}

	@Override
	public SessionEndReason getSessionEndReason() {
		final SettableFuture<SessionEndReason> syncLock = SettableFuture.create();
		post(new Runnable() {
			@Override
			public void run() {
				syncLock.set(SessionEndReason.OTHERS);
			}
		});
		try {
			return syncLock.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean disableDuplicateCheck(Throwable cause) {
		LoggerFactory.getLogger(getClass()).error("got duplicate check error", cause);

		final SettableFuture<Boolean> syncLoc = SettableFuture.create();
		post(() -> {
			if (XTCIException.isException(cause, 10))
			{
				DialogBuilderContent d = DialogBuilderFactory.getInstance().newDialogBuilderContent(getContext());
				d.setSizeSpec(DialogBuilderContent.SizeSpecDlg.contentMaxWidth(UIProperties.dipToPix(600)));
				// The response may be null. In that case the message holds only the cancel text
				// and no project preview is added.
				OrderDeclarationResponse resp = XTCIException.getResponseFromThrowable(cause, 10);
				String text = getRString(R.string.fulfillment_msg_cancel);
				// Appends the previous order's time, formatted as HH:mm, and its id.
				if (resp != null) text += "\n\n" + getRString(R.string.fulfillment_msg_duplicate_order, getFormattedDate(resp.getContent().getPreviousOrderTimeStamp().getValue()), resp.getContent().getPreviousOrderId());
				// Scans every workspace index entry for order information whose timestamp and
				// order id match the previous order. The last match wins, and its id selects the
				// project preview.
				Id id = null;
				for (DTO dto : DS.list(getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace().getIndex().get(), DSQuery.Query.create(DSQuery.ProjectionBuilder.all(), DSQuery.FilterBuilder.none(),
						DSQuery.SortingBuilder.none())).assertOk().get())
				{
					DTOrderInformation.CWOrderInformations orderInfos = dto.get(DTOrderInformation.class, null);
					if (orderInfos == null) continue;
					for (DTOrderInformation.CWOrderInfomation orderInformations : orderInfos.getOrderInformations())
					{
						if (resp != null
								&& orderInformations.getTimestamp().equals(resp.getContent().getPreviousOrderTimeStamp().getValue())
								&& orderInformations.getOrderId().equals(resp.getContent().getPreviousOrderId().getValue()))
						{
							id = dto.get(DTId.class, null);
						}
					}
				}
				// Vertical layout: the message text first, then the matched project's preview if
				// one was found.
				LinearLayout layout = new LinearLayout(getContext());
				int pad = UIProperties.dipToPix(10);
				layout.setOrientation(LinearLayout.VERTICAL);
				TextView tv = new TextView(getContext());
				tv.setPadding(pad, pad, pad, pad);
				tv.setText(text);
				tv.setTextSize(18f);
				layout.addView(tv);
				if (id != null) layout.addView(getProjectLayout(id));
				d.setContent(layout);
				// Not cancelable, so only the two buttons can complete the future and release the
				// blocked caller.
				d.setCancelable(false);
				d.addButton(TextRes.from(getRString(R.string.cancel)), new OnClickListener()
				{
					@Override
					public void onClick(Dialog d)
					{
						syncLoc.set(false);
						d.dismiss();
					}
				});
				d.addButton(TextRes.from(getRString(R.string.dialog_result_btn)), new OnClickListener()
				{
					@Override
					public void onClick(Dialog d)
					{
						syncLoc.set(true);
						d.dismiss();
						((UIController) mController).getCEWE().getModule(CWMAnalytics.class)
								.getAnalytics().eventProject(ProjectAction.REORDER);
					}
				});
				d.create().show();
			}
			else
			{
				syncLoc.set(false);
			}
		});
		try
		{
			return syncLoc.get();
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	@NonNull
	private LinearLayout getProjectLayout(Id id)
	{
		int pad = UIProperties.dipToPix(10);
		// Loads the project synchronously through get(); disableDuplicateCheck calls this from a
		// posted task.
		CWProject prj = getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace().load(id.getLastSegment()).get();
		DataSourcePool globalPool = DataSourcePool.create(prj.getData());
		// The teaser image lives under the extra image folder of the project's own data source.
		Id teaserId = Id.create(prj.getData().getId(), Path.create(CWProject.EXTRA_IMAGE_FOLDER_ID, CWProject
				.EXTRA_IMAGE_TEASER_ID));

		String description;
		try
		{
			description = createDescriptionOther(prj);
		} catch (EntityNotFoundException e)
		{
			description = "";
		}
		ViewOrderProject viewOrderProject = new ViewOrderProject(getContext());
		viewOrderProject.setShowQuantity(false);
		ModelProject project = new ModelProject();
		project.setTitle(prj.getDisplayName());
		project.setDescription(description);
		viewOrderProject.setModel(project);
		viewOrderProject.setPadding(pad, pad, pad, pad);
		ViewImage2 imageView = new ViewImage2(getContext());
		imageView.setImageAsync(globalPool, teaserId);
		LinearLayout root = new LinearLayout(getContext());
		root.setPadding(0, 0, 0, UIProperties.GetMarginMin());
		if (UtilOrientation.isDeviceInLandscapeMode(getContext()))
		{
			root.setOrientation(LinearLayout.HORIZONTAL);
			root.setGravity(Gravity.CENTER_VERTICAL);
			root.addView(imageView, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					UIProperties.dipToPix(100)));
			// Width 1 with weight 1 lets the text take all the width left beside the image.
			root.addView(viewOrderProject, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		else
		{
			root.setOrientation(LinearLayout.VERTICAL);
			root.addView(imageView, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			root.addView(viewOrderProject, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		return root;
	}

	private String createDescriptionOther(CWProject<?> prj) throws EntityNotFoundException
	{
		StringBuilder str = new StringBuilder();
		CWResources resFactory = ((UIController) mController)
				.getCEWE().getModule(CWMResources.class).getFactory();

		// only the first article is described
		for ( int i : prj.getArticleIds() ) {
			String name = resFactory.getArticleProvider().getName(i);
			boolean article = resFactory.getArticleProvider().hasArticle(i);
			boolean addon = resFactory.getArticleProvider().hasAddon(i);

			if ( !addon && !article ) {
				throw new InternalError("you have to check and repair using cartmanager.scrubForCalculation");
			}

			if ( article && addon ) {
				throw new InternalError(i + " is article AND addon at the same time");
			}
			str.append(name + "\n");
			// Stops after the first id, so later ids are never checked.
			break;
		}
		return str.toString();
	}

	/**
	 * Parses the timestamp as a CET local time and formats the time of day in the device's default
	 * zone. For example, 14:30 CET shows as 14:30 on a device set to CET. Text that cannot be
	 * parsed returns null.
	 */
	private String getFormattedDate(String timestamp)
	{
		SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SimpleDateFormat out = new SimpleDateFormat("HH:mm");
		in.setTimeZone(TimeZone.getTimeZone("CET"));
		Date d;
		try {
			d = in.parse(timestamp);
		} catch (ParseException e )
		{
			return null;
		}
		return out.format(new Date(d.getTime()));
	}

	@Override
	public boolean retryAgain(final Throwable cause) {
		LoggerFactory.getLogger(getClass()).error("got retryable error", cause);
		final SettableFuture<Boolean> syncLoc = SettableFuture.create();
		post(new Runnable() {
			public void run() {
				// Any open cancel dialog is closed first so the error dialog does not stack with
				// it.
				if (mDialogCancel != null)
				{
					mDialogCancel.dismiss();
				}
				// A late payment failure ends the order. The only button answers false and cancels
				// the purchase; a cause with code 2 is handled the same way below.
				if (Objects.traceContains(cause, XTCIFulfillmentProcessor.LatePaymentFailedException.class)) {
					DialogBuilderMessage dlg = DialogBuilderFactory.getInstance().newDialogBuilderMessage(getContext());
					dlg.setMessage(R.string.libcewe_ordermanager_orderfailed);
					dlg.setCancelable(false);
					dlg.addButton(R.string.button_okay, new OnClickListener() {
						public void onClick(Dialog d) {
							syncLoc.set(false);
							mFulfillmentProcessor.cancel(mActivePurchaseId.getUninterruptibly(), true);
							d.dismiss();
						}
					});
					dlg.create().show();
				}else if (XTCIException.isException(cause, 2))
				{
					DialogBuilderMessage dlg = DialogBuilderFactory.getInstance().newDialogBuilderMessage(getContext());
					dlg.setMessage(R.string.session_expired);
					dlg.setCancelable(false);
					dlg.addButton(R.string.button_okay, new OnClickListener() {
						public void onClick(Dialog d) {
							syncLoc.set(false);
							mFulfillmentProcessor.cancel(mActivePurchaseId.getUninterruptibly(), true);
							d.dismiss();
						}
					});
					dlg.create().show();
				} else if (Objects.traceContains(cause, XTCIFulfillmentProcessor.PaymentFailedException.class))
				{
					DialogBuilderFactory.getInstance().newDialogBuilderMessage(getContext())
							.setMessage(R.string.message_payment_failed_try_again)
							.addButton(TextRes.from(android.R.string.ok), d -> {
								syncLoc.set(true);
								d.dismiss();
							})
							.addButton(TextRes.from(android.R.string.cancel), d -> {
								syncLoc.set(false);
								mFulfillmentProcessor.cancel(mActivePurchaseId.getUninterruptibly(), true);
								d.dismiss();
							})
							.setCancelable(false)
							.create()
							.show();
				} else if (Objects.traceContains(cause, CheckerFactory.ProductionException.class)) {
					// Production issues are handled in onProductionException.
					onProductionException(cause, syncLoc);
				} else if (XTCIException.isNetworkException(cause)) {
					// Network errors: OK retries, and cancel answers false and opens the cancel
					// dialog. Closing without either button cancels silently through onDismiss;
					// the two flags tell a button press apart from a plain dismiss.
					final RefBoolean gotCancelled = new RefBoolean(false);
					final RefBoolean gotOkay = new RefBoolean(false);
					DefaultFutureManager.showExceptionDialog(getController(), cause, new Runnable() {
						@Override
						public void run() {
							gotOkay.set(true);
							syncLoc.set(true);
						}
					}, new Runnable() {
						@Override
						public void run() {
							gotCancelled.set(true);
							syncLoc.set(false);
							onCancelOrder();
						}
					}, new Dialog.ListenerOnDismiss() {
						@Override
						public void onDismiss(Dialog dialog, boolean canceled) {
							if (!gotOkay.get() && !gotCancelled.get()) {
								UIS_Fulfillment.this.onDismiss(syncLoc);
							}
						}
					});
				} else if (XTCIException.isException(cause, 10)) {
					// Code 10 answers false and cancels the purchase at once, with no dialog.
					syncLoc.set(false);
					mFulfillmentProcessor.cancel(mActivePurchaseId.getUninterruptibly(), true);
				} else if (Objects.traceContains(cause, CertificateException.class)) {
					// Certificate failures offer a retry, or a cancel that ends the order silently
					// and returns to checkout.
					DialogBuilderMessage msgDlg = DialogSSLFail.createSSLFailDialog(((UIController) mController)
									.getCEWE().getModule(CWMAnalytics.class).getAnalytics(), getContext(),
							new OnClickListener() {
						@Override
						public void onClick(Dialog d) {
							syncLoc.set(true);
							d.dismiss();
						}
					}, new OnClickListener() {
						@Override
						public void onClick(Dialog d) {
							syncLoc.set(false);
							d.dismiss();
							onCancelOrderWithoutDialog();
						}
					});
					msgDlg.setCancelable(false);
					msgDlg.create().show();
				} else if (Objects.traceContainsMessage(cause, "No space left on device")) {
					// A full disk cannot be retried. OK answers false and cancels silently.
					Dlg.buildMessage(getContext())
							.setMessage(R.string.not_enough_memory_general)
							.addButtonOk(new OnClickListener() {
								@Override
								public void onClick(Dialog d) {
									syncLoc.set(false);
									d.dismiss();
									onCancelOrderWithoutDialog();
								}
							})
							.setCancelable(false)
							.create()
							.show();
				}
				else {
					// A decoding error is reported with its image name, unless its own trace also
					// holds a data source or IO error. Those cases fall through to the matcher
					// below.
					DecodingException decodingException = Lang.firstInTrace(cause, DecodingException.class);
					if (decodingException != null && !Lang.traceContains(decodingException, DSErr.class, IOException.class))
					{
						final String imageName = decodingException.getImageName();
						showDecodingError(imageName, syncLoc);
					} else
					{
						// Lang.matchTrace chooses a handler from the trace of cause, with the
						// generic dialog as the unmatched fallback. Each handler must set syncLoc
						// itself, directly or through a dialog, or the caller stays blocked.
						Lang.matchTrace(cause, Lang.unmatched(err -> onOtherError(cause, syncLoc)),
								Lang.is(XTCIFulfillmentProcessor.FulfillmentException.class, err -> onFulfillmentException(cause, syncLoc)),
								Lang.is(IOException.class, some2 -> {
							// IO errors are first offered to handleDataSourceError with the
							// wrapped cause. If it does not handle them, they are logged and the
							// order is cancelled silently.
							if (cause.getCause() != null && handleDataSourceError(cause.getCause(), syncLoc, true)) {
								return None.NIL;
							}
							Log.e(getClass(), cause);
							return onDismiss(syncLoc);
						}), Lang.is(DSErr.class, some2 -> {
							// Data source errors follow the same route, again passing the wrapped
							// cause.
							if (handleDataSourceError(cause.getCause(), syncLoc, true)) {
								return None.NIL;
							}
							Log.e(getClass(), cause);
							return onDismiss(syncLoc);
						}), Lang.is(DecErr.class, DecErrType.DataSource, err -> {
							// Decoder errors of the data source type pass the whole cause instead.
							if (handleDataSourceError(cause, syncLoc, true)) {
								return None.NIL;
							}
							err.print();
							return onDismiss(syncLoc);
						}), Lang.is(DecErr.class, DecErrType.Io, err -> {
							// Decoder IO errors show the internet dialog, where cancel or a plain
							// dismiss ends the order silently.
							showInternetDialog(cause, syncLoc, true);
							return None.NIL;
						}), Lang.is(DecErr.class, err -> {
							// Other decoder errors name the failing item by its readable data
							// source name when its id resolves. Otherwise the message has no name
							// prefix.
							String title = null;
							if (err.getId().asNullable() != null) {
								Result<DTO, DSErr> dto = DS.get(((UIController) mController).getGlobalVFSPool(), err.getId().get());
								if (dto.isOk()) {
									title = DS.getReadableName(dto.get());
								}
							}
							showDecodingError(title, syncLoc);
							return None.NIL;
						}));
					}
				}
			}
		});
		try {
			return syncLoc.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Shows the decoding error, prefixed with "name: " when a name is known. OK answers false and
	 * then cancels silently.
	 */
	private void showDecodingError(String name, SettableFuture<Boolean> syncLoc)
	{
		String pre = "";
		if (name != null) pre = name + ": ";
		final String errorMsg = pre + getContext().getResources().getString(R.string.error_decoding_image);
		Dlg.buildMessage(getContext())
				.setMessage(errorMsg)
				.addButtonOk(new OnClickListener() {
					@Override
					public void onClick(Dialog d) {
						d.dismiss();
						syncLoc.set(false);
						onCancelOrderWithoutDialog();
					}
				})
				.create()
				.show();
	}

	/**
	 *
	 * @param cause exception to show in the dialog
	 * @param syncLoc if not null set true or false depending on retry value
	 * @param dismiss cancel order silently?
	 */
	private void showInternetDialog(Throwable cause, SettableFuture<Boolean> syncLoc, boolean dismiss)
	{
		final RefBoolean gotCancelled = new RefBoolean(false);
		final RefBoolean gotOkay = new RefBoolean(false);
		// With dismiss true, cancel or a plain dismiss ends the order silently through onDismiss.
		// With dismiss false they only answer false, which loginToDataSource uses to stop its
		// retry loop.
		DefaultFutureManager.getDialogErrorInternet(getController(), false, () -> {
			if (syncLoc != null) syncLoc.set(true);
			gotOkay.set(true);
		}, () -> {
			gotCancelled.set(true);
			if (dismiss) onDismiss(syncLoc);
			else if (syncLoc != null) syncLoc.set(false);
		}, cause, new Dialog.ListenerOnDismiss()
		{
			@Override
			public void onDismiss(Dialog dialog, boolean canceled)
			{
				// Runs only when neither button was pressed. The else binds to the inner if
				// (dismiss), so with dismiss false a plain dismiss only answers false.
				if (!gotOkay.get() && !gotCancelled.get()) if (dismiss) UIS_Fulfillment.this.onDismiss(syncLoc);
				else if (syncLoc != null) syncLoc.set(false);
			}
		}).show();
	}

	/**
	 *
	 * @param cause exception to handle
	 * @param syncLoc receives the retry decision
	 * @param onFinalFailCancelOrderSilently if actual failure, cancel order silent?
	 * @return true if the error was handled here, false if files were not found
	 */
	private boolean handleDataSourceError(Throwable cause, SettableFuture<Boolean> syncLoc, boolean onFinalFailCancelOrderSilently)
	{
		// Unmatched causes get the generic dialog and count as handled. Authentication denial
		// starts a login, and channel or service errors show the internet dialog. Missing
		// resources or no data show a files-not-found message and return false without setting
		// syncLoc, which leaves the answer to the caller.
		Result<Boolean, Err> res = Lang.matchTrace(cause, Lang.unmatched(err -> {
			onOtherError(cause, syncLoc);
			return Result.ok(true);
		}), Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, err -> {
			// The data source id comes from the error's id if present, otherwise from its explicit
			// data source id. Without either, the generic dialog is shown.
			String dsId = null;
			if (err.getId().isPresent()) {
				dsId = err.getId().get().getDataSourceId();
			} else if (err.getDataSourceId().isPresent()) {
				dsId = err.getDataSourceId().get();
			}
			if (dsId == null) {
				onOtherError(cause, syncLoc);
				return Result.ok(true);
			}
			loginToDataSource(dsId, syncLoc, onFinalFailCancelOrderSilently);
			return Result.ok(true);
		}), Lang.is(DSErr.class, DSErr.DSErrType.ChannelError, err -> {
			showInternetDialog(cause, syncLoc, onFinalFailCancelOrderSilently);
			return Result.ok(true);
		}), Lang.is(DSErr.class, DSErr.DSErrType.ServiceUnavailable, err -> {
			showInternetDialog(cause, syncLoc, onFinalFailCancelOrderSilently);
			return Result.ok(true);
		}), Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, err -> {
			DialogBuilderMessage dlg = DialogBuilderFactory.getInstance().newDialogBuilderMessage(getContext());
			dlg.setMessage(((UIController) mController).getResources().getQuantityString(R.plurals.pb_check_files_not_found, 1));
			dlg.setCancelable(false);
			dlg.addButton(R.string.button_okay, new OnClickListener() {
				public void onClick(Dialog d) {
					d.dismiss();
				}
			});
			dlg.create().show();
			return Result.ok(false);
			}), Lang.is(DSErr.class, DSErr.DSErrType.NoData, err -> {
				DialogBuilderMessage dlg = DialogBuilderFactory.getInstance().newDialogBuilderMessage(getContext());
				dlg.setMessage(((UIController) mController).getResources().getQuantityString(R.plurals.pb_check_files_not_found, 1));
				dlg.setCancelable(false);
				dlg.addButton(R.string.button_okay, new OnClickListener() {
					public void onClick(Dialog d) {
						d.dismiss();
					}
				});
				dlg.create().show();
				return Result.ok(false);
			}
				));
		// An error result from the matcher counts as not handled.
		if (res.isOk())
		{
			return res.get();
		} else
		{
			return false;
		}
	}

	/**
	 * If no source is known for the id, the answer is false at once. Otherwise it logs in on a
	 * background task and repeats until the login succeeds, which answers true, or a handler
	 * clears repeat. After that, the order ends silently or only answers false, depending on
	 * onFinalFailCancelOrderSilently.
	 */
	private void loginToDataSource(String dsId, SettableFuture<Boolean> syncLoc, boolean onFinalFailCancelOrderSilently)
	{
		Optional<ISourceManager.ISource> sourceOptional = SourceManager.get().guessSourceByDataSourceId(dsId);
		if (!sourceOptional.isPresent())
		{
			syncLoc.set(false);
			return;
		}
		Task.create(Exec.inBackground(), () -> {
			RefBoolean repeat = new RefBoolean( true);
			do
			{
				Result<None, Err> loginDone = sourceOptional.get().login(getController()).await();
				if (loginDone.isOk())
				{
					syncLoc.set(true);
					return Result.none();
				}
				// Unmatched login errors retry immediately. Channel errors ask the user through
				// the internet dialog and retry only if OK is chosen. An interruption stops the
				// loop.
				Lang.matchTrace(loginDone.getErr(), Lang.unmatched(err -> {
					repeat.set(true);
					return Result.none();
				}), Lang.is(DSErr.class, DSErr.DSErrType.ChannelError, err2 -> {
					SettableFuture<Boolean> res = SettableFuture.create();
					Throwable cause = err2.asException();
					// The dialog is built from a posted task while this loop waits in the
					// background for the answer.
					post(() -> handleDataSourceError(cause, res, false));
					try
					{
						repeat.set(res.get());
					} catch (InterruptedException e)
					{
						repeat.set(false);
					} catch (ExecutionException e)
					{
						e.printStackTrace();
					}
					return Result.none();
				}), Lang.is(AsyncErr.class, AsyncErr.AsyncErrType.Interrupted, some -> {
					repeat.set(false);
					return Result.none();
				}));
			} while (repeat.get());
			if (onFinalFailCancelOrderSilently)
			{
				onDismiss(syncLoc);
			}
			else
			{
				if (syncLoc != null)
				{
					syncLoc.set(false);
				}
			}
			return Result.none();
		});
	}

	/**
	 * Generic exception dialog. OK answers true to retry. Cancel answers false and ends the order
	 * in a way chosen by the cause's trace. Closing without a button cancels silently.
	 */
	private None onOtherError(final Throwable cause, final SettableFuture<Boolean> syncLoc)
	{
		final RefBoolean gotCancelled = new RefBoolean(false);
		final RefBoolean gotOkay = new RefBoolean(false);
		DefaultFutureManager.showExceptionDialog(getController(), cause, new Runnable() {
			@Override
			public void run() {
				gotOkay.set(true);
				syncLoc.set(true);
			}
		}, new Runnable() {
			@Override
			public void run() {
				gotCancelled.set(true);
				syncLoc.set(false);
				// Unmatched causes open the cancel dialog, decoder and data source errors cancel
				// silently, and out-of-memory causes do nothing further.
				Lang.matchTrace(cause, Lang.unmatched(err -> onCancelOrder()),
						Lang.is(DecErr.class, some -> onCancelOrderWithoutDialog()),
						Lang.is(DSErr.class, some -> onCancelOrderWithoutDialog()),
						Lang.is(OutOfMemoryRuntimeException.class, some -> {
					return Result.none();
				}), Lang.is(OutOfMemoryError.class, e -> {
					return Result.none();
				}));
			}
		}, new Dialog.ListenerOnDismiss() {
			@Override
			public void onDismiss(Dialog dialog, boolean canceled) {
				if (!gotOkay.get() && !gotCancelled.get())
				{
					UIS_Fulfillment.this.onDismiss(syncLoc);
				}
			}
		});
		return None.NIL;
	}

	/**
	 * Common end of the silent paths: answers false when a future is given, then cancels and
	 * returns to checkout. A null future is allowed, because showInternetDialog may pass one.
	 */
	private None onDismiss(SettableFuture<Boolean> syncLoc)
	{
		if (syncLoc != null) syncLoc.set(false);
		onCancelOrderWithoutDialog();
		return None.NIL;
	}

	private None onFulfillmentException(final Throwable cause, final SettableFuture<Boolean> syncLoc)
	{
		XTCIFulfillmentProcessor.FulfillmentException fe = (XTCIFulfillmentProcessor.FulfillmentException) cause;
		// A cancellation inside the fulfillment exception answers false with no dialog. Anything
		// else shows the exception dialog, where OK retries, cancel ends the order silently, and a
		// plain dismiss does the same through onDismiss.
		if (fe.isException(XTCIFulfillmentProcessor.FulfillmentCancellationException.class)) {
			syncLoc.set(false);
		} else {
			RefBoolean cancelled = new RefBoolean( false);
			RefBoolean okay = new RefBoolean( false);
			DefaultFutureManager.showExceptionDialog(getController(), cause, new Runnable() {
				@Override
				public void run() {
					okay.set(true);
					syncLoc.set(true);
				}
			}, new Runnable() {
				@Override
				public void run() {
					cancelled.set(true);
					syncLoc.set(false);
					onCancelOrderWithoutDialog();
				}
			}, new Dialog.ListenerOnDismiss() {
				@Override
				public void onDismiss(Dialog dialog, boolean canceled) {
					if (!okay.get() && !cancelled.get()) {
						UIS_Fulfillment.this.onDismiss(syncLoc);
					}
				}
			});
		}
		return None.NIL;
	}

	private None onProductionException(final Throwable cause, final SettableFuture<Boolean> syncLoc)
	{
		CheckerFactory.ProductionException prodException = (CheckerFactory.ProductionException) cause;
		// A broken-emoji text issue offers to open the project. That answers false, cancels the
		// purchase, stores the issue under "showIssues" in transient storage and opens the
		// project. Any other issue uses the generic dialog.
		if (prodException.getIssue() instanceof TextEmojiIssue) {
			RefBoolean ok = new RefBoolean( false);
			Dlg.buildMessage(((UIController) mController).getContext()).setCancelable(false)
					.setMessage(R.string.pb_text_broken_emoji)
					.addButton(R.string.check_goto_first_page, d -> {
						d.dismiss();
						ok.set(true);
						syncLoc.set(false);
						mFulfillmentProcessor.cancel(mActivePurchaseId.getUninterruptibly(), true);
						getTransientStorage().put ("showIssues", java.util.Collections.singletonList(prodException.getIssue()));
						openWorkspaceProject(((UIController) mController).getCEWE().getModule
								(AbsCWMWorkspace.class).getWorkspace(), prodException.getProjectId());
					})
					.setOnDismissListener((d, canceled) -> {
						if ( !ok.get() ) {
							syncLoc.set(false);
							onDismiss(syncLoc);
						}
					})
					.create().show();
		} else {
			onOtherError(cause, syncLoc);
		}
		return None.NIL;
	}

	/**
	 * Switches backward to a new express checkout state.
	 */
	private void goBackToConfirmation() {
		setGoingBackward(new AbsUserInterfaceState.OnSwitchState() {
			@Override
			public AbsUserInterfaceState switchState() throws SwitchingException {
				return new UIS_CheckoutExpress<>(getController(), true);
			}
		});
	}

	@Override
	protected boolean releasePriorStateChange(Runnable fn) {
		return false;
	}

	@Override
	public String getName() {
		return "orderfulfillment";
	}

	@Override
	public void onProgress(final XTCIFulfillmentProcessor.FulfillmentProgress progress) {
		post(() -> {
			if (mPreviewEnabled)
			{
				if (mPreviewViewProgress != null)
				{
					mPreviewViewProgress.onProgress(progress, mLastProgress);
				}
			}
			else if (mViewProgress != null && !(progress instanceof XTCIFulfillmentProcessor.VideoProducerProgress))
			{
				String text;
				switch (progress.getCurrentStage())
				{
					case PREPARE:
						text = getContext().getString(R.string.ec_summary_check);
						mViewProgress.updateText(text, progress.getProgress());
						break;
					case UPLOAD:
						text = getContext().getString(R.string.ec_upload_order_process);
						mViewProgress.updateText(text, progress.getProgress());
						break;
				}
			}
			// An analytics event fires on the first report and on each stage change, not on every
			// progress tick.
			if (mLastProgress == null || progress.getCurrentStage() != mLastProgress.getCurrentStage())
			{
				switch (progress.getCurrentStage())
				{
					case PREPARE:
						((UIController) mController).getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.RENDER_STARTED);
						break;
					case UPLOAD:
						((UIController) mController).getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.UPLOAD_STARTED);
						break;
				}
			}
			// Stored after handling, so the next call compares against it.
			mLastProgress = progress;
		});
	}

	@Override
	public void onPurchaseComplete(XTCIFulfillmentProcessor.PurchaseResult result, Map<DTOrderInformation
			.CWOrderInfomation, Set<String>> migrations, String notificationId) {
		if ( mDialogCancel != null ) {
			mDialogCancel.dismiss();
		}
		StringBuilder strBld = new StringBuilder();
		List<String> unconfirmedOrders = new LinkedList<>();
		if (result != null)
		{
			for (XTCIFulfillmentProcessor.XTCIPurchase purchase : result.getPurchases()) {
				strBld.append(purchase.getOrderId());
				strBld.append("\n");
				unconfirmedOrders.add(purchase.getOrderId());
			}
		}

		UnconfirmedOrdersToken.putUnconfirmed("unconfirmed", unconfirmedOrders);
		getCEWE().getModule(CWMCart.class).clear();
		getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.SUCCESSFUL);
		// Reads the same preview flag as mPreviewEnabled. When the preview view exists, the switch
		// to the success state waits for its upload animation to finish; otherwise it happens at
		// once.
		boolean enableDeliveryManager = ((UIController) mController).getCEWE().getModule(CWMCustomization.class).getConfiguration().isFulFillmentPreviewEnabled();
		Runnable r = () -> {
			ProjectSpecifics.switchToUISOrderSuccess(UIStates.UIDirection.Forward, getController(), "", result, migrations, notificationId, strBld.toString());
		};
		((UIController)mController).post(() -> {
			if (enableDeliveryManager && mPreviewViewProgress != null)
			{
				mPreviewViewProgress.setOnUploadAnimationFinishedRunnable(r);
			}
			else
			{
				r.run();
			}
		});

	}

	@Override
	public void onPurchaseCanceled(String purchaseId, final boolean isCanceled, final Throwable unkownExcEvent) {
		post(() -> {
			if (mResume)
			{
				if (isCanceled)
				{
					UnconfirmedOrdersToken.removeUnconfirmed();
				}
				ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, getController());
			}
			else
			{
				if (isCanceled)
				{
					UnconfirmedOrdersToken.removeUnconfirmed();
					goBackToConfirmation();
				}
				else
				{
					onOtherError(unkownExcEvent, SettableFuture.<Boolean>create());
				}
			}
		});
	}

	@Override
	public ProviderResponse executeFormbasedPayment(XTCIFulfillmentProcessor.PurchaseFormPaymentContext ctx) {
		final SettableFuture<ProviderResponse> future = SettableFuture.create();
		post(() -> handlePaymentFormDialog(future, ctx));
		try {
			return future.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void notifyOrders(List<String> orderIdList) {

	}

	protected void onNotifyOrderProject(CWProject<? extends ProjectDocument> project) {

	}

	@Override
	public void notifyProduced(XTCIFulfillmentProcessor.ProducerProgress progress) {
		if (mPreviewEnabled)
		{
			Task.create(mRenderExec, () -> {
				IBitmap bitmap = null;
				if (progress instanceof XTCIFulfillmentProcessor.GroupProducerProgress)
				{
					bitmap = mPPE.getGroupBitmap(progress.getPrjId(), ((XTCIFulfillmentProcessor.GroupProducerProgress) progress).getCurrentGrpId());
				} else if (progress instanceof XTCIFulfillmentProcessor.PrintProducerProgress)
				{
					bitmap = mPPE.getPrintBitmap(progress.getPrjId(), ((XTCIFulfillmentProcessor.PrintProducerProgress) progress).getCurrentPrint());
				}
				if (bitmap != null)
				{
					return Result.ok(bitmap);
				} else
				{
					return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed));
				}
			}).whenDone(Exec.inMain(), res -> {
				// mPreviewViewProgress may still be null if production reports arrive before the
				// purchase task completes.
				if (res.isOk() && mPreviewViewProgress != null)
				{
					mPreviewViewProgress.displayCurrentPreview(res.get(), mPPE.getArticleName(progress.getPrjId()));
				}
				return Result.none();
			});
		}
	}

	@Override
	public void notifyProducedArea(XTCIFulfillmentProcessor.AreaProducerProgress progress) {
		if (mPreviewEnabled)
		{
			Task.create(mRenderExec, () -> {
				IBitmap bitmap = mPPE.getAreaBitmap(progress.getPrjId(), progress.getProducedArea(), progress.getAreaId());
				if (bitmap != null)
				{
					return Result.ok(bitmap);
				} else
				{
					return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed));
				}
			}).whenDone(Exec.inMain(), res -> {
				if (res.isOk() && mPreviewViewProgress != null)
				{
					mPreviewViewProgress.displayCurrentPreview(res.get(), mPPE.getArticleName(progress.getPrjId()));
				}
				return Result.none();
			});
		}
	}
}
