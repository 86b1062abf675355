/*
 * Identifies an entry by a data source id plus a Path, and converts it to and from text. toString
 * URL-encodes the data source id and each segment, so a ':' or '/' inside them cannot split the
 * text, and parse splits at the first ":/" and decodes each piece. Equality, hashing and ordering
 * use both parts. Parent and ancestry queries delegate to Path and keep the same data source.
 */
package std.datasource.abstractions.dao;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import std.Optional;

/**
 * Identifies an entry: the id of its data source and a path within it. The text form is
 * "dataSourceId:/seg/seg" with each part URL-encoded; parse() reads it back.
 */
public final class Id implements Comparable<Id> {

    private final String mDataSourceId;
    private final Path mPath;

    private Id(String dataSourceId, Path path) {
        // Only the data source id is checked for null here; the path is stored as given.
        if (dataSourceId == null) {
            throw new NullPointerException("data source id");
        }
        mDataSourceId = dataSourceId;
        mPath = path;
    }

    public static Id create(String dataSourceId, String... segments) {
        return new Id(dataSourceId, Path.create(segments));
    }

    public static Id create(String dataSourceId, Path path) {
        return new Id(dataSourceId, path);
    }

    /**
     * The id of the data source's root.
     */
    public static Id createEmpty(String dataSourceId) {
        return new Id(dataSourceId, Path.getRoot());
    }

    public static Id createChild(Id parent, String... names) {
        return new Id(parent.mDataSourceId, Path.createChild(parent.mPath, names));
    }

    public static Optional<Id> parse(String text) {
        if (text == null) {
            return Optional.none();
        }
        int idx = text.indexOf(":/");
        if (idx < 0) {
            return Optional.none();
        }
        // For "ds:/a/b" idx is 2 and the rest "a/b" gives segments a and b; for the root text
        // "ds:/" the rest is empty, its single empty segment is dropped by Path.create and the
        // root results.
        String[] segs = text.substring(idx + 2).split("/");
        for (int i = 0; i < segs.length; i++) {
            segs[i] = decode(segs[i]);
        }
        // The part before ":/" is decoded too, so an encoded id such as "my%3Ads" reads back as
        // "my:ds".
        return Optional.some(new Id(decode(text.substring(0, idx)), Path.create(segs)));
    }

    public String getDataSourceId() {
        return mDataSourceId;
    }

    public Path toPath() {
        return mPath;
    }

    public int getSegmentCount() {
        return mPath.getSegmentCount();
    }

    public String getSegment(int idx) {
        return mPath.getSegment(idx);
    }

    public String getLastSegment() {
        return mPath.getLastSegment();
    }

    public boolean isEmpty() {
        return mPath.isRoot();
    }

    public Optional<Id> getParent() {
        Optional<Path> p = mPath.getParent();
        return p.isPresent() ? Optional.some(new Id(mDataSourceId, p.get())) : Optional.<Id>none();
    }

    /**
     * The id one level up in the path, as getParent().
     */
    public Optional<Id> getStructuralParent() {
        return getParent();
    }

    /**
     * true if the other id has the same data source and its path is an ancestor of (or equal to)
     * this one's.
     */
    public boolean startsWith(Id other) {
        return mDataSourceId.equals(other.mDataSourceId) && mPath.startsWith(other.mPath);
    }

    public String toJson() {
        return toString();
    }

    @Override
    public int compareTo(Id o) {
        int c = mDataSourceId.compareTo(o.mDataSourceId);
        // The data source id decides first, so all entries of one source sort together; within it
        // Path orders a parent before its children.
        return c != 0 ? c : mPath.compareTo(o.mPath);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Id)) {
            return false;
        }
        Id id = (Id) o;
        return mDataSourceId.equals(id.mDataSourceId) && mPath.equals(id.mPath);
    }

    @Override
    public int hashCode() {
        return mDataSourceId.hashCode() * 31 + mPath.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(encode(mDataSourceId)).append(':');
        // Without this the root would print as "ds:" with no "/", which parse refuses because it
        // needs ":/".
        if (mPath.isRoot()) {
            sb.append('/');
        }
        for (int i = 0; i < mPath.getSegmentCount(); i++) {
            sb.append('/').append(encode(mPath.getSegment(i)));
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch only exists to satisfy the
            // checked exception.
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
