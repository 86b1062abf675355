package de.brilaro.acd;

import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.URLBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import std.Result;

/**
 * A signed-in access to the cloud drive: the account's endpoint, its access token and options.
 */
public class Session {
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss"};

    private final Service mService;
    private final Endpoint mEndpoint;
    private final String mAccessToken;
    private final boolean mOptionSimulateImagePreRotate;

    Session(Service service, Endpoint endpoint, String accessToken, boolean optionSimulateImagePreRotate) {
        mService = service;
        mEndpoint = endpoint;
        mAccessToken = accessToken;
        mOptionSimulateImagePreRotate = optionSimulateImagePreRotate;
    }

    public Service getService() {
        return mService;
    }

    Endpoint getEndpoint() {
        return mEndpoint;
    }

    /**
     * When set, images are delivered as the server's rendition, which has its orientation applied.
     */
    public boolean isOptionSimulateImagePreRotate() {
        return mOptionSimulateImagePreRotate;
    }

    /**
     * The drive's root folder.
     */
    public Result<Node, ACDErr> getRoot() {
        return mService.handleJSON(http().setURL(new URLBuilder(mEndpoint.getMetadataUrl()).addPath("nodes")
                .addQuery("filters", "isRoot:true")).setMethod("GET").prepare())
                .match(json -> json.getJSONArray("data").length() == 0 ? Result.err(new ACDErr(ACDErrorType.Other, "no root folder"))
                        : Result.ok(toNode(json.getJSONArray("data").getJSONObject(0))));
    }

    /**
     * The node of the id, with its metadata.
     */
    public Result<Node, ACDErr> getNode(String id) {
        return mService.handleJSON(http().setURL(new URLBuilder(mEndpoint.getMetadataUrl()).addPath("nodes", id)
                .addQuery("asset", "ALL")).setMethod("GET").prepare()).match(json -> Result.ok(toNode(json)));
    }

    /**
     * The children of the folder, page by page.
     */
    public Result<NodeList, ACDErr> listChildren(String folderId) {
        return NodeList.create(this, token -> {
            URLBuilder url = new URLBuilder(mEndpoint.getMetadataUrl()).addPath("nodes", folderId).append("children");
            if (!token.isEmpty()) {
                url.addQuery("startToken", token);
            }
            return http().setURL(url).setMethod("GET").prepare();
        });
    }

    /**
     * A file (with its metadata when the description holds them) or a folder; other kinds count as
     * folders.
     */
    private Node toNode(JSONObject json) {
        if (Node.NodeKind.fromId(json.getString("kind")) != Node.NodeKind.FILE) {
            return new Folder(this, json);
        }
        File file = new File(this, json);
        if (json.optJSONObject("contentProperties") != null) {
            file.setMetaData(new MetaData(this, json));
        }
        return file;
    }

    /**
     * A request builder that carries the session's authorization.
     */
    public HTTPRequestBuilder http() {
        return new HTTPRequestBuilder().putHeader("Authorization", "Bearer " + mAccessToken);
    }

    /**
     * Parses a server date (ISO 8601, UTC when no zone is given) into milliseconds, or returns
     * fallback when the text is missing or not such a date.
     */
    public long parseDateOptAsLong(String date, long fallback) {
        if (date == null || date.isEmpty()) {
            return fallback;
        }
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                return format.parse(date).getTime();
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return fallback;
    }

    public int parseIntOpt(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
