package de.brilaro.core.io.serialization;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads objects written with Java serialization.
 */
public final class UtilSerialize {
	private UtilSerialize() {
	}

	public static Object deserialize(File file) throws IOException, ClassNotFoundException {
		try (FileInputStream fileIn = new FileInputStream(file);
			 ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(fileIn))) {
			return in.readObject();
		}
	}
}
