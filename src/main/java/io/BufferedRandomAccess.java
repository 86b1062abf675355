/*
 * Caches reads from another random-access source in fixed-size pages and passes every write
 * straight through. Reads keep their own position and length and load pages from the delegate on
 * demand, indexed by position divided by page size. When the cache holds maxCachedPages pages, the
 * least-touched page is evicted and its buffer reused. Writes, truncate and seeks past the end
 * first drop all pages and move the delegate to the cached position, because page loads leave the
 * delegate's position elsewhere. Afterwards they read position, and when needed length, back from
 * the delegate.
 */
package io;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import std.Panic;

/**
 * Implements a paged read cache which sits above another delegate. Writes invalidate the cache.
 */
public class BufferedRandomAccess extends AbsRandomAccess implements RandomAccess {
	private final RandomAccess delegate;
	private final int maxCachedPages;
	private final int pageSize;

	/**
	 * Logical position used by reads; the delegate's own position is not kept equal to it between
	 * writes.
	 */
	private long position;
	/**
	 * Length as last measured from the delegate; reads past it fail with EOFException.
	 */
	private long length;
	/**
	 * One slot per page of the current length plus one, so a position exactly at the end still has
	 * a slot; null means not cached.
	 */
	private Page[] pages;
	/**
	 * Number of non-null slots in pages, compared against maxCachedPages.
	 */
	private int pagedIn;

	@Override
	public long getPosition() throws IOException {
		return position;
	}

	@Override
	public void truncate(long newLength) throws IOException {
		prepareWrite();
		delegate.truncate(newLength);
		updateBounds();
	}

	/**
	 * touchCount counts accesses since the page was loaded and serves as the eviction score; len
	 * is how many bytes of data are valid, fewer than data.length for the last page.
	 */
	private static class Page {
		int touchCount;
		final byte[] data;
		int len;

		Page(int size, int len) {
			this.data = new byte[size];
			this.len = len;
			touch();
		}

		void touch() {
			touchCount++;
		}

		float getScore() {
			return touchCount;
		}

		void reset(int len) {
			this.touchCount = 1;
			this.len = len;
		}
	}

	/**
	 * Takes the delegate's current position as the starting position, then seeks the delegate to
	 * its end to measure length. Reads and writes reposition the delegate before use, so leaving
	 * it at the end does no harm. Example: length 10000 with page size 4096 gives 10000/4096+1 = 3
	 * slots.
	 */
	public BufferedRandomAccess(RandomAccess delegate, int pageSize, int maxCachedPages) throws IOException {
		this.delegate = delegate;
		this.position = delegate.getPosition();
		this.pageSize = pageSize;
		this.maxCachedPages = maxCachedPages;

		delegate.seek(0, Origin.SEEK_END);
		this.length = delegate.getPosition();
		this.pages = new Page[(int) (length / pageSize) + 1];
	}

	public BufferedRandomAccess(RandomAccess delegate) throws IOException {
		this(delegate, 4096, 128);
	}

	private int getPageAdr(long pos) {
		return (int) (pos / pageSize);
	}

	/**
	 * Returns the cached page containing the given address, reading it from the delegate if it is not cached.
	 */
	private Page pageIn(long adr) throws IOException {
		int pi = getPageAdr(adr);
		Page page = pages[pi];
		if (page == null) {
			page = null;
			// try to page out
			if (pagedIn + 1 > maxCachedPages) {
				page = pageOut();
			}

			// Valid bytes in this page: with length 10000 and page size 4096, pages 0 and 1 get
			// 4096 and page 2 gets 10000 - 8192 = 1808.
			long pageLen = length - ((long) pi * pageSize);
			pageLen = Math.min(pageLen, pageSize);


			if (page == null) {
				page = new Page(pageSize, (int) pageLen);
			} else {
				// A reused buffer restarts its touch count at one and does not inherit the evicted
				// page's score.
				page.reset((int) pageLen);
			}

			// The delegate is repositioned on every page load, so reads never depend on where the
			// previous operation left it.
			delegate.setPosition((long) pi * pageSize);
			delegate.readFully(page.data, 0, page.len);
			pages[pi] = page;
			pagedIn++;
		} else {
			page.touch();
		}

		return page;
	}

	@Nullable
	private Page pageOut() {
		// Picks the cached page with the smallest touch count; the strict comparison keeps the
		// lowest index on ties. Returns null when nothing is cached.
		int minIdx = -1;
		for (int i = 0; i < pages.length; i++) {
			Page candidate = pages[i];
			if (candidate == null) {
				continue;
			}

			if (minIdx == -1 || (pages[minIdx].getScore() > candidate.getScore())) {
				minIdx = i;
			}
		}

		if (minIdx > -1) {
			Page out = pages[minIdx];
			pages[minIdx] = null;
			pagedIn--;
			return out;
		}

		return null;
	}

	/**
	 * Dropping every page keeps later reads from returning bytes the write replaces. The delegate
	 * is moved to the logical position because page loads leave it elsewhere.
	 */
	private void prepareWrite() throws IOException {
		// invalidate the cache
		Arrays.fill(pages, null);
		pagedIn = 0;
		delegate.setPosition(position);
	}

	private void afterWrite() throws IOException {
		position = delegate.getPosition();
		// Only a write that reaches or passes the last known byte can have grown the file, so only
		// then are length and the page table refreshed.
		if (position > (length - 1)) {
			updateBounds();
		}
	}

	/**
	 * Takes the delegate's position as the logical position, measures the end and restores the
	 * position. length never drops below position, so after truncating below the current position,
	 * length stays at that position. The page table is replaced with empty slots sized for the new
	 * length.
	 */
	private void updateBounds() throws IOException {
		position = delegate.getPosition();
		delegate.seek(0, Origin.SEEK_END);
		length = Math.max(delegate.getPosition(), position);
		delegate.seek(position, Origin.SEEK_SET);
		this.pages = new Page[(int) (length / pageSize) + 1];
	}


	@Override
	public void seek(long position, Origin origin) throws IOException {
		long pos = position;
		long newPos = -1;
		switch (origin) {
			case SEEK_SET:
				newPos = pos;
				break;
			case SEEK_CUR:
				newPos = this.position + pos;
				break;
			case SEEK_END:
				newPos = this.length + pos;
				break;
			default:
				throw new Panic();
		}

		if (newPos < 0) {
			throw new IOException("offset is invalid " + position + "->" + newPos);
		}

		// A target inside the file only moves the logical position. Beyond the end, the original
		// arguments go to the delegate, so SEEK_CUR resolves against the delegate position that
		// prepareWrite has just set to ours.
		if (newPos > length) {
			prepareWrite();
			delegate.seek(position, origin);
			updateBounds();
		} else {
			this.position = newPos;
		}
	}

	@Override
	public void close() throws IOException {
		delegate.close();
	}

	@Override
	public void sync() throws IOException {
		delegate.sync();
	}

	private void checkEOF(int n) throws EOFException {
		if ((position + n) > length) {
			throw new EOFException(position + "/" + length + "->" + (position + n) + "/" + length);
		}
	}

	@Override
	public void readFully(@NotNull byte[] b, int off, int len) throws IOException {
		// The whole range is checked first, so a read either copies everything or throws before
		// copying anything, and position moves only after the full copy.
		checkEOF(len);
		long pos = position;
		int n = 0;
		while (n < len) {
			Page p = pageIn(pos);
			int pagePos = (int) (pos % pageSize);
			// Copies up to the end of the current page: from position 4000 with page size 4096, a
			// 200-byte read takes 96 bytes from page 0 and 104 from page 1.
			int cnt = Math.min(len, Math.min(p.len - pagePos, len - n));
			System.arraycopy(p.data, pagePos, b, off, cnt);
			pos = pos + cnt;
			n += cnt;
			off += cnt;
		}
		position += len;
	}

	@Override
	public int skipBytes(int n) throws IOException {
		// Clamps to the bytes left before length, so a skip at the end returns 0.
		long newPos = Math.min(n, length - position);
		position += newPos;
		return (int) newPos;
	}

	@Override
	public byte readByte() throws IOException {
		checkEOF(1);

		long pos = position;
		int adr = (int) (pos % pageSize);
		byte b = pageIn(pos).data[adr];
		position++;

		return b;
	}

	@Override
	public void write(int v) throws IOException {
		// Every write method follows this pattern: drop the cache and align the delegate, write
		// through, then take back the delegate's position.
		prepareWrite();
		delegate.write(v);
		afterWrite();
	}

	@Override
	public void write(@NotNull byte[] b) throws IOException {
		prepareWrite();
		delegate.write(b);
		afterWrite();
	}

	@Override
	public void write(@NotNull byte[] b, int off, int len) throws IOException {
		prepareWrite();
		delegate.write(b, off, len);
		afterWrite();
	}

	@Override
	public void writeBoolean(boolean v) throws IOException {
		prepareWrite();
		delegate.writeBoolean(v);
		afterWrite();
	}

	@Override
	public void writeByte(int v) throws IOException {
		prepareWrite();
		delegate.writeByte(v);
		afterWrite();
	}

	@Override
	public void writeShort(int v) throws IOException {
		prepareWrite();
		delegate.writeShort(v);
		afterWrite();
	}

	@Override
	public void writeChar(int v) throws IOException {
		prepareWrite();
		delegate.writeChar(v);
		afterWrite();
	}

	@Override
	public void writeInt(int v) throws IOException {
		prepareWrite();
		delegate.writeInt(v);
		afterWrite();
	}

	@Override
	public void writeLong(long v) throws IOException {
		prepareWrite();
		delegate.writeLong(v);
		afterWrite();
	}

	@Override
	public void writeFloat(float v) throws IOException {
		prepareWrite();
		delegate.writeFloat(v);
		afterWrite();
	}

	@Override
	public void writeDouble(double v) throws IOException {
		prepareWrite();
		delegate.writeDouble(v);
		afterWrite();
	}

	@Override
	public void writeBytes(@NotNull String s) throws IOException {
		prepareWrite();
		delegate.writeBytes(s);
		afterWrite();
	}

	@Override
	public void writeChars(@NotNull String s) throws IOException {
		prepareWrite();
		delegate.writeChars(s);
		afterWrite();
	}

	@Override
	public void writeUTF(@NotNull String s) throws IOException {
		prepareWrite();
		delegate.writeUTF(s);
		afterWrite();
	}
}
