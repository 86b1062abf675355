/*
 * Reads primitive values from a file through the DataInput interface by delegating every call to a
 * DataInputStream over a FileInputStream. By default, a read lock on the file is taken from
 * Filesystem before the file is opened and is released in close, so callers must call close to
 * free it. Passing false to the constructor skips both the lock and the unlock.
 */
package de.brilaro.core.io;

import de.brilaro.core.io.files.Filesystem;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileDataInputStream implements DataInput {
	private final File file;
	private boolean mLocking;
	private FileInputStream fout;
	private DataInputStream dout;

	public FileDataInputStream(File file) throws IOException {
		this(file, true);
	}

	/**
	 * Constructor
	 * 
	 * @param file
	 * @throws IOException
	 */
	public FileDataInputStream(File file, boolean locking) throws IOException {
		this.file = file;
		this.mLocking = locking;
		if (this.mLocking) {
			Filesystem.getInstance().lockRead(this.file);
		}
		try {
			this.fout = new FileInputStream(this.file);
			this.dout = new DataInputStream(this.fout);
		} catch (IOException ex) {
			// If opening fails, close releases the lock that was already taken; dout is still null
			// at that point, so no stream is closed, and the original IOException is rethrown.
			close();
			throw ex;
		} catch (Throwable ex) {
			// Any other failure is wrapped in RuntimeException after the same cleanup.
			close();
			throw new RuntimeException(ex);
		}
	}

	public void close() throws IOException {
		if (this.dout != null) {
			// Closing the DataInputStream also closes the FileInputStream under it.
			this.dout.close();
		}
		if (this.mLocking) {
			Filesystem.getInstance().unlockRead(this.file);
		}
	}

	@Override
	public void readFully(byte[] buffer) throws IOException {
		this.dout.readFully(buffer);
	}

	@Override
	public void readFully(byte[] buffer, int offset, int length) throws IOException {
		this.dout.readFully(buffer, offset, length);
	}

	@Override
	public int skipBytes(int count) throws IOException {
		return this.dout.skipBytes(count);
	}

	@Override
	public boolean readBoolean() throws IOException {
		return this.dout.readBoolean();
	}

	@Override
	public byte readByte() throws IOException {
		return this.dout.readByte();
	}

	@Override
	public int readUnsignedByte() throws IOException {
		return this.dout.readUnsignedByte();
	}

	/**
	 * Multi-byte values are read big-endian, as DataInput specifies, and a file that ends too
	 * early raises EOFException.
	 */
	@Override
	public short readShort() throws IOException {
		return this.dout.readShort();
	}

	@Override
	public int readUnsignedShort() throws IOException {
		return this.dout.readUnsignedShort();
	}

	@Override
	public char readChar() throws IOException {
		return this.dout.readChar();
	}

	@Override
	public int readInt() throws IOException {
		return this.dout.readInt();
	}

	@Override
	public long readLong() throws IOException {
		return this.dout.readLong();
	}

	@Override
	public float readFloat() throws IOException {
		return this.dout.readFloat();
	}

	@Override
	public double readDouble() throws IOException {
		return this.dout.readDouble();
	}

	@Override
	public String readLine() throws IOException {
		return this.dout.readLine();
	}

	@Override
	public String readUTF() throws IOException {
		return this.dout.readUTF();
	}
}
