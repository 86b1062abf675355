package std;

/**
 * An error value: a type (usually an enum constant), an optional message and an optional cause,
 * which is either a Throwable or another Err. Errors travel in a Result; asException() turns one
 * into an exception whose cause chain follows the error's causes.
 */
public class Err<T> {

    private final T mType;
    private final String mMessage;
    private final Throwable mCause;
    private final Err<?> mErrCause;
    private Throwable mTrace;

    public Err(T type) {
        this(type, null, null, null);
    }

    public Err(T type, String message) {
        this(type, message, null, null);
    }

    public Err(T type, Throwable cause) {
        this(type, null, cause, null);
    }

    public Err(T type, String message, Throwable cause) {
        this(type, message, cause, null);
    }

    public Err(T type, Err<?> cause) {
        this(type, null, null, cause);
    }

    public Err(T type, String message, Err<?> cause) {
        this(type, message, null, cause);
    }

    /**
     * An error without type: trace marks where it was made (its stack trace becomes the one of
     * asException()), cause is what went wrong.
     */
    public Err(Throwable trace, Throwable cause) {
        this(null, null, cause, null);
        mTrace = trace;
    }

    private Err(T type, String message, Throwable cause, Err<?> errCause) {
        mType = type;
        mMessage = message;
        // an exception that only carries an Err is unwrapped, so the chain stays one of errors
        if (cause instanceof ErrException && errCause == null) {
            mErrCause = ((ErrException) cause).getErr();
            mCause = null;
        } else {
            mCause = cause;
            mErrCause = errCause;
        }
    }

    public T getType() {
        return mType;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * The cause as a Throwable: the given exception, or the exception of the causing Err.
     */
    public Throwable getCause() {
        if (mErrCause != null) {
            return mErrCause.asException();
        }
        return mCause;
    }

    /**
     * The causing Err, if the cause is one.
     */
    public Optional<Err<?>> getCauseErr() {
        return Optional.some(mErrCause);
    }

    /**
     * true if this error or one of its causes has the given type.
     */
    public boolean is(Object type) {
        return Lang.traceContainsType(this, type);
    }

    /**
     * Logs the error with its cause chain.
     */
    public void print() {
        org.slf4j.LoggerFactory.getLogger(getClass()).warn("{}", this, asException());
    }

    public ErrException asException() {
        ErrException e = new ErrException(this, 0);
        if (mTrace != null) {
            e.setStackTrace(mTrace.getStackTrace());
        }
        return e;
    }

    /**
     * Throws this error as an exception.
     */
    public <X> X raise() throws ErrException {
        throw asException();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append('(').append(mType).append(')');
        if (mMessage != null) {
            sb.append(": ").append(mMessage);
        }
        if (mErrCause != null) {
            sb.append(" caused by ").append(mErrCause);
        } else if (mCause != null) {
            sb.append(" caused by ").append(mCause);
        }
        return sb.toString();
    }

    /**
     * The exception form of an Err. Its cause is the exception of the Err's own cause.
     */
    public static class ErrException extends Exception {
        private final Err<?> mErr;

        /**
         * @param skipFrames how many of the topmost stack frames to drop, so the trace starts at
         *                   the caller that matters
         */
        public ErrException(Err<?> err, int skipFrames) {
            super(err.toString(), err.getCause());
            mErr = err;
            if (skipFrames > 0) {
                StackTraceElement[] st = getStackTrace();
                if (skipFrames < st.length) {
                    StackTraceElement[] cut = new StackTraceElement[st.length - skipFrames];
                    System.arraycopy(st, skipFrames, cut, 0, cut.length);
                    setStackTrace(cut);
                }
            }
        }

        public ErrException(Err<?> err) {
            this(err, 0);
        }

        public Err<?> getErr() {
            return mErr;
        }
    }
}
