package de.brilaro.cewe.applib.core.ui.task.info;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.TimedCache;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DSErr;

/**
 * The legal texts (HTML) of the partner, fetched from the order server (calls "terms" and "privacy_policy" with
 * the keyaccount and language) and kept for a day, also across app starts.
 */
public final class TimedCacheTerms {
    private static final long EXPIRES_MILLIS = 24 * 3600 * 1000L;

    private TimedCacheTerms() {
    }

    /**
     * Fetches the texts ahead if they are not kept yet; failures are only logged. Not on the main
     * thread.
     */
    public static void loadOrFetchTerms(UIController ctrl, XTCIService xtci) {
        getTerms(ctrl, xtci);
        getPrivacyPolicy(ctrl, xtci);
    }

    /**
     * @return the terms and conditions as HTML, "" if they cannot be had
     */
    public static String getTerms(UIController ctrl, XTCIService xtci) {
        return get(ctrl, xtci, "terms");
    }

    /**
     * @return the privacy policy as HTML, "" if it cannot be had
     */
    public static String getPrivacyPolicy(UIController ctrl, XTCIService xtci) {
        return get(ctrl, xtci, "privacy_policy");
    }

    private static String get(UIController ctrl, XTCIService xtci, String call) {
        XTCIClientData client = xtci.getClientData();
        String auth = client.getKeyaccountId() + "/" + client.getLocale();
        TimedCache.Token token = new TimedCache.Token(TimedCache.PERSISTENT + "terms/" + call, auth, EXPIRES_MILLIS);
        try {
            Result<String, DSErr> res = TimedCache.loadOrFetchResult(ctrl, token, () -> fetch(xtci, call));
            if (res.isOk()) {
                return res.get();
            }
            LoggerFactory.getLogger(TimedCacheTerms.class).warn("cannot get the {}: {}", call, res.getErr());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            LoggerFactory.getLogger(TimedCacheTerms.class).warn("cannot get the " + call, e);
        }
        return "";
    }

    private static Result<String, DSErr> fetch(XTCIService xtci, String call) {
        XTCIClientData client = xtci.getClientData();
        String url = xtci.getServerData().getUrl() + call + "?keyaccount=" + client.getKeyaccountId() + "&language=" + client.getLocale().getLanguage();
        Result<HTTPResponse<String>, HTTPErr> res = HTTPRequestBuilder.asText(new HTTPRequestBuilder().setURL(url).setMethod("GET").prepare());
        if (res.hasErr()) {
            return Result.err(new DSErr(DSErr.DSErrType.ChannelError, res.getErr()));
        }
        if (res.get().getCode() != HttpURLConnection.HTTP_OK) {
            return Result.err(new DSErr(DSErr.DSErrType.ServiceUnavailable, "the server answered " + res.get().getCode() + " for " + call));
        }
        return Result.ok(res.get().getResponseContent().get(""));
    }
}
