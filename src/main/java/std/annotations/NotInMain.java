package std.annotations;

/**
 * no checks performed for now, marks operations which are expected not to run in the ui thread.
 */
public @interface NotInMain {
}
