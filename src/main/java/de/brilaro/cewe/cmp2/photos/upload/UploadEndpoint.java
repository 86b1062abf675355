package de.brilaro.cewe.cmp2.photos.upload;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.EndpointCall;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.Method;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.Result;

/**
 * Chunked photo upload into a project: post announces an upload under a client-chosen id, each put
 * sends the next chunk. The answer to the last chunk carries the id of the new photo.
 */
public class UploadEndpoint extends APIEndpoint {
    public UploadEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
        super(api, parent, path);
    }

    public Result<CMPPartialUpload, Err> post(@Nonnull CMPNewUpload upload, @Nullable String orderId, @Nonnull CMPProjectUploadInfo project) {
        return project.addTo(EndpointCall.create(this, Method.POST))
                .query("orderId", orderId)
                .json(upload.toJSON())
                .send(CMPPartialUpload.factory());
    }

    public Result<CMPPartialUpload, Err> put(@Nonnull String id, @Nullable String orderId, @Nonnull CMPProjectUploadInfo project, @Nonnull CMPNewChunk chunk, @Nonnull HTTPBody.MultipartStreamProducer<?> producer) {
        HTTPBody body = HTTPBody.createFormMultiPart()
                .addFileStreamProducer("chunk", producer, chunk.getSize(), id, chunk.getMimeType())
                .finish();
        return project.addTo(EndpointCall.create(this, Method.PUT, id))
                .query("orderId", orderId)
                .body(body)
                .send(CMPPartialUpload.factory());
    }
}
