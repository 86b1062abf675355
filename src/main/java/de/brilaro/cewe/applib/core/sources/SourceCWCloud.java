/*
 * Manages the cloud photo source: login and logout, online checks, and the login, registration,
 * password-reset and expired-account dialogs around a DataSourceCeweMyPhotos data source.
 * loginInternal first tries to refresh a cached auth token; if that fails it calls the static
 * authenticate. authenticate shows a login view through a CmpLoginCreator and blocks on the view's
 * future, then loginAndHandleError sends the credentials and, depending on the error type, either
 * calls authenticate again with an error dialog type or shows a final message. The static API-key
 * resource and the API object that getCMPApi builds lazily are shared by every static helper, so a
 * constructor must have run before any of them is called. Network calls run in background tasks,
 * while createUI posts dialogs to the UI thread and passes user input back through
 * SettableFutures.
 */
package de.brilaro.cewe.applib.core.sources;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.UserManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialog;
import de.brilaro.android.sourcemanager.AuthCacheProvider;
import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.android.sourcemanager.BaseViewSettings;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.ShareableTextDialog;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.ordersuccess.UIS_OrderSuccess;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery.OAuthUtils;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewCmpLogin;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewCmpRegister;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.CWVersion;
import de.brilaro.cewe.cmp2.Client;
import de.brilaro.cewe.cmp2.account.cmpLocales.CMPLocale;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.cewe.cmp2.account.sso.connect.CMPSSOConnected;
import de.brilaro.cewe.cmp2.account.sso.session.CMPXTCILogin;
import de.brilaro.cewe.cmp2.account.user.CMPNewUser;
import de.brilaro.cewe.cmp2.compat.CompatSession;
import de.brilaro.cewe.cmp2.errors.APIError;
import de.brilaro.cewe.cmp2.exceptions.SessionRestrictedException;
import de.brilaro.cewe.cmp2.textResources.formattedTexts.CMPFormattedText;
import de.brilaro.cewe.cmp2.textResources.formattedTexts.FormattedTextsEndpoint;
import de.brilaro.cewe.cmp2.textResources.userConfigTextResources.CMPTextResourceSalutation;
import de.brilaro.cewe.cmp2.tradingPartners.CMPTradingPartner;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.RefObject;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSAuthenticationToken;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * Registered with the source manager under ID. The static helpers look the source up by that ID
 * and return null or false when it is not registered.
 */
public class SourceCWCloud extends BaseSource<DataSourceCeweMyPhotos>
{
	/**
	 * Key used for every SM lookup in this class and returned by getId. The separate data source
	 * key is the "cwcloud" string passed to super and to getCMPApi.
	 */
	public static final String ID = "SourceCWCloud";
	private Context mAppContext;
	/**
	 * Static, so the most recently constructed instance decides which API key every static helper
	 * and getCMPApi uses.
	 */
	private static ServiceApiResource mApiResource;
	private static boolean mUseDebugLogin;

	public SourceCWCloud(Context appContext, ServiceApiResource cwcloudResource)
	{
		// The "cwcloud" key given here is the same string getCMPApi passes to
		// SourceManager.getDSP().getDataSource.
		super("cwcloud", R.string.vfs_cwcloud, R.drawable.vfs_cwcloud);
		mAppContext = appContext;
		mApiResource = cwcloudResource;
	}

	/**
	 * Writes a static field, so the flag applies to all instances, not only this one.
	 */
	public void setIsDebug(boolean debug)
	{
		mUseDebugLogin = debug;
	}

	/**
	 * Runs in the background inside a transaction. It succeeds silently when a cached token can be
	 * refreshed; otherwise the background thread blocks on the interactive login started through
	 * authenticate.
	 */
	@Override
	public Task<None> loginInternal(final ContextProvider contextProvider)
	{
		final UIController uiController = (UIController) contextProvider;
		// Read on the calling thread before the task starts, so the background lambda only
		// captures a plain boolean.
		final boolean debug = uiController.isDebug();
		return Task.create(Exec.inBackground(), () ->
		{
			return getDataSource().execute(DataSource.IsolationLevel.None, transaction ->
			{
				// Empty strings prefill an empty login form; in debug mode the form is prefilled
				// with the fixed values below.
				String tmpUser = "";
				String tmpPwd = "";
				if (debug)
				{
					tmpUser = "debug.user@mail.example";
					tmpPwd = "PLACEHOLDER_PASSWORD";
				}
				DSAuthenticationToken dsAuthenticationToken = transaction.getAbstraction(DSAuthenticationToken.class).get();
				DSAuthenticationToken.AuthDataToken authDataToken = null;
				// With no auth cache the token step is skipped and the code goes straight to the
				// interactive login.
				if (contextProvider.getAuthCache() != null)
				{
					authDataToken = contextProvider.getAuthCache().getAuthenticationAuthDataToken(getDataSource());
				}

				if (authDataToken != null)
				{
					Result<DSAuthenticationToken.AuthDataToken, DSErr> result = dsAuthenticationToken.updateAuthentication(authDataToken, true);
					if (result.isOk())
					{
						if (contextProvider.getAuthCache() != null)
						{
							// The refreshed token replaces the cached one, so the next call starts
							// from the newest token.
							contextProvider.getAuthCache().putAuthenticationAuthDataToken(getDataSource(), result.get());
						}
						return Result.none();
					}
					// Only AuthenticationDenied clears the cached token, so later calls stop
					// retrying a rejected token. Other errors leave the token in place. In both
					// cases control falls through to the interactive login.
					Lang.matchTrace(result.getErr(), //
							Lang.unmatched(it -> None.NIL), //
							Lang.is(DSErr.class,DSErr.DSErrType.AuthenticationDenied, it ->
							{
								contextProvider.getAuthCache().putAuthenticationAuthDataToken(getDataSource(), null);
								return None.NIL;
							})); //
				}

				// Default options (retry on, upload-only off) make authenticate send any entered
				// credentials to the server and never accept an upload-only session.
				AuthOptions authOptions = new AuthOptions();
				Result<CMPSession, DSErr> result = authenticate(uiController, getDataSource(), DlgType.LOGIN, tmpUser, tmpPwd, null, getFullscreenViewCmpLoginCreator((UIController) contextProvider, authOptions), authOptions);

				if (result.isOk())
				{
					return Result.none();
				}
				// The CMPSession itself is discarded; only success or the error reaches the Task.
				return Result.err(result.getErr());
			});
		});
	}

	/**
	 * SSO variant: builds the same client parameters as loginAndHandleError but authenticates with
	 * the given JSON instead of user and password. It shows no dialogs and does not write to the
	 * auth cache.
	 */
	public Result<DSAuthenticationToken.AuthDataToken, DSErr> authenticate(de.brilaro.android.core.ui.lifecycle.UIController controller, JSONObject sso)
	{
		final UIController uiController = (UIController) controller;
		CWMConfiguration cwmConfiguration = uiController.getCEWE().getModule(CWMConfiguration.class);
		TypedMap cfg = cwmConfiguration.getConfiguration();

		Map<String, String> authParams = new HashMap<>();
		authParams.put("AUTH_API_KEY", OAuthUtils.decrypt(mApiResource.getApiKey()));
		authParams.put("AUTH_LOCALIZED_CLIENT_NAME", "Android MPS");
		authParams.put("AUTH_DEVICE_NAME", getPhoneName(controller.getContext()));
		authParams.put("AUTH_VERSION", CWVersion.parse(uiController.getApplication().getCEWEVersionName()).toString());
		// The trading-partner entry is read with getInteger(0) and concatenated with "" to make a
		// string, so 0 becomes "0".
		authParams.put("AUTH_TRADING_PARTNER_ID", "" + cfg.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0));

		return getDataSource().execute(DataSource.IsolationLevel.None, transaction ->
		{
			DSAuthenticationToken dsAuthenticationToken = transaction.getAbstraction(DSAuthenticationToken.class).get();
			return dsAuthenticationToken.updateRootAuthentication(sso, authParams);
		});
	}

	/**
	 * Shows the dialog chosen by type and blocks the calling thread on get() until that dialog
	 * completes the future. This must run off the UI thread, since the future is completed by
	 * clicks handled there. The callers shown here use background tasks or the failure path of
	 * loginAndHandleError.
	 */
	public static Result<CMPSession, DSErr> authenticate(de.brilaro.android.core.ui.lifecycle.UIController contextProvider, DataSourceCeweMyPhotos rootDS, DlgType type, String tmpUser, String tmpPwd, DSErr err, CmpLoginCreator loginCreator, AuthOptions authOptions)
	{
		CWMConfiguration cwmConfiguration = ((UIController)contextProvider).getCEWE().getModule(CWMConfiguration.class);
		TypedMap cfg = cwmConfiguration.getConfiguration();

		IViewCMPLogin login;
		try
		{
			// Interruption or a failure inside the dialog code becomes a DSErr instead of
			// escaping.
			login = createUI((UIController)contextProvider, type, tmpUser, tmpPwd, err, loginCreator).get();
		}
		catch (Exception e)
		{
			return Result.err(DSErr.auto(e));
		}

		// A null view means the user backed out, or that a message-only dialog type set the future
		// to null at once.
		if(login != null)
		{
			// A session produced by registration is returned as-is, without sending any
			// credentials to the server.
			if(authOptions.acceptUploadOnlySession && login.getUploadOnlySession() != null)
			{
				return Result.ok(login.getUploadOnlySession());
			}

			// With retry off, even a filled-in view ends in the Interrupted error below. Only the
			// upload-only path can still succeed.
			if(authOptions.retry)
			{
				return loginAndHandleError(contextProvider, rootDS, login, loginCreator, authOptions);
			}
		}
		// Both cancellation and disabled retry end here as an Interrupted error, which callers
		// treat as "no login".
		return Result.err(DSErr.auto(new Err.ErrException(new AsyncErr(AsyncErr.AsyncErrType.Interrupted), 0)));
	}

	/**
	 * Sends the view's user and password to the server. On success it caches the token and returns
	 * the API session. On failure it maps the error type to a dialog, either by calling
	 * authenticate again (which waits for new input) or by showing a message and returning
	 * Interrupted.
	 */
	public static Result<CMPSession, DSErr> loginAndHandleError(de.brilaro.android.core.ui.lifecycle.UIController contextProvider, DataSourceCeweMyPhotos rootDS, IViewCMPLogin login, CmpLoginCreator loginCreator, AuthOptions authOptions)
	{
		final UIController uiController = (UIController) contextProvider;
		CWMConfiguration cwmConfiguration = uiController.getCEWE().getModule(CWMConfiguration.class);
		TypedMap cfg = cwmConfiguration.getConfiguration();

		Result<CMPSession, DSErr> dsResult = rootDS.execute(DataSource.IsolationLevel.None, transaction ->
		{

			DSAuthenticationToken dsAuthenticationToken = transaction.getAbstraction(DSAuthenticationToken.class).get();
			Map<String, String> authParams = new HashMap<>();
			authParams.put("AUTH_API_KEY", OAuthUtils.decrypt(mApiResource.getApiKey()));
			authParams.put("AUTH_LOCALIZED_CLIENT_NAME", "Android MPS");
			authParams.put("AUTH_DEVICE_NAME", getPhoneName(contextProvider.getContext()));
			authParams.put("AUTH_VERSION", CWVersion.parse(((UIController) contextProvider).getApplication().getCEWEVersionName()).toString());
			authParams.put("AUTH_TRADING_PARTNER_ID", "" + cfg.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0));

			// Root authentication with user, password and client parameters. This is the only
			// server call in this method.
			Result<DSAuthenticationToken.AuthDataToken, DSErr> updateResult = dsAuthenticationToken.updateRootAuthentication(login.getUser(), login.getPwd(), authParams);
			if(updateResult.isOk())
			{
				// The cache entry is keyed by the data source found through SM by ID, not by
				// rootDS directly.
				AuthCacheProvider.AuthCache authCache = ((ContextProvider) contextProvider).getAuthCache();
				if(authCache != null)
				{
					DataSource dataSource = SM.get().getSourceBySourceId(ID).asNullable().getDataSource();
					authCache.putAuthenticationAuthDataToken(dataSource, updateResult.get());
				}
				// The session comes from the API object that rootDS holds after the successful
				// update.
				return Result.ok(rootDS.getApi().getSession());
			}
			else
			{
				return Result.castErr( updateResult );
			}
		});
		// authenticate and loginAndHandleError call each other. Each round shows a dialog and
		// waits, so the loop ends only when login succeeds, the user cancels, or a final error
		// type is reached.
		if (dsResult.isOk())
		{
			return Result.ok(dsResult.get());
		}
		else
		{
			LoggerFactory.getLogger(SourceCWCloud.class).warn("failed to authenticate, Err: " + dsResult.getErr().getType());

			// ChannelError shows the NO_HOST dialog. Both of its buttons reopen the login view
			// prefilled with the same credentials.
			if (dsResult.getErr().getType() == DSErr.DSErrType.ChannelError)
			{
				return authenticate(uiController, rootDS, DlgType.NO_HOST, login.getUser(), login.getPwd(), dsResult.getErr(), loginCreator, authOptions);
			}
			else if (dsResult.getErr().getType() == DSErr.DSErrType.ServiceUnavailable)
			{
				// A Throttle cause shows TOO_MANY_REQUESTS. Here, and for the other
				// ServiceUnavailable errors, the createUI future is not awaited; Interrupted is
				// returned at once.
				if (dsResult.getErr().getCauseErr().isPresent() && dsResult.getErr().getCauseErr().get().getType() == DSErr.DSDownErrType.Throttle)
				{
					createUI(uiController, DlgType.TOO_MANY_REQUESTS, login.getUser(), login.getPwd(), dsResult.getErr(), loginCreator);
					return Result.err(DSErr.channelIoErr(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
				}

				createUI(uiController, DlgType.SERVICE_UNAVAILABLE, login.getUser(), login.getPwd(), dsResult.getErr(), loginCreator);
				return Result.err(DSErr.channelIoErr(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
			}
			else if (dsResult.getErr().getType() == DSErr.DSErrType.UnsupportedProtocolVersion)
			{
				// UnsupportedProtocolVersion is final: the API_DEACTIVATED message is shown and no
				// new login is offered.
				createUI(uiController, DlgType.API_DEACTIVATED, login.getUser(), login.getPwd(), dsResult.getErr(), loginCreator);
				return Result.err(DSErr.channelIoErr(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
			}
			else if (dsResult.getErr().getType() == DSErr.DSErrType.AccountExpired)
			{
				// AccountExpired shows the upselling dialog and blocks until the user picks retry
				// or close. Retry resends the same credentials without showing the login view
				// again.
				try
				{
					ListenableFuture<Boolean> future = createUIAccountExpired((UIController) contextProvider, dsResult.getErr());
					if(future.get())
					{
						return loginAndHandleError(contextProvider, rootDS, login, loginCreator, authOptions);
					}
					else
					{
						return Result.err(DSErr.channelIoErr(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
					}
				}
				catch (Exception e)
				{
					return Result.err(DSErr.auto(e));
				}
			}
			else if (dsResult.getErr().getType() == DSErr.DSErrType.PermissionDenied || dsResult.getErr().getType() == DSErr.DSErrType.AuthenticationDenied)
			{
				return authenticate(contextProvider, rootDS, DlgType.WRONG_CREDENTIALS, login.getUser(), login.getPwd(), dsResult.getErr(), loginCreator, authOptions);
			}
			else if (dsResult.getErr().getType() == DSErr.DSErrType.ProtocolError && dsResult.getErr().getCauseErr().isPresent() && dsResult.getErr().getCauseErr().get().getType() == APIError.Cause.MAIL_NOT_CONFIRMED)
			{
				return createUIForProtocolError(uiController, login, dsResult, DlgType.LOGIN_NOT_CONFIRMED, loginCreator);
			}
			else if (dsResult.getErr().getType() == DSErr.DSErrType.ProtocolError && dsResult.getErr().getCauseErr().isPresent() && dsResult.getErr().getCauseErr().get().getType() == APIError.Cause.INVALID_MAIL)
			{
				return createUIForProtocolError(uiController, login, dsResult, DlgType.EMAIL_INVALID, loginCreator);
			}
			else if (dsResult.getErr().getType() == DSErr.DSErrType.ProtocolError && dsResult.getErr().getCauseErr().isPresent() && dsResult.getErr().getCauseErr().get().getType() == APIError.Cause.MAIL_TAKEN)
			{
				return createUIForProtocolError(uiController, login, dsResult, DlgType.LOGIN_ALREADY_TAKEN, loginCreator);
			}
			else if (dsResult.getErr().getType() == DSErr.DSErrType.ProtocolError && dsResult.getErr().getCauseErr().isPresent() && dsResult.getErr().getCauseErr().get().getType() == APIError.Cause.NAME_TAKEN)
			{
				return createUIForProtocolError(uiController, login, dsResult, DlgType.NICKNAME_ALREADY_TAKEN, loginCreator);
			}
			else if (dsResult.getErr().getType() == DSErr.DSErrType.ProtocolError && dsResult.getErr().getCauseErr().isPresent() && dsResult.getErr().getCauseErr().get().getType() == APIError.Cause.PASSWORD_WEAK)
			{
				return createUIForProtocolError(uiController, login, dsResult, DlgType.PASSWORD_TOO_WEAK, loginCreator);
			}
			else
			{
				// Any other error shows OTHER_ERROR. That type sets the future to null, so
				// authenticate then returns Interrupted. For example, an unmapped error type takes
				// this branch and ends the login after one message.
				return authenticate(contextProvider, rootDS, DlgType.OTHER_ERROR, login.getUser(), login.getPwd(), dsResult.getErr(), loginCreator, authOptions);
			}
		}
	}

	/**
	 * Waits until the message dialog has been shown (createUI sets the future to null right after
	 * showing it). It then always returns Interrupted, so this error ends the login attempt.
	 */
	@NonNull
	private static Result<CMPSession, DSErr> createUIForProtocolError(UIController contextProvider, IViewCMPLogin login, Result<?, DSErr> dsResult, DlgType type, CmpLoginCreator loginCreator)
	{
		try
		{
			createUI(contextProvider, type, login.getUser(), login.getPwd(),  dsResult.getErr(), loginCreator).get();
		}
		catch (Exception e)
		{
			return Result.err(DSErr.auto(e));
		}
		return Result.err(DSErr.channelIoErr(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
	}

	/**
	 * Contract between the login flows and a login view. authenticate first checks
	 * getUploadOnlySession when the options allow it, and otherwise reads getUser and getPwd for
	 * the server call.
	 */
	public static interface IViewCMPLogin
	{
		View getView();

		CMPSession getUploadOnlySession();

		void setUploadOnlySession(CMPSession session);

		String getUser();

		void setUser(String user);

		String getPwd();

		void setPwd(String pwd);

		void setBtnLoginClickListener(View.OnClickListener listener);

		void setBtnRegisterClickListener(View.OnClickListener listener);

		void setBtnRequestPasswordListener(View.OnClickListener listener);
	}

	/**
	 * createView must complete futureResult with the view when the user logs in, or with null on
	 * cancel. authenticate blocks on that future.
	 */
	public static interface CmpLoginCreator
	{
		IViewCMPLogin createView(SettableFuture<IViewCMPLogin> futureResult);
	}

	/**
	 * retry lets authenticate send entered credentials to the server; acceptUploadOnlySession lets
	 * a session from registration finish the login without a server call.
	 */
	public static class AuthOptions
	{
		public boolean retry = true;
		public boolean acceptUploadOnlySession = false;

		public AuthOptions()
		{

		}

		/**
		 * Copies both flags so a caller can derive options without changing the original.
		 */
		public AuthOptions(AuthOptions other)
		{
			retry = other.retry;
			acceptUploadOnlySession = other.acceptUploadOnlySession;
		}

		/**
		 * Extends AuthOptions, so a builder can be passed anywhere options are expected. Each
		 * setter changes this instance and returns it for chaining.
		 */
		public static class Builder extends AuthOptions
		{
			public Builder()
			{

			}

			public Builder(AuthOptions other)
			{
				super(other);
			}

			public Builder setRetry(boolean retry)
			{
				this.retry = retry;
				return this;
			}

			public Builder setAcceptUploadOnlySession(boolean acceptUploadOnlySession)
			{
				this.acceptUploadOnlySession = acceptUploadOnlySession;
				return this;
			}
		}
	}

	/**
	 * Selects the dialog createUI shows. LOGIN, NO_HOST and WRONG_CREDENTIALS lead back to a login
	 * view, which completes the future from user input. The message-only types complete it with
	 * null right after showing.
	 */
	public enum DlgType
	{
		LOGIN, NO_HOST, WRONG_CREDENTIALS, SERVICE_UNAVAILABLE, API_DEACTIVATED, ACCOUNT_EXPIRED, OTHER_ERROR, TOO_MANY_REQUESTS, LOGIN_NOT_CONFIRMED, PASSWORD_TOO_WEAK, LOGIN_ALREADY_TAKEN, NICKNAME_ALREADY_TAKEN, EMAIL_INVALID
	}

	/**
	 * Builds the device name sent as a client parameter. It uses the default Bluetooth adapter's
	 * name when an adapter exists. Otherwise, or if that call throws, it joins user name,
	 * manufacturer and model with spaces.
	 */
	public static String getPhoneName(Context context)
	{
		try
		{
			BluetoothAdapter myDevice = null;
			myDevice = BluetoothAdapter.getDefaultAdapter();
			if (myDevice != null)
			{
				return myDevice.getName();
			}
		}
		catch (Exception e)
		{
			Log.e(SourceCWCloud.class.getSimpleName(), "No bluetooth-permission!");
		}

		String userId = ""; //$NON-NLS$
		// UserManager.getUserName needs API 17. On older devices, or when the call throws, the
		// user part stays empty; for example manufacturer M and model X1 then give " M X1".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			try
			{
				UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
				userId = um.getUserName();
			}
			catch (Exception e)
			{
				Log.e(SourceCWCloud.class.getSimpleName(), "No MANAGE_USERS-permission!");
			}
		}

		String deviceName = userId + " " + Build.MANUFACTURER + " " + Build.MODEL; //$NON-NLS$
		return deviceName;
	}

	/**
	 * Returns the trading partners, or null when the source is not registered, the API is
	 * unavailable, the request fails or the wait is interrupted. The lookup is submitted through
	 * GCD and the calling thread blocks on its result.
	 */
	public static List<CMPTradingPartner> getTradingPartnersList(final UIController uiController)
	{
		if (!SM.get().getSourceBySourceId(ID).isPresent())
		{
			return null;
		}

		try
		{
			return GCD.submit("get tradingpartners", () ->
			{ //$NON-NLS$
				Optional<API> optionalAPI = getCMPApi(uiController.getContext());
				if (!optionalAPI.isPresent())
				{
					return null;
				}
				API api = optionalAPI.get();

				// logErr logs a failed result before the null return.
				Result<List<CMPTradingPartner>, Err> result = api.tradingPartners.get().logErr();
				if (result.hasErr())
				{
					return null;
				}

				return result.get();
			}).get();
		}
		catch (InterruptedException | ExecutionException e)
		{
			Log.e(SourceCWCloud.class.getSimpleName(), "Failed to get tradingPartners"); //$NON-NLS$
			return null;
		}
	}

	/**
	 * True only when the SSO connect call succeeds and its result has a non-null connected value.
	 * Every failure path, including interruption, yields false.
	 */
	public static boolean isUserConnectedViaXTCISession(final UIController uiController, final String userId)
	{
		if (!SM.get().getSourceBySourceId(ID).isPresent())
		{
			return false;
		}
		try
		{
			return GCD.submit("check user connected to xtci", () ->
			{ //$NON-NLS$
				Optional<API> optAPI = getCMPApi(uiController.getContext());
				if (!optAPI.isPresent())
				{
					return false;
				}

				API api = optAPI.get();

				Result<CMPSSOConnected, Err> result = api.account.sso.connect(userId).get(false);
				if (result.isOk())
				{
					if (result.get().getConnected() != null)
					{
						return true;
					}
				}
				return false;
			}).get();
		}
		catch (InterruptedException | ExecutionException e)
		{
			Log.e(SourceCWCloud.class.getSimpleName(), "Failed to get session", e); //$NON-NLS$
			return false;
		}
	}

	/**
	 * Requests a password reset mail for the given address in the background. A missing API gives
	 * NoData; server errors are converted by CompatSession.mapErr.
	 */
	private static Task<None> resetPassword(final UIController uiController, final String email)
	{
		return Task.create(Exec.inBackground(), () ->
		{
			try
			{
				Optional<API> optAPI = getCMPApi(uiController.getContext());
				if (!optAPI.isPresent())
				{
					return Result.err(new DSErr(DSErr.DSErrType.NoData));
				}
				API api = optAPI.get();
				Result<None, Err> result = api.account.user.resetPassword.post(email);
				return CompatSession.mapErr(result);
			}
			catch (InterruptedException e)
			{
				return Result.err(DSErr.auto(e));
			}
		});
	}

	/**
	 * Collects salutation resources for each locale the server offers. LinkedHashMap keeps the
	 * server's locale order. A locale whose salutation request fails is left out, so the map can
	 * have fewer entries than the locale list. Only a failed locale request fails the whole task.
	 */
	public static Task<Map<CMPLocale, List<CMPTextResourceSalutation>>> getAvailableLocales(final UIController uiController)
	{
		return Task.create(Exec.inBackground(), () ->
		{
			try
			{
				Map<CMPLocale, List<CMPTextResourceSalutation>> result = new LinkedHashMap<>();
				Optional<API> optAPI = getCMPApi(uiController.getContext());
				if (!optAPI.isPresent())
				{
					return Result.err(new DSErr(DSErr.DSErrType.NoData));
				}
				API api = optAPI.get();
				Result<List<CMPLocale>, Err> locales = api.account.cmpLocales.get();
				if (locales.isOk())
				{
					for (CMPLocale l : locales.get())
					{
						// One request per locale, all on the same background thread.
						Result<List<CMPTextResourceSalutation>, Err> salutations = api.textResources.userConfigTextResources.get(l.getLocale());
						if (salutations.isOk())
						{
							result.put(l, salutations.get());
						}
					}
					return Result.ok(result);
				}
				else
				{
					return Result.err(DSErr.auto(locales.getErr().asException()));
				}
			}
			catch (InterruptedException e)
			{
				return Result.err(DSErr.auto(e));
			}
		});
	}

	/**
	 * Creates an account in the background and returns the session the server issues for it. The
	 * Client is built only to obtain the same device name the login flow sends.
	 */
	private static Task<CMPSession> register(final UIController uiController, final String language, final String salutation, final String firstname, final String lastname, final String email, final String password)
	{
		return Task.create(Exec.inBackground(), () ->
		{
			try
			{
				CWMConfiguration cwmConfiguration = uiController.getCEWE().getModule(CWMConfiguration.class);
				TypedMap cfg = cwmConfiguration.getConfiguration();
				Client client = new Client(OAuthUtils.decrypt(mApiResource.getApiKey()),
        				"Android MPS",
        				CWVersion.parse(uiController.getApplication().getCEWEVersionName()),
				                          getPhoneName(uiController.getContext()),
        				cfg.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0)
				);

				Optional<API> optAPI = getCMPApi(uiController.getContext());
				if (!optAPI.isPresent())
				{
					return Result.err(new DSErr(DSErr.DSErrType.NoData));
				}
				API api = optAPI.get();
				CMPNewUser params = new CMPNewUser(language, salutation, firstname, lastname, email, password, client.getDeviceName(), true, null);
				Result<CMPSession, Err> result = api.account.user.post(params);
				return CompatSession.mapErr(result);
			}
			catch (InterruptedException e)
			{
				// Interruption becomes an AsyncErr, not the DSErr.auto form used by the other
				// tasks.
				return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
			}
		});
	}


	/**
	 * Trades an XTCI session string for a cloud session through the SSO endpoint and returns that
	 * session's raw JSON. It returns null when the source is not registered, the API is missing,
	 * the request fails or the wait is interrupted.
	 */
	public static JSONObject getCMPRefreshTokenViaXTCISession(final UIController uiController, final String session)
	{
		if (!SM.get().getSourceBySourceId(ID).isPresent())
		{
			return null;
		}

		try
		{
			return GCD.submit("get refresh token via xtci", () ->
			{ //$NON-NLS$
				CWMConfiguration cwmConfiguration = uiController.getCEWE().getModule(CWMConfiguration.class);
				TypedMap cfg = cwmConfiguration.getConfiguration();
				Client client = new Client(OAuthUtils.decrypt(mApiResource.getApiKey()),
						"Android MPS",
				        CWVersion.parse(uiController.getApplication().getCEWEVersionName()),
						getPhoneName(uiController.getContext()),
				        cfg.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0)
				);

				Optional<API> optAPI = getCMPApi(uiController.getContext());
				if (!optAPI.isPresent())
				{
					return null;
				}
				API api = optAPI.get();

				CMPXTCILogin params = new CMPXTCILogin(client.getDeviceName());

				Result<CMPSession, Err> result = api.account.sso.session(session).post(params);
				if (result.isOk())
				{
					return result.get().getRawJSON();
				}
				else
				{
					return null;
				}
			}).get();
		}
		catch (InterruptedException | ExecutionException e)
		{
			Log.e(SourceCWCloud.class.getSimpleName(), "Failed to get tradingPartners"); //$NON-NLS$
			return null;
		}
	}

	/**
	 * Adapts the expired-account dialog task to a boolean future. Retry completes the task with
	 * none, giving true; close completes it with an error, giving false. The future is set on the
	 * main thread.
	 */
	private static ListenableFuture<Boolean> createUIAccountExpired(UIController uiController, final DSErr err)
	{
		SettableFuture<Boolean> res = SettableFuture.create();
		Task<None> task = sreactivateExpiredAccount(uiController, err);
		task.whenDone(Exec.inMain(), result ->
		{
			if(result.isOk())
			{
				//success
				res.set(true);
			}
			else
			{
				res.set(false);
			}
			return Result.none();
		});

		return res;
	}

	/**
	 * Posts the dialog for type to the UI thread and returns at once. The returned future is
	 * completed later, either by the login view or directly by message-only cases.
	 */
	private static ListenableFuture<IViewCMPLogin> createUI(UIController uiController, final DlgType type, final String tmpUser, final String tmpPwd, final DSErr err, CmpLoginCreator loginCreator)
	{
		SettableFuture<IViewCMPLogin> result = SettableFuture.create();
		UIProperties.postIfNeeded(() ->
		{ //$NON-NLS$
			switch (type)
			{
				case LOGIN:
					showLoginDialog(uiController, result, tmpUser, tmpPwd, loginCreator);
					break;

				// Both buttons reopen the login view. The settings button also opens the network
				// settings first, so the user can fix the connection and then retry.
				case NO_HOST:
					Dlg.buildMessage(uiController.getContext())
					   .setTitle(TextRes.from(R.string.login))
					   .setMessage(TextRes.from(R.string.libcewe_error_unkownhost))
					   .addButtonOk(dialog ->
					                {
						                dialog.dismiss();
						                showLoginDialog(uiController, result, tmpUser, tmpPwd, loginCreator);
					                })
					   .addButton(TextRes.from(R.string.button_opensettings), dialog ->
					   {
						   dialog.dismiss();
						   uiController.openNetworkSettings();
						   showLoginDialog(uiController, result, tmpUser, tmpPwd, loginCreator);
					   }).create().show();
					break;

				case WRONG_CREDENTIALS:
					// The login view reopens on every dismissal of the message, however it is
					// closed.
					DialogBuilderFactory.showMessageDialog(uiController.getContext(), TextRes.from(R.string.login), TextRes.from(R.string.form_login_user_password_invalid)).setOnDismissListener((dialog, cancelled ) ->
										 {
											 showLoginDialog(uiController, result, tmpUser, tmpPwd, loginCreator);
										 });
					break;

				// A TemporarilyUnavailable down error gets the generic no-servers message. Any
				// other error goes to Dlg.fixShowError. In both cases the future is set to null
				// without waiting for the dialog to close.
				case SERVICE_UNAVAILABLE:
					Lang.matchTrace(err, //
							Lang.unmatched(it ->
							{
								Dlg.fixShowError(uiController.getActivity(), err, Optional.none());
								return Result.none();
							}), //
							Lang.is(DSErr.DSDownErr.class, DSErr.DSDownErrType.TemporarilyUnavailable, it ->
							{
								int strid = R.string.error_noservers_generic;
								DialogBuilderFactory.showMessageDialog(uiController.getContext(),
								                                       TextRes.from(R.string.error_noservers_title),
								                                       TextRes.from(strid));
								return Result.none();
							}));
					result.set(null);
					break;

				case API_DEACTIVATED:
					DialogBuilderFactory.showMessageDialog(uiController.getContext(), TextRes.from(R.string.say_error), TextRes.from(R.string.error_cmp_api_deactivated));
					result.set(null);
					break;

				case TOO_MANY_REQUESTS:
					DialogBuilderFactory.showMessageDialog(uiController.getContext(), TextRes.from(R.string.say_error), TextRes.from(R.string.error_cmp_too_many_login_requests));
					result.set(null);
					break;

				case LOGIN_NOT_CONFIRMED:
					DialogBuilderFactory.showMessageDialog(uiController.getContext(), TextRes.from(R.string.say_error), TextRes.from(R.string.cmp_login_error_unconfirmed));
					result.set(null);
					break;

				case PASSWORD_TOO_WEAK:
					DialogBuilderFactory.showMessageDialog(uiController.getContext(), TextRes.from(R.string.say_error), TextRes.from(R.string.cmp_password_too_short));
					result.set(null);
					break;

				case LOGIN_ALREADY_TAKEN:
					DialogBuilderFactory.showMessageDialog(uiController.getContext(), TextRes.from(R.string.say_error), TextRes.from(R.string.cmp_login_already_taken));
					result.set(null);
					break;

				case NICKNAME_ALREADY_TAKEN:
					DialogBuilderFactory.showMessageDialog(uiController.getContext(), TextRes.from(R.string.say_error), TextRes.from(R.string.cmp_nickname_already_taken));
					result.set(null);
					break;

				case EMAIL_INVALID:
					DialogBuilderFactory.showMessageDialog(uiController.getContext(), TextRes.from(R.string.say_error), TextRes.from(R.string.cmp_login_error_invalid));
					result.set(null);
					break;

				// With an error the exception dialog shows its details; without one a generic
				// login error text is used.
				case OTHER_ERROR:
					if(err != null)
					{
						DefaultFutureManager.showExceptionDialog(uiController, err, null, null, null);
					}
					else
					{
						DialogBuilderFactory.showMessageDialog(uiController.getContext(), TextRes.from(R.string.say_error), TextRes.from(R.string.login_error));
					}
					result.set(null);
					break;

				default:
					break;
			}
		});
		return result;
	}

	/**
	 * Each createView call builds a new login view in its own fullscreen dialog. Auto-dismiss is
	 * off and the dialog is persistent, so it closes only through the login, back or register
	 * paths. Each of these completes the future or hands it to the register dialog.
	 */
	public static CmpLoginCreator getFullscreenViewCmpLoginCreator(UIController uiController, AuthOptions authOptions)
	{
		return new CmpLoginCreator()
		{
			@Override
			public IViewCMPLogin createView(SettableFuture<IViewCMPLogin> futureResult)
			{
				// The anonymous view subclass is created before the view and dialog references
				// exist, so RefObjects let onLogin reach them later.
				final RefObject<Dialog> dialogRef = new RefObject<>();
				final RefObject<IViewCMPLogin> loginRef = new RefObject<>();
				IViewCMPLogin login = new ViewCmpLogin(uiController.getContext())
				{
					@Override
					protected void onLogin()
					{
						futureResult.set(loginRef.get());
						// Dismissal is posted 10 ms later, after the future has been completed.
						uiController.postIn(10, () -> dialogRef.get().dismiss());
					}
				};
				loginRef.set(login);
				String titleString = uiController.getResources().getString(R.string.vfs_cwcloud);

				FullscreenDialog ldlg = UtilDialog.createFullscreen(uiController, login.getView(), titleString).setBackButtonListener(loginDialog ->
				{
					// Back completes the future with null, which authenticate reports as
					// Interrupted.
					futureResult.set(null);
					loginDialog.dismiss();
				}).setAutoDismiss(false).create();
				ldlg.setPersistent(true);
				dialogRef.set(ldlg);

				login.setBtnLoginClickListener(v ->
				{
					futureResult.set(login);
					uiController.postIn(10, () -> ldlg.dismiss());
				});

				login.setBtnRequestPasswordListener(v ->
				                                    {
					                                    onClickForgotPassword(uiController, login);
				                                    });
				// Passes the same future to the register dialog, which then becomes responsible
				// for completing it. Reopening login from there reuses this creator.
				login.setBtnRegisterClickListener(v ->
				{
					showRegisterDialog(uiController, futureResult, login.getUser(), login.getPwd(), this, authOptions);
					uiController.postIn(10, () -> ldlg.dismiss());
				});
				ldlg.show();

				return login;
			}
		};
	}

	/**
	 * Asks for confirmation, then runs the reset request for the address typed into the login view
	 * behind a non-cancelable progress dialog. Only success shows a follow-up message.
	 */
	public static void onClickForgotPassword(UIController uiController, IViewCMPLogin login)
	{
		Dlg.buildMessage(uiController.getContext())
		   .setMessage(TextRes.from(R.string.forget_password_info))
		   .addButton(TextRes.from(R.string.button_next), dialog ->
		               {
			               dialog.dismiss();
		               	   Dlg.showTask(uiController.getContext(), Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, resetPassword(uiController, login.getUser()).whenDone(Exec.inMain(), result ->
			               {
				               if (result.isOk())
				               {
					               Dlg.buildMessage(uiController.getContext())
					                  .setMessage(TextRes.from(R.string.forget_password_result))
					                  .addButtonOk(dlg -> dlg.dismiss())
					                  .create().show();
				               }
				               return Result.none();
			               }));
		               })
		   .addButtonCancel(Dialog::dismiss)
		   .create().show();
	}

	/**
	 * Uses a login view embedded in a project list instead of a dialog, so no dismissal is needed.
	 * Listeners are reset after login or forgot-password to detach them from this future.
	 */
	public static CmpLoginCreator getProjectListCmpLogin(UIController uiController, ViewCmpLogin login, AuthOptions authOptions)
	{
		return new CmpLoginCreator()
		{
			@Override
			public IViewCMPLogin createView(SettableFuture<IViewCMPLogin> futureResult)
			{
				login.setBtnLoginClickListener( btn ->
				                                {
					                                futureResult.set(login);
					                                login.resetListeners();
				                                });

				login.setBtnRequestPasswordListener(btn ->
				                                    {
					                                    login.resetListeners();
					                                    onClickForgotPassword(uiController, login);
				                                    });

				login.setBtnRegisterClickListener(v ->
				{
					showRegisterDialog(uiController, futureResult,
							login.getUser(), login.getPwd(),
							this, authOptions);
				});

				return login;
			}
		};
	}

	/**
	 * Builds a login view through the creator and prefills it. A creator failure is rethrown
	 * unchecked on the UI thread instead of completing the future.
	 */
	private static void showLoginDialog(UIController uiController, SettableFuture<IViewCMPLogin> futureResult, String tmpUser, String tmpPwd, CmpLoginCreator loginCreator)
	{
		IViewCMPLogin login;
		try
		{
			login = loginCreator.createView(futureResult);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		login.setUser(tmpUser);
		login.setPwd(tmpPwd);

	}

	/**
	 * Opens the registration form prefilled with the login values. Back reopens login with the
	 * edited email and password. The error listener closes the dialog and completes the future
	 * with null.
	 */
	public static void showRegisterDialog(UIController uiController, SettableFuture<IViewCMPLogin> futureResult, String user, String pwd, CmpLoginCreator loginCreator, AuthOptions authOptions)
	{
		ViewCmpRegister register = new ViewCmpRegister(uiController, null);
		register.setEmail(user);
		register.setPassword(pwd);
		Dialog d = UtilDialog.createFullscreenWrapped(uiController, register, uiController.getResources().getString(R.string.vfs_cwcloud), 0.8f)
				.setBackButtonListener(registerDialog ->
				{
					showLoginDialog(uiController, futureResult, register.getEmail(), register.getPassword(), loginCreator);
					registerDialog.dismiss();
				}).create();

		register.setAGBViewListener(v ->
		{
			showAGBOrTerms(uiController, register, "termsAndConditions");
		});

		register.setPrivacyViewListener(v ->
		{
			showAGBOrTerms(uiController, register, "privacyPolicyMobile");
		});

		Runnable onClose = () ->
		{
			d.dismiss();
			futureResult.set(null);
		};
		register.setOnErrorListener(onClose);

		register.setRegisterButtonListener(v ->
		{
			register( uiController, futureResult, loginCreator, register, d, onClose, authOptions);
		});

		d.show();

	}

	/**
	 * Does nothing until the form validates. It then runs the registration task behind a
	 * non-cancelable progress dialog and handles the result on the main thread.
	 */
	private static void register(UIController uiController, SettableFuture<IViewCMPLogin> futureResult, CmpLoginCreator loginCreator, ViewCmpRegister register, Dialog d, Runnable onClose, AuthOptions authOptions)
	{
		if(!register.formValidates())
		{
			return;
		}

		Dlg.showTask(uiController.getContext(), Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE,
				SourceCWCloud.register(uiController,
						register.getSelectedLanguageTag(),
						register.getSelectedSalutation(),
						register.getFirstName(),
						register.getLastName(),
						register.getEmail(),
						register.getPassword())
				.whenDone(Exec.inMain(), registerResult ->
				{
					if (registerResult.isOk())
					{
						// When upload-only sessions are accepted, the future gets a minimal view
						// whose only non-null value is the new session. authenticate then returns
						// that session directly.
						if(authOptions.acceptUploadOnlySession)
						{
							IViewCMPLogin result = new IViewCMPLogin()
							{
								@Override
								public View getView()
								{
									return null;
								}

								@Override
								public CMPSession getUploadOnlySession()
								{
									return registerResult.get();
								}

								@Override
								public void setUploadOnlySession(CMPSession session)
								{

								}

								@Override
								public String getUser()
								{
									return null;
								}

								@Override
								public void setUser(String user)
								{

								}

								@Override
								public String getPwd()
								{
									return null;
								}

								@Override
								public void setPwd(String pwd)
								{

								}

								@Override
								public void setBtnLoginClickListener(View.OnClickListener listener)
								{

								}

								@Override
								public void setBtnRegisterClickListener(View.OnClickListener listener)
								{

								}

								@Override
								public void setBtnRequestPasswordListener(View.OnClickListener listener)
								{

								}
							};
							futureResult.set(result);
							//successful registered
							uiController.postDelayed(() ->
							{
								DialogMessage dialog = Dlg.buildMessage(uiController.getContext())
								.setTitle(R.string.cmp_register_success_header_upload_only)
								.setMessage(R.string.cmp_register_success_upload_only)
								.addButtonOk(Dialog::dismiss)
								.create().show();
							}, 100);
						}
						else
						{
							// Otherwise the login view reopens prefilled with the new credentials,
							// so the user logs in to the new account.
							showLoginDialog(uiController, futureResult, register.getEmail(), register.getPassword(), loginCreator);
							//successful registered
							uiController.postDelayed(() ->
							{
								DialogMessage dialog = Dlg.buildMessage(uiController.getContext())
								        .setTitle(R.string.cmp_register_success_header)
								        .setMessage(R.string.cmp_register_success)
								        .addButtonOk(Dialog::dismiss)
								        .create().show();
							}, 100);
						}
						d.dismiss();
					}
					else
					{
						DlgType dlgType = null;
						// The API cause sits two levels deep in the error. Only the five causes
						// listed below map to a dialog type.
						if (registerResult.getErr().getCauseErr().isPresent())
						{
							Err err = registerResult.getErr().getCauseErr().get().getCauseErr().get();
							if (err.getType() == APIError.Cause.MAIL_NOT_CONFIRMED)
							{
								dlgType = DlgType.LOGIN_NOT_CONFIRMED;
							}
							else if (err.getType() == APIError.Cause.PASSWORD_WEAK)
							{
								dlgType = DlgType.PASSWORD_TOO_WEAK;
							}
							else if (err.getType() == APIError.Cause.MAIL_TAKEN)
							{
								dlgType = DlgType.LOGIN_ALREADY_TAKEN;
							}
							else if (err.getType() == APIError.Cause.NAME_TAKEN)
							{
								dlgType = DlgType.NICKNAME_ALREADY_TAKEN;
							}
							else if (err.getType() == APIError.Cause.INVALID_MAIL)
							{
								dlgType = DlgType.EMAIL_INVALID;
							}
						}
						try
						{
							if(dlgType != null)
							{
								// The wait ends once the message has been shown, because these
								// types set the future right after showing. The matching form
								// fields are then marked.
								createUI(uiController, dlgType, register.getEmail(), register.getPassword(), null, loginCreator).get();
								register.markInvalidFields(new DlgType[]{dlgType});
							}
							else
							{
								// Unmapped errors get an exception dialog whose retry runs the
								// registration again with the same form and whose cancel closes
								// the register dialog.
								DefaultFutureManager.showExceptionDialog(uiController, registerResult.getErr().getCauseErr().get(), () ->
								{
									register(uiController, futureResult, loginCreator, register, d, onClose, authOptions);
								}, onClose, null);
							}
						}
						catch (Exception e)
						{
							Log.e(SourceCWCloud.class.getSimpleName(), "Error creating error-message", e);
							DefaultFutureManager.showExceptionDialog(uiController, registerResult.getErr().getCauseErr().get(), () ->
							{
								register(uiController, futureResult, loginCreator, register, d, onClose, authOptions);
							}, onClose, null);
						}
					}
					return Result.none();
				}));
	}

	/**
	 * Fetches a legal text for the form's selected language and shows it in a shareable text
	 * dialog. Only the two ids below have titles; any other id throws NotYetImplementedException.
	 * A failure offers a retry with the same id.
	 */
	private static void showAGBOrTerms(UIController uiController, ViewCmpRegister register, String id)
	{
		Dlg.showTask(uiController.getContext(), Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, createTextResourceUri(id, register.getSelectedLanguageTag(),uiController).whenDone(Exec.inMain(), result ->
		{
			if (result.isOk())
			{
				String title;
				switch (id)
				{
					case "termsAndConditions":
						title = uiController.getResources().getString(R.string.tabs_agb);
						break;
					case "privacyPolicyMobile":
						title = uiController.getResources().getString(R.string.tabs_privacy_policy);
						break;
					default:
						throw new NotYetImplementedException();
				}
				ShareableTextDialog.showShareableText(uiController, title, result.get().getText());
			}
			else
			{
				DefaultFutureManager.showExceptionDialog(uiController, result.getErr().getCauseErr().get(), () ->
				{
					showAGBOrTerms(uiController, register, id);
				}, null, null);
			}
			return Result.none();
		}));
	}

	/**
	 * Fetches the formatted text of the given type and language in the background. A missing API
	 * gives NoData, and server errors are converted by CompatSession.mapErr.
	 */
	private static Task<CMPFormattedText> createTextResourceUri(String textResourceType, String languageTag, UIController uiController)
	{
		return Task.create(Exec.inBackground(), () ->
		{
			try
			{
				Optional<API> optAPI = getCMPApi(uiController.getContext());
				if (!optAPI.isPresent())
				{
					return Result.err(new DSErr(DSErr.DSErrType.NoData));
				}
				API api = optAPI.get();
				Result<CMPFormattedText, Err> result = api.textResources.formattedTexts.get(FormattedTextsEndpoint.Type.fromValue(textResourceType), languageTag);
				return CompatSession.mapErr(result);
			}
			catch (InterruptedException e)
			{
				return Result.err(DSErr.auto(e));
			}
		});
	}

	@Override
	public View getSettingsView(ContextProvider contextProvider, ISourceManager.SettingsOwner owner)
	{
		return new BaseViewSettings(contextProvider, this, owner);
	}

	/**
	 * Runs the shared logout hook first, then the DSLogout abstraction inside a transaction. The
	 * transaction runs on the calling thread, and the Task only wraps its logged result.
	 */
	@Override
	public Task<None> logoutInternal(ContextProvider contextProvider)
	{
		Common.onSourceLogout(contextProvider, getDataSource());

		return Task.create(getDataSource().execute(DataSource.IsolationLevel.None, transaction ->
		{
			return transaction.getAbstraction(DSLogout.class).ifOk(DSLogout::logout);
		}).logErr());
	}

	/**
	 * Reports online when authentication holds and a probe query succeeds. It first checks an
	 * active session, then a refresh of the cached token, and then confirms with a query. All
	 * failures give false rather than an error.
	 */
	@Override
	public Task<Boolean> isOnlineInternal(final AuthCacheProvider authCacheProvider)
	{
		return Task.create(Exec.inBackground(), () ->
		{

			Result<None, DSErr> result = getDataSource().execute(DataSource.IsolationLevel.None, transaction ->
			{
				if (transaction.getAbstraction(DSAuthenticationToken.class).isOk())
				{
					DSAuthenticationToken dsAuthenticationToken = transaction.getAbstraction(DSAuthenticationToken.class).get();

					//search whether logged in
					if(UIS_OrderSuccess.ACTIVATE_CMP_ADVERTISEMENT && getDataSource().getSession() != null)
					{
						Result<None, DSErr> queryResult = getDataSource().execute(DataSource.IsolationLevel.None, trx ->
						{
							DSQuery.Query<DTId> query = Queries.getMaster(QueryByFilterIdChildren.class).create(
									DSQuery.ProjectionBuilder.select(DTId.class)
									, Id.createEmpty(getDataSource().getId()));
							return std.datasource.DS.query(getDataSource(), query, iterator ->
									Result.none());
						});
						if(queryResult.isOk())
						{
							return Result.none();
						}
					}

					DSAuthenticationToken.AuthDataToken authDataToken = null;
					if (authCacheProvider.getAuthCache() != null)
					{
						authDataToken = authCacheProvider.getAuthCache().getAuthenticationAuthDataToken(SourceCWCloud.this.getDataSource());
					}
					// Token refresh works as in loginInternal: success caches the new token, and
					// only AuthenticationDenied clears it.
					if (authDataToken != null)
					{
						Result<DSAuthenticationToken.AuthDataToken, DSErr> result1 = dsAuthenticationToken.updateAuthentication(authDataToken, true);
						if (result1.isOk())
						{
							if (authCacheProvider.getAuthCache() != null)
							{
								authCacheProvider.getAuthCache().putAuthenticationAuthDataToken(SourceCWCloud.this.getDataSource(), result1.get());
							}
							return Result.none();
						}
						else if (authCacheProvider.getAuthCache() != null)
						{
								Lang.matchTrace(result1.getErr(), //
								           Lang.unmatched(it ->
								                     {
									                     return None.NIL;
								                     }), //
								           Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, it ->
								           {
									           authCacheProvider.getAuthCache().putAuthenticationAuthDataToken(SourceCWCloud.this.getDataSource(), null);
									           return None.NIL;
								           })); //
						}
					}
				}
				// Reached when the abstraction is missing, no token is cached, or the refresh
				// failed. The result then becomes false below.
				return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, "Authentication-Method not implemented!"));
			});
			// A second probe query confirms access, so an accepted token with failing queries
			// still reports false.
			if (result.isOk())
			{
				//search whether logged in
				Result<None, DSErr> queryResult = getDataSource().execute(DataSource.IsolationLevel.None, transaction ->
				{
					DSQuery.Query<DTId> query = Queries.getMaster(QueryByFilterIdChildren.class).create(
							DSQuery.ProjectionBuilder.select(DTId.class)
							, Id.createEmpty(getDataSource().getId()));
					return std.datasource.DS.query(getDataSource(), query, iterator ->
							Result.none());
				});
				if(queryResult.isOk())
				{
					return Result.ok(true);
				}
				else
				{
					return Result.ok(false);
				}

			}
			else
			{
				return Result.ok(false);
			}
		});
	}

	@Override
	protected DataSourceCeweMyPhotos createDataSource()
	{
		return new DataSourceCeweMyPhotos();
	}

	@Override
	public Task<None> reactivateExpiredAccount(ContextProvider baseActivity, Err err)
	{
		return sreactivateExpiredAccount(baseActivity, err);
	}

	/**
	 * Returns a task completed by the upselling dialog's buttons. Close, or cancelling the dialog,
	 * sets Interrupted; retry sets none. The website button does not complete the task.
	 */
	public static Task<None> sreactivateExpiredAccount(ContextProvider contextProvider, Err err)
	{
		Task.SettableTask<None> tmp = Task.SettableTask.create();
		UIProperties.postIfNeeded(() ->
		{
			showUpsellingDialog(contextProvider.getContext(), () ->
			{
				tmp.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
			}, DSErr.auto(err.asException()), () ->
			{
				tmp.set(Result.none());
			});
		});
		return tmp;
	}

	/**
	 * Looks for a SessionRestrictedException in the error's trace to use its redirect URI. Without
	 * one it falls back to the configured website string, then builds the dialog on the main
	 * thread. It returns None.NIL at once, before the dialog appears.
	 */
	private static None showUpsellingDialog(Context context, Runnable onClose, DSErr err, final @Nullable Runnable onRetry)
	{
		Task<String> redirectUriFuture = Task.create(Exec.inBackground(), () ->
		{
			Throwable ex = Objects.getInTrace(err.asException(), SessionRestrictedException.class);
			if (ex != null)
			{
				SessionRestrictedException sresEx = (SessionRestrictedException) ex;
				return Result.ok(sresEx.getRedirectUri());
			}
			else
			{
				return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed));
			}
		});
		redirectUriFuture
				.whenDone(Exec.inMain(), future ->
				{
					String url;
					if (future.isOk())
					{
						url = future.get();
					}
					else
					{
						url = Uri.parse(context.getResources().getString(R.string.uri_cmp_website)).toString();
					}

					DialogBuilderMessage dlgMsg =
							Dlg.buildMessage(context)
							   .setMessage(TextRes.from(R.string.error_cmp_account_expired))
							   .addButtonClose(dlg ->
							                   {
								                   dlg.dismiss();
								                   if (onClose != null)
								                   {
									                   onClose.run();
								                   }
							                   });

					if(onRetry != null)
					{
						dlgMsg.addButton(TextRes.from(R.string.retry), dialog ->
						{
							onRetry.run();
							dialog.dismiss();
						});
					}

					String finalUrl = url;

					dlgMsg.addButton(R.string.to_website, (dlg) ->
					                 {
						                 Intent reportIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
						                 context.startActivity(reportIntent);
					                 })
					   .create()
					   .show()
					   .setOnDismissListener((dialog, cancelled) ->
					                         {
						                         // Only a cancelled dismissal calls onClose, because
						                         // the close button already runs it itself.
						                         if (cancelled && onClose != null)
						                         {
							                         onClose.run();
						                         }
					                         });
					return Result.none();
				});
		return None.NIL;
	}

	/**
	 * Returns false for a null or empty session, or when isOnline reports offline. Otherwise it
	 * links the XTCI session to the current cloud session. The isOnline await blocks the calling
	 * thread.
	 */
	public boolean connectXTCISession(AuthCacheProvider authCacheProvider, String session) throws Throwable
	{
		if (session != null && !session.isEmpty())
		{
			if (!isOnline(authCacheProvider).await().get())
			{
				return false;
			}
			getDataSource().getSession().get().connectXTCISession(session);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns the API of the registered "cwcloud" data source, building it on first use. The build
	 * uses the static API key, the app's configuration and the cloud URL. Because setAPIIfNull is
	 * used, the API returned is whichever one the data source holds afterwards.
	 */
	@NotInMain
	public static Optional<API> getCMPApi(Context context) throws InterruptedException
	{
		final Optional<DataSource> tmpDS = SourceManager.getDSP().getDataSource("cwcloud");
		if (!tmpDS.isPresent())
		{
			return Optional.none();
		}
		DataSourceCeweMyPhotos ds = (DataSourceCeweMyPhotos) tmpDS.get();

		//init ds cmp api if null
		if (ds.getApi() == null)
		{
			AbsApplicationCewe app = (AbsApplicationCewe) context.getApplicationContext();
			ServiceApiResource cwcloudResource = mApiResource;

			String apiKey = OAuthUtils.decrypt(mApiResource.getApiKey());
			Client client = new Client(apiKey,
			                           "Android MPS",
			                           CWVersion.parse(app.getCEWEVersionName()),
			                           getPhoneName(context),
			                           AbsApplicationCewe.getConfiguration(context).getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0)
			);
			API api = new API(apiKey, client.getVersion().toString(), AbsApplicationCewe.getMConfiguration(context).getPhotoworldConfiguration().getCWCloudUrl());
			ds.setAPIIfNull(api);
			api.setClient(client);
		}
		return Optional.some(ds.getApi());
	}

	/**
	 * Links XTCI to the cloud only when XTCI is connected and logged in, its keyaccount is among
	 * the trading partners, and the customization is not DM. For example, a logged-in XTCI client
	 * whose keyaccount id matches no partner returns false without any session call.
	 */
	public static boolean connectToXTCI(UIController uiController) throws Throwable
	{
		XTCIService xtci = uiController.getCEWE().getModule(CWMXTCIService.class).getXTCI();
		if (!xtci.isConnected() || !xtci.isLoggedIn())
		{
			return false;
		}

		List<CMPTradingPartner> tmpTPList = SourceCWCloud.getTradingPartnersList(uiController);
		if (tmpTPList == null)
		{
			return false;
		}
		boolean isPartner = false;
		for (CMPTradingPartner tradingPartner : tmpTPList)
		{
			// Ids are compared with ==, and the results are OR-accumulated, so one matching
			// partner is enough.
			isPartner |= tradingPartner.getId() == xtci.getClientData().getKeyaccountId();
		}
		if (!isPartner)
		{
			return false;
		}

		boolean isDM = uiController.getCEWE().getModule(CWMCustomization.class).isCustDm();
		if (isDM)
		{
			return false;
		}

		String session = xtci.getSessionInfo().getSession();
		return ((SourceCWCloud) SourceManager.get().getSourceBySourceId(ID).get()).connectXTCISession(uiController, session);
	}

	/**
	 * Runs connectToXTCI on a forked thread. Any failure is only logged at debug level and never
	 * reaches the caller.
	 */
	public static void connectToXTCI_ff(UIController uiController)
	{
		Forked.fork(() ->
		{
			try
			{
				connectToXTCI(uiController);
			}
			catch (Throwable t)
			{
				Log.d(SourceCWCloud.class.getName(), "failed link xtci<->cmp", t);
			}
		});
	}

	@Override
	public String getId()
	{
		return ID;
	}

	@Override
	public int getPreferredLocation()
	{
		return 3;
	}

	@Override
	public boolean isOnlineSource()
	{
		return true;
	}

	@Override
	public boolean isIconForbiddenToBeColored()
	{
		return true;
	}

	@Override
	public boolean hasMetaDataAPI()
	{
		return true;
	}
}
