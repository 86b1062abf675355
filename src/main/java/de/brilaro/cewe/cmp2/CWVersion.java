package de.brilaro.cewe.cmp2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The numeric version of the client, major.minor.patch, as the service expects it in the
 * clientVersion header. Parsed from the app's version name, whose build suffix is dropped:
 * "4.2.6-20190321-c7ec1-phone" gives "4.2.6", "5.1" gives "5.1.0".
 */
public final class CWVersion {
    private static final Pattern VERSION = Pattern.compile("^\\s*(\\d+)\\.(\\d+)(?:\\.(\\d+))?(?:[-+ ].*)?$");

    private final int major;
    private final int minor;
    private final int patch;

    private CWVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * @throws IllegalArgumentException if the text does not start with a version of at least major.minor
     */
    public static CWVersion parse(String text) throws IllegalArgumentException {
        Matcher m = VERSION.matcher(text == null ? "" : text);
        if (!m.matches()) {
            throw new IllegalArgumentException("not a version: " + text);
        }
        try {
            return new CWVersion(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("version out of range: " + text, e);
        }
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
