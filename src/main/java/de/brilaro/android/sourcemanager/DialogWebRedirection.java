package de.brilaro.android.sourcemanager;

import android.app.Dialog;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;

import de.brilaro.android.core.concurrent.main;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Task;

/**
 * Shows a web page (the log-in page of a service) and waits until it sends the browser on to the
 * redirect address; that address, with the answer of the service in it, ends the task. Closing
 * the dialog ends the task with {@link AsyncErr.AsyncErrType#Interrupted}.
 */
final class DialogWebRedirection {
    private DialogWebRedirection() {
    }

    /**
     * @param clearCookies start without the cookies of earlier log-ins
     */
    static Task<URL> show(Context context, URL start, String redirectPrefix, boolean clearCookies) {
        Task.SettableTask<URL> result = Task.SettableTask.create();
        main.run(() -> {
            if (clearCookies) {
                CookieManager.getInstance().removeAllCookies(null);
            }
            Dialog dialog = new Dialog(context, android.R.style.Theme_Material_Light_NoActionBar);
            WebView web = new WebView(context);
            web.getSettings().setJavaScriptEnabled(true);
            web.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    if (!url.startsWith(redirectPrefix)) {
                        return false;
                    }
                    try {
                        result.set(Result.ok(new URL(url)));
                    } catch (MalformedURLException e) {
                        result.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e)));
                    }
                    dialog.dismiss();
                    return true;
                }
            });
            dialog.setContentView(web);
            dialog.setOnDismissListener(d -> result.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, "closed"))));
            web.loadUrl(start.toString());
            dialog.show();
        });
        return result;
    }
}
