/*
 * Builds the activity's UI controller: it configures the root view and action bar, imports images
 * that other apps share into the "intent-content" data source, and keeps a Google API client
 * connected while the activity is started. It also shows the blocking dialogs for internet,
 * authentication and missing-entry failures, turning each user choice into a future that
 * background resolvers wait on. Several resolvers post a dialog to the main thread and then block
 * a worker thread until the dialog completes a SettableFuture, so those waits must not run on the
 * main thread. Static helpers fork view-initialisation threads whose looper thread-local points at
 * the main looper. A weak static reference exposes the most recently constructed controller.
 */
package de.brilaro.cewe.applib.core.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;
import com.brilaro.wdg.IGraphics;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.app2.intent.IntentImages;
import de.brilaro.android.core.app2.intent.ds.DataSourceIntentContent;
import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.app2.service.ServiceActivityUIController;
import de.brilaro.android.core.app2.service.ServiceIntentManager;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.ui.lifecycle.UIToolBar;
import de.brilaro.android.core.ui.lifecycle.UIViewGroup;
import de.brilaro.android.sourcemanager.AuthCacheProvider;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.CFWModuleManager;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_Wait;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.Assistant;
import de.brilaro.cewe.applib.core.ui.task.developercfg.NativeCrashChecker;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.vfslinker.VFSLinkerDialogBuilder;
import de.brilaro.cewe.applib.core.ui.views.ViewTimeLine;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.wdg.android.AndroidGraphics;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLHandshakeException;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import std.Err;
import std.Lang;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSAuthenticationServer;
import std.datasource.abstractions.ds.DSAuthenticationToken;
import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.Services;

public abstract class UIController<CustomActivity extends WDYActivity> extends ServiceActivityUIController<CustomActivity> implements CFWModuleManager.CWStartupFailService, ContextProvider {
	private static volatile boolean mCanInitAsync = true;

	/**
	 * Handler thread that keeps its real looper for its own Handler, then re-points its looper
	 * thread-local at the main looper, so code on this thread that asks for its looper gets the
	 * main one.
	 */
	protected static class LooperThread extends HandlerThread {

		private Handler mHandler;
		private Looper mRealLooper;
        private Object mHandlerLock = new Object();

        public LooperThread(String name) {

			super(name);
		}

		public LooperThread(String name, int priority) {

			super(name, priority);
		}

		/**
		 * Lazily builds the Handler from mRealLooper under mHandlerLock, so concurrent callers
		 * share one Handler. It uses the looper captured in onLooperPrepared, not whatever the
		 * thread-local reports later.
		 */
		public Handler getHandler() {
            synchronized (mHandlerLock) {
                if (mHandler == null) {
                    mHandler = new Handler(mRealLooper);
                }
                return mHandler;
            }
		}

		@Override
		protected void onLooperPrepared() {
			super.onLooperPrepared();
			// mRealLooper must be captured before getHandler runs, because the Handler is bound to
			// it. The posted setupMainLooperReference then runs on this thread through that
			// Handler, after which the thread's looper thread-local holds the main looper.
			mRealLooper = getLooper();
			getHandler().post(() -> setupMainLooperReference());
		}
	}

	private GoogleApiClient mGoogleApiClient;

	/**
	 * Weak, so a held controller does not keep a finished activity alive. getInstance returns null
	 * once it has been collected or before any controller is constructed.
	 */
	private static WeakReference<UIController>	  sUiController		= new WeakReference<UIController>(null);

	/**
	 * Sets up views and the action bar right away. Service declarations run later: the image
	 * import is exported once the activity-events service is Running, and the Google API client is
	 * built once through Services.runOnce.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public UIController(final ServiceActivityEvents<CustomActivity> serviceEvents, FutureManager futureManager, ServicePermissions<CustomActivity> servicePermissions) {
		super(serviceEvents, futureManager);
		// Each new controller replaces the previous one as the instance returned by getInstance.
		sUiController = new WeakReference<UIController>(this);

		mServicePermissions = servicePermissions;
		getUIViewGroup().setBackgroundColor(0xffffffff);

		// With motion-event splitting off, a touch that starts in one child is not split across
		// siblings of the root group. The call only exists from Honeycomb on, hence the guard.
		if (API.isHoneycomb()) {
			getViewGroup().setMotionEventSplittingEnabled(false);
		}
		getActivity().getSupportActionBar().setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.action_bar_background));

		mURILoadingProgress = new HashMap<>();

		// The anonymous module's require fields name its dependencies (pool, events, permissions,
		// intents). on and where make the export start when ServiceActivityEvents is Running and
		// run on the main executor.
		getServiceContainer().declare(new ServiceDSL.Module() {

			ServiceDSL.require<DataSourcePool> dsp;
			ServiceDSL.require<ServiceActivityEvents<?>> events;
			ServiceDSL.require<ServicePermissions<?>> permissions;
			ServiceDSL.require<ServiceIntentManager> intents;


			ServiceDSL.event on = ServiceDSL.Events.startIf(ServiceActivityEvents.class, ServiceContainer.ServiceStatus.Running);
			Executor where = Exec.inMain();

			// Creates the IntentImages service and registers the callback that receives URIs
			// shared into the app. Each batch goes through filter, then import into the
			// intent-content source, then a user notice.
			ServiceDSL.export<IntentImages> intentImages = () -> {
				IntentImages intentImages = new IntentImages(this.events.require(), this.permissions.require(), this.intents.require());
				intentImages.registerImagesReceivedCallback(uris -> {
					LoggerFactory.getLogger(getClass()).debug("intent-uris: got {} uris", uris.size());

					// Subclasses may drop entries from the list in place. A batch that ends up
					// empty is ignored without any dialog.
					filterImageIntentList(uris);

					if (uris.size() == 0) {
						return;
					}
					dsp.require().getDataSource("intent-content").ifPresent(ds -> {
						// Target folder is <external storage>/<projects folder>/share/fotos.
						// mkdirs creates any missing parents and does nothing if the folder
						// exists.
						File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + AppLibSpecificsFactory.getAppSpecifics().getProjectsFolder() + File.separator + "share" + File.separator + "fotos");
						f.mkdirs();
						((DataSourceIntentContent) ds).addContent(uris, Optional.some(f)).withProgress(Exec.inBackground(), (interruptible, progress) -> Lang.println("Intent content import at {} from 1", progress))
						                                              .whenDone(Exec.inMain(), r -> {
							                                              r.ifOk(tmp -> {
								                                              // The import result is a pair whose first element is
								                                              // compared with zero. Only a positive count shows
								                                              // the new-files notice, so a successful import of 0
								                                              // shows nothing.
								                                              if (tmp.getFirst() > 0) {
									                                              showDialogReceivedNewFiles();
								                                              }
								                                              return std.Result.none();
							                                              });

							                                              // Any error result from the import shows the
							                                              // unsupported-files notice instead. Progress is only
							                                              // printed, on a background executor.
							                                              if (r.hasErr()) {
								                                              showDialogReceivedUnsupportedFiles();
							                                              }

							                                              return std.Result.none();
						                                              }).logErr();
						return Optional.none();
					});
				});
				return intentImages;
			};
		});

		// Connects the Places Geo Data client once the activity-events service runs. The
		// registered callback ties the connection to the activity lifecycle: reconnect on start,
		// disconnect on stop.
		Services.runOnce(this, ServiceDSL.ifExport(ServiceActivityEvents.class, ServiceContainer.ServiceStatus.Running), ServiceActivityEvents.class, activityEvents -> {
			mGoogleApiClient = new GoogleApiClient.Builder(activityEvents.getActivity())
					.addApi(Places.GEO_DATA_API)
					.build();

			mGoogleApiClient.connect();

			activityEvents.register(new ServiceActivityEvents.AbsActivityEventCallback<AbsActivityCewe>() {
				@Override
				public void onActivityStart(AbsActivityCewe activity) {
					super.onActivityStart(activity);

					// Skips connect when already connected, because connect is called once at
					// creation and again on every start.
					if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
						mGoogleApiClient.connect();
					}
				}

				@Override
				public void onActivityStop(AbsActivityCewe activity) {
					super.onActivityStop(activity);

					if (mGoogleApiClient != null) {
						mGoogleApiClient.disconnect();
					}
				}
			});

		});
	}

	@Override
	protected final Integer getDefaultBackgroundColor() {
		return null;
	}

	public Drawable getDefaultBackgroundDrawable() {
		return null;
	}

	public int getDefaultColorBackground() {
		return 0xFFEAEAEA;// light gray
	}

	/**
	 * Creates a close button which has the style as a hamburger: lighter background
	 */
	public View getSideMenuHeaderCloseButton() {
		FrameLayout frameLayout = new FrameLayout(mContext);

		int close_width_height = getActionbarConfigurator().getToolbarHeight();

		ViewImage2 closeButton = new ViewImage2(getContext());
		closeButton.setBackground(getResources().getDrawable(R.drawable.action_bar_background_hamburger_only));

		closeButton.setImage(R.drawable.global_icon_menu_close);
		//set padding
		int border = UIProperties.dipToPix(10);
		// Padding is a quarter of the toolbar height on each side, so with a 56 px toolbar the
		// square button gets 14 px padding and a 28 px icon area.
		border = (int) (close_width_height / 4f);
		closeButton.setPadding(border, border, border, border);

		closeButton.setOnClickListener(v -> getActionbarConfigurator().closeSidemenu());

		frameLayout.addView(closeButton, new ViewGroup.LayoutParams(close_width_height, close_width_height));

		return frameLayout;
	}

	/**
	 * Null until the Running activity-events service has triggered the runOnce block in the
	 * constructor.
	 */
	@Deprecated
	public GoogleApiClient getGoogleApiClient() {
		return mGoogleApiClient;
	}

	/**
	 * Override to modify the pricelistCategories.
	 *
	 * @return all the pricelist categories for displaying as sidemenu Accordion
	 */
	public List<PriceListCategories> getPriceListCategoriesForStandardSideMenu() {
		return PriceListCategories.allCategories();
	}

	/**
	 * Returns the graphics engine to be used for static calls, its default value is the one returned by {@link de.brilaro.wdg.android.AndroidGraphics#getInstance()}.
	 * Update it if you implemented your own graphics engine
	 */
	public IGraphics getGraphicsForEngines() {
		return AndroidGraphics.getInstance();
	}

	public void notifySetupCeweIsDone() {

	}

	private List<DTO> mReceivedFiles;

	/**
	 * A dialog counts as showing only while the last one stored is still visible. A dismissed
	 * dialog no longer blocks a new one.
	 */
	private boolean isNotificationDialogShowing() {
		return mNotificationDialog != null && mNotificationDialog.isShowing();
	}

	private void showDialogReceivedNewFiles() {
		Lang.println("intent-uris: does it happen?");
		// The check runs now, but the dialog opens 500 ms later on the main thread and is stored
		// in mNotificationDialog, which later checks read.
		if (!isNotificationDialogShowing()) {
			postDelayed(() -> {
				Lang.println("should show dialog for intent-uris");
				mNotificationDialog = Dlg.showMessage(getContext(), TextRes.from(R.string.external_photos_message));
			}, 500);
		}
	}

	private void showDialogReceivedUnsupportedFiles() {
		if (!isNotificationDialogShowing()) {
			postDelayed(() -> mNotificationDialog = Dlg.showMessage(getContext(), TextRes.from(R.string.external_photos_error_message)), 500);
		}
	}

	/**
	 * Last notice dialog shown for shared files; shared by both notice methods so only one of them
	 * is shown at a time.
	 */
	DialogMessage								   mNotificationDialog;

	/**
	 * The global VFS contains all DataSources, including the local storage root of the application, used for PhotoSelect and others
	 */
	public DataSourcePool getGlobalVFSPool() {
		return getApplication().getVFSPool();
	}

	// -----------------------------------------------------------------------------------------
	// inner declarations

	public class CWActionbarConfigurator extends StandardActionbarConfigurator<UIController<CustomActivity>.CWActionbarConfigurator> {

		private ViewTimeLine mTimeLine;

		public CWActionbarConfigurator() {

			super(UIController.this);
		}

		/**
		 * Queries the cart module each call, so the cart action appears only while the cart is not
		 * empty.
		 */
		public CWActionbarConfigurator showShoppingcartIfNeeded(final Runnable runAction) {
			boolean isShoppingCartEmpty = getCEWE().getModule(CWMCart.class).isCartEmpty();

			if (!isShoppingCartEmpty) {
				showShoppingcart(runAction);
			}
			return this;
		}

		@Override
		public CWActionbarConfigurator setHierarchyUpAction(String title, OnMenuItemClicked onMenuItemClicked) {
			return super.setHierarchyUpAction(title, onMenuItemClicked);
		}

		@Override
		public CWActionbarConfigurator setHierarchyUpAction(int titleId, OnMenuItemClicked onMenuItemClicked) {
			return super.setHierarchyUpAction(titleId, onMenuItemClicked);
		}

		@Override
		public CWActionbarConfigurator setHierarchyUpAction(OnMenuItemClicked onMenuItemClicked) {
			return super.setHierarchyUpAction(onMenuItemClicked);
		}

		/**
		 * showNext, showClose and showCancel each set a menu resource and bind the handler to the
		 * item id from that menu. They return this for chaining.
		 */
		public CWActionbarConfigurator showNext(OnMenuItemClicked onMenuItemClicked) {

			setActionbarMenu(R.menu.main_activity_actions_next);
			addAction(R.id.action_next, onMenuItemClicked);
			return this;
		}

		public CWActionbarConfigurator showClose(OnMenuItemClicked onMenuItemClicked) {

			setActionbarMenu(R.menu.main_activity_actions_close);
			addAction(R.id.action_close, onMenuItemClicked);
			return this;
		}

		public CWActionbarConfigurator showCancel(OnMenuItemClicked onMenuItemClicked) {

			setActionbarMenu(R.menu.main_activity_actions_cancel);
			addAction(R.id.action_cancel, onMenuItemClicked);
			return this;
		}

		/**
		 * Wraps the Runnable in a menu handler that ignores the clicked item.
		 */
		private CWActionbarConfigurator showShoppingcart(final Runnable runAction) {

			setActionbarMenu(R.menu.main_activity_actions_cart);
			addAction(R.id.action_cart, new OnMenuItemClicked() {
				@Override
				public void onMenuItemClicked(MenuItem item) {
					runAction.run();
				}
			});
			return this;
		}

		/**
		 * Creates a fresh timeline with white text, sets its dots and installs it as the action
		 * bar's custom view, replacing any earlier timeline reference.
		 */
		public CWActionbarConfigurator addTimeLine(int[] dots) {
			mTimeLine = new ViewTimeLine(mContext);
			mTimeLine.setTextColor(0xffffffff);
			mTimeLine.setDots(dots);
			setCustomView(mTimeLine);
			return this;
		}

		public ViewTimeLine getTimeLine() {
			return mTimeLine;
		}

		public CWActionbarConfigurator setTimeline(ViewTimeLine mTimeLine) {
			this.mTimeLine = mTimeLine;
			setCustomView(this.mTimeLine);
			return this;
		}

		/**
		 * No-op until addTimeLine or setTimeline has supplied a timeline. requestLayout makes the
		 * action bar measure again after the step changes.
		 */
		public CWActionbarConfigurator setTimeLineProgress(int step) {
			if (mTimeLine != null) {
				mTimeLine.setProgressSmoothly(step);
				mTimeLine.requestLayout();
			}
			return this;
		}
	}

	/**
	 * Maps 1 to 7 onto the long day-name resources day1_long to day7_long. Any other value,
	 * including 0, throws a RuntimeException.
	 */
	public String formatDay(int day) {
		switch (day) {
			case 1:
				return ((WDYActivity) mContext).getString(R.string.day1_long);
			case 2:
				return ((WDYActivity) mContext).getString(R.string.day2_long);
			case 3:
				return ((WDYActivity) mContext).getString(R.string.day3_long);
			case 4:
				return ((WDYActivity) mContext).getString(R.string.day4_long);
			case 5:
				return ((WDYActivity) mContext).getString(R.string.day5_long);
			case 6:
				return ((WDYActivity) mContext).getString(R.string.day6_long);
			case 7:
				return ((WDYActivity) mContext).getString(R.string.day7_long);
		}

		throw new RuntimeException("unkown day: " + day);
	}

	/**
	 * Reads the int as HHMM: 930 gives hours 9 and minutes 30, so "9:30"; 1205 gives "12:05".
	 * Minutes below 10 get a leading zero, while hours are never padded.
	 */
	public String formatClockTime(int time) {
		int hours = time / 100;
		int minutes = time % 100;
		String min = minutes < 10 ? "0" + minutes : minutes + "";
		return hours + ":" + min;
	}

	public void openNetworkSettings() {
		Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
		// The new-task flag lets the settings screen start as its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		((WDYActivity) getContext()).startActivity(intent);
	}

	public static void openBrowser(Context context, String url) {
		openBrowser(context, Uri.parse(url));
	}

	public static void openBrowser(Context context, Uri uri) {
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		// ACTION_VIEW lets the system choose an app for the URI. FLAG_ACTIVITY_NEW_TASK is
		// required when the context is not an activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	public List<DTO> getReceivedFiles() {
		return mReceivedFiles;
	}

	public void setReceivedFiles(List<DTO> receivedFiles) {
		mReceivedFiles = receivedFiles;
	}

	/**
	 * Controlls whether the video is enabled atm
	 *
	 * @param enabled
	 */
	public void setVideoEnabled(boolean enabled) {
		mIsVideoEnabled = enabled;
	}

	/**
	 * Returns wheter the video should be enabled atm
	 */
	public boolean isVideoEnabled() {
		// Null means setVideoEnabled has not been called yet, so the unboxing is guarded with an
		// explicit exception carrying a message.
		if (mIsVideoEnabled == null) {
			throw new NullPointerException("video enabled has not been initialized yet!");
		}
		return mIsVideoEnabled;
	}

	private Boolean mIsVideoEnabled;

	/**
	 * The supplier builds the wait state only when the backward transition asks for it.
	 */
	public void goBackToHome() {
		setGoingBackward(() -> {
			return new UIS_Wait(this);
		});
	}

	public abstract void restartModules();

	@Override
	protected boolean shouldBeInFullScreen() {
		return false;
	}

	@Override
	@SuppressWarnings("unchecked")
	public CustomActivity getActivity() {
		return super.getActivity();
	}

	@Override
	protected UIController<CustomActivity>.CWActionbarConfigurator createActionbarConfigurator() {
		// Every action bar configurator this controller creates is passed through
		// prohibitClickThroughActionMode before use.
		final CWActionbarConfigurator ret = new CWActionbarConfigurator();
		prohibitClickThroughActionMode(ret);
		return ret;
	}

	/**
	 * Shows a dialog for the internet failure and blocks until the user chose to retry. On an SSL handshake
	 * failure or when the user gives up, the application is terminated.
	 *
	 * @param t the failure
	 */
	@Override
	public void onInternetFailed(final Throwable t) {
		// Blocks the calling thread until the user picks retry, so it must run off the main
		// thread: the dialog is posted to the main thread, which this thread then waits on.
		final SettableFuture<Void> lock = SettableFuture.create();
		post(new Runnable() {
			@Override
			public void run() {
				// A TLS handshake failure anywhere in the cause chain is final. Dismissing the
				// dialog finishes the activity and kills the process, and lock is never set, so
				// the caller stays blocked until then.
				if (Objects.traceContains(t, SSLHandshakeException.class)) {
					DefaultFutureManager.showExceptionDialog(UIController.this, t,
							null,
							null,
							new Dialog.ListenerOnDismiss() {
								@Override
								public void onDismiss(Dialog dialog, boolean timeOut) {
									getActivity().finish();
									android.os.Process.killProcess(android.os.Process.myPid());
								}
							});
				} else if (XTCIException.isException(t, 1005)) {
					// For XTCI error 1005 the exception dialog's first action releases the waiting
					// caller.
					DefaultFutureManager.showExceptionDialog(UIController.this, t, new Runnable() {
						@Override
						public void run() {
							lock.set(null);
						}
					}, null, null);
				} else {
					// Any other failure shows the generic internet dialog: retry releases the
					// caller, and giving up finishes the activity and kills the process.
					DefaultFutureManager.getDialogErrorInternet(UIController.this, false, new Runnable() {
						@Override
						public void run() {
							lock.set(null);
						}
					}, new Runnable() {
						@Override
						public void run() {
							getActivity().finish();
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}, t, null).show();
				}
			}
		});

		// Any failure while waiting, such as interruption, is rethrown unchecked.
		try {
			lock.get();
		} catch (Exception e2) {
			throw new RuntimeException(e2);
		}
	}

	@Override
	public void onCrash(Thread thread, Throwable e) {
		// Deleting the native-crash checker file is best effort; a failure here must not stop the
		// crash from reaching super.onCrash.
		try {
			NativeCrashChecker.deleteCheckerFile(getContext());
		} catch (Exception e2) {

		}
		super.onCrash(thread, e);
	}

	@Override
	public void onCriticalError(final Throwable t) {
		post(new Runnable() {
			@Override
			public void run() {
				// Throws on the main thread instead of the caller's, wrapping the original as the
				// cause, so the error surfaces through the main thread's crash handling.
				throw new RuntimeException("injected critical error", t);
			}
		});
	}

	@Override
	public void onClientDisabled(Throwable e) {
		post(new Runnable() {
			@Override
			public void run() {
				DefaultFutureManager.getDialogClientDisabled(UIController.this).show();
			}
		});
	}

	/**
	 * Returns the string defined in strings.xml
	 *
	 * @param name of the string from strings.xml
	 * @return the string from strings.xml
	 */
	public String getStringResourceByName(String name) {
		String packageName = getActivity().getPackageName();
		// getIdentifier returns 0 for an unknown name, and getString(0) then throws
		// Resources.NotFoundException.
		int resId = getResources().getIdentifier(name, "string", packageName);
		return getActivity().getString(resId);
	}

	/**
	 * Returns the drawable's id of the file with the given name.
	 *
	 * @param name
	 */
	public int getDrawableResourceByName(String name) {
		String packageName = getActivity().getPackageName();
		// Returns 0 when no drawable of that name exists in the app package.
		return getResources().getIdentifier(name, "drawable", packageName);
	}

	/**
	 * Highest load progress per id for the current UI state; onSetState clears it on every state
	 * change.
	 */
	private HashMap<Id, Float> mURILoadingProgress;
	public void setURILoadingProgress(Id id, float progress) {
		// Progress of 0 or less removes the entry. A positive value only raises the stored value:
		// 0.4 then 0.2 keeps 0.4, and 0.7 then replaces it.
		if(progress <= 0f) {
			mURILoadingProgress.remove(id);
		} else {
			Float oldValue = mURILoadingProgress.get(id);
			if(oldValue != null) {
				mURILoadingProgress.put(id, Math.max(progress, oldValue));
			} else {
				mURILoadingProgress.put(id, progress);
			}
		}
	}

	public Float getURILoadingProgress(Id id) {
		return mURILoadingProgress.get(id);
	}

	@Override
	public void onSetState(Class<? extends AbsUserInterfaceState> fromState, Class<? extends AbsUserInterfaceState> toState) {
		super.onSetState(fromState, toState);

		mURILoadingProgress.clear();
	}

	/**
	 * Rotatable configurations use the sensor. Fixed horizontal wins over fixed vertical, and a
	 * locked orientation keeps the current one. Anything else, including a failure while reading
	 * the fixed flags, falls back to the sensor.
	 */
	public int getScreenOrientationDefault() {
		if (getCEWE().getModule(CWMCustomization.class).getConfiguration().isScreenRotatable()) {
			return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		}
		boolean fixedHorizontal;
		boolean fixedVertical;
		try {
			fixedHorizontal = getCEWE().getModule(CWMCustomization.class).getConfiguration().isFixedHorizontal();
			fixedVertical = getCEWE().getModule(CWMCustomization.class).getConfiguration().isFixedVertical();
		} catch (Throwable t) {
			return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		}
		if (fixedHorizontal) {
			return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		} else if (fixedVertical) {
			return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		} else {
			// Reached only when neither axis is fixed, so a locked orientation returns whatever
			// getCurrentOrientation reports now.
			if (getCEWE().getModule(CWMCustomization.class).getConfiguration().isLockedOrientation()) {
				return getCurrentOrientation();
			}
		}

		return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
	}

	public abstract AbsApplicationCewe getApplication();

	public abstract CFWModuleManager getCEWE();

	public abstract CWWorkspace getWorkspace();

	public abstract void resetApplication();

	public abstract void switchToPriorState(UIStates.UIDirection dir);

	/**
	 * Marked as not-in-main, so it is meant to be called from a background thread.
	 */
	@NotInMain
	public abstract boolean switchToUIState(UIStates.UIDirection dir, CWProject<?> project);

	public abstract void switchToUIStateShoppingCart(UIStates.UIDirection dir);

	public abstract void switchToUIStateStart(UIStates.UIDirection dir);

	public abstract void switchToUpState(UIStates.UIDirection dir, Class<? extends AbsUserInterfaceState> preferredTopState);

    public Assistant decodeMPSAssistentConfiguration() throws Exception {
        // Parses the raw XML resource on the first call only and caches the result. If parsing
        // throws, nothing is cached and the next call parses again.
        if (mAssistent == null) {
            InputStream inputStream = ((WDYActivity) mContext).getResources().openRawResource(R.raw.cewe_assistent);
            try {
                Document doc = XMLHelper.load(inputStream);

                mAssistent = new XMLUnmarshaller().unmarshal(doc.getDocumentElement(), Assistant.class);
                return mAssistent;
            } finally {
                // Closing in finally releases the resource stream whether unmarshalling succeeds
                // or throws.
                inputStream.close();
            }
        } else {
            return mAssistent;
        }
    }

	private Assistant mAssistent;
	/**
	 * Adapter that forwards each put and get to the static AuthCache helpers with the application
	 * as context. Tokens are kept per data source for server, token and OAuth2 authentication.
	 */
	private final AuthCacheProvider.AuthCache mAuthCache = new AuthCacheProvider.AuthCache() {
		@Override
		public void putAuthenticationServer(DataSource ds, DSAuthenticationServer.AuthDataServerToken token) {
			de.brilaro.cewe.applib.core.utils.AuthCache.putAuthenticationServer(getApplication(), ds, token);
		}

		@Override
		public DSAuthenticationServer.AuthDataServerToken getAuthenticationServer(DataSource ds) {
			return de.brilaro.cewe.applib.core.utils.AuthCache.getAuthenticationServer(getApplication(), ds);
		}

		@Override
		public void putAuthenticationAuthDataToken(DataSource ds, DSAuthenticationToken.AuthDataToken token) {
			de.brilaro.cewe.applib.core.utils.AuthCache.putAuthenticationAuthDataToken(getApplication(), ds, token);
		}

		@Override
		public DSAuthenticationToken.AuthDataToken getAuthenticationAuthDataToken(DataSource ds) {
			return de.brilaro.cewe.applib.core.utils.AuthCache.getAuthenticationAuthDataToken(getApplication(), ds);
		}

		@Override
		public void putAuthenticationOAuth2(DataSource ds, DSAuthenticationOAuth2.Token token) {
			de.brilaro.cewe.applib.core.utils.AuthCache.putAuthenticationOAuth2(getApplication(), ds, token);
		}

		@Override
		public DSAuthenticationOAuth2.Token getAuthenticationOAuth2(DataSource ds) {
			return de.brilaro.cewe.applib.core.utils.AuthCache.getAuthenticationOAuth2(getApplication(), ds);
		}
	};


	/**
	 * Logs in to the given DataSource and returns the new resolved object from the pool also on completion of the future.
	 * This will also give back cancellation exceptions on interruption. If the whole internet connection is missing this
	 * new authentication can pause the future until it is available again.
	 *
	 * @param pool      The pool where to obtain the new object from
	 * @param optionalId The id to resolve
	 * @return Please note, that you do not have to call get on the future again, if it "succeeded" with a valid combination
	 * of pool and id. The given object is resolved and returned within the future.
	 */
	public ListenableFuture<DTO> resolveDoAuth(DataSourcePool pool, Id optionalId) {
		return resolveDoAuth(pool, optionalId, null);
	}
	/**
	 * Runs on the "authentication" background queue. It returns the resolved object directly if it
	 * already resolves; otherwise it logs in to the source that owns the id's data source and
	 * resolves again, repeating while the error handlers allow a retry.
	 */
	public ListenableFuture<DTO> resolveDoAuth(DataSourcePool pool, Id optionalId, String title) {
		return GCD.submit("authentication", () -> {
			RefBoolean resolved = new RefBoolean(false);
			// The first attempt needs no login. Its error stays in r and is thrown at the end if
			// login succeeds but resolving keeps failing.
			std.Result<DTO, DSErr> r = DS.get(pool, optionalId);
			if (r.isOk()) {
				return r.get();
			}
			ISourceManager sm = SourceManager.get();
			// this should work always if an id is given
			ISourceManager.ISource source = sm.guessSourceByDataSourceId(optionalId.getDataSourceId()).get();
			if (source == null) {
				throw new NotYetImplementedException("Unknown datasource id=" + optionalId.getDataSourceId());
			}

			RefBoolean retry = new RefBoolean(true);
			do {
				// await blocks this background thread until the source's login flow, which may
				// involve UI, completes.
				final std.Result<std.None, Err> loginResult = source.login(this).await();

				if (loginResult.isOk()) { // successful, check for resolving the id
					std.Result<DTO, DSErr> resolveResult = DS.get(pool, optionalId);
					if (resolveResult.isOk()) {
						return resolveResult.get();
					}
					// After a successful login r holds the newer resolve error, so it is the one
					// that is matched and later thrown.
					r = resolveResult; // no, still not there, resolve original error (which is probably a channel error which may have been hidden)
				}

				// The login error is matched when login failed, otherwise the resolve error. Each
				// handler sets retry (and resolved) to steer the loop.
				Lang.matchTrace(loginResult.hasErr() ? loginResult.getErr() : r.getErr(),
						Lang.unmatched(err -> {
							// In the Lang.unmatched handler, a successful login with an unresolved
							// id stops the loop and marks it resolved, so r's error is thrown. A
							// failed login loops to log in again.
							if (loginResult.isOk()) { // if we have been successful, but still not resolved the id, we stop here
								retry.set(false);
								resolved.set(true);
							} else {
								retry.set(true);
							}
							return std.Result.none();
						}),
						//check first for missing internet before checking for an abortion
						Lang.is(DSErr.class, DSErr.DSErrType.ChannelError, err -> {
							// A channel error shows the internet dialog and waits for it. Retry
							// keeps retry true so the loop logs in again; giving up or
							// interruption ends the loop with a cancellation.
							try {
								ListenableFuture r2 = resolveMissingInternet(pool, null, err.asException());
								// we do not care for the result, because the outer loop will resolve it again immediately
								r2.get();
							} catch (InterruptedException | ExecutionException e) {
								retry.set(false);
							}
							return std.Result.none();
						}),

						Lang.is(AsyncErr.class, AsyncErr.AsyncErrType.Interrupted, err -> { // on abortion do not resolve
							// An interrupted login ends the loop without marking it resolved,
							// which leads to the CancellationException below.
							retry.set(false);
							return std.Result.none();
						}));

			} while (retry.get()); // if we have NOT been able to resolve the id, we retry it by logging in again

			// resolved is set only when login succeeded but the id still failed to resolve; every
			// other loop exit reports cancellation.
			if (resolved.get()) { // this means we had an error, but it wasnt an abortion, therefore we must fail
				throw r.getErr().asException();
			} else { // this means no login in the whole UI flow has been done, we must surrender and give back a CE
				throw new CancellationException();
			}
		});
	}

	/**
	 * Shows the internet error dialog and, once the user chose to retry, resolves the given id again.
	 *
	 * @param pool The pool to resolve the given id again
	 * @param id   The id to be resolved, may be null
	 * @param e    the failure to report
	 */
	public ListenableFuture<DTO> resolveMissingInternet(final DataSourcePool pool, final Id id, Throwable e) {
		// Shows the internet dialog on the main thread and returns a future completed on the
		// "connect to internet" queue. Retry completes the gate, and giving up fails it with e,
		// which fails the returned future.
		final SettableFuture<Boolean> future = SettableFuture.create();
		post(() -> {
			DefaultFutureManager.getDialogErrorInternet(UIController.this, false,
					() -> future.set(true),
					() -> future.setException(e), e, null)
					.show();

		});

		return GCD.submit("connect to internet", () -> {
			future.get();
			// A null id only waits for the user's choice and yields null. Otherwise it resolves
			// once more, and a failure there is reported as NotYetImplementedException.
			if (id != null) {
				std.Result<DTO, DSErr> result = DS.get(pool, id);
				if (result.isOk()) {
					return result.get();
				} else {
					throw new NotYetImplementedException();
				}
			}
			return null;
		});
	}

	/**
	 * Resolves the id once more in the background with no dialog and no login; a failed lookup
	 * becomes NotYetImplementedException.
	 */
	public ListenableFuture<DTO> resolveRetryAgain(final DataSourcePool pool, final Id id, Throwable e) {
		return GCD.submit("connect to internet", new Callable<DTO>() {
			@Override
			public DTO call() throws Exception {
				std.Result<DTO, DSErr> result = DS.get(pool, id);
				if (result.isOk()) {
					return result.get();
				} else {
					throw new NotYetImplementedException();
				}

			}
		});
	}

	/**
	 * Shows the VFS linker dialog on the main thread and passes its map or failure to the returned
	 * future, which is handed back before the dialog appears.
	 */
	public ListenableFuture<HashMap<Id, List<DTO>>> resolveMissingEntry(final DataSourcePool pool, final List<Id> ids) {
		final SettableFuture<HashMap<Id, List<DTO>>> tmp = SettableFuture.create();

		post(() -> {
			VFSLinkerDialogBuilder.showDialogStart(this, pool, ids).addCallback(new FutureCallback<HashMap<Id, List<DTO>>>() {
				@Override
				public void onSuccess(HashMap<Id, List<DTO>> idListHashMap) {
					tmp.set(idListHashMap);
				}

				@Override
				public void onFailure(Throwable t) {
					tmp.setException(t);
				}
			});
		});

		return tmp;
	}

	/**
	 * Resolves once in the background without any login attempt; a failed lookup becomes
	 * NotYetImplementedException.
	 */
	public ListenableFuture<DTO> resolveIgnoreAuth(final DataSourcePool dataSourcePool, final Id id, Exception e) {
		return GCD.submit("authentication",
				new Callable<DTO>() {
					@Override
					public DTO call() throws Exception {
						std.Result<DTO, DSErr> result = DS.get(dataSourcePool, id);
						if (result.isOk()) {
							return result.get();
						} else {
							throw new NotYetImplementedException();
						}
					}
				});
	}

	@Override
	public AuthCacheProvider.AuthCache getAuthCache() {
		return mAuthCache;
	}

	public ServicePermissions<CustomActivity> getServicePermissions() {
		return mServicePermissions;
	}

	private final ServicePermissions<CustomActivity> mServicePermissions;

	/**
	 * Runs the given runnable on the main thread after it has been re-posted i more times.
	 */
	public void postIn(final int i, final Runnable run) {
		post(() -> {
			// Each pass re-posts with i minus 1, so i = 0 runs on the first posted pass and i = 2
			// on the third. Work queued in between runs first.
			if (i <= 0) {
				run.run();
			} else {
				postIn(i - 1, run);
			}
		});
	}

	/**
	 * Returns the most recently constructed controller, or null if none exists or it has been
	 * collected.
	 */
	public static UIController getInstance(Context ctx) {
		return sUiController.get();
	}

	private static int sLooperIndex = 0;

	/**
	 * Default thread group for threads forked by asyncViewInit, created as a child of the group of
	 * the thread that loads this class.
	 */
	public static ThreadGroup mLoopers = new ThreadGroup(Thread.currentThread().getThreadGroup(), "looper");

	/**
	 * Makes the main looper the looper of the calling thread.
	 */
	public static void setupMainLooperReference() {
		try {
			Field singleton;
			singleton = Looper.class.getDeclaredField("sThreadLocal");
			singleton.setAccessible(true);
			// Reads Looper's private static thread-local by reflection and sets the calling
			// thread's entry to the main looper. Afterwards Looper.myLooper() on this thread
			// returns the main looper, and Handlers created here without a looper bind to it.
			// Reflection failures are only printed.
			ThreadLocal<Looper> ref = (ThreadLocal<Looper>) singleton.get(Looper.class);
			ref.set(Looper.getMainLooper());
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the callable on a freshly forked view-init thread and blocks until it finishes. A
	 * thrown exception comes back wrapped in ExecutionException by tmp.get().
	 */
	public static <T> T syncViewInit(final Callable<T> callable) throws InterruptedException, ExecutionException {
		SettableFuture<T> tmp = SettableFuture.create();
		asyncViewInit(() -> {
			try {
				tmp.set(callable.call());
			} catch (Exception e) {
				tmp.setException(e);
			}
		});

		return tmp.get();
	}

	/**
	 * Runnable form of the callable version; it always completes with null.
	 */
	public static void syncViewInit(final Runnable runnable) throws InterruptedException, ExecutionException {
		syncViewInit(() -> {
			runnable.run();
			return null;
		});
	}

	public static Thread asyncViewInitAtRuntime(final @Nullable ViewGroup view, final Runnable runnable) {
		return asyncViewInitAtRuntime(null, view, runnable);
	}

	/**
	 * A null runnable returns null without forking. In a layout editor preview (isInEditMode) it
	 * runs inline and also returns null. Otherwise it returns the forked thread.
	 */
	public static Thread asyncViewInitAtRuntime(@Nullable ThreadGroup group, final @Nullable ViewGroup view, final Runnable runnable) {
		if (runnable == null) {
			return null;
		}

		if (view != null && view.isInEditMode()) {
			runnable.run();
			return null;
		}
		return asyncViewInit(group, runnable);
	}

	public static Thread asyncViewInit(final Runnable runnable) {
		return asyncViewInit(null, runnable);
	}

	/**
	 * A null group falls back to mLoopers.
	 */
	public static Thread asyncViewInit(@Nullable ThreadGroup threadGroup, final Runnable runnable) {
		if (threadGroup == null) {
			threadGroup = mLoopers;
		}
		return Forked.forkInto(threadGroup, () -> {
			// The looper reference is set before the runnable so views it builds see the main
			// looper. The thread is renamed after the runnable's class so it can be told apart in
			// thread dumps.
			setupMainLooperReference();
			Thread.currentThread().setName(runnable.getClass().getName());
			runnable.run();
		});
	}

	/**
	 * The properties of the UIS are embedded into a list of properties. The last element is the last
	 * pushed property.
	 *
	 * @param uis
	 * @return the last pushed properties, which are removed from the list, or null if there are none
	 */
	public Map<String, Object> popLastState(AbsUserInterfaceState uis) {
		// Treats the saved transient list as a stack. With [A, B] stored it returns B and saves
		// [A]; with an empty or null list, or a failed load, it returns null and saves nothing.
		List<Map<String, Object>> lastProjectMap = new ArrayList<>();//read properties list
		try {
			lastProjectMap = (List<Map<String, Object>>) uis.loadPropertiesTransient().get();
		} catch (final InterruptedException e) {
			LoggerFactory.getLogger(uis.getClass()).warn("failed to load properties", e);
		} catch (final ExecutionException e) {
			LoggerFactory.getLogger(uis.getClass()).warn("failed to load properties", e);
		}
		Map<String, Object> targetProperties = null;
		if (lastProjectMap != null && lastProjectMap.size() > 0) {
			targetProperties = lastProjectMap.get(lastProjectMap.size() - 1);
		}

		if (targetProperties != null) {//remove the last entry from the list
			// Saving back only after a successful pop leaves the stored list unchanged when there
			// was nothing to pop.
			lastProjectMap.remove(lastProjectMap.size() - 1);
			//save back
			uis.savePropertiesTransient(lastProjectMap);
		}
		return targetProperties;
	}

	/**
	 * Pushes the current properties
	 *
	 * @param uis
	 * @param properties
	 */
	public void pushLastState(AbsUserInterfaceState uis, Map<String, Object> properties) {
		// Appends to the same stack popLastState reads: push A, push B, then pop returns B.
		List<Map<String, Object>> lastProjectMap = null;//read properties list
		try {
			lastProjectMap = (List<Map<String, Object>>) uis.loadPropertiesTransient().get();
		} catch (final InterruptedException e) {
			LoggerFactory.getLogger(uis.getClass()).warn("lastProjectMap not existing", e);
		} catch (final ExecutionException e) {
			LoggerFactory.getLogger(uis.getClass()).warn("lastProjectMap not existing", e);
		}
		// A missing list or a failed load starts a new list, so a load failure here replaces
		// whatever was stored with a one-element list.
		if (lastProjectMap == null) {
			lastProjectMap = new ArrayList<>();
		}
		lastProjectMap.add(properties);

		uis.savePropertiesTransient(lastProjectMap);
	}

	public UIViewGroup getUIViewGroup() {
		return getViewGroup();
	}

	@Override
	public UIToolBar getToolBar() {

		return super.getToolBar();
	}

	/**
	 * Polls every 50 ms until the current state is one of the given classes or the counted time
	 * reaches timeout. Only sleep time is counted: timeout 120 checks at 0, 50 and 100. A timeout
	 * of 0 or less returns false without checking.
	 */
	public boolean waitForUIS(long timeout, Class... uiss) throws InterruptedException {
		long cur = 0l;
		while (cur < timeout) {
			for (Class uis : uiss) {
				// equals compares exact classes, so a subclass of a listed state does not match.
				if (getCurrentUIS().getClass().equals(uis)) {
					return true;
				}
			}
			Thread.sleep(50l);
			cur += 50;
		}
		return false;
	}

	/**
	 * Hook called with each batch of shared URIs before the empty check. Overrides may remove
	 * entries in place; the default keeps all of them.
	 */
	protected void filterImageIntentList(List<Uri> lst) {

	}
}
