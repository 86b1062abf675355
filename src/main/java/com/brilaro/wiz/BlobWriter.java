/*
 * Splits streamed bytes into blocks no larger than the configured maximum block size and hashes
 * the whole stream. It stores the result as a blob node through the NodeWriter, reusing blocks,
 * hash lists and blobs that the optional NodeReader already holds. writeStream gives a
 * DataBufferOutputStream to the caller's function and closes it. It then returns one of three
 * things: the blob embedded at close, an existing blob found by its hash, or a newly written hash
 * list plus blob. The stream hash covers a blob prefix, every written byte and then the total
 * length, so it is only available after close.
 */
package com.brilaro.wiz;

import com.brilaro.wiz.node.BufferedNode;
import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeBlock;
import com.brilaro.wiz.node.NodeHashList;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Nullable;

import std.ExceptionalFunction;
import std.HashCalculator;
import std.Lang;
import std.Panic;

/**
 * BlobWriter is responsible to write byte content as our blob. Providing a {@link NodeReader} enables the
 * deduplication of already existing blocks, hash lists and blobs.
 */
public class BlobWriter {

	private final Options options;
	@Nullable
	private final NodeReader nodeReader;
	private final NodeWriter nodeWriter;
	private final FactoryNodes nodes;

	public BlobWriter(Options options, @Nullable NodeReader nodeReader, NodeWriter nodeWriter) {
		this.options = options;
		this.nodeReader = nodeReader;
		this.nodeWriter = nodeWriter;
		this.nodes = new FactoryNodes(options);
	}

	/**
	 * Write the stream created by the writer, so a valid but maybe non optimal blob structure will result.
	 */
	public <R> StreamInfo<R> writeStream(ExceptionalFunction<R, OutputStream, IOException> writer) throws IOException {
		// Closed in the finally block so the pooled buffer is returned and the last buffered bytes
		// are stored even when the writer function throws; the hash, blocks and embedding blob are
		// only valid after close.
		DataBufferOutputStream writerBuffer = new DataBufferOutputStream(options.getCompression());
		R value;
		try {
			value = writer.apply(writerBuffer);
		} finally {
			writerBuffer.close();
		}

		// special case: the content has been embedded into a single blob
		if (writerBuffer.getEmbeddingBlob() != null) {
			return new StreamInfo<>(writerBuffer.getEmbeddingBlob(), value);
		}

		if (nodeReader != null) {
			// The blob hash is derived from the stream hash and byte count, so identical content
			// already stored is returned without writing a hash list or blob.
			Hash hash = NodeBlob.calculateHash(options, writerBuffer.getHash(), writerBuffer.getWrittenBytes());
			NodeBlob node = nodeReader.readNode(hash);
			if (node != null) {
				return new StreamInfo<>(node, value);
			}
		}

		// Every block was already written or reused while streaming, so only the hash list and
		// blob node remain to be stored.
		return new StreamInfo<R>(writeAsList(writerBuffer.getHash(), writerBuffer.getWrittenBytes(), writerBuffer.getBlocks()), value);
	}


	/**
	 * Looks up the hash list by the ordered block hashes, writes it only if absent, then writes
	 * the blob node pointing at it together with the content hash and length.
	 */
	private NodeBlob writeAsList(Hash hash, long length, List<Hash> blocks) throws IOException {
		NodeHashList existingHashList;
		if (nodeReader != null) {
			Hash listHash = NodeHashList.calculateHash(options, blocks);
			existingHashList = nodeReader.readNode(listHash);
		} else {
			existingHashList = null;
		}

		// if it exists, just use it, otherwise write the new one
		NodeHashList hashlist = existingHashList == null ? nodeWriter.writeHashList(blocks) : existingHashList;
		return nodeWriter.writeBlob(hash, length, hashlist.getHash());
	}

	private NodeBlob writeAsTree(List<Hash> blocks) throws IOException {
		//TODO implement me
		throw new Panic("TODO: not yet implemented");
	}

	/**
	 * Pairs a block already encoded and hashed from the buffer with whether that hash is already
	 * stored, so callers can skip writing but still record the hash.
	 */
	private static class ExistingNode<N extends Node> {
		private final BufferedNode<N> node;
		private final boolean exists;

		ExistingNode(BufferedNode<N> node, boolean exists){
			this.node = node;
			this.exists = exists;

		}

		public BufferedNode<N> getNode() {
			return node;
		}

		public boolean exists() {
			return exists;
		}
	}

	/**
	 * A block is flushed only when the buffer is full and another byte arrives. With a max block
	 * size of 4, writing 10 bytes flushes blocks at bytes 5 and 9, and close stores the last 2.
	 * Writing exactly 4 bytes leaves blocks empty, so close may embed them.
	 */
	class DataBufferOutputStream extends OutputStream {
		/**
		 * Not final because AutoGZIP is replaced by the first written block's compression.
		 */
		private Compression compression;
		private final HashCalculator hashCalculator;
		private byte[] buffer;
		private int bufferSize;
		private final List<Hash> blocks;
		private boolean closed;
		private Hash hash;
		private long length;
		private NodeBlob embeddingBlob;

		/**
		 * One-byte array reused so write(int) goes through the array path without allocating.
		 */
		private final byte[] tmp = new byte[1];
		private final ExecutorService exec;
		/**
		 * True only when this stream created its own single-thread pool, so close shuts down that
		 * pool but never the one supplied by options.
		 */
		private final boolean needsToFreeThreadPool;

		DataBufferOutputStream(Compression compression) {
			this.compression = compression;
			hashCalculator = Lang.getHashCalculator(options.getHashAlgorithm());
			hashCalculator.update(BlobReader.BLOB_PREFIX);
			blocks = new ArrayList<>();
			buffer = options.getArrayPool().alloc(options.getMaxBlockSize());

			needsToFreeThreadPool = options.isMultithreaded() && options.getThreadPoolWrite() == null;
			exec = options.isMultithreaded() ?
					(options.getThreadPoolWrite() == null ? Executors.newFixedThreadPool(1) : options.getThreadPoolWrite())
					: null;
		}

		@Override
		public void write(int b) throws IOException {
			tmp[0] = (byte) b;
			write(tmp);
		}

		@Override
		public void write(byte[] b) throws IOException {
			write(b, 0, b.length);
		}


		@Override
		public void write(byte[] b, int init, int len) throws IOException {
			if (options.isMultithreaded()) {
				writeMT(b, init, len);
			} else {
				writeST(b, init, len);
			}
		}

		private void writeMT(byte[] b, int init, int len) throws IOException {
			if (closed) {
				throw new IOException("already closed");
			}

			// Hashing runs on the executor while this thread copies bytes into the buffer; the
			// hash must see the chunks in write order.
			Future<?> future = exec.submit(() -> {
				hashCalculator.update(b, init, len);
			});

			length += len;

			int max = init + len;
			for (int i = init; i < max; i++) {
				if (bufferSize == buffer.length) {
					flushBuffer();
				}
				buffer[bufferSize++] = b[i];
			}

			try {
				// Waiting before returning ensures the hash update has finished before the caller
				// can reuse b and before the next write submits its chunk.
				future.get();
			} catch (InterruptedException | ExecutionException e) {
				throw new IOException(e);
			}

		}

		public void writeST(byte[] b, int init, int len) throws IOException {
			if (closed) {
				throw new IOException("already closed");
			}

			hashCalculator.update(b, init, len);
			length += len;

			int max = init + len;
			for (int i = init; i < max; i++) {
				if (bufferSize == buffer.length) {
					flushBuffer();
				}
				buffer[bufferSize++] = b[i];
			}
		}

		private void flushBuffer() throws IOException {
			//we compute the node already to gain the hash value for deduplication
			ExistingNode<NodeBlock> existingNode = getExistingBlockHashForBuffer();
			// A block repeated within this stream, or one the reader already has, is recorded by
			// hash only, and the buffer is reused without writing.
			if (existingNode.exists()) {
				bufferSize = 0;
				blocks.add(existingNode.getNode().getNode().getHash());
				return;
			}

			byte[] tmp;
			if (buffer.length == bufferSize) {
				tmp = buffer;
			} else {
				// copy into an array of the exact size
				tmp = new byte[bufferSize];
				System.arraycopy(buffer, 0, tmp, 0, bufferSize);
			}
			NodeBlock block = nodeWriter.writeNode(existingNode.getNode());
			// Once a block is actually written, AutoGZIP is pinned to that block's compression for
			// every later block of this stream.
			if(compression == Compression.AutoGZIP){
				compression = block.getCompression();
			}

			blocks.add(block.getHash());
			bufferSize = 0;
		}

		private ExistingNode<NodeBlock> getExistingBlockHashForBuffer() throws IOException {
			BufferedNode<NodeBlock> blockbuf = nodes.bufferBlock(compression, buffer, bufferSize);
			Hash hash = blockbuf.getNode().getHash();

			// The linear scan catches blocks repeated within this same stream before asking the
			// reader.
			for (int i = 0; i < blocks.size(); i++) {
				if (blocks.get(i).equals(hash)) {
					return new ExistingNode<>(blockbuf, true);
				}
			}

			if (nodeReader != null) {
				NodeType type = nodeReader.getType(hash);
				if (type != null) {
					// A stored node of another type under the same hash is treated as a collision
					// and aborts with Panic.
					if (type != NodeType.Block) {
						throw new Panic("detected a hash collision: " + hash + " -> " + type + " but expected " + NodeType.Block);
					}

					return new ExistingNode<>(blockbuf, true);
				}
			}
			return new ExistingNode<>(blockbuf, false);
		}

		@Nullable
		private Hash getExistingBlobHashForBuffer() throws IOException {

			if (nodeReader != null) {
				// Hashes the buffer as an embedded blob, so content that was embedded earlier is
				// reused instead of written again.
				Hash hash = NodeBlob.calculateHashEmbedded(options, buffer, 0, bufferSize);
				NodeType type = nodeReader.getType(hash);
				if (type != null) {
					if (type != NodeType.Blob) {
						throw new Panic("detected a hash collision: " + hash + " -> " + type + " but expected " + NodeType.Blob);
					}
					return hash;
				}

				return null;
			}
			return null;
		}

		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}

			if(exec != null && needsToFreeThreadPool){
				exec.shutdown();
			}

			// special case: space saver, if the length fits
			if (blocks.isEmpty() && options.isEmbeddSingleBlock()) {
				// Embedding applies only when no block was flushed, meaning all content fit in one
				// buffer; an existing blob with the same embedded hash is read back instead of
				// written.
				Hash existingBlobHash = getExistingBlobHashForBuffer();
				if (existingBlobHash != null) {
					embeddingBlob = nodeReader.readNode(existingBlobHash);
				} else {
					embeddingBlob = nodeWriter.writeBlob(buffer, 0, bufferSize);
				}
			} else {
				// Otherwise the remaining buffered bytes become the final block; this is an empty
				// block when embedding is off and nothing was written.
				ExistingNode<NodeBlock> existingNode = getExistingBlockHashForBuffer();
				if (existingNode.exists()) {
					blocks.add(existingNode.node.getNode().getHash());
				} else {
					NodeBlock block = nodeWriter.writeNode(existingNode.getNode());
					blocks.add(block.getHash());
				}
			}

			bufferSize = 0;
			closed = true;
			// The buffer goes back to the array pool and is nulled, so a write after close fails
			// the closed check before touching it.
			options.getArrayPool().free(buffer);
			buffer = null;
		}

		@Nullable
		private NodeBlob getEmbeddingBlob() {
			return embeddingBlob;
		}

		public List<Hash> getBlocks() {
			return blocks;
		}

		public long getWrittenBytes() {
			return length;
		}

		/**
		 * Finishes the hash lazily by appending the total length, then caches it, so repeated
		 * calls never feed the calculator twice; calling before close panics.
		 */
		public Hash getHash() {
			if (hash == null) {
				if (!closed) {
					throw new Panic("not yet closed");
				}

				hashCalculator.update(length);
				hash = new Hash(hashCalculator.getHashBytes());
			}
			return hash;
		}
	}

	/**
	 * Result of writeStream: the stored or reused blob node plus whatever the writer function
	 * returned.
	 */
	public static final class StreamInfo<R> {
		private final Node node;
		private final R value;

		public StreamInfo(Node node, R value) {
			this.node = node;
			this.value = value;
		}

		public Node getNode() {
			return node;
		}

		public R getValue() {
			return value;
		}
	}

}
