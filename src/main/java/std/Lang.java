package std;

import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.concurrent.AsyncErr;

/**
 * Language helpers: matching over the cause chain of errors and exceptions, byte comparison,
 * checked narrowing, hashing and logging.
 */
public final class Lang {

    private static final Logger LOG = LoggerFactory.getLogger("std");

    private Lang() {
        throw new InternalError();
    }

    // ------------------------------------------------------------------------------------------
    // matching

    /**
     * One case of a match: applies to an element of a trace and maps it to R.
     */
    public interface Case<R> {
        /**
         * @return the mapped value if the element matches, none otherwise (a null result of the
         * case's function is carried in the holder)
         */
        Optional<RefObject<R>> tryApply(Object element);
    }

    /**
     * The case taken when no other matched; it receives the matched object itself.
     */
    public interface Unmatched<R> {
        R apply(Object errOrThrowable);
    }

    /**
     * Matches elements that are instances of the given class.
     */
    public static <R, T> Case<R> is(final Class<T> type, final Function<? extends R, ? super T> fn) {
        return element -> {
            if (type.isInstance(element)) {
                return Optional.some(new RefObject<R>(fn.apply(type.cast(element))));
            }
            return Optional.none();
        };
    }

    /**
     * Matches errors of the given class whose type equals the given one.
     */
    public static <R, T extends Err<?>> Case<R> is(final Class<T> type, final Object errType, final Function<? extends R, ? super T> fn) {
        return element -> {
            if (type.isInstance(element) && java.util.Objects.equals(((Err<?>) element).getType(), errType)) {
                return Optional.some(new RefObject<R>(fn.apply(type.cast(element))));
            }
            return Optional.none();
        };
    }

    /**
     * Matches interruptions: InterruptedException and its IO forms, and AsyncErr of type
     * Interrupted. The function receives the matched element.
     */
    public static <R> Case<R> isInterrupt(final Function<? extends R, Object> fn) {
        return element -> {
            if (isInterruptElement(element)) {
                return Optional.some(new RefObject<R>(fn.apply(element)));
            }
            return Optional.none();
        };
    }

    private static boolean isInterruptElement(Object element) {
        return element instanceof InterruptedException
                || element instanceof InterruptedIOException
                || element instanceof ClosedByInterruptException
                || (element instanceof AsyncErr && ((AsyncErr) element).getType() == AsyncErr.AsyncErrType.Interrupted);
    }

    /**
     * The function gets the object given to matchTrace, cast to its argument type.
     */
    @SuppressWarnings("unchecked")
    public static <R, A> Unmatched<R> unmatched(final Function<? extends R, A> fn) {
        return o -> fn.apply((A) o);
    }

    /**
     * Walks the trace of the given error or exception, outermost first, and applies the first
     * case that matches an element; the unmatched function gets the given object if none does.
     */
    @SafeVarargs
    public static <R> R matchTrace(Object errOrThrowable, Unmatched<R> unmatched, Case<? extends R>... cases) {
        for (Object element : trace(errOrThrowable)) {
            for (Case<? extends R> c : cases) {
                Optional<? extends RefObject<? extends R>> res = c.tryApply(element);
                if (res.isPresent()) {
                    return res.get().value;
                }
            }
        }
        return unmatched.apply(errOrThrowable);
    }

    /**
     * The elements of a trace: each Throwable and Err, following causes; an ErrException is
     * followed by the Err it carries.
     */
    public static List<Object> trace(Object errOrThrowable) {
        List<Object> res = new ArrayList<>();
        IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<>();
        Object cur = errOrThrowable;
        while (cur != null && seen.put(cur, Boolean.TRUE) == null) {
            res.add(cur);
            if (cur instanceof Err.ErrException) {
                cur = ((Err.ErrException) cur).getErr();
            } else if (cur instanceof Err) {
                Err<?> err = (Err<?>) cur;
                Optional<Err<?>> errCause = err.getCauseErr();
                cur = errCause.isPresent() ? errCause.get() : err.getCause();
            } else if (cur instanceof Throwable) {
                cur = ((Throwable) cur).getCause();
            } else {
                cur = null;
            }
        }
        return res;
    }

    /**
     * true if the trace holds an instance of any of the given classes.
     */
    public static boolean traceContains(Object errOrThrowable, Class<?>... types) {
        for (Object element : trace(errOrThrowable)) {
            for (Class<?> type : types) {
                if (type.isInstance(element)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * true if the trace holds an Err of the given type.
     */
    public static boolean traceContainsType(Object errOrThrowable, Object errType) {
        for (Object element : trace(errOrThrowable)) {
            if (element instanceof Err && java.util.Objects.equals(((Err<?>) element).getType(), errType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first element of the trace that is an instance of the given class, or null.
     */
    public static <T> T firstInTrace(Object errOrThrowable, Class<T> type) {
        for (Object element : trace(errOrThrowable)) {
            if (type.isInstance(element)) {
                return type.cast(element);
            }
        }
        return null;
    }

    /**
     * A case without result, for match().
     */
    public interface VoidCase {
        boolean tryApply(Object value);
    }

    public static <T> VoidCase is_(final Class<T> type, final Procedure<? super T> fn) {
        return value -> {
            if (type.isInstance(value)) {
                fn.apply(type.cast(value));
                return true;
            }
            return false;
        };
    }

    public static Procedure<Object> unmatched_(Procedure<Object> fn) {
        return fn;
    }

    /**
     * Applies the first case that takes the value by its class, or the unmatched procedure.
     */
    public static void match(Object value, Procedure<Object> unmatched, VoidCase... cases) {
        for (VoidCase c : cases) {
            if (c.tryApply(value)) {
                return;
            }
        }
        unmatched.apply(value);
    }

    // ------------------------------------------------------------------------------------------
    // numbers and bytes

    /**
     * Narrows a long to an int; a Panic if it does not fit.
     */
    public static int castInt(long value) {
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new Panic("value does not fit into an int: " + value);
        }
        return (int) value;
    }

    public static int compare(long a, long b) {
        return Long.compare(a, b);
    }

    /**
     * Compares byte by byte, unsigned; a shorter prefix sorts first.
     */
    public static int memcmp(byte[] a, byte[] b) {
        int len = Math.min(a.length, b.length);
        int res = memcmp(a, b, len);
        return res != 0 ? res : Integer.compare(a.length, b.length);
    }

    /**
     * Compares the first len bytes, unsigned.
     */
    public static int memcmp(byte[] a, byte[] b, int len) {
        for (int i = 0; i < len; i++) {
            int d = (a[i] & 0xFF) - (b[i] & 0xFF);
            if (d != 0) {
                return d < 0 ? -1 : 1;
            }
        }
        return 0;
    }

    public static int memcmp(ByteArray a, ByteArray b) {
        long len = Math.min(a.size(), b.size());
        for (long i = 0; i < len; i++) {
            int d = (a.get(i) & 0xFF) - (b.get(i) & 0xFF);
            if (d != 0) {
                return d < 0 ? -1 : 1;
            }
        }
        return Long.compare(a.size(), b.size());
    }

    /**
     * A calculator for the named MessageDigest algorithm (e.g. "SHA-1").
     */
    public static HashCalculator getHashCalculator(String digestAlgorithm) {
        return new HashCalculator(digestAlgorithm);
    }

    public static HashCalculator getHashCalculator(HashCalculator.Algorithm algorithm) {
        return new HashCalculator(algorithm.getDigestName());
    }

    // ------------------------------------------------------------------------------------------
    // life cycle and logging

    /**
     * Destroys the object if it is Destroyable; null is ignored.
     */
    public static void destroy(Object o) {
        if (o instanceof Destroyable) {
            ((Destroyable) o).destroy();
        }
    }

    /**
     * Logs a message with {} placeholders.
     */
    public static void println(String format, Object... args) {
        LOG.info(format, args);
    }

    public static void print(String message, Throwable t) {
        LOG.info(message, t);
    }
}
