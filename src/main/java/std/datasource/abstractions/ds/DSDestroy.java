package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * The DataSource may implement this to take cleanup or destruction actions, if it is not used anymore.
 */
public interface DSDestroy {
    /**
     * Called once the data source is no longer used.
     */
    Result<None, DSErr> destroy();
}
