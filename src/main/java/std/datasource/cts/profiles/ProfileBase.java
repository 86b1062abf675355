package std.datasource.cts.profiles;

import std.datasource.DataSource;
import std.datasource.cts.CompatibilityTestSuite;
import std.datasource.cts.Profile;

/**
 * Validates a data source by comparing its declared capabilities with the profile's.
 */
abstract class ProfileBase implements Profile {

    @Override
    public CompatibilityTestSuite.CTSReport validate(DataSource subject) {
        return CompatibilityTestSuite.check(this, subject);
    }
}
