package de.brilaro.cewe.cewefotowelt.ui.task.store_version_check;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import std.Err;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

/**
 * Asks whether the store has a newer version of the app: the file at the url is a JSON object
 * whose "versionCode" is the version code of the newest version.
 */
public final class StoreVersionCheck {
    static final int TIMEOUT_MS = 10_000;

    public enum CheckErr {
        /**
         * The file could not be fetched.
         */
        Download,
        /**
         * The file is no version description.
         */
        Format
    }

    private StoreVersionCheck() {
    }

    /**
     * @return a task that gives true if the store's version is newer than the installed one
     */
    public static Task<Boolean> checkForNewVersion(Activity activity, String url) {
        return Task.create(Exec.inBackground(), () -> {
            String json;
            try {
                json = download(url);
            } catch (IOException e) {
                return Result.err(new Err<>(CheckErr.Download, url, e));
            }
            long storeVersion;
            try {
                storeVersion = new JSONObject(json).getLong("versionCode");
            } catch (JSONException e) {
                return Result.err(new Err<>(CheckErr.Format, url, e));
            }
            long installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
            return Result.ok(storeVersion > installed);
        });
    }

    private static String download(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(TIMEOUT_MS);
        con.setReadTimeout(TIMEOUT_MS);
        try {
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + con.getResponseCode() + " for " + url);
            }
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            con.disconnect();
        }
    }
}
