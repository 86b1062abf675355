package de.brilaro.cewe.cmp2.projects.previews;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.ContentEndpoint;
import de.brilaro.cewe.cmp2.EndpointCall;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.Method;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.Result;

/**
 * The preview images of a project.
 */
public class PreviewsEndpoint extends APIEndpoint {
    private static final String PREVIEW_MIME_TYPE = "image/jpeg";

    public PreviewsEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
        super(api, parent, path);
    }

    /**
     * The previews of the given type, in their order.
     */
    public Result<List<CMPPreview>, Err> get(@Nonnull CMPPreview.PreviewType type) {
        return EndpointCall.create(this, Method.GET).query("type", type.getValue()).send(CMPPreview.listFactory());
    }

    /**
     * Uploads a (jpeg) preview of the given type and position; the producer writes its length bytes.
     */
    public <R> Result<CMPPreview, Err> post(@Nonnull String lockId, @Nonnull CMPPreview.PreviewType type, int orderIndex, long length, @Nonnull HTTPBody.MultipartStreamProducer<R> producer) {
        HTTPBody body = HTTPBody.createFormMultiPart()
                .addFileStreamProducer("preview", producer, length, type.getValue() + ".jpg", PREVIEW_MIME_TYPE)
                .finish();
        return EndpointCall.create(this, Method.POST)
                .header(api.HEADER_LOCKID, lockId)
                .query("type", type.getValue())
                .query("orderIndex", orderIndex)
                .body(body)
                .send(CMPPreview.factory());
    }

    /**
     * The image data of one preview.
     */
    public ContentEndpoint stream(@Nonnull String previewId) {
        return new ContentEndpoint(api, this, previewId, "stream");
    }
}
