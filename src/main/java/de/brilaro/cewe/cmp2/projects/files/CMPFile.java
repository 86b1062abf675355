/*
 * Parses the service's JSON for project files: a single object with id, title and filesize, or an
 * object whose "files" array holds such entries. The two factories hand these parsers to endpoint
 * calls.
 */
package de.brilaro.cewe.cmp2.projects.files;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A file stored in a project.
 */
public class CMPFile {
    @Nonnull
    private final String id;
    @Nonnull
    private final String title;
    private final long filesize;

    public CMPFile(JSONObject json) {
        // All three fields are read with get rather than opt getters and have no defaults, unlike
        // the optional fields parsed by other classes.
        id = json.getString("id");
        title = json.getString("title");
        filesize = json.getLong("filesize");
    }

    public static CMPResponseFactory<CMPFile> factory() {
        return body -> new CMPFile(new JSONObject(body));
    }

    /**
     * Reads the "files" array in server order.
     */
    public static CMPResponseFactory<List<CMPFile>> listFactory() {
        return body -> {
            // An empty "files" array gives an empty list.
            JSONArray array = new JSONObject(body).getJSONArray("files");
            List<CMPFile> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                result.add(new CMPFile(array.getJSONObject(i)));
            }
            return result;
        };
    }

    @Nonnull
    public String getId() {
        return id;
    }

    /**
     * The name the file was stored under.
     */
    @Nonnull
    public String getTitle() {
        return title;
    }

    public long getFilesize() {
        return filesize;
    }
}
