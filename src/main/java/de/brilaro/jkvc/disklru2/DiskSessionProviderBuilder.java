/*
 * Builds a file-backed SessionProvider for a named store and registers it with SessionManager;
 * setDirectory must come before register. Each key's field map is written with Java serialization.
 * store writes a ".tmp" sibling first and then renames it into place. keys lists the folder, skips
 * ".tmp" names and decodes the hex file names back into keys.
 */
package de.brilaro.jkvc.disklru2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.jkvc.SessionProvider;

/**
 * Registers a store kept in files: one file per key in a folder of the store's name below the
 * directory. The file name is the key in hex, so any key is a valid file name.
 */
public class DiskSessionProviderBuilder {
	private File mDirectory;

	public DiskSessionProviderBuilder setDirectory(File directory) {
		mDirectory = directory;
		return this;
	}

	public void register(String name) {
		if (mDirectory == null) {
			throw new IllegalStateException("no directory set");
		}
		final File dir = new File(mDirectory, name);
		// Creates the store folder and any missing parents; a folder that already exists is fine.
		dir.mkdirs();
		SessionManager.registerSessionProvider(name, new SessionProvider() {
			@Override
			@SuppressWarnings("unchecked")
			public HashMap<String, Serializable> load(String key) {
				File f = file(dir, key);
				// A missing file is reported as null, which Session turns into "no value".
				if (!f.exists()) {
					return null;
				}
				try (FileInputStream fileIn = new FileInputStream(f);
					 ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(fileIn))) {
					// Deserializes the map that store wrote; stream and class-loading errors
					// become KVCException.
					return (HashMap<String, Serializable>) in.readObject();
				} catch (IOException | ClassNotFoundException e) {
					throw new KVCException("cannot read " + key, e);
				}
			}

			@Override
			public void store(String key, HashMap<String, Serializable> fields) {
				File f = file(dir, key);
				// Hex names contain only 0-9 and a-f, so the ".tmp" suffix can never match a key's
				// file and keys() can skip it safely.
				File tmp = new File(dir, f.getName() + ".tmp");
				try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
					out.writeObject(fields);
				} catch (IOException e) {
					// Removes the partly written temp file so no stray file is left behind.
					tmp.delete();
					throw new KVCException("cannot write " + key, e);
				}
				// The old file is deleted first because File.renameTo is not guaranteed to replace
				// an existing target.
				f.delete();
				if (!tmp.renameTo(f)) {
					throw new KVCException("cannot write " + key);
				}
			}

			@Override
			public void delete(String key) {
				// The delete result is ignored, so deleting a key that has no file does nothing.
				file(dir, key).delete();
			}

			@Override
			public Collection<String> keys() {
				List<String> keys = new ArrayList<>();
				// list() returns null when the folder is missing or unreadable; the store then has
				// no keys.
				String[] names = dir.list();
				if (names != null) {
					for (String n : names) {
						if (!n.endsWith(".tmp")) {
							keys.add(unhex(n));
						}
					}
				}
				return keys;
			}
		});
	}

	private static File file(File dir, String key) {
		StringBuilder sb = new StringBuilder();
		for (byte b : key.getBytes(StandardCharsets.UTF_8)) {
			// Each UTF-8 byte becomes two lowercase hex digits, high nibble first. The mask after
			// the shift removes sign extension from negative bytes. Examples: "A" (0x41) gives
			// "41", and "é" (0xC3 0xA9) gives "c3a9".
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return new File(dir, sb.toString());
	}

	private static String unhex(String name) {
		// Reverses file(): "c3a9" gives the bytes 0xC3 0xA9, which decode to "é". The (byte) cast
		// folds values 0x80 to 0xff into negative bytes. A name of odd length loses its last
		// character.
		byte[] b = new byte[name.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(name.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(b, StandardCharsets.UTF_8);
	}
}
