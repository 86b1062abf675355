package std.datasource;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.AccessDeniedException;
import java.nio.file.NoSuchFileException;
import java.util.concurrent.TimeUnit;

import std.Err;
import std.Optional;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.concurrent.AsyncErr;

/**
 * The error of data source operations.
 */
public class DSErr extends Err<DSErr.DSErrType> {

    public enum DSErrType {
        ResourceNotFound,
        ResourceLocked,
        PermissionDenied,
        AuthenticationDenied,
        AccountExpired,
        ChannelError,
        ProtocolError,
        UnsupportedProtocolVersion,
        ServiceUnavailable,
        NoData,
        AbstractionNotAvailable,
        QueryNotSupported,
        UnsupportedIsolationLevel
    }

    public enum DSDownErrType {
        /**
         * the service is down for a while
         */
        TemporarilyUnavailable,
        /**
         * the service refuses requests that come too fast
         */
        Throttle
    }

    /**
     * Tells that a service is down, and when to try again (a negative time: unknown).
     */
    public static class DSDownErr extends Err<DSDownErrType> {
        private final long mRetryIn;
        private final TimeUnit mRetryTimeUnit;

        public DSDownErr(DSDownErrType type, String message, long retryIn, TimeUnit unit) {
            super(type, message);
            mRetryIn = retryIn;
            mRetryTimeUnit = unit;
        }

        public static DSDownErr createTemporaryDown(String message, long retryIn, TimeUnit unit) {
            return new DSDownErr(DSDownErrType.TemporarilyUnavailable, message, retryIn, unit);
        }

        public static DSDownErr createThrottle(String message, long retryIn, TimeUnit unit) {
            return new DSDownErr(DSDownErrType.Throttle, message, retryIn, unit);
        }

        public long getRetryIn() {
            return mRetryIn;
        }

        public TimeUnit getRetryTimeUnit() {
            return mRetryTimeUnit;
        }
    }

    private volatile String mDataSourceId;
    private volatile Id mId;
    private volatile Path mPath;

    /**
     * The id of the data source the error came from, if known.
     */
    public Optional<String> getDataSourceId() {
        return Optional.some(mDataSourceId);
    }

    public void setDataSourceId(String dataSourceId) {
        mDataSourceId = dataSourceId;
    }

    /**
     * Records the data source the error came from, unless one is recorded already; returns this.
     */
    public DSErr setDataSourceIdIfUnknown(String dataSourceId) {
        if (mDataSourceId == null) {
            mDataSourceId = dataSourceId;
        }
        return this;
    }

    /**
     * The entry the error concerns, if known.
     */
    public Optional<Id> getId() {
        return Optional.some(mId);
    }

    /**
     * Sets the entry the error concerns, and its data source as the error's.
     */
    public void setId(Id id) {
        mId = id;
        if (id != null) {
            mDataSourceId = id.getDataSourceId();
        }
    }

    /**
     * The path the error concerns, if known.
     */
    public Optional<Path> getPath() {
        return Optional.some(mPath);
    }

    public void setPath(Path path) {
        mPath = path;
    }

    public DSErr(DSErrType type) {
        super(type);
    }

    public DSErr(DSErrType type, String message) {
        super(type, message);
    }

    public DSErr(DSErrType type, Throwable cause) {
        super(type, cause);
    }

    public DSErr(DSErrType type, String message, Throwable cause) {
        super(type, message, cause);
    }

    public DSErr(DSErrType type, Err<?> cause) {
        super(type, cause);
    }

    public DSErr(DSErrType type, String message, Err<?> cause) {
        super(type, message, cause);
    }

    /**
     * A DSErr for any throwable: a DSErr carried by it is returned as it is, IO failures are
     * mapped by their kind (see mapDSErr), interruptions wrap an Interrupted AsyncErr, anything
     * else is a ProtocolError.
     */
    public static DSErr auto(Throwable t) {
        if (t instanceof ErrException) {
            return auto(((ErrException) t).getErr());
        }
        if (t instanceof InterruptedException || t instanceof InterruptedIOException && !(t instanceof SocketTimeoutException)) {
            return channelIoErr(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, t));
        }
        if (t instanceof IOException) {
            return map((IOException) t, null);
        }
        return new DSErr(DSErrType.ProtocolError, t);
    }

    /**
     * A DSErr for an error: a DSErr is returned as it is, any other is wrapped as ChannelError
     * (an interruption stays recognizable through its cause).
     */
    public static DSErr auto(Err<?> err) {
        if (err instanceof DSErr) {
            return (DSErr) err;
        }
        return new DSErr(DSErrType.ChannelError, err);
    }

    static DSErr map(IOException e, String message) {
        DSErrType type;
        if (e instanceof FileNotFoundException || e instanceof NoSuchFileException) {
            type = DSErrType.ResourceNotFound;
        } else if (e instanceof AccessDeniedException) {
            type = DSErrType.PermissionDenied;
        } else if (e instanceof UnknownHostException || e instanceof ConnectException || e instanceof SocketTimeoutException) {
            type = DSErrType.ServiceUnavailable;
        } else if (e instanceof EOFException) {
            type = DSErrType.ProtocolError;
        } else {
            type = DSErrType.ChannelError;
        }
        return message == null ? new DSErr(type, e) : new DSErr(type, message, e);
    }

    public static DSErr channelIoErr(String message, Throwable cause) {
        return new DSErr(DSErrType.ChannelError, message, cause);
    }

    public static DSErr channelIoErr(Throwable cause) {
        return new DSErr(DSErrType.ChannelError, cause);
    }

    public static DSErr channelIoErr(Err<?> cause) {
        return new DSErr(DSErrType.ChannelError, cause);
    }

    public static DSErr channelIoErrOther(String message) {
        return new DSErr(DSErrType.ChannelError, message);
    }

    public static DSErr invalidQuery(Object query) {
        return new DSErr(DSErrType.QueryNotSupported, "query not supported: " + query);
    }

    public static DSErr invalidIsolationLevel(DataSource.IsolationLevel level) {
        return new DSErr(DSErrType.UnsupportedIsolationLevel, "isolation level not supported: " + level);
    }

    public static DSErr invalidAbstraction(Class<?> abstraction) {
        return new DSErr(DSErrType.AbstractionNotAvailable, "abstraction not available: " + abstraction.getName());
    }
}
