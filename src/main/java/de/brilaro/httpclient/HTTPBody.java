package de.brilaro.httpclient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import std.Panic;

/**
 * The http body as part of the request.
 */
public class HTTPBody {
    /**
     * Holds the whole payload for raw, JSON and url-encoded bodies. It stays null for multipart
     * bodies, which stream from mMultipart instead.
     */
    private byte[] mData;
    private String mContentType;
    private HTTPMultipartBuilder mMultipart;

    private HTTPBody() {
    }

    @Override
    public String toString() {
        // The body text is shown only when the type starts with "application/json;" (with the
        // semicolon), which is what createFromJSON sets. A raw body typed plain "application/json"
        // prints only its length.
        if (mContentType != null && mContentType.startsWith("application/json;")) {
            try {
                String content = new String(mData, "UTF-8");
                return "HTTPBody{" +
                        "contentType='" + mContentType + '\'' +
                        ", data=" + content +
                        ", multipart=" + mMultipart +
                        '}';
            } catch (UnsupportedEncodingException e) {
                throw new Panic(e);
            }
        } else {
            return "HTTPBody{" +
                    "contentType='" + mContentType + '\'' +
                    ", data=" + (mData != null ? mData.length : "null") +
                    ", multipart=" + mMultipart +
                    '}';
        }
    }

    /**
     * The array is kept as given, not copied. Changes made to it before the write show up in the
     * sent body.
     */
    public static HTTPBody createRaw(String contentType, byte[] data) {
        HTTPBody body = new HTTPBody();
        body.mData = data;
        body.mContentType = contentType;
        return body;
    }

    public static HTTPBody createFromJSON(String json) {
        HTTPBody body = new HTTPBody();
        body.mContentType = "application/json; charset=UTF-8";
        try {
            body.mData = json.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new Panic(e);
        }
        return body;
    }

    public static HTTPMultipartBuilder createFormMultiPart() {
        return new HTTPMultipartBuilder(new HTTPBody());
    }

    public static HTTPFormURLEncodeBuilder createFormURLEncoded() {
        return new HTTPFormURLEncodeBuilder(new HTTPBody());
    }

    public String getContentType() {
        return mContentType;
    }

    /**
     * Raw bodies report their array length. Multipart bodies report the computed size, which is -1
     * if any part's size is unknown.
     */
    public long getLength() {
        if (mData != null) {
            return mData.length;
        }
        return mMultipart.calculateSize();
    }

    /**
     * A multipart body is streamed part by part. Any other body is copied from mData.
     */
    void write(OutputStream out) throws IOException {
        if (mMultipart == null) {
            InternalUtil.transfer(new ByteArrayInputStream(mData), out);
        } else {
            mMultipart.write(out);
        }
    }

    private static class MPartFile {
        private InputStream mIs;
        private long mSize;
        private String mField;
        private String mFname;
        private String mMimeType;
        private MultipartStreamProducer mStreamProducer;


        /**
         * The field and file names are inserted as they are, with no quoting or escaping.
         */
        public String getContentDisposition() {
            if (mFname == null) {
                return "form-data; name=\"" + mField + "\";";
            } else {
                return "form-data; name=\"" + mField + "\"; filename=\"" + mFname + "\";";
            }
        }
    }

    public static class HTTPFormURLEncodeBuilder {
        private HTTPBody mBody;
        private StringBuilder mBuffer;

        private HTTPFormURLEncodeBuilder(HTTPBody body) {
            mBody = body;
            mBuffer = new StringBuilder();
        }

        /**
         * Each pair ends with '&', so the encoded text always carries a trailing separator. For
         * example, addParam("a b", "c") appends "a+b=c&". With no params the body is empty.
         */
        public HTTPFormURLEncodeBuilder addParam(String key, String value) {
            try {
                mBuffer.append(URLEncoder.encode(key, "UTF-8"));
                mBuffer.append('=');
                mBuffer.append(URLEncoder.encode(value, "UTF-8"));
                mBuffer.append('&');
            } catch (UnsupportedEncodingException e) {
                throw new Panic(e);
            }
            return this;
        }

        /**
         * The buffer is encoded at this point, so params added after finish are not in the body.
         */
        public HTTPBody finish() {
            mBody.mContentType = "application/x-www-form-urlencoded";
            try {
                mBody.mData = mBuffer.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new Panic(e);
            }
            return mBody;
        }
    }

    public static class HTTPMultipartBuilder {
        /**
         * The same boundary is used for every multipart body. The header set in finish and the
         * bytes emitted by write must both use it.
         */
        private static final String BOUNDARY = "----ExampleFormBoundaryfoBXGrlqRDrYMtwV";
        private static final byte[] token__ = "--".getBytes();
        private static final byte[] crlf = "\r\n".getBytes();
        private static final byte[] boundary = BOUNDARY.getBytes();
        private static final byte[] contentDisposition = "Content-Disposition: ".getBytes();
        private static final byte[] contentType = "Content-Type: ".getBytes();
        /**
         * Every add call appends a new part. A repeated field name produces a second part rather
         * than replacing the first. Parts are written in the order they were added.
         */
        private List<MPartFile> mFiles = new ArrayList<>();
        private HTTPBody mBody;

        private HTTPMultipartBuilder(HTTPBody body) {
            mBody = body;
        }

        /**
         * Adds a file like part.
         *
         * @param field    the name of the form field under which this stream is registered. If that name already exists, it is overwritten.
         * @param is       the stream to be consumed. The caller is responsible to open/close the stream. If a multiplatform client is used, the caller has to proxy the source stream
         *                 e.g. for files or in memory buffers to avoid invalidating the stream during different steps within the HTTPS request.
         * @param size     the total size of the stream
         * @param mimeType the mime type which should describe the data within the stream at best. Also see {@link javax.activation.MimeType}
         * @param fileName a representative file name which should carry the meaning of the embedded data and not the filename of the actual local source
         */
        public HTTPMultipartBuilder addPart(String field, InputStream is, long size, String mimeType, String fileName) {
            // Only the field and the stream are checked. The size is not, and a negative size
            // makes calculateSize return -1.
            if (field == null) {
                throw new IllegalArgumentException();
            }

            if (is == null) {
                throw new IllegalArgumentException();
            }

            MPartFile file = new MPartFile();
            file.mField = field;
            file.mFname = fileName;
            file.mIs = is;
            file.mSize = size;
            file.mMimeType = mimeType;

            mFiles.add(file);
            return this;
        }

        /**
         * Shortcut for addPart(field, string, null).
         *
         * @see {@link #addPart(String, InputStream, long, String, String)}.
         */
        public HTTPMultipartBuilder addText(String key, String contentPart) {
            return addPart(key, contentPart, null);
        }

        /**
         * Adds a simple part with a binary.
         *
         * @param field the name of the form field under which this stream is registered. If that name already exists, it is overwritten.
         * @param is    the stream to be consumed. The caller is responsible to open/close the stream. If a multiplatform client is used, the caller has to proxy the source stream
         *              e.g. for files or in memory buffers to avoid invalidating the stream during different steps within the HTTPS request.
         * @param size  the total size of the stream
         */
        public HTTPMultipartBuilder addPart(String field, InputStream is, long size) {
            // The field name doubles as the file name in the content disposition.
            return addPart(field, is, size, "application/octet-stream", field);
        }

        /**
         * Adds a file like part a file.
         *
         * @param field the name of the form field under which this stream is registered. If that name already exists, it is overwritten.
         * @param file  a file
         */
        public HTTPMultipartBuilder addFile(String field, File file) throws FileNotFoundException {
            // The stream is opened here, at build time, and the size is read at the same moment. A
            // missing file fails now, not when the request is sent.
            return addPart(field, new FileInputStream(file), file.length(), "application/octet-stream", file.getName());
        }

        /**
         * Adds the UTF-8 bytes of the given string as a part with the given mime type and no file name.
         *
         * @see {@link #addPart(String, InputStream, long, String, String)}.
         */
        public HTTPMultipartBuilder addPart(String field, String contentPart, String mimeType) {
            try {
                byte[] data = contentPart.getBytes("UTF-8");
                // A null mime type means the part is written with no Content-Type line.
                return addPart(field, new ByteArrayInputStream(data), data.length, mimeType, null); //FIXME i dont know if its safe to do this; we probably need a new stream for each post attempt
            } catch (UnsupportedEncodingException e) {
                throw new Panic(e);
            }
        }

        /**
         * Shortcut for addPart(field, is, size, "application/octet-stream", fileName).
         *
         * @see {@link #addPart(String, InputStream, long, String, String)}.
         */
        public HTTPMultipartBuilder addFileStream(String field, InputStream is, long size, String fileName) {
            return addPart(field, is, size, "application/octet-stream", fileName);
        }

        /**
         * Producer parts have no stream. write calls the producer each time the body is written.
         * Their size must be known and non-negative.
         */
        public <E> HTTPMultipartBuilder addFileStreamProducer(String field, MultipartStreamProducer<E> streamProducer, long size, String fileName, String mimeType) {
            if (field == null) {
                throw new IllegalArgumentException();
            }

            if (streamProducer == null) {
                throw new IllegalArgumentException();
            }

            if (size < 0) {
                throw new IllegalArgumentException();
            }

            MPartFile file = new MPartFile();
            file.mField = field;
            file.mFname = fileName;
            file.mIs = null;
            file.mSize = size;
            file.mMimeType = mimeType;
            file.mStreamProducer = streamProducer;

            mFiles.add(file);

            return this;
        }

        /**
         * The body keeps this builder, so parts added after finish still end up in the written
         * body.
         */
        public HTTPBody finish() {
            mBody.mContentType = "multipart/form-data; boundary=" + BOUNDARY;
            mBody.mMultipart = this;

            return mBody;
        }

        /**
         * Each part is written as "--" boundary CRLF, then the disposition, then an optional CRLF
         * and Content-Type, then a blank line, the data and a CRLF. The body ends with "--"
         * boundary "--" CRLF. With no parts, only that closing line is written. calculateSize
         * counts exactly these bytes, so any change here must be matched there.
         */
        void write(OutputStream out) throws IOException {
            for (MPartFile file : mFiles) {

                out.write(token__);
                out.write(boundary);
                out.write(crlf);
                out.write(contentDisposition);
                out.write(file.getContentDisposition().getBytes());
                if (file.mMimeType != null) {
                    out.write(crlf);
                    out.write(contentType);
                    out.write(file.mMimeType.getBytes());
                }
                out.write(crlf);
                out.write(crlf);
                if (file.mIs != null) {
                    InternalUtil.transfer(file.mIs, out);
                } else {
                    file.mStreamProducer.onWrite(out);
                }
                out.write(crlf);
            }
            out.write(token__);
            out.write(boundary);
            out.write(token__);
            out.write(crlf);
        }

        /**
         * returns the total size of all fields or -1 if any part cant determine its size in advance
         */
        long calculateSize() {
            // The sum mirrors write step by step. For one addText("x", "hi") part, the part is
            // 2+39+2+21+20+2+2+2+2 = 92 bytes and the closing line is 2+39+2+2 = 45, giving 137 in
            // total.
            long size = 0;
            for (MPartFile file : mFiles) {
                // One part of unknown size makes the whole length unknown.
                if (file.mSize < 0) {
                    return -1;
                }
                size += token__.length;
                size += boundary.length;
                size += crlf.length;
                size += contentDisposition.length;
                size += file.getContentDisposition().getBytes().length;
                if (file.mMimeType != null) {
                    size += crlf.length;
                    size += contentType.length;
                    size += file.mMimeType.getBytes().length;
                }
                size += crlf.length;
                size += crlf.length;
                size += file.mSize;
                size += crlf.length;
            }
            size += token__.length;
            size += boundary.length;
            size += token__.length;
            size += crlf.length;

            return size;
        }
    }

    public interface MultipartStreamProducer<R> {
        /**
         * Write the data directly to the given output stream. This can be retried at a request failure or retry observer, hence
         * this method might be repeatedly invoked during a request once and needs to reset a stream or recall a resource. This method
         * can for example be used to wrap an ORM/SQL resource, so that we consume the entire stream in one connection and do not need to buffer
         * a loaded record set and other stuff.
         */
        void onWrite(OutputStream tempMPartStream) throws IOException;
    }

}
