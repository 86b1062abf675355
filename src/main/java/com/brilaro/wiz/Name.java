/*
 * Holds a name as raw bytes plus an optional cached String form. Equality, hashing and ordering
 * use only the bytes. When no text is cached, toString decodes UTF-8 on each call and falls back
 * to Base16 if decoding throws.
 */
package com.brilaro.wiz;

import io.Base16;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import std.ByteArray;
import std.Lang;

public class Name implements ByteArray, Comparable<Name> {
	/**
	 * Shared zero-length instance returned by empty().
	 */
	private static final Name EMPTY = new Name(new byte[0],"");
	static final Charset sUTF8 = Charset.forName("UTF-8");
	private final byte[] data;
	private final String view;

	/**
	 * The view is taken as given and is not checked against the bytes.
	 */
	public Name(byte[] data, String view) {
		this.data = data;
		this.view = view;
	}

	/**
	 * cacheView decides whether the decoded text is kept, trading memory for cheaper repeated
	 * toString calls.
	 */
	public Name(byte[] data, boolean cacheView) {
		this.data = data;
		if (cacheView) {
			this.view = toString(data);
		} else {
			this.view = null;
		}
	}

	/**
	 * Encodes as UTF-8 without caching the text.
	 */
	@Deprecated
	public Name(String str){
		this(str.getBytes(sUTF8),false);
	}

	public static Name create(String str){
		return new Name(str);
	}

	public static Name empty(){
		return EMPTY;
	}

	private String toString(byte[] b) {
		String s;
		try {
			s = new String(b, sUTF8);
		} catch (Exception e) {
			s = Base16.encode(b);
		}
		return s;
	}

	@Override
	public String toString() {
		if (view == null) {
			return toString(data);
		}
		return view;
	}

	@Override
	public long size() {
		return data.length;
	}

	@Override
	public byte get(long idx) throws IndexOutOfBoundsException {
		return data[(int) idx];
	}

	@Override
	public void write(DataOutput writer) throws IOException {
		writer.write(data, 0, data.length);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Name name = (Name) o;
		return Arrays.equals(data, name.data);
	}

	@Override
	public int compareTo(Name o) {
		return Lang.memcmp(data, o.data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}


}
