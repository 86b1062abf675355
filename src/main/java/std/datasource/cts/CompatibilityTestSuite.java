package std.datasource.cts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Checks data sources against profiles: a data source fulfills a profile if it declares every
 * capability that the profile guarantees.
 */
public final class CompatibilityTestSuite {

    private CompatibilityTestSuite() {
        throw new InternalError();
    }

    /**
     * The outcome of checking one data source against one profile.
     */
    public static final class CTSReport {
        private final Profile mProfile;
        private final List<Capabilities.Cap<?>> mMissing;
        private final DSErr mErr;

        CTSReport(Profile profile, List<Capabilities.Cap<?>> missing, DSErr err) {
            mProfile = profile;
            mMissing = Collections.unmodifiableList(new ArrayList<>(missing));
            mErr = err;
        }

        public Profile getProfile() {
            return mProfile;
        }

        /**
         * The guaranteed capabilities of the profile that the data source lacks.
         */
        public List<Capabilities.Cap<?>> getMissing() {
            return mMissing;
        }

        /**
         * Why the data source's capabilities could not be read, if so.
         */
        public std.Optional<DSErr> getErr() {
            return std.Optional.some(mErr);
        }

        public boolean isFulfilled() {
            return mErr == null && mMissing.isEmpty();
        }

        @Override
        public String toString() {
            return "CTSReport{" + mProfile.getClass().getSimpleName() + (isFulfilled() ? " fulfilled" : " missing=" + mMissing + ", err=" + mErr) + '}';
        }
    }

    /**
     * The capabilities that the data source declares through its DSQuery abstraction.
     */
    public static Result<Capabilities, DSErr> getCapabilities(DataSource subject) {
        return subject.execute(DataSource.IsolationLevel.None, t -> t.getAbstraction(DSQuery.class).ifOk(DSQuery::getCapabilities));
    }

    public static CTSReport check(Profile profile, DataSource subject) {
        Result<Capabilities, DSErr> caps = getCapabilities(subject);
        if (caps.hasErr()) {
            return new CTSReport(profile, Collections.<Capabilities.Cap<?>>emptyList(), caps.getErr());
        }
        return new CTSReport(profile, caps.get().missing(profile.getCapabilities()), null);
    }

    /**
     * The given profiles that the data source fulfills, in their order.
     */
    public static List<Profile> filterFulfilled(List<Profile> profiles, DataSource subject) {
        List<Profile> res = new ArrayList<>();
        for (Profile p : profiles) {
            if (p.validate(subject).isFulfilled()) {
                res.add(p);
            }
        }
        return res;
    }
}
