package de.brilaro.google;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Shared JSON mapper for the Google Photos classes (cache files, REST error bodies, path files).
 */
public final class GoogleClient {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private GoogleClient() {
    }

    public static Gson gson() {
        return GSON;
    }
}
