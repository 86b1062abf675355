package std.annotations;

/**
 * no checks performed for now, marks operations which are expected to run in the real ui thread (e.g. on android,
 * instead of running on another executor which is backed by the ui thread).
 */

public @interface InMain {
}
