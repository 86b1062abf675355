/*
 * Wraps an InputStream so that each read runs as a task on an executor and the caller waits at
 * most a fixed number of milliseconds for it. A timeout or an interruption while waiting becomes a
 * TimeoutException, and a failure inside the read becomes an IOException that wraps it.
 */
package de.brilaro.core.io;

import de.brilaro.core.concurrent.NamedThreadFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * timed input stream whose reads fail with a timeout after the given time
 */
public class TimedInputStream extends InputStream {

	private final ExecutorService exec;

	private final InputStream stream;

	/**
	 * When true, close shuts down exec and waits for it before closing the stream.
	 */
	private boolean destroyPool;

	/**
	 * Milliseconds that close waits for the pool to terminate; the constructor also copies this
	 * value into toRead, the wait for each read.
	 */
	private long toClose;

	private long toRead;

	/**
	 * 
	 * @param stream
	 * @param toClose
	 */
	public TimedInputStream(InputStream stream, long toClose) {
		// A single thread named after the stream, so reads run one after another in submission
		// order; this instance owns the pool.
		this(Executors.newFixedThreadPool(1, new NamedThreadFactory("TimeInputStream@" + stream, Thread.NORM_PRIORITY)), stream, toClose, true);
	}

	public TimedInputStream(ExecutorService exec, InputStream stream, long toClose, boolean destroyPool) {
		super();
		this.toClose = toClose;
		this.toRead = toClose;
		this.exec = exec;
		this.stream = stream;
		this.destroyPool = destroyPool;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException {
		try {
			return this.exec.submit(new Callable<Integer>() {

				@Override
				public Integer call() throws Exception {
					return TimedInputStream.this.stream.read();
				}
			}).get(this.toRead, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			throw new TimeoutException(e);
		} catch (ExecutionException e) {
			throw new IOException(e);
		} catch (java.util.concurrent.TimeoutException e) {
			throw new TimeoutException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#read(byte[])
	 */
	@Override
	public int read(final byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		try {
			// The task reads into its own buffer, and the caller's array is filled only after get
			// returns, so a read that times out never writes into b; at end of stream n is -1 and
			// b is left unchanged.
			final byte[] buf = new byte[len];
			final int n = this.exec.submit(new Callable<Integer>() {

				@Override
				public Integer call() throws Exception {
					return TimedInputStream.this.stream.read(buf, 0, len);
				}
			}).get(this.toRead, TimeUnit.MILLISECONDS);
			if (n > 0) {
				System.arraycopy(buf, 0, b, off, n);
			}
			return n;
		} catch (InterruptedException e) {
			throw new TimeoutException(e);
		} catch (ExecutionException e) {
			throw new IOException(e);
		} catch (java.util.concurrent.TimeoutException e) {
			throw new TimeoutException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#close()
	 */
	@Override
	public void close() throws IOException {
		// With a caller-supplied pool, close leaves the pool running and only closes the wrapped
		// stream.
		if (!this.destroyPool) {
			this.stream.close();
			return;
		}
		this.exec.shutdown();
		try {
			// Shutdown lets an already submitted read finish, and the stream is closed in finally
			// even if this wait is interrupted.
			this.exec.awaitTermination(this.toClose, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			throw new TimeoutException(e);
		} finally {
			this.stream.close();
		}
	}

}
