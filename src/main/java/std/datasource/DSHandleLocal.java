package std.datasource;

/**
 * A handle whose data lives on this device, so access is fast and needs no network.
 */
public interface DSHandleLocal extends DSHandle {
}
