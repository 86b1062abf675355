/*
 * Writes primitive values to a file through the DataOutput interface by delegating each call to a
 * DataOutputStream over a FileOutputStream. Opening the FileOutputStream replaces any existing
 * content of the file. With locking on, which the one-argument constructor chooses, a write lock
 * from Filesystem is held from construction until close.
 */
package de.brilaro.core.io;

import de.brilaro.core.io.files.Filesystem;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileDataOutputStream implements DataOutput {
	private final File file;
	private boolean mLocking;
	private FileOutputStream fout;
	private DataOutputStream dout;

	public FileDataOutputStream(File file) throws IOException {
		this(file, true);
	}

	/**
	 * Constructor
	 * 
	 * @param file
	 * @throws IOException
	 */
	public FileDataOutputStream(File file, boolean locking) throws IOException {
		this.file = file;
		this.mLocking = locking;
		if (this.mLocking) {
			Filesystem.getInstance().lockWrite(this.file);
		}
		try {
			this.fout = new FileOutputStream(this.file);
			this.dout = new DataOutputStream(this.fout);
		} catch (IOException ex) {
			// On a failed open, the lock is released through close and the IOException is
			// rethrown; dout is null then, so no stream is closed.
			close();
			throw ex;
		} catch (Throwable ex) {
			close();
			throw new RuntimeException(ex);
		}
	}

	public void close() throws IOException {
		if (this.dout != null) {
			// DataOutputStream.close flushes buffered bytes and also closes the FileOutputStream.
			this.dout.close();
		}
		if (this.mLocking) {
			Filesystem.getInstance().unlockWrite(this.file);
		}
	}

	public void flush() throws IOException {
		// The wrapper is flushed first so its pending bytes reach the file stream before that
		// stream is flushed.
		this.dout.flush();
		this.fout.flush();
	}

	public void sync() throws IOException {
		flush();
		// After flushing, the file descriptor's sync asks the operating system to force the
		// written bytes to the storage device before returning.
		this.fout.getFD().sync();
	}

	@Override
	public void write(int b) throws IOException {
		this.dout.write(b);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		this.dout.write(buffer);

	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		this.dout.write(buffer, offset, length);

	}

	@Override
	public void writeBoolean(boolean v) throws IOException {
		this.dout.writeBoolean(v);
	}

	@Override
	public void writeByte(int v) throws IOException {
		this.dout.writeByte(v);
	}

	@Override
	public void writeShort(int v) throws IOException {
		this.dout.writeShort(v);

	}

	@Override
	public void writeChar(int v) throws IOException {
		this.dout.writeChar(v);

	}

	@Override
	public void writeInt(int v) throws IOException {
		this.dout.writeInt(v);

	}

	@Override
	public void writeLong(long v) throws IOException {
		this.dout.writeLong(v);

	}

	@Override
	public void writeFloat(float v) throws IOException {
		this.dout.writeFloat(v);

	}

	@Override
	public void writeDouble(double v) throws IOException {
		this.dout.writeDouble(v);

	}

	@Override
	public void writeBytes(String s) throws IOException {
		this.dout.writeBytes(s);

	}

	@Override
	public void writeChars(String s) throws IOException {
		this.dout.writeChars(s);

	}

	@Override
	public void writeUTF(String s) throws IOException {
		this.dout.writeUTF(s);

	}
}
