package std.datasource;

/**
 * A handle that resolves entries by their id, whatever data source they belong to.
 */
public interface AccessId extends DSHandle {
}
