package std.datasource.abstractions.dao;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import std.Optional;

/**
 * An immutable sequence of name segments, independent of any data source. The root has no
 * segments. The text form joins the segments with '/' and a leading '/'.
 */
public final class Path implements Comparable<Path> {

    private static final Path ROOT = new Path(new String[0]);

    private final String[] mSegments;

    private Path(String[] segments) {
        mSegments = segments;
    }

    /**
     * Empty segments are dropped.
     */
    public static Path create(String... segments) {
        List<String> res = new ArrayList<>(segments.length);
        for (String s : segments) {
            if (s != null && !s.isEmpty()) {
                res.add(s);
            }
        }
        return res.isEmpty() ? ROOT : new Path(res.toArray(new String[0]));
    }

    public static Path create(List<String> segments) {
        return create(segments.toArray(new String[0]));
    }

    public static Path getRoot() {
        return ROOT;
    }

    public static Path createChild(Path parent, String... names) {
        String[] res = Arrays.copyOf(parent.mSegments, parent.mSegments.length + names.length);
        System.arraycopy(names, 0, res, parent.mSegments.length, names.length);
        return create(res);
    }

    /**
     * Parses the text form; '\\' counts as separator too. Segments "." and ".." are refused.
     */
    public static Optional<Path> parse(String path) {
        if (path == null) {
            return Optional.none();
        }
        Path p = create(path.replace('\\', '/').split("/"));
        for (String s : p.mSegments) {
            if (s.equals(".") || s.equals("..")) {
                return Optional.none();
            }
        }
        return Optional.some(p);
    }

    /**
     * The segments of the file's absolute path.
     */
    public static Path fromFile(File file) {
        return create(file.getAbsolutePath().replace(File.separatorChar, '/').split("/"));
    }

    public int getSegmentCount() {
        return mSegments.length;
    }

    public String getSegment(int idx) {
        return mSegments[idx];
    }

    public List<String> getSegments() {
        return java.util.Collections.unmodifiableList(Arrays.asList(mSegments));
    }

    /**
     * The last segment, or "" for the root.
     */
    public String getLastSegment() {
        return mSegments.length == 0 ? "" : mSegments[mSegments.length - 1];
    }

    public String getName() {
        return getLastSegment();
    }

    public boolean isRoot() {
        return mSegments.length == 0;
    }

    /**
     * The parent path; none for the root.
     */
    public Optional<Path> getParent() {
        if (mSegments.length == 0) {
            return Optional.none();
        }
        return Optional.some(new Path(Arrays.copyOf(mSegments, mSegments.length - 1)));
    }

    public Path child(String... names) {
        return createChild(this, names);
    }

    /**
     * This path followed by the segments of the other.
     */
    public Path concate(Path other) {
        return createChild(this, other.mSegments);
    }

    /**
     * true if the other path is this path or one of its ancestors.
     */
    public boolean startsWith(Path other) {
        if (other.mSegments.length > mSegments.length) {
            return false;
        }
        for (int i = 0; i < other.mSegments.length; i++) {
            if (!mSegments[i].equals(other.mSegments[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * The segments joined by the separator, with a leading separator ("" for the root is the
     * separator alone).
     */
    public String join(String separator) {
        StringBuilder sb = new StringBuilder();
        for (String s : mSegments) {
            sb.append(separator).append(s);
        }
        return sb.length() == 0 ? separator : sb.toString();
    }

    public Id toId(String dataSourceId) {
        return Id.create(dataSourceId, this);
    }

    public File toFile() {
        return new File(join(File.separator));
    }

    @Override
    public int compareTo(Path o) {
        int n = Math.min(mSegments.length, o.mSegments.length);
        for (int i = 0; i < n; i++) {
            int c = mSegments[i].compareTo(o.mSegments[i]);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(mSegments.length, o.mSegments.length);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Path && Arrays.equals(mSegments, ((Path) o).mSegments);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mSegments);
    }

    @Override
    public String toString() {
        return join("/");
    }
}
