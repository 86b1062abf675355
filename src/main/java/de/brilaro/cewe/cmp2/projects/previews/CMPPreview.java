/*
 * Turns preview JSON from service responses into read-only objects. listFactory expects an object
 * with a previews array and builds one CMPPreview per element, in array order. factory parses a
 * single preview object. The constructor keeps width, height and orderIndex as null when their
 * keys are absent, and PreviewType maps the type string to an enum constant.
 */
package de.brilaro.cewe.cmp2.projects.previews;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CMPPreview {
    @Nonnull
    private String id;
    @Nullable
    private PreviewType type;
    @Nullable
    private String mimeType;
    @Nullable
    private Integer width;
    @Nullable
    private Integer height;
    @Nullable
    private Integer orderIndex;

    public CMPPreview(JSONObject number) {
        id = number.getString("id");
        // The type is optional: a missing key or a string no case matches both leave type as null.
        type = PreviewType.fromString(number.optString("type", null));
        // Unlike type, mimeType is read with getString and not an optional getter.
        mimeType = number.getString("mimeType");
        // Each dimension is read only when its key exists. For example,
        // {"id":"p1","mimeType":"image/png","width":800} gives width 800 and height and orderIndex
        // null.
        width = number.has("width") ? number.getInt("width") : null;
        height = number.has("height") ? number.getInt("height") : null;
        orderIndex = number.has("orderIndex") ? number.getInt("orderIndex") : null;
    }

    @Nonnull
    public static CMPResponseFactory<List<CMPPreview>> listFactory() {
        return (r) -> {
            JSONObject data = new JSONObject(r);
            // An empty previews array yields an empty list, not an error.
            JSONArray array = data.getJSONArray("previews");
            List<CMPPreview> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                result.add(new CMPPreview(array.getJSONObject(i)));
            }

            return result;
        };
    }

    @Nonnull
    public static CMPResponseFactory<CMPPreview> factory() {
        return (r) -> new CMPPreview(new JSONObject(r));
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nullable
    public PreviewType getType() {
        return type;
    }

    @Nullable
    public String getMimeType() {
        return mimeType;
    }

    @Nullable
    public Integer getWidth() {
        return width;
    }

    @Nullable
    public Integer getHeight() {
        return height;
    }

    @Nullable
    public Integer getOrderIndex() {
        return orderIndex;
    }

    /**
     * Each constant holds its lowercase wire string, which getValue returns.
     */
    public enum PreviewType {
        PREVIEW("preview"),
        SINGLE_PAGE("single_page"),
        COVER_BACK("cover_back"),
        COVER_SPINE("cover_spine"),
        COVER_FRONT("cover_front");
        @Nonnull
        private String value;

        private PreviewType(@Nonnull String type) {
            this.value = type;
        }

        @Nonnull
        public String getValue() {
            return value;
        }

        @Nullable
        public static PreviewType fromString(@Nullable String t) {
            // A null or empty string returns null before any matching.
            if (t == null || t.isEmpty()) return null;
            // The match ignores case, so "COVER_FRONT" and "cover_front" both give COVER_FRONT. An
            // unknown value such as "thumb" falls through to the null return.
            switch (t.toLowerCase()) {
                case "preview":
                    return PREVIEW;
                case "single_page":
                    return SINGLE_PAGE;
                case "cover_back":
                    return COVER_BACK;
                case "cover_spine":
                    return COVER_SPINE;
                case "cover_front":
                    return COVER_FRONT;
            }

            return null;
        }
    }
}
