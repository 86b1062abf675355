package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * Authentication of a DataSource with username and password.
 */
public interface DSAuthenticationSimple {

    /**
     * Updates the username and password credentials of this data source.
     */
    Result<None, DSErr> updateAuthentication(String username, String password, boolean validate);

}
