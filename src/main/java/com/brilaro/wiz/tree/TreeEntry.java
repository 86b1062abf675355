/*
 * Holds one named tree entry: its kind, the hash of the object it points to, and optional
 * attribute and fork hashes, and converts it to and from a compact binary form. write emits a
 * two-byte name length, the name bytes, one byte packing the entry type and a content encoding,
 * then one to three hashes. read reverses this, taking each hash as a fixed number of bytes given
 * by the configured hash algorithm. The content encoding records which optional hashes follow, so
 * absent ones cost no bytes. Placeholder entries carry only a name for lookups and are refused by
 * write.
 */
package com.brilaro.wiz.tree;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Name;
import com.brilaro.wiz.Options;

import io.Streams;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.annotation.Nullable;

import std.Nibble;
import std.Panic;

public final class TreeEntry {

    private final Hash mAttributes;
    private final Name mName;
    private final TreeEntryType mType;
    private final Hash mObject;
    private final Hash mForks;

    //used for dummy objects
    private final boolean mPlaceholder;

    TreeEntry(Name name, TreeEntryType type, Hash object, Hash attributes, Hash forks, boolean placeholder) {
        mAttributes = attributes;
        mName = name;
        mType = type;
        mObject = object;
        mForks = forks;

        // Set only by createDummy; equals and hashCode ignore it.
        mPlaceholder = placeholder;

    }



    public static TreeEntry createBlob(Name name, Hash bitstream, @Nullable Hash attributes, @Nullable Hash forks) {
        return new TreeEntry(name, TreeEntryType.Blob, bitstream, attributes, forks, false);
    }


    public static TreeEntry createTree(Name name, Hash children, @Nullable Hash attributes, @Nullable Hash forks) {
        return new TreeEntry(name, TreeEntryType.Tree, children, attributes, forks, false);
    }


    @Override
    public String toString() {
        return mType + "->" + mName;

    }

    public Hash getObject() {
        return mObject;
    }

    @Nullable
    public Hash getAttributes() {
        return mAttributes;
    }

    @Nullable
    public Hash getForks() {
        return mForks;
    }

    public Name getName() {
        return mName;
    }

    public TreeEntryType getType() {
        return mType;
    }


    /*

    Tree write pattern:
    |size-of-name (2byte)| name (~size) | content-encoding-type (4bit-left) | type (4bit-right) | hash (~size) | hash (optional, ~size) | hash (optional, ~size) |

     */
    void write(DataOutput out) throws IOException {
        if (mPlaceholder) {
            throw new Panic("cannot write a placeholder");
        }

        // 0xFFFF is the largest length the two-byte prefix can hold.
        if (mName.size() > 0xFFFF) {
            throw new Panic("only supporting names with max 64k bytes");
        }

        // A 40000-byte name goes out through a signed short, yet read gets 40000 back because
        // readChar is unsigned.
        out.writeShort((short) mName.size());
        Streams.writeBytes(out, mName);

        ContentEncoding encoding = getEncoding();

        // Type and encoding share one byte as two nibbles, which caps each at 16 values; read
        // takes the type from the low nibble and the encoding from the high one.
        out.write(Nibble.createByte(mType.ordinal(), encoding.ordinal()));
        // The hash order here (object, then attributes, then forks) must match the cases in read,
        // since nothing in the stream marks where one hash ends.
        switch (encoding) {
            case OBJ:
                Streams.writeBytes(out, mObject);
                break;
            case OBJ_ATTR:
                Streams.writeBytes(out, mObject);
                Streams.writeBytes(out, mAttributes);
                break;
            case OBJ_FORK:
                Streams.writeBytes(out, mObject);
                Streams.writeBytes(out, mForks);
                break;
            case OBJ_ATTR_FORK:
                Streams.writeBytes(out, mObject);
                Streams.writeBytes(out, mAttributes);
                Streams.writeBytes(out, mForks);
                break;
            default:
                throw new Panic();
        }


    }


    /**
     * A dummy has only a name, so it can act as a search key where entries are compared by name
     * alone; its null type and object keep it from being encoded.
     */
    static TreeEntry createDummy(Name name) {
        return new TreeEntry(name, null, null, null, null, true);
    }

    static TreeEntry read(Options options, DataInput in) throws IOException {
        // readChar yields an unsigned 16-bit length, matching the short written by write.
        char nameLength = in.readChar();
        Name name = new Name(read(in, nameLength), options.isCacheText());
        byte contentEncodingAndEntryType = in.readByte();

        TreeEntryType treeEntryType = TreeEntryType.fromId(Nibble.low(contentEncodingAndEntryType));
        // A high nibble above 3 has no matching encoding and makes this array index throw.
        ContentEncoding contentEncoding = ContentEncoding.VALUES[Nibble.high(contentEncodingAndEntryType)];

        Hash object = null;
        Hash attributes = null;
        Hash forks = null;
        // Hashes carry no length prefix, so every hash in the stream is read at this one size.
        int hashSize = options.getHashAlgorithm().getSize();

        switch (contentEncoding) {
            case OBJ:
                object = new Hash(read(in, hashSize));

                break;
            case OBJ_ATTR:
                object = new Hash(read(in, hashSize));
                attributes = new Hash(read(in, hashSize));
                break;
            case OBJ_FORK:
                object = new Hash(read(in, hashSize));
                forks = new Hash(read(in, hashSize));
                break;
            case OBJ_ATTR_FORK:
                object = new Hash(read(in, hashSize));
                attributes = new Hash(read(in, hashSize));
                forks = new Hash(read(in, hashSize));
                break;
            default:
                throw new Panic();
        }

        return new TreeEntry(name, treeEntryType, object, attributes, forks, false);
    }

    /**
     * readFully throws EOFException if the stream ends before size bytes arrive.
     */
    private static byte[] read(DataInput in, int size) throws IOException {
        byte[] b = new byte[size];
        in.readFully(b);
        return b;
    }

    ContentEncoding getEncoding() {
        return ContentEncoding.fromEntry(this);
    }

    /**
     * Compares name, type and all three hashes, treating two absent optional hashes as equal; the
     * placeholder flag plays no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TreeEntry treeEntry = (TreeEntry) o;

        if (!mName.equals(treeEntry.mName)) return false;
        if (mType != treeEntry.mType) return false;
        if (!mObject.equals(treeEntry.mObject)) return false;
        if (mAttributes != null ? !mAttributes.equals(treeEntry.mAttributes) : treeEntry.mAttributes != null)
            return false;
        return mForks != null ? mForks.equals(treeEntry.mForks) : treeEntry.mForks == null;

    }

    /**
     * Mixes the same fields as equals with the factor 31, using 0 for an absent optional hash.
     */
    @Override
    public int hashCode() {
        int result = mName.hashCode();
        result = 31 * result + mType.hashCode();
        result = 31 * result + mObject.hashCode();
        result = 31 * result + (mAttributes != null ? mAttributes.hashCode() : 0);
        result = 31 * result + (mForks != null ? mForks.hashCode() : 0);
        return result;
    }

    private enum ContentEncoding {
        OBJ, OBJ_ATTR, OBJ_FORK, OBJ_ATTR_FORK;

        private static ContentEncoding[] VALUES = ContentEncoding.values();

        /**
         * Chooses the encoding from which optional hashes are present; for example, null
         * attributes with forks set gives OBJ_FORK. An entry without an object hash has no
         * encoding and panics.
         */
        static ContentEncoding fromEntry(TreeEntry entry) {
            if (entry.mObject == null) {
                throw new Panic();
            }
            if (entry.mAttributes == null && entry.mForks == null) {
                return ContentEncoding.OBJ;
            }

            if (entry.mAttributes != null && entry.mForks == null) {
                return ContentEncoding.OBJ_ATTR;
            }

            // Forks must be set here, since both earlier branches covered a null forks hash.
            if (entry.mAttributes == null) {
                return ContentEncoding.OBJ_FORK;
            }

            return ContentEncoding.OBJ_ATTR_FORK;
        }
    }
}
