/*
 * Shows a diagnosis line for a failed request and works out the likely cause through a fixed chain
 * of checks. The checks run in this order: airplane mode, network connection, a reachability GET
 * to a fixed web address, and finally the classification of the original throwable. Each check
 * runs its test on a background task, then updates the shared ViewCheckLine on the main thread.
 * When a check finds a problem it shows that problem's text and icon and stops the chain;
 * otherwise it runs the next check, which it was given as a Runnable. The optional callback is
 * told which kind of problem was found.
 */
package de.brilaro.android.core.ui.dialogs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.Method;

import io.SocketErr;

import std.Lang;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;

/**
 * Vertical, centred container whose only child is the status row. The diagnosis starts from the
 * constructor, so no further call is needed to run it.
 */
public class ViewErrorInternet extends LinearLayout{


    /**
     * Every check writes its text and icon here; its spinner stays visible until the first icon is
     * set.
     */
    private ViewCheckLine mViewCheckStatus;
    /**
     * Null when no provider was passed; getServiceName then shows the raw datasource id instead of
     * a readable name.
     */
    private ISourceNameProvider mSourceNameProvider;
    /**
     * Null when absent; every notify site checks for null before calling it.
     */
    private IInternetErrorCallback mCallback;


    public ViewErrorInternet(Context context, final Throwable throwable, Optional<ISourceNameProvider> sourceNameProv, Optional<IInternetErrorCallback> callback) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        if (sourceNameProv.isPresent()) mSourceNameProvider = sourceNameProv.get();
        if (callback.isPresent()) mCallback = callback.get();

        mViewCheckStatus = new ViewCheckLine(context);
        // Initial text, shown with the spinner and no icon while the checks run.
        mViewCheckStatus.setStatusLineText(R.string.error_nointernet_problem_is_determined);
        addView(mViewCheckStatus);

        // Starts the asynchronous chain; the constructor returns before any check has completed.
        determineError(throwable, context);
    }


    private void determineError(final Throwable throwable, final Context context) {
        // Each later check runs only from the main-thread completion of the previous check, and
        // only when that check found nothing, so at most one problem is shown.
        checkAirplaneMode(context, () -> checkNetwork(context, () -> checkInternet(() -> checkService(throwable, context))));
    }


    private void checkService(final Throwable throwable, final Context context) {
        // Runs in the background and chooses a text and icon from the error type; the unmatched
        // handler covers every throwable that no Lang.is case fits, giving the unspecific-problem
        // text with a check icon.
        Task.create(Exec.inBackground(), () -> {
            return Lang.matchTrace(throwable, Lang.unmatched(x -> {
                                        if (mCallback != null) mCallback.onUnspecificError();

                                        return Result.ok(new Pair<>(context.getString(R.string.error_nointernet_problem_is_unspecific), R.drawable.ic_check_black));
                                     }),
                           Lang.is(SocketErr.class, SocketErr.SocketErrType.UnknownHost, socketErr -> {

                                        if (mCallback != null) mCallback.onInternetError();

                                        return Result.ok(new Pair<>(context.getString(R.string.libcewe_error_unkownhost),
                                                                 R.drawable.ic_signal_cellular_connected_no_internet_4_bar_black));
                           }),
                           Lang.is(DSErr.class, DSErr.DSErrType.ChannelError, dsErr -> {

                               if (mCallback != null) mCallback.onServiceError(getDatasourceId(dsErr));

                               final String serviceName = getServiceName(context, dsErr);
                               return Result.ok(new Pair<>(serviceName, R.drawable.ic_cloud_off_black));
                           }), Lang.is(DSErr.class, DSErr.DSErrType.ServiceUnavailable, dsErr -> {

                               if (mCallback != null) mCallback.onServiceError(getDatasourceId(dsErr));

                               final String serviceName = getServiceName(context, dsErr);
                               return Result.ok(new Pair<>(serviceName, R.drawable.ic_cloud_off_black));


                    }));
        }).whenDone(Exec.inMain(), result -> {

                // An ok result replaces both text and icon; an error result only swaps the spinner
                // for a grey check, leaving the initial "being determined" text in place.
                if (result.isOk()) {
                mViewCheckStatus.setStatusLineText(result.get().first);
                mViewCheckStatus.setStatusIcon(result.get().second);
            }
            else mViewCheckStatus.setStatusIcon(R.drawable.ic_check_grey);
            return result;
        });
    }


    /**
     * Unwraps the optional id to null when it is absent, so onServiceError can receive null.
     */
    private String getDatasourceId(DSErr dsErr) {
        if (dsErr.getDataSourceId().isPresent()) {
            return dsErr.getDataSourceId().get();
        }
        else return null;
    }


    /**
     * Chooses the name filled into the service message: the provider's readable name when both an
     * id and a provider exist, the raw id when there is no provider, and the generic
     * undetermined-service string when the error carries no id. For example, id "print" with no
     * provider yields the service message filled with "print".
     */
    @NonNull
    private String getServiceName(Context context, DSErr dsErr) {
        String serviceName;
        if (dsErr.getDataSourceId().isPresent()) {
            if (mSourceNameProvider != null) {
                String srcId = dsErr.getDataSourceId().get();
                String humanReadableName = mSourceNameProvider.getSourceName(context, srcId);
                serviceName = context.getString(R.string.error_nointernet_problem_is_service, humanReadableName);
            }
            else serviceName = context.getString(R.string.error_nointernet_problem_is_service, dsErr.getDataSourceId().get());
        }
        else serviceName = context.getString(R.string.error_nointernet_problem_is_service,
                                          context.getString(R.string.error_nointernet_undetermined_service));
        return serviceName;
    }


    /**
     * Sends one HTTP GET in the background, and only an Io-type HTTP error counts as no internet.
     * A successful response or any other HTTP error type falls through to a NoData error, which
     * makes the main-thread handler continue the chain.
     */
    private void checkInternet(final Runnable runnable) {
        Task.create(Exec.inBackground(), () -> {
                                        Result<HTTPResponse<String>, HTTPErr> result = getPingToGoogleResult();
                                        if (result.hasErr()) {
                                        if(result.getErr().getType() == HTTPErr.HTTPErrType.Io) {
                        				
                        			    if (mCallback != null) mCallback.onInternetError();

                                        return Result.ok(R.string.error_nointernet);
                        			    }
                                        }
                            // NoData here only means "nothing found, continue"; it is never shown
                            // to the user.
                            return Result.err(new DSErr(DSErr.DSErrType.NoData));
        }).whenDone(Exec.inMain(),
               result -> {
                   if (result.isOk()) {
                       // The ok value is a boxed string resource id, unboxed so the int overload
                       // is used.
                       mViewCheckStatus.setStatusLineText(result.get().intValue());
                       mViewCheckStatus.setStatusIcon(R.drawable.ic_signal_cellular_connected_no_internet_4_bar_black);
                   }
                   else if (runnable != null) runnable.run();
                   return result;
        });
    }


    /**
     * Builds and sends a plain GET as text; only whether an error came back is used, never the
     * body.
     */
    private Result<HTTPResponse<String>, HTTPErr> getPingToGoogleResult() {
        HTTPRequestBuilder httpRequestBuilder = new HTTPRequestBuilder().setURL("http://www.google.com");
        httpRequestBuilder.setMethod(Method.GET);
        return HTTPRequestBuilder.asText(httpRequestBuilder.prepare());
    }


    /**
     * Second check: it reports a network problem only when isConnectedToNetwork is false, and
     * otherwise continues with the runnable.
     */
    private void checkNetwork(final Context context, final Runnable runnable) {
        Task.create(Exec.inBackground(), () -> {
            if (! isConnectedToNetwork(context)) {

                if (mCallback != null) mCallback.onNetworkError();

                return Result.ok(R.string.error_nointernet_problem_is_network);
            }
            else return Result.err(new DSErr(DSErr.DSErrType.NoData));
        }).whenDone(Exec.inMain(),
          result -> {
                  if (result.isOk()) {
                      mViewCheckStatus.setStatusLineText(result.get().intValue());
                      mViewCheckStatus.setStatusIcon(R.drawable.ic_signal_wifi_off_black);
                  } else if (runnable != null) runnable.run();
                  return result;}
        );
    }


    /**
     * First check in the chain. It reports airplane mode and stops, or continues with the
     * runnable.
     */
    private void checkAirplaneMode(final Context context, final Runnable runnable) {
        Task.create(Exec.inBackground(), () -> {
            if (isAirplaneModeOn(context)) {

                if (mCallback != null) mCallback.onFlightModeError();

                return Result.ok(R.string.error_nointernet_problem_is_airplane_mode);
            }
            else return Result.err(new DSErr(DSErr.DSErrType.NoData));
        }).whenDone(Exec.inMain(), result -> {
            if (result.isOk()) {
                mViewCheckStatus.setStatusLineText(result.get().intValue());
                mViewCheckStatus.setStatusIcon(R.drawable.ic_airplanemode_active_black);
            } else if (runnable != null) runnable.run();
            return result;
        });
    }


    /**
     * A null active network counts as disconnected. A network that is still connecting counts as
     * connected, so the chain moves on to the reachability request.
     */
    private boolean isConnectedToNetwork(final Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }


    /**
     * Reads the system airplane_mode_on setting with 0 as default, so a missing setting means off
     * and any non-zero value means on.
     */
    private static boolean isAirplaneModeOn(final Context context) {
        return Settings.System.getInt(context.getContentResolver(), "airplane_mode_on", 0) != 0;
    }


    /**
     * Horizontal row of spinner, hidden icon and text, in that order. setStatusIcon permanently
     * replaces the spinner with the icon.
     */
    private class ViewCheckLine extends LinearLayout{

        private TextView mStatusLine;
        private ViewPleaseWait mViewPleaseWait;
        private ImageView mStatusIcon;


        public ViewCheckLine(Context context) {
            super(context);
            setOrientation(LinearLayout.HORIZONTAL);
            setGravity(Gravity.TOP);

            mStatusLine = new TextView(context);
            // Keeps the message text between 250 and 400 dp wide so long messages wrap.
            mStatusLine.setMinimumWidth(UIProperties.dipToPix(250));
            mStatusLine.setMaxWidth(UIProperties.dipToPix(400));

            mViewPleaseWait = new ViewPleaseWait(context,
                                                  UIProperties.dipToPix(40),
                                                  UIProperties.dipToPix(40),
                                                  14);
            LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                       ViewGroup.LayoutParams.WRAP_CONTENT);
            // The right margin is a fixed 10 dp gap to the text; the other three sides use the
            // shared UI margin.
            layoutParams.setMargins(UIProperties.GetMargin(),UIProperties.GetMargin(),
                                    UIProperties.dipToPix(10), UIProperties.GetMargin());
            addView(mViewPleaseWait, layoutParams);
            mStatusIcon = new ImageView(context);
            LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(UIProperties.dipToPix(40),
                                                                          UIProperties.dipToPix(40));
            iconLayoutParams.setMargins(0, 0, UIProperties.dipToPix(10), 0);
            addView(mStatusIcon, iconLayoutParams);
            LayoutParams statusLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                          ViewGroup.LayoutParams.WRAP_CONTENT);
            addView(mStatusLine, statusLayoutParams);

            // The icon stays hidden until a check result arrives, so at first the row shows only
            // spinner and text.
            mStatusIcon.setVisibility(GONE);
        }


        public void setStatusLineText(final String text) {
            mStatusLine.setText(text);
        }


        public void setStatusLineText(int textResource) {
            mStatusLine.setText(textResource);
        }


        /**
         * Hides the spinner and shows the icon; later calls only change the image.
         */
        public void setStatusIcon(int iconResource) {
            mViewPleaseWait.setVisibility(GONE);
            mStatusIcon.setImageResource(iconResource);
            mStatusIcon.setVisibility(VISIBLE);
            invalidate();
        }
    }
}
