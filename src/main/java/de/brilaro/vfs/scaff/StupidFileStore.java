package de.brilaro.vfs.scaff;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import de.brilaro.vfs.VFSURI;

/**
 * Local copies of downloaded files below "files" of a base folder, one file per version of an
 * entry (see {@link RFile#getVersionKey()}). A copy is written to a temporary file and becomes
 * visible under its name only when completely written.
 */
public final class StupidFileStore {
	private final File mDir;
	private final long mMaxSize;

	private StupidFileStore(File dir, long maxSize) {
		mDir = dir;
		mMaxSize = maxSize;
	}

	/**
	 * @param maxSize the most bytes a single copy may have
	 */
	public static StupidFileStore open(File baseDir, long maxSize) {
		File dir = new File(baseDir, "files");
		dir.mkdirs();
		return new StupidFileStore(dir, maxSize);
	}

	/**
	 * Where the copy of this version of the entry is (or will be).
	 */
	public File getCacheFile(RFile entry) {
		return new File(mDir, sha1(entry.getVersionKey()));
	}

	/**
	 * A stream for the copy of the entry; {@link CancellableOutputstream#close()} keeps it,
	 * {@link CancellableOutputstream#cancel()} drops it.
	 */
	public CancellableOutputstream writeCache(VFSURI uri, RFile entry, ServiceFrontend frontend) throws IOException {
		mDir.mkdirs();
		File target = getCacheFile(entry);
		File tmp = new File(mDir, target.getName() + ".tmp");
		return new CancellableOutputstream(tmp, target, entry.getSize(), uri, frontend);
	}

	/**
	 * Deletes all copies.
	 */
	public void clear() {
		File[] files = mDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	private static String sha1(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public final class CancellableOutputstream extends FilterOutputStream {
		private final File mTmp;
		private final File mTarget;
		private final long mExpected;
		private final VFSURI mUri;
		private final ServiceFrontend mFrontend;
		private long mTransferred;
		private boolean mDone;

		CancellableOutputstream(File tmp, File target, long expected, VFSURI uri, ServiceFrontend frontend) throws IOException {
			super(new FileOutputStream(tmp));
			mTmp = tmp;
			mTarget = target;
			mExpected = expected;
			mUri = uri;
			mFrontend = frontend;
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[]{(byte) b}, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (mTransferred + len > mMaxSize) {
				throw new IOException("file exceeds the store's limit of " + mMaxSize + " bytes");
			}
			out.write(b, off, len);
			mTransferred += len;
			if (mFrontend != null) {
				mFrontend.onTransferProgress(mUri, mTransferred, mExpected);
			}
		}

		/**
		 * -1 if unknown.
		 */
		public long getExpectedTotalBytes() {
			return mExpected;
		}

		public long getTransferredBytes() {
			return mTransferred;
		}

		/**
		 * Keeps the written copy.
		 */
		@Override
		public void close() throws IOException {
			if (mDone) {
				return;
			}
			mDone = true;
			super.close();
			mTarget.delete();
			if (!mTmp.renameTo(mTarget)) {
				mTmp.delete();
				throw new IOException("cannot store " + mTarget);
			}
		}

		/**
		 * Drops what has been written.
		 */
		public void cancel() {
			if (mDone) {
				return;
			}
			mDone = true;
			try {
				super.close();
			} catch (IOException e) {
				// the temporary file is deleted anyway
			}
			mTmp.delete();
		}
	}
}
