/*
 * Declares a lookup that may return a DataSource for a scheme.
 */
package std.datasource.abstractions.ds;

import std.Optional;
import std.datasource.DataSource;

public interface DSDelegatedDataSource {

    Optional<DataSource> getDataSource(String scheme);


}
