/*
 * Stores Google Photos albums and media items as JSON files in a temporary directory, one file per
 * id, with albums and items in separate subdirectories. put and get share one lock and one Gson
 * instance, and get treats an entry past its age limit as a miss and deletes it. Both methods log
 * a failure, delete the file and return normally, except that an interrupt found in the exception
 * chain is rethrown as InterruptedException. clear deletes the whole tree and reruns init, which
 * also puts the auto-backup album back.
 */
package de.brilaro.DataSourceGooglePhotos;

import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.log.Log;
import de.brilaro.google.GoogleClient;
import de.brilaro.googlephotos.rest.v1.Album;
import de.brilaro.googlephotos.rest.v1.MediaItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class DataSourceGooglePhotosCache {

	protected File cacheDir;
	protected File albumsDir;
	protected File itemsDir;



	public DataSourceGooglePhotosCache() throws IOException,InterruptedException {
		init();

	}

	protected void init() throws IOException,InterruptedException {
		// create the directory

		cacheDir = File.createTempFile("google-photos-", "-tmp");
		// createTempFile reserves a unique path as a plain file, and deleting that file lets
		// mkdirs create a directory at the same path.
		cacheDir.delete();
		if (!cacheDir.mkdirs()) {
			throw new IOException();
		}
		// Exit-time deletion runs in reverse order of registration, so the subdirectories and
		// files registered later are removed first, leaving this directory empty when its turn
		// comes.
		cacheDir.deleteOnExit();

		albumsDir = makeDir(cacheDir, "albums");
		itemsDir = makeDir(cacheDir, "items");

		// put autobackup album
		putAlbum(AutoBackup.makeAutoBackupAlbum());
	}

	public void putAlbum(Album album) throws InterruptedException {
		put(getAlbumFile(album.id), album);
	}

	public Album getAlbum(String id) throws InterruptedException {
		return get(getAlbumFile(id), Album.class);
	}

	public void putItem(MediaItem item) throws InterruptedException {
		put(getItemFile(item.id), item);
	}

	public MediaItem getItem(String id) throws InterruptedException {
		return get(getItemFile(id), MediaItem.class);
	}

	/**
	 * Holding the lock while deleting and rebuilding keeps a put or get from running against a
	 * half-rebuilt tree; afterwards cacheDir points at a new temporary path.
	 */
	public synchronized void clear() throws IOException,InterruptedException {
		UtilFile.deleteRecursive(cacheDir);
		init();

	}


	protected synchronized void put(File f, Object o) throws InterruptedException {
		FileWriter w = null;
		try {
			w = new FileWriter(f);
			w.write(GoogleClient.gson().toJson(o));
		} catch (Exception e) {
			if(Interrupt.traceContainsInterrupt(e)){
				throw new InterruptedException();
			}
			Log.e(getClass(), e);
			// Removes a partly written file so that a later get misses instead of parsing
			// truncated JSON.
			f.delete();
		} finally {
			if (w != null) {
				try {
					w.close();
				} catch (Throwable e) {
					if(Interrupt.traceContainsInterrupt(e)){
						throw new InterruptedException();
					}
					f.delete();
				}
			}
		}
	}

	protected synchronized <T> T get(File f, Class<T> type) throws InterruptedException {
		FileReader r = null;
		try {
			// entries older than 45 minutes are dropped
			long ageMs = System.currentTimeMillis() - f.lastModified();
			// A missing file reports lastModified 0, so its age is huge and it goes to the delete
			// branch. Example: a file written 50 minutes ago is 3,000,000 ms old, which is above
			// 2,700,000, so it is deleted and null is returned.
			if (ageMs <= 2700000L) {
				r = new FileReader(f);
				return GoogleClient.gson().fromJson(r, type);
			} else {
				f.delete();
			}
		} catch (Exception e) {
			if(Interrupt.traceContainsInterrupt(e)){
				throw new InterruptedException();
			}
			if (!(e instanceof FileNotFoundException)) {
				Log.e(getClass(), e);
			}
			f.delete();
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (Throwable e) {
					if(Interrupt.traceContainsInterrupt(e)){
						throw new InterruptedException();
					}
				}
			}
		}
		return null;
	}

	protected File getItemFile(String id) {
		return makeFile(itemsDir, id);
	}

	protected File getAlbumFile(String id) {
		return makeFile(albumsDir, id);
	}

	/**
	 * Each lookup registers the path for deletion at exit again, whether or not the file exists.
	 */
	protected File makeFile(File f, String name) {
		File res = new File(f, name);
		res.deleteOnExit();
		return res;
	}


	protected File makeDir(File f, String name) throws IOException {
		File dir = new File(f, name);
		dir.delete();
		if (!dir.mkdirs()) {
			throw new IOException();
		}
		dir.deleteOnExit();
		return dir;
	}
}
