/*
 * Represents a file node of the cloud drive and streams its content, or a scaled rendition, to a
 * function the caller supplies. download builds the content URL from the session endpoint, adds
 * viewBox and fit query parameters for renditions, runs a GET and hands the body stream to the
 * function only on HTTP 200. transfer picks the full-size SCALE rendition for images when the
 * session simulates pre-rotation, which needs the metadata. getMetaData fetches that metadata from
 * the metadata endpoint once and keeps it on the instance.
 */
package de.brilaro.acd;

import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.URLBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import std.ExceptionalFunction;
import std.Result;

/**
 * A node from type file object.
 * <p/>
 * In: <a href="https://developer.amazon.com/public/apis/experience/cloud-drive/content/getting-started#RESTResources"></a>
 */
@SuppressWarnings("ClassNamePrefixedWithPackageName")
public class File extends Node {
    /**
     * Null until getMetaData succeeds or setMetaData supplies a value.
     */
    private MetaData mMetaData;


    public File(Session session, JSONObject jsonData ) {
        super(session,jsonData);
    }

    @SuppressWarnings("unused")
   public enum ViewBox {
        /**
         * In download, SCALE adds no fit parameter and CLIP adds fit=clip.
         */
        SCALE, CLIP
    }

    public enum ViewBoxSize {
        /**
         * Each size is sent as the viewBox query value; FULL maps to 100000, and transfer uses it
         * on both of its paths.
         */
        W256(256), W512(512), W1024(1024), W1920(1920), W2048(2048), W3072(3072), W4096(4096), W5120(5120), W6144(6144), W8192(8192), FULL(100000);

        private final int mSize;

        ViewBoxSize(int size) {
            mSize = size;
        }

        public int getSize() {
            return mSize;
        }

    }

    public <T> Result<T, ACDErr> transferThumbnail(final ViewBox box, final ViewBoxSize boxSize, final ExceptionalFunction<T, InputStream, IOException> consumer) {
        // The box goes straight to download, so a null box fetches the original instead of a
        // rendition.
        return download(box, boxSize, consumer);
    }

    public <T> Result<T, ACDErr> transfer(final ExceptionalFunction<T, InputStream, IOException> consumer) {
        // Only when pre-rotation is simulated does the choice depend on the file's metadata.
        if (getSession().isOptionSimulateImagePreRotate()) {
            return getMetaData().match(metaData -> {
                if (metaData.isImage()) {
                    // Images are fetched as a SCALE rendition at FULL size instead of as the
                    // original bytes.
                    return transferThumbnail(ViewBox.SCALE, ViewBoxSize.FULL, consumer);
                } else {
                    return download(null, ViewBoxSize.FULL, consumer);
                }
            });
        }
        return download(null, ViewBoxSize.FULL, consumer);
    }

    public Result<MetaData, ACDErr> getMetaData() {
        // Returns the kept copy, so only the first successful call sends a request.
        if (mMetaData != null) {
            return Result.ok(mMetaData);
        }
        // Requests nodes/{id} on the metadata endpoint with asset=ALL and tempLink=false.
        HTTPRequest req = getSession().http().setURL(new URLBuilder(getSession().getEndpoint().getMetadataUrl())
                .addPath("nodes", getId())
                .addQuery("asset", "ALL")
                .addQuery("tempLink", "false"))
                .setMethod("GET").prepare();

        return getSession().getService().handleJSON(req).match(jsonObject -> {
            // Stored only inside the success branch, so a failed request leaves the field null and
            // a later call tries again.
            mMetaData = new MetaData(getSession(), jsonObject);
            return Result.ok(mMetaData);
        });


    }

    /**
     * Lets package code seed metadata it already holds, which skips the request.
     */
    void setMetaData(MetaData metaData) {
        mMetaData = metaData;
    }

    @SuppressWarnings("DynamicRegexReplaceableByCompiledPattern")
    @Override
    public String toString() {
        return "File{} " + super.toString();
   }

    public <Res> Result<Res, ACDErr> download(final ViewBox box, final ViewBoxSize size, final ExceptionalFunction<Res, InputStream, IOException> tunnel) {
        URLBuilder builder;

        // A null box ignores size and targets nodes/{id}/content with no query.
        if (box == null) {
            //download full original
            builder = new URLBuilder(getSession().getEndpoint().getContentUrl())
                    .addPath("nodes", getId())
                    .append("content");
        } else {
            // E.g. CLIP with W512 targets nodes/{id}/content with viewBox=512 and fit=clip.
            builder = new URLBuilder(getSession().getEndpoint().getContentUrl())
                    .addPath("nodes", getId())
                    .append("content")
                    .addQuery("viewBox", size.getSize());
            switch (box) {
                case CLIP:
                    builder.addQuery("fit", "clip");
                    break;
                case SCALE:
                    break;
                default:
                    throw new InternalError();

            }

        }
        // The stream is consumed inside the callback; a code other than 200 throws IOException
        // there, so tunnel never reads an error body.
        final Result<HTTPResponse<Res>, HTTPErr> result = HTTPRequestBuilder.<Res>asInputStream(getSession().http().setURL(builder).setMethod("GET").prepare(), (resp, in) -> {
            if (resp.getCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP Error " + resp.getCode());
            }

            return tunnel.apply(in);
        });

        // A completed response whose code is not 200 becomes an Http error; a failed result is
        // converted by Service.handleIOErr.
        if (result.isOk()) {
            HTTPResponse<Res> r = result.get();
            if (r.getCode() == HttpURLConnection.HTTP_OK) {
                return Result.ok(r.getResponseContent().get());
            } else {
                return Result.err(new ACDErr(ACDErrorType.Http));
            }
        } else {
            return Service.handleIOErr(result.getErr());
        }
    }
}
