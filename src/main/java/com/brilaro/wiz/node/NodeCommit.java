/*
 * Stores a commit as a node's hashed payload: NodeCommit hands onRead and onWrite to Commit.
 * Commit serializes a version byte, a 7-byte time, the tree hash, parent hashes and the message,
 * plus, from version 2 on, an optional relational tree hash. Because the commit is the whole
 * payload, each of these fields feeds the node hash. CommitMessage separately packs a name, email
 * and description into a JSON string and parses it back.
 */
package com.brilaro.wiz.node;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Options;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;

import io.Streams;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Commits represents a distinct versioned snapshot.
 *
 */
public class NodeCommit extends AbsNode {


    private Commit commit;

    /**
     * Must be called before write, since onWrite dereferences commit.
     */
    void initCommit(Commit commit) {
        this.commit = commit;
    }

    @Override
    protected void onRead(DataInput vin, int size) throws IOException {
        // size goes unused: Commit.read consumes exactly what write produced, using options only
        // for the hash length.
        commit = Commit.read(getOptions(), vin);

    }

    @Override
    protected void onWrite(DataOutput out) throws IOException {
        commit.write(out);
    }

    public Commit getCommit() {
        return commit;
    }


    /**
     * Defines the purpose of the tree.
     */
    public enum TreeKind {
        /**
         * the default hierarchical file system.
         */
        HIERARCHICAL,
        /**
         * a list of entries, each with multiple cells.
         */
        RELATIONAL
    }

    public static class CommitMessage {
        private String name;
        private String email;
        private String description;

        public CommitMessage(String name, String email, String description) {
            this.name = name;
            this.email = email;
            this.description = description;
        }

        private CommitMessage() {
        }

        /**
         * Missing keys become empty strings rather than null.
         */
        public void read(JSONObject obj) {
            name = obj.optString("n", "");
            email = obj.optString("e", "");
            description = obj.optString("d", "");

        }

        public static CommitMessage parse(String str) {
            CommitMessage m = new CommitMessage();
            m.parseInternal(str);
            return m;
        }

        /**
         * Input that is not a JSON object is kept whole as the description with empty name and
         * email, so plain-text messages survive parse.
         */
        private void parseInternal(String str) {
            try {
                JSONObject obj = new JSONObject(str);
                read(obj);
            } catch (JSONException ex) {
                description = str;
                name = "";
                email = "";
            }
        }

        /**
         * Uses the short keys n, e and d that read expects, so toString output parses back through
         * read.
         */
        public void write(JSONObject obj) {
            obj.put("n", name);
            obj.put("e", email);
            obj.put("d", description);
        }

        public String getDescription() {
            return description;
        }

        public String getEmail() {
            return email;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            JSONObject obj = new JSONObject();
            write(obj);
            return obj.toString();
        }
    }

    /**
     * Defines a distinct commit and is immutable.
     */
    public static final class Commit {
        /**
         * These byte values are the on-wire version codes from which read selects the trailing
         * layout.
         */
        private final static byte VERSION_1 = 0; // without relational tree
        private final static byte VERSION_2 = 1; // with optional relational tree
        private final static byte LATEST = VERSION_2;
        private final byte version;
        /**
         * the commit time, stored in 7 bytes.
         */
        private final long time;
        /**
         * is the root of the commit (hierarchical) tree
         */
        private final Hash tree;
        /**
         * is the optional hash of the root of the tree which contains the relational tables reference.
         */
        @Nullable
        private final Hash relationalTree;
        /**
         * If no parents, its an initial version, if multiple, there was a merge
         */
        private final Hash[] parents;
        private final String message;

        private Commit(byte version, long time, Hash tree, Hash[] parents, String message, @Nullable Hash relationalTree) {
            this.version = version;
            this.time = time;
            this.tree = tree;
            this.parents = parents;
            this.message = message;
            this.relationalTree = relationalTree;
        }

        /**
         * Layout: version byte, 7 time bytes, tree hash, parent count, parents, message, then for
         * versions above VERSION_1 a presence flag and the optional relational hash.
         */
        public void write(DataOutput out) throws IOException {
            out.writeByte(version);
            // Only the low 56 bits of time are written, most significant first; 0x0102030405060708
            // is stored as 02 03 04 05 06 07 08 and reads back as 0x02030405060708.
            out.writeByte((byte) (time >>> 48));
            out.writeByte((byte) (time >>> 40));
            out.writeByte((byte) (time >>> 32));
            out.writeByte((byte) (time >>> 24));
            out.writeByte((byte) (time >>> 16));
            out.writeByte((byte) (time >>> 8));
            out.writeByte((byte) (time >>> 0));


            Streams.writeBytes(out, tree);
            // writeChar keeps the low 16 bits, so the count ranges 0..65535.
            out.writeChar(parents.length);
            for (Hash h : parents) {
                Streams.writeBytes(out, h);
            }
            // writeUTF uses modified UTF-8 with a 2-byte length and throws UTFDataFormatException
            // for messages over 65535 encoded bytes.
            out.writeUTF(message);

            // Version-1 commits end after the message, so no flag byte is written for them.
            if(version > VERSION_1) {
                out.writeByte(relationalTree != null ? 1 : 0);
                if( relationalTree != null) {
                    Streams.writeBytes(out, relationalTree);
                }
            }
        }

        public static Commit read(Options options, DataInput in) throws IOException {

            int hashLen = options.getHashAlgorithm().getSize();
            byte version = in.readByte();
            // Each byte is masked with 0xff before shifting so a negative signed byte does not
            // sign-extend into the higher bits.
            long time = (((long) in.readByte() & 0xffL) << 48) +
                    (((long) in.readByte() & 0xffL) << 40) +
                    (((long) in.readByte() & 0xffL) << 32) +
                    (((long) in.readByte() & 0xffL) << 24) +
                    (((long) in.readByte() & 0xffL) << 16) +
                    (((long) in.readByte() & 0xffL) << 8) +
                    (((long) in.readByte() & 0xffL) << 0);

            byte[] tree = new byte[hashLen];
            in.readFully(tree);
            // readChar returns an unsigned value, matching the count written with writeChar.
            Hash[] parents = new Hash[in.readChar()];
            for (int i = 0; i < parents.length; i++) {
                byte[] p = new byte[hashLen];
                in.readFully(p);
                parents[i] = new Hash(p);
            }
            String message = in.readUTF();

            Hash relationalHash;

            switch(version) {
                case VERSION_1:
                    relationalHash = null;
                    break;
                case VERSION_2:
                    // Any flag other than 1 means no relational tree.
                    if( in.readByte() == 1) {
                        byte[] b = new byte[hashLen];
                        in.readFully(b);
                        relationalHash = new Hash(b);
                    } else {
                        relationalHash = null;
                    }
                    break;
                default:
                    // Unknown version bytes abort the read with InternalError rather than
                    // IOException.
                    throw new InternalError();
            }

            return new Commit(version, time, new Hash(tree), parents, message, relationalHash);
        }

        /**
         * New commits always use LATEST, so they carry the flag byte even without a relational
         * tree.
         */
        public static Commit create(long time, List<Hash> parents, Hash tree, String msg) {
            return new Commit(LATEST, time, tree, parents.toArray(new Hash[parents.size()]), msg, null);
        }

        public static Commit create(long time, List<Hash> parents, Hash tree, @Nullable Hash relationalTree, String msg) {
            return new Commit(LATEST, time, tree, parents.toArray(new Hash[parents.size()]), msg, relationalTree);
        }

        @Nullable
        public Hash getRelationalTree() {
            return relationalTree;
        }


        public long getTime() {
            return time;
        }

        public Hash getTree() {
            return tree;
        }

        public List<Hash> getParents() {
            return Arrays.asList(parents);
        }


        public String getMessage() {
            return message;
        }
    }


}
