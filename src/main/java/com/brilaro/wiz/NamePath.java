/*
 * Represents a path as an ordered array of Names. It builds new paths by copying that array, so
 * getChild, concat and getParent never change the receiver. It converts from and to the datasource
 * Path, files and NIO paths. It serializes as a 16-bit name count followed by, for each name, a
 * 16-bit byte length and the bytes. Comparison goes name by name, with a shorter prefix sorting
 * first.
 */
package com.brilaro.wiz;

import io.Streams;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import std.FeaturesLang;
import std.Panic;
import std.datasource.abstractions.dao.Path;

/**
 * A NamePath represents an array of names. The ordering is from root (the first) to leaf (the last).
 */
public final class NamePath implements Iterable<Name>, Comparable<NamePath> {
	private final Name[] mNames;

	/**
	 * With debug features active, any name longer than Short.MAX_VALUE bytes panics, keeping
	 * lengths within the signed 16-bit range that write emits.
	 */
	private NamePath(Name[] names) {
		this.mNames = names;
		if (FeaturesLang.Debug.isActive()) {
			for (Name name : names) {
				if (name.size() > Short.MAX_VALUE) {
					throw new Panic("name to long");
				}
			}
		}
	}

	/**
	 * Returns an empty root.
	 */
	public static NamePath getRoot() {
		return new NamePath(new Name[0]);
	}

	public NamePath getChild(Name name) {
		// copyOf both clones the names and leaves a null slot at the end for the new name.
		Name[] newNames = Arrays.copyOf(mNames, mNames.length + 1);
		newNames[mNames.length] = name;
		return new NamePath(newNames);
	}

	public NamePath concat(NamePath o) {
		Name[] newNames = Arrays.copyOf(mNames, mNames.length + o.mNames.length);
		System.arraycopy(mNames, 0, newNames, 0, mNames.length);
		System.arraycopy(o.mNames, 0, newNames, mNames.length, o.mNames.length);
		return new NamePath(newNames);
	}

	@Override
	public Iterator<Name> iterator() {
		// The iterator does not check bounds, so next past the end throws
		// ArrayIndexOutOfBoundsException.
		return new Iterator<Name>() {
			private int idx;

			@Override
			public boolean hasNext() {
				return idx < mNames.length;
			}

			@Override
			public Name next() {
				return mNames[idx++];
			}
		};
	}

	@Nullable
	public NamePath getParent(){
		// The root has no parent and yields null; a one-name path yields the root.
		if(mNames.length == 0){
			return null;
		}
		Name[] newNames = Arrays.copyOf(mNames, mNames.length -1);
		return new NamePath(newNames);
	}

	public NamePath(List<Name> list) {
		this(list.toArray(new Name[list.size()]));
	}


	public static NamePath fromFile(File f) {
		return fromPath(Path.fromFile(f));
	}

	public static NamePath fromPath(Path p) {
		Name[] names = new Name[p.getSegmentCount()];
		for (int i = 0; i < names.length; i++) {
			// Keeps the segment string as the cached view, so toString needs no decoding.
			names[i] = new Name(p.getSegment(i).getBytes(Name.sUTF8), p.getSegment(i));
		}
		return new NamePath(names);
	}

	public static NamePath wrap(Name... names) {
		return new NamePath(names);
	}

	public static NamePath fromNIOPath(java.nio.file.Path p) {
		Name[] names = new Name[p.getNameCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = new Name(p.getName(i).toString().getBytes(Name.sUTF8), false);
		}
		return new NamePath(names);
	}

	public java.nio.file.Path toNIOPath(){
		// Paths.get needs a first element, so the empty root cannot be converted.
		if(mNames.length == 0){
			throw new Panic("undefined for NIO");
		}
		// For [a, b, c], rest is a and restNames is {b, c}.
		String rest = mNames[0].toString();
		String[] restNames = new String[mNames.length-1];
		for(int i = 1; i < restNames.length+1; i++){
			restNames[i-1] = mNames[i].toString();

		}
		return Paths.get(rest,restNames);
	}


	public int size() {
		return mNames.length;
	}

	public Name get(int idx) throws IndexOutOfBoundsException {
		return mNames[idx];
	}

	public Name getLast() throws IndexOutOfBoundsException {
		return mNames[mNames.length - 1];
	}

	public void write(DataOutput writer) throws IOException {
		// Format: the name count as a short, then for each name its length as a short and its raw
		// bytes.
		writer.writeShort(mNames.length);
		for (int i = 0; i < mNames.length; i++) {
			Name name = mNames[i];
			writer.writeShort((short) name.size());
			Streams.writeBytes(writer, name);
		}
	}

	public static NamePath read(Options options, DataInput reader) throws IOException {
		// readChar reads the same two bytes that writeShort wrote but as unsigned, so counts and
		// lengths come back in the range 0 to 65535.
		char len = reader.readChar();
		Name[] names = new Name[len];
		for (int i = 0; i < len; i++) {
			int l = reader.readChar();
			byte[] data = new byte[l];
			reader.readFully(data);
			// isCacheText chooses whether each name decodes and keeps its text now.
			names[i] = new Name(data, options.isCacheText());
		}

		return new NamePath(names);
	}

	@Override
	public int compareTo(NamePath o) {
		int len1 = this.mNames.length;
		int len2 = o.mNames.length;
		int lim = Math.min(len1, len2);
		Name[] v1 = this.mNames;
		Name[] v2 = o.mNames;

		int k = 0;
		while (k < lim) {
			Name c1 = v1[k];
			Name c2 = v2[k];
			// Identical Name objects are equal, so the byte comparison is skipped.
			if (c1 != c2) {
				int tmp = c1.compareTo(c2);
				if (tmp != 0) {
					return tmp;
				}
			}
			k++;
		}
		// All shared names match, so the shorter path sorts first: [a] against [a, b] gives 1 - 2
		// = -1.
		return len1 - len2;
	}

	public Path toPath(){
		String[] segs = new String[mNames.length];
		for(int i =0; i < segs.length; i++){
			segs[i] = mNames[i].toString();
		}

		return Path.create(segs);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		NamePath nodePath = (NamePath) o;
		// Arrays.equals delegates to Name.equals, so two paths match when every name's bytes match
		// in order.
		return Arrays.equals(mNames, nodePath.mNames);
	}



	@Override
	public String toString() {
		return toPath().toString();
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(mNames);
	}
}
