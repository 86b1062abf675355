package com.brilaro.wiz.tree;

import com.brilaro.wiz.Name;
import com.brilaro.wiz.Options;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import std.BinaryArrayList;
import std.Function;
import std.Lang;
import std.Optional;

public class Tree {


    /**
     * Entries are ordered by a byte comparison of their names only. Lookups and the order written
     * to the stream both rely on this order.
     */
    protected static final Comparator<TreeEntry> ENTRY_COMPARATOR = (treeEntry, t1) -> Lang.memcmp(treeEntry.getName(), t1.getName());


    private BinaryArrayList<TreeEntry> mEntries;

    Tree(BinaryArrayList<TreeEntry> entries) {
        mEntries = entries;
    }

    public static Tree createImmutable(List<TreeEntry> entries) {
        return new Tree(new BinaryArrayList<>(entries, ENTRY_COMPARATOR));
    }

    protected BinaryArrayList<TreeEntry> getEntriesInternal() {
        return mEntries;
    }


    public Optional<TreeEntry> get(Name name) {
        return Optional.some(get(TreeEntry.createDummy(name)));
    }

    /**
     * May return null.
     */
    @Nullable
    protected TreeEntry get(TreeEntry birthTreeEntry) {
        // The dummy carries only a name, which is all the comparator reads, so it finds the stored
        // entry with an equal name.
        return mEntries.getElement(birthTreeEntry);
    }

    /**
     * Entries arrive in name order; a visitor returning false stops the walk early.
     */
    public void visit(Function<Boolean, TreeEntry> visitor) {
        for (Iterator<TreeEntry> it = mEntries.iterator(); it.hasNext(); ) {
            TreeEntry entry = it.next();
            if (!visitor.apply(entry)) {
                break;
            }

        }

    }

    public long size() {
        return mEntries.size();
    }


    public WriteableTree mutate() {
        return new WriteableTree(new BinaryArrayList<>(mEntries, ENTRY_COMPARATOR));
    }

    /*

    Tree write pattern:
    |size-of-name (2byte)| name (~size) | content-encoding-type (4bit-left) | type (4bit-right) | hash (~size) | hash (optional, ~size) | hash (optional, ~size) |

     */

    public void write(DataOutput out) throws IOException {
        int size = Lang.castInt(size());
        // The count is written as 8 bytes, although castInt above limits it to the int range.
        out.writeLong(size); //number of elements
        //we can do a very nice trick here: sort the entries by entry name (it is implicit, and the deserialization is not going to change the order due to the comparator)
        //and write a long array of offsets pointing into them

        long sum = 8 * size + 8;
        for (TreeEntry entry : mEntries) { //entries are already sorted by name
            sum += entry.getObject().size() + 2L;
            out.writeLong(sum);
        }

        for (TreeEntry entry : mEntries) {
            entry.write(out);
        }
    }

    public static Tree read(Options options, DataInput in) throws IOException {
        int size = Lang.castInt(in.readLong());
        if (size == 0) {
            // Nothing follows a zero count, so reading stops before the offset table.
            return new Tree(new BinaryArrayList<>(Collections.emptyList(), ENTRY_COMPARATOR));
        }
        List<TreeEntry> entries = new ArrayList<>(size);
        // the offset table is not needed for reading
        int skip = Lang.castInt(size * 8L);
        // skipBytes may skip fewer bytes at the end of the stream; that case is reported as a
        // truncated stream.
        if (in.skipBytes(skip) != skip) {
            throw new EOFException();
        }
        for (int i = 0; i < size; i++) {
            entries.add(TreeEntry.read(options, in));
        }

        // The stream holds entries in the order write emits them, which is comparator order, so
        // the list is used in the order read.
        return new Tree(BinaryArrayList.wrap(entries, ENTRY_COMPARATOR));
    }


}
