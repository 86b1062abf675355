/*
 * Scans every pack file under the base directory and checks its header, the stored hash of each
 * node, the placement and contents of the closing index node, and the running checksum of all node
 * hashes against the index. Each node is read in file order through the node factory, and its
 * offset, type and hash are recorded in maps. These maps are then compared with the index and used
 * to print summary statistics. Problems are reported through the given print-out rather than
 * thrown, so one bad pack does not hide the findings for the others.
 */
package com.brilaro.wiz.fsck;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeBlock;
import com.brilaro.wiz.node.NodeIndex;
import com.brilaro.wiz.pack.PackFileWriter;

import io.Base16;
import io.RandomAccess;
import io.Streams;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import std.Lang;

/**
 * VerifyPackIntegrity validates the pack file ordering and integrity.
 * Additionally it counts the nodes and summarizes other statistics. Pack-files which are not valid
 * indicate a more low level corruption in the host filesystem.
 */
class VerifyPackIntegrity implements Verifier {

	/**
	 * The only format version this checker accepts; any other value ends the check of that pack
	 * with an error.
	 */
	private static final int VERSION = 1;

	/**
	 * Expected leading bytes of every pack; the node scan below starts right after these and the
	 * 4-byte version int.
	 */
	private static final byte[] MAGIC = new byte[]{'p', 'a', 'c', 'k'};

	/**
	 * Packs are checked one after another; an IOException from any pack propagates and ends the
	 * loop, so later packs are not checked.
	 */
	@Override
	public void verify(Options options, File baseDirBio, PrintOut out) throws IOException {
		for (File file : Util.getPackFiles(baseDirBio)) {
			out.verbose("parsing {}", file);
			checkPackFile(options, file, out);
		}
	}

	/**
	 * Returns early after an error when the magic bytes or the version do not match, since nothing
	 * after them can be parsed.
	 */
	private void checkPackFile(Options options, File packFileBio, PrintOut out) throws IOException {

		FactoryNodes nodeFactory = new FactoryNodes(options);
		// Closed in the finally block on every path, including the early returns.
		RandomAccess ra = Streams.openRandomAccessFile(packFileBio, Streams.OpenMode.R);

		try {
			ra.setPosition(0);
			byte[] header = new byte[MAGIC.length];
			ra.readFully(header);
			if (!Arrays.equals(MAGIC, header)) {
				out.err("not a Pack-file: {}", Base16.encode(header));
				return;
			}

			PackFileWriter.PackFileHashCalculator sum;

			int version = ra.readInt();
			if (version != VERSION) {
				out.err("version not supported: {}", version);
				return;
			}

			// Every type is pre-filled with zero so the increment during the scan never unboxes a
			// missing value.
			Map<NodeType, Long> types = new HashMap<>();
			for (NodeType nodeType : NodeType.values()) {
				types.put(nodeType, 0L);
			}

			Map<Hash, Long> hashIds = new HashMap<>();
			Map<Hash, Long> hashOfs = new HashMap<>();

			NodeIndex lastIndex = null;

			out.verbose("fsck: version {}", version);

			// Seeking to the end only to learn the size moves the read position, which is why the
			// position is reset to the first node before the scan starts.
			ra.seek(0, RandomAccess.Origin.SEEK_END);
			long totalSize = ra.getPosition();
			out.verbose("total size: {}", totalSize);

			// check all nodes
			ra.setPosition(MAGIC.length + 4);
			long ofs;

			sum = PackFileWriter.PackFileHashCalculator.createPack(options);
			long nodes = 0L;
			long bytesInBlocks = 0L;
			long bytesInEmbedded = 0L;

			while (true) {
				if (ra.getPosition() >= totalSize) {
					break;
				}

				// Reported once for every node that follows an index node, so an index in the
				// middle yields one error per trailing node.
				if (lastIndex != null) {
					out.err("index node should be the last node, pack is probably corrupted");
				}

				// Start offset of the node, compared later with the offset the index records for
				// its hash.
				ofs = ra.getPosition();

				Node node = nodeFactory.parse(ra);
				types.put(node.getType(), types.get(node.getType()) + 1L);

				// The index describes the other nodes, so it is left out of both the offset map
				// and the running checksum that the index's entries hash is compared against.
				if (node.getType() != NodeType.Index) {
					hashOfs.put(node.getHash(), ofs);
					sum.add(node.getHash());
				}


				// The stored hash must be captured before calculateHash replaces it on the node;
				// swapping these steps would compare the recomputed hash with itself.
				Hash checkHash = node.getHash();
				nodeFactory.calculateHash(node);
				Hash actuallyHash = node.getHash();

				if (Lang.memcmp(checkHash, actuallyHash) != 0) {
					out.err("Fail: checksum mismatch @" + ofs + " node[" + node.getType() + "]: " + checkHash + " vs " + actuallyHash);
				} else {
					out.verbose("Ok: {} [{}]", node.getHash(), node.getType());
				}

				// Counts every node type, the index included; a hash seen three times ends with
				// count 3 and adds 2 to the collisions total below.
				if (hashIds.containsKey(node.getHash())) {
					hashIds.put(node.getHash(), hashIds.get(node.getHash()) + 1L);
				} else {
					hashIds.put(node.getHash(), 1L);
				}

				nodes++;
				switch (node.getType()) {
					case Index:
						lastIndex = (NodeIndex) node;
						break;
					case Block:
						bytesInBlocks += ((NodeBlock) node).bufferSize();
						break;
					case Blob:
						NodeBlob b = (NodeBlob) node;
						switch (b.getEncoding()) {
							case Embedded:
								bytesInEmbedded += b.bufferSize();
						}
						break;
				}
			}

			// check index
			long counter = 0;
			if (lastIndex == null) {
				out.err("file has no index node, pack is probably truncated");
			} else {
				// Every node except the index itself should have an entry, e.g. 5 parsed nodes
				// including the index need 4 entries.
				if (lastIndex.getEntries() != nodes - 1L) {
					out.err("Fail: index has "+ lastIndex.getEntries() +" entries but should be " + (nodes - 1L));
				}

				// A hash that appears more than once keeps only its last offset in this map, so
				// only that offset is compared with the index.
				for (Map.Entry<Hash, Long> entry : hashOfs.entrySet()) {
					NodeIndex.IndexEntry nodeIndex = lastIndex.get(entry.getKey());
					if (nodeIndex == null) {
						out.err("Fail: the node is missing in index: " + entry.getKey());
						continue;
					}
					// Counts deleted entries only among hashes actually found in the pack.
					if (nodeIndex.isDeleted()) {
						counter++;
					}

					if (!entry.getValue().equals(nodeIndex.getOffset())) {
						out.err("Fail: the node offset(" + nodeIndex.getOffset() + ") in index is wrong: " + entry.getKey() + ". Should be " + entry.getValue());
					}
				}

				if (Lang.memcmp(sum.getCurrentHash(), lastIndex.getEntriesHash()) != 0) {
					out.err("Fail: index checksum mismatch, pack is probably corrupted");
				} else {
					out.verbose("Ok: index entries "+ lastIndex.getEntries() + " -> " + lastIndex.getEntriesHash());
				}
			}


			// summarize
			long collisions = 0L;
			for (Map.Entry<Hash, Long> entry : hashIds.entrySet()) {
				if (entry.getValue() > 1L) {
					out.err("node " + entry.getKey() + " exists " + entry.getValue() + " times");
					collisions += entry.getValue() - 1L;
				}
			}
			out.verbose("=============");
			out.verbose("pack-size: {} bytes", totalSize);
			out.verbose("nodes: {}", nodes);
			out.verbose("deleted nodes: {}", counter);
			out.verbose("bytes in blocks: {} bytes", bytesInBlocks);
			out.verbose("bytes embedded in blobs: {} bytes", bytesInEmbedded);
			out.verbose("collisions: {}", collisions);
			// HashMap iteration order is undefined, so per-type lines are printed in no fixed
			// order.
			for (NodeType type : types.keySet()) {
				out.verbose("{}: {}", type, types.get(type));
			}
		} finally {
			ra.close();
		}

	}

	@Override
	public String getDescription() {
		return "Scrubs over all potential pack files (/packs/*) and verifies their correctness. This does not mean that the wiz repository is consistent. If errors occur, it is likely a low level filesystem corruption";
	}
}
