package std;

import org.slf4j.LoggerFactory;

/**
 * Either a value (ok) or an error. The functional helpers pass an error on unchanged and apply
 * their function only to a value.
 */
public final class Result<V, E> {

    private final V mValue;
    private final E mErr;
    private final boolean mOk;

    private Result(V value, E err, boolean ok) {
        mValue = value;
        mErr = err;
        mOk = ok;
    }

    public static <V, E> Result<V, E> ok(V value) {
        return new Result<>(value, null, true);
    }

    public static <V, E> Result<V, E> err(E err) {
        if (err == null) {
            throw new Panic("an error result needs an error");
        }
        return new Result<>(null, err, false);
    }

    /**
     * A success that holds None.NIL; callers that declare another value type get NIL in it too.
     */
    @SuppressWarnings("unchecked")
    public static <V, E> Result<V, E> none() {
        return new Result<>((V) None.NIL, null, true);
    }

    /**
     * A success without a value; get() returns null.
     */
    public static <V, E> Result<V, E> noValue() {
        return new Result<>(null, null, true);
    }

    /**
     * Passes the error of another result on under this result's value type. The given result
     * must hold an error.
     */
    @SuppressWarnings("unchecked")
    public static <V, E> Result<V, E> castErr(Result<?, ? extends E> other) {
        if (other.mOk) {
            throw new Panic("castErr of a result without error");
        }
        return new Result<>(null, other.mErr, false);
    }

    public boolean isOk() {
        return mOk;
    }

    public boolean hasErr() {
        return !mOk;
    }

    public boolean isErr() {
        return !mOk;
    }

    /**
     * true if this holds an Err of the given type.
     */
    public boolean isErr(Object errType) {
        return !mOk && mErr instanceof Err && java.util.Objects.equals(((Err<?>) mErr).getType(), errType);
    }

    /**
     * The value; a Panic if this is an error.
     */
    public V get() {
        if (!mOk) {
            throw new Panic("get() on an error result: " + mErr, asThrowable(mErr));
        }
        return mValue;
    }

    /**
     * The value, or the given default if this is an error.
     */
    public V get(V defaultValue) {
        return mOk ? mValue : defaultValue;
    }

    public V getOrDefault(Supplier<? extends V> defaultValue) {
        return mOk ? mValue : defaultValue.get();
    }

    public V getOrNull() {
        return mOk ? mValue : null;
    }

    /**
     * The value, or throws the exception that the function makes of the error.
     */
    public <X extends Throwable> V getOrThrow(Function<? extends X, ? super E> toException) throws X {
        if (!mOk) {
            throw toException.apply(mErr);
        }
        return mValue;
    }

    /**
     * Returns this result; a Panic carrying the error if it holds one.
     */
    public Result<V, E> assertOk() {
        if (!mOk) {
            throw new Panic("result holds an error: " + mErr, asThrowable(mErr));
        }
        return this;
    }

    /**
     * The error; a Panic if there is none.
     */
    public E getErr() {
        if (mOk) {
            throw new Panic("getErr() on a result without error");
        }
        return mErr;
    }

    /**
     * Applies the function to the value and returns its result; an error is passed on.
     */
    @SuppressWarnings("unchecked")
    public <R> Result<R, E> ifOk(Function<? extends Result<R, E>, ? super V> fn) {
        if (!mOk) {
            return (Result<R, E>) this;
        }
        return fn.apply(mValue);
    }

    public <R> Result<R, E> flatMap(Function<? extends Result<R, E>, ? super V> fn) {
        return ifOk(fn);
    }

    /**
     * Calls the procedure with the value, if ok; returns this.
     */
    public Result<V, E> onOk(Procedure<? super V> fn) {
        if (mOk) {
            fn.apply(mValue);
        }
        return this;
    }

    /**
     * The value, or throws the exception that the function makes of the error's throwable form
     * (an Err's asException(), a Throwable as it is).
     */
    public <X extends Throwable> V getOrThrowCause(Function<? extends X, ? super Throwable> toException) throws X {
        if (!mOk) {
            Throwable cause = asThrowable(mErr);
            throw toException.apply(cause != null ? cause : new Exception(String.valueOf(mErr)));
        }
        return mValue;
    }

    /**
     * Applies the function to the error and returns its result; a value is kept.
     */
    public Result<V, E> ifErr(Function<? extends Result<V, E>, ? super E> fn) {
        if (mOk) {
            return this;
        }
        return fn.apply(mErr);
    }

    @SuppressWarnings("unchecked")
    public <R> Result<R, E> map(Function<? extends R, ? super V> fn) {
        if (!mOk) {
            return (Result<R, E>) this;
        }
        return ok(fn.apply(mValue));
    }

    @SuppressWarnings("unchecked")
    public <E2> Result<V, E2> mapErr(Function<? extends E2, ? super E> fn) {
        if (mOk) {
            return (Result<V, E2>) this;
        }
        return err(fn.apply(mErr));
    }

    /**
     * Applies the function to this result.
     */
    public <R> R let(Function<R, ? super Result<V, E>> fn) {
        return fn.apply(this);
    }

    /**
     * Turns a value for which the predicate holds into the given error.
     */
    public Result<V, E> failIf(Function<Boolean, ? super V> predicate, E err) {
        if (mOk && predicate.apply(mValue)) {
            return err(err);
        }
        return this;
    }

    /**
     * Same as ifOk.
     */
    public <R> Result<R, E> match(Function<? extends Result<R, E>, ? super V> fn) {
        return ifOk(fn);
    }

    /**
     * Like failIf(predicate, err), with the error made only when needed.
     */
    public Result<V, E> failIf(Function<Boolean, ? super V> predicate, Supplier<? extends E> err) {
        if (mOk && predicate.apply(mValue)) {
            return err(err.get());
        }
        return this;
    }

    /**
     * Same as matchR: calls one of the two functions, depending on the state.
     */
    public <R> R match(Function<? extends R, ? super V> onOk, Function<? extends R, ? super E> onErr) {
        return matchR(onOk, onErr);
    }

    /**
     * Calls one of the two functions, depending on the state.
     */
    public <R> R matchR(Function<? extends R, ? super V> onOk, Function<? extends R, ? super E> onErr) {
        return mOk ? onOk.apply(mValue) : onErr.apply(mErr);
    }

    /**
     * Logs the error, if any, and returns this result.
     */
    public Result<V, E> logErr() {
        if (!mOk) {
            LoggerFactory.getLogger(Result.class).warn("{}", mErr, asThrowable(mErr));
        }
        return this;
    }

    private static Throwable asThrowable(Object err) {
        if (err instanceof Err) {
            return ((Err<?>) err).asException();
        }
        if (err instanceof Throwable) {
            return (Throwable) err;
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Result)) {
            return false;
        }
        Result<?, ?> r = (Result<?, ?>) o;
        return mOk == r.mOk && java.util.Objects.equals(mValue, r.mValue) && java.util.Objects.equals(mErr, r.mErr);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(mOk, mValue, mErr);
    }

    @Override
    public String toString() {
        return mOk ? "Ok(" + mValue + ")" : "Err(" + mErr + ")";
    }
}
