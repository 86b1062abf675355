/*
 * Library switches; each reads the Features registry, so is off until Features.setActive turns it
 * on.
 */
package std;

/**
 * Features of the std library itself.
 */
public enum FeaturesLang implements Features.Feature {
    Debug,
    SyncAnnotations,
    LogPrintCallOrigin,
    AssertResultErrConsumption,
    DisableThreadLocalLeakProtection;

    @Override
    public boolean isActive() {
        return Features.isActive(this);
    }
}
