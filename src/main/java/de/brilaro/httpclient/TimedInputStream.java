package de.brilaro.httpclient;

import de.brilaro.core.concurrent.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Calls the read methods of the wrapped {@link InputStream} in a task of an executor and uses
 * {@link java.util.concurrent.Future#get(long, TimeUnit)} to wait at most the given read timeout.
 */
public class TimedInputStream extends InputStream {
	/**
	 * Milliseconds granted to awaitTermination in close; it starts equal to the read timeout.
	 */
	private long toClose;
	private long toRead;
	private final ExecutorService exec;
	private final InputStream stream;
	private boolean destroyPool;
	private Future<Integer> pendingRead;

	public TimedInputStream(InputStream in2, long toRead) {
		// One thread, so reads run one at a time in submission order. destroyOnClose is true, so
		// close shuts this pool down.
		this(Executors.newFixedThreadPool(1, r -> {
			Thread thread = new Thread(ThreadUtils.getUppermostThreadGroup(), r);
			thread.setName("TimeInputStream@" + in2);
			return thread;
		}), in2, toRead, true);


	}

	public TimedInputStream(ExecutorService exec, InputStream in, long toRead, boolean destroyOnClose) {
		this.toClose = toRead;
		this.toRead = toRead;
		this.exec = exec;
		this.stream = in;
		destroyPool = destroyOnClose;
	}

	@Override
	public int read() throws IOException {

		try {
			// The timeout applies to each call in milliseconds. On timeout the submitted task is
			// kept and the next call waits for its result instead of submitting a new read.
			if (pendingRead == null) {
				pendingRead = exec.submit(() -> stream.read());
			}
			int result = pendingRead.get(toRead, java.util.concurrent.TimeUnit.MILLISECONDS);
			pendingRead = null;
			return result;
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException();
		} catch (ExecutionException e) {
			// The original exception of the wrapped stream is the cause of the ExecutionException,
			// which is the cause here.
			pendingRead = null;
			throw new IOException(e);
		} catch (TimeoutException e) {
			// Reported as a socket timeout so callers can handle it like one on a plain socket
			// stream.
			throw new SocketTimeoutException();
		}


	}

	@Override
	public int read(byte[] b) throws IOException {
		try {
			return exec.submit(() -> stream.read(b)).get(toRead, java.util.concurrent.TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException();
		} catch (ExecutionException e) {
			throw new IOException(e);
		} catch (TimeoutException e) {
			throw new SocketTimeoutException();
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		try {
			return exec.submit(() -> stream.read(b, off, len)).get(toRead, java.util.concurrent.TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException();
		} catch (ExecutionException e) {
			throw new IOException(e);
		} catch (TimeoutException e) {
			throw new SocketTimeoutException();
		}
	}

	@Override
	public void close() throws IOException {

		/*
		 * Without destroyPool neither the executor nor the wrapped stream are touched.
		 */
		if (!destroyPool) {
			return;
		}

		// Lets already queued reads finish. The wait is bounded by toClose and its result is
		// ignored.
		exec.shutdown();
		try {
			exec.awaitTermination(toClose, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		} finally {
			// The wrapped stream is closed even when the wait is interrupted.
			stream.close();
		}
	}
}
