package std.datasource.cts.profiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.datasource.cts.Profile;

/**
 * List of predefined {@link Profile}s.
 */
public class CTSProfiles {

    /**
     * Kept as fields so the accessors below return the same instances that appear in the list.
     */
    private static final ProfileRead sRead = new ProfileRead();
    private static final ProfileReadPathId sReadPathId = new ProfileReadPathId();
    private static final ProfileCRUDPathId sCrudPathId = new ProfileCRUDPathId();
    private static final ProfileAlbum sAlbum = new ProfileAlbum();

    private CTSProfiles() {

        // Throws even when reached through reflection, so this class is never instantiated.
        throw new InternalError();
    }

    private static final List<Profile> sProfiles;

    static {

        List<Profile> profiles = new ArrayList<>();
        profiles.add(sRead);
        // Created inline, so these profiles are reachable only through getProfiles().
        profiles.add(new ProfileReadPath());
        profiles.add(sReadPathId);
        profiles.add(new ProfileCRUDPath());
        profiles.add(sCrudPathId);
        // sAlbum is not added, so getProfiles() leaves it out; only profileAlbum() returns it.
        profiles.add(new ProfileCRUDPathTransactionSerializable());

        // Wrapped with java.util.Collections so callers cannot change the shared list.
        sProfiles = Collections.unmodifiableList(profiles);
    }

    /**
     * List of predefined profiles
     *
     * @return predefined profiles
     */
    public static List<Profile> getProfiles() {

        return sProfiles;
    }

    /**
     * Profile declared for "Read" test cases
     */
    public static Profile profileRead() {

        return sRead;
    }

    /**
     * Profile declared for "Read" test cases, including path and id queries
     */
    public static Profile profileReadPathId() {

        return sReadPathId;
    }

    /**
     * Profile declared for "C/R/U/D" test cases, including path and id queries
     */
    public static Profile profileCRUDPathId() {

        return sCrudPathId;
    }

    /**
     * Profile declared for "Album" test cases
     */
    public static Profile profileAlbum() {

        return sAlbum;
    }

}
