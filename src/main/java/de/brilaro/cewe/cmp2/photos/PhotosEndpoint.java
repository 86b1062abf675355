package de.brilaro.cewe.cmp2.photos;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.EndpointCall;
import de.brilaro.cewe.cmp2.photos.sync.SyncEndpoint;
import de.brilaro.cewe.cmp2.photos.upload.UploadEndpoint;
import de.brilaro.httpclient.Method;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.ExceptionalFunction;
import std.Result;

/**
 * The customer's photos: details, the image data in several sizes, lookups by attribute (sync) and
 * uploads.
 */
public class PhotosEndpoint extends APIEndpoint {
    public final SyncEndpoint sync;
    public final UploadEndpoint upload;

    public PhotosEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
        super(api, parent, path);
        sync = new SyncEndpoint(api, this, "sync");
        upload = new UploadEndpoint(api, this, "upload");
    }

    public Result<CMPPhoto, Err> get(@Nonnull String id) {
        return EndpointCall.create(this, Method.GET, id).send(CMPPhoto.factory());
    }

    /**
     * Downloads the image data of a photo, converted to the format (e.g. "jpg") and scaled to the size.
     */
    public <Res> Result<Res, Err> get(@Nonnull String id, @Nonnull String format, @Nonnull PhotoSize size, @Nonnull ExceptionalFunction<Result<Res, Err>, InputStream, IOException> consumer) {
        return EndpointCall.create(this, Method.GET, id, "content")
                .query("format", format)
                .query("size", size.getValue())
                .download(consumer);
    }

    /**
     * The sizes the service renders. The fixed (thumbnail) sizes come first, ascending, each the
     * longest edge in pixels; the sizes after them have no fixed edge.
     */
    public enum PhotoSize {
        Size200(200),
        Size400(400),
        Size800(800),
        Size1600(1600),
        /**
         * The photo as the customer would download it (full resolution).
         */
        SizeDownload(-1);

        private final int size;

        PhotoSize(int size) {
            this.size = size;
        }

        public boolean hasFixedSize() {
            return size > 0;
        }

        /**
         * The longest edge in pixels, or -1 without a fixed size.
         */
        public int getSize() {
            return size;
        }

        /**
         * The value of the size query parameter.
         */
        @Nonnull
        public String getValue() {
            return hasFixedSize() ? String.valueOf(size) : "download";
        }
    }
}
