/*
 * Lists, uploads and deletes the files of one project, and builds the content endpoint of a single
 * file. Upload and delete send the project's lock id in the API's lock-id header. An upload is a
 * multipart body in which a JSON part describes the file and a streamed part carries its bytes.
 */
package de.brilaro.cewe.cmp2.projects.files;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.ContentEndpoint;
import de.brilaro.cewe.cmp2.EndpointCall;
import de.brilaro.cewe.cmp2.NoneReponseFactory;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.Method;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.None;
import std.Result;

/**
 * The files stored in a project.
 */
public class ProjectFilesEndpoint extends APIEndpoint {
    public ProjectFilesEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
        super(api, parent, path);
    }

    public Result<List<CMPFile>, Err> get() {
        return EndpointCall.create(this, Method.GET).send(CMPFile.listFactory());
    }

    /**
     * Uploads a file as a multipart body: its description ("file-info", JSON) and its data ("file",
     * written by the producer).
     */
    public <R> Result<CMPFile, Err> post(@Nonnull String lockId, @Nonnull CMPNewFile file, @Nonnull HTTPBody.MultipartStreamProducer<R> producer, @Nullable String orderId) {
        // The data part takes its declared length, file name and mime type from the CMPNewFile, so
        // getFilesize() has to equal the number of bytes the producer writes.
        HTTPBody body = HTTPBody.createFormMultiPart()
                .addPart("file-info", file.toJSON().toString(), "application/json")
                .addFileStreamProducer("file", producer, file.getFilesize(), file.getTitle(), file.getMimeType())
                .finish();
        return EndpointCall.create(this, Method.POST)
                .header(api.HEADER_LOCKID, lockId)
                .query("orderId", orderId == null || orderId.isEmpty() ? null : orderId)
                .body(body)
                .send(CMPFile.factory());
    }

    /**
     * Deletes the files with the given ids (comma separated in the query).
     */
    public Result<None, Err> delete(@Nonnull String lockId, @Nonnull List<String> fileIds) {
        // The ids are joined into one query value, so [a, b] gives "a,b" and an empty list gives
        // "".
        return EndpointCall.create(this, Method.DELETE)
                .header(api.HEADER_LOCKID, lockId)
                .query("ids", String.join(",", fileIds))
                .send(NoneReponseFactory.factory());
    }

    public ContentEndpoint content(@Nonnull String fileId) {
        return new ContentEndpoint(api, this, fileId, "content");
    }
}
