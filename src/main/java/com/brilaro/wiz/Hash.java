/*
 * Wraps raw hash bytes with content-based equality, hashCode and ordering, Base16 text, and
 * serialization as the bare bytes.
 */
package com.brilaro.wiz;

import io.Base16;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import std.ByteArray;
import std.HashCalculator;
import std.Hashable;
import std.Lang;

public final class Hash implements Hashable, ByteArray, Comparable<Hash> {
	private final byte[] data;

	/**
	 * Keeps the given array without copying, so later changes to it change this hash; copy makes a
	 * private copy instead.
	 */
	public Hash(byte[] data) {
		this.data = data;
	}

	/**
	 * All-zero hash whose length matches the configured algorithm's digest size.
	 */
	public static Hash createEmpty(Options options) {
		return new Hash(new byte[options.getHashAlgorithm().getSize()]);
	}

	public static Hash copy(byte[] src) {
		byte[] tmp = new byte[src.length];
		System.arraycopy(src, 0, tmp, 0, src.length);
		return new Hash(tmp);
	}

	@Override
	public void hash(HashCalculator hashCalculator) {
		hashCalculator.update(data);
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
		// Writes only the bytes, with no length prefix.
		writer.write(data,0,data.length);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Hash hash = (Hash) o;
		return Arrays.equals(data, hash.data);
	}

	@Override
	public int compareTo(Hash o) {
		return Lang.memcmp(this, o);
	}

	@Override
	public String toString() {
		return Base16.encode(data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}
}
