package de.brilaro.core.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.lang.ProgressCallback;

/**
 * File helpers: folders, deletion, copying and zip archives of folders.
 */
public final class UtilFile {
	private UtilFile() {
	}

	public static long transfer(InputStream in, OutputStream out) throws IOException {
		return UtilIO.transfer(in, out);
	}

	public static long transfer(InputStream in, File dest) throws IOException {
		return UtilIO.transfer(in, dest);
	}

	/**
	 * @throws IOException if the folder does not exist afterwards
	 */
	public static void mkDirs(File dir) throws IOException {
		if (!dir.mkdirs() && !dir.isDirectory()) {
			throw new IOException("cannot create " + dir);
		}
	}

	/**
	 * @throws IOException if the file exists afterwards
	 */
	public static void delete(File f) throws IOException {
		if (!f.delete() && f.exists()) {
			throw new IOException("cannot delete " + f);
		}
	}

	public static boolean deleteRecursive(File f) {
		return Filesystem.getInstance().deleteRecursive(f);
	}

	public static void zipDirectory(File dir, File dest, ProgressCallback<Float> progress) throws IOException {
		zipDirectory(dir, dest, progress, Collections.<String>emptyList());
	}

	/**
	 * Packs the folder's content (paths relative to it) into the zip file, leaving out files with
	 * one of the given extensions (e.g. "jpg", any case). Progress goes from 0 to 1 by bytes.
	 */
	public static void zipDirectory(File dir, File dest, ProgressCallback<Float> progress, Collection<String> excludedExtensions) throws IOException {
		long total = size(dir, excludedExtensions);
		long[] done = {0};
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dest))) {
			zip(dir, "", out, excludedExtensions, progress, total, done);
		}
		if (progress != null) {
			progress.notifyProgress(1f);
		}
	}

	private static boolean excluded(File f, Collection<String> extensions) {
		String name = f.getName().toLowerCase(java.util.Locale.ROOT);
		for (String e : extensions) {
			if (name.endsWith("." + e.toLowerCase(java.util.Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	private static long size(File f, Collection<String> extensions) {
		if (f.isDirectory()) {
			long s = 0;
			File[] children = f.listFiles();
			if (children != null) {
				for (File c : children) {
					s += size(c, extensions);
				}
			}
			return s;
		}
		return excluded(f, extensions) ? 0 : f.length();
	}

	private static void zip(File dir, String prefix, ZipOutputStream out, Collection<String> extensions,
							ProgressCallback<Float> progress, long total, long[] done) throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File c : children) {
			if (c.isDirectory()) {
				out.putNextEntry(new ZipEntry(prefix + c.getName() + "/"));
				out.closeEntry();
				zip(c, prefix + c.getName() + "/", out, extensions, progress, total, done);
			} else if (!excluded(c, extensions)) {
				out.putNextEntry(new ZipEntry(prefix + c.getName()));
				try (InputStream in = new BufferedInputStream(new FileInputStream(c))) {
					done[0] += UtilIO.transfer(in, out);
				}
				out.closeEntry();
				if (progress != null && total > 0) {
					progress.notifyProgress((float) done[0] / total);
				}
			}
		}
	}

	/**
	 * The sum of the uncompressed sizes the zip's entries declare (unknown sizes count 0).
	 */
	public static long getZipTotalUncompressedSize(File zip) throws IOException {
		long total = 0;
		try (ZipFile z = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entries = z.entries();
			while (entries.hasMoreElements()) {
				total += Math.max(0, entries.nextElement().getSize());
			}
		}
		return total;
	}

	/**
	 * Unpacks the zip into the folder. Entries that would land outside of it are refused.
	 * Progress goes from 0 to 1 by bytes of totalSize.
	 */
	public static void unzip(File src, File dest, long totalSize, ProgressCallback<Float> progress) throws IOException {
		String root = dest.getCanonicalPath() + File.separator;
		long done = 0;
		try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(src)))) {
			ZipEntry e;
			while ((e = in.getNextEntry()) != null) {
				File target = new File(dest, e.getName());
				if (!target.getCanonicalPath().startsWith(root)) {
					throw new IOException("zip entry outside of the target folder: " + e.getName());
				}
				if (e.isDirectory()) {
					mkDirs(target);
				} else {
					mkDirs(target.getParentFile());
					try (OutputStream out = new FileOutputStream(target)) {
						done += UtilIO.transfer(in, out);
					}
					if (progress != null && totalSize > 0) {
						progress.notifyProgress(Math.min(1f, (float) done / totalSize));
					}
				}
			}
		}
	}
}
