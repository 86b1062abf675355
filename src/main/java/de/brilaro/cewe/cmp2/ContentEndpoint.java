package de.brilaro.cewe.cmp2;

import de.brilaro.httpclient.Method;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.ExceptionalFunction;
import std.Result;

/**
 * The binary content of a resource (a project file, a preview image).
 */
public class ContentEndpoint extends APIEndpoint {
    public ContentEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
        super(api, parent, path);
    }

    /**
     * Downloads the content and hands its stream to the consumer. Whatever the consumer throws
     * besides IOException, RuntimeException and Error arrives as the cause of an IOException.
     */
    public <Res, X extends Throwable> Result<Res, Err> get(@Nonnull ExceptionalFunction<Result<Res, Err>, InputStream, X> consumer) {
        return EndpointCall.create(this, Method.GET).download(in -> {
            try {
                return consumer.apply(in);
            } catch (Throwable t) {
                if (t instanceof IOException) {
                    throw (IOException) t;
                }
                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                }
                if (t instanceof Error) {
                    throw (Error) t;
                }
                throw new IOException(t);
            }
        });
    }
}
