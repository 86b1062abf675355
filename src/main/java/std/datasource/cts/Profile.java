package std.datasource.cts;

import std.datasource.DataSource;

/**
 * The implementation of {@code DataSource} interface must fulfill a set of {@link Profile}.
 * <p>
 * Such profile determines interfaces implemented by the data source.
 */
public interface Profile {

    /**
     * Define capabilities for this profile bundle.
     * <p>
     * Not sure which, parts of, or how, the profile must be fulfilled? Check the {@link Capabilities} returned by this method.
     *
     * @return Capabilities
     */
    Capabilities getCapabilities();

    /**
     * Validate implementation against this defined profile via verification capabilities.
     * <p>
     * Further check {@link CompatibilityTestSuite.CTSReport} for validation reports.
     *
     * @param subject to test against profile bundle
     * @return result of profile check
     */
    CompatibilityTestSuite.CTSReport validate(DataSource subject);
}
