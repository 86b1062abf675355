package std.datasource.abstractions.ds;

/**
 * Marks a data source whose entries live on a remote service.
 */
public interface DSRemote {
}
