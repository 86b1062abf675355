/*
 * Compares what the pack log says should exist with what is on disk: the pack files in the packs
 * directory and the commit each head points to. The log is replayed entry by entry to build the
 * expected pack sizes and head commits. Four comparisons then run in both directions. Pack
 * differences are reported as warnings and head differences as errors. A missing packs directory
 * or log stops the check with a single warning.
 */
package com.brilaro.wiz.fsck;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.log.PackLogger;
import com.brilaro.wiz.root.Head;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import std.Lang;
import std.Panic;

/**
 * VerifyPackLog validates the pack-log (the expected) against what is existing.
 */
class VerifyPackLog implements Verifier {

	@Override
	public void verify(Options options, File baseDirBio, PrintOut out) throws IOException {
		File packsDirBio = new File(baseDirBio, "packs");
		File packLogBio = new File(baseDirBio, "pack.log");

		if (!packsDirBio.isDirectory()) {
			out.warn("not a directory: {}", packsDirBio);
			return;
		}

		if (!packLogBio.exists()) {
			out.warn("pack.log is missing, expected: {}", packLogBio);
			return;
		}

		// Keyed by the hash derived from each file's name, so the comparison with the log works on
		// hashes, not paths; two files mapping to one hash leave only the later file.
		Map<Hash, File> files = new HashMap<>();
		for (File file : Util.getPackFiles(baseDirBio)) {
			files.put(Util.getHashFromFanOutFile(options, file), file);
		}

		Map<String, Hash> actuallyHeads = new HashMap<>();
		for (String headName : Head.getHeads(new File(baseDirBio, "refs/heads"))) {
			Head head = Head.read(new File(baseDirBio, "refs/heads"), headName);
			// An unreadable head is left out of the actual heads, so if the log names it, the
			// expected-heads loop also reports it as missing.
			if (head == null) {
				out.err("failed to parse head {}", headName);
			} else {
				actuallyHeads.put(headName, head.getCommit());
			}

		}


		Map<Hash, Long> expectedFiles = new HashMap<>();
		Map<String, Hash> expectedHeads = new HashMap<>();

		// Replaying the log leaves only the state at its end, e.g. add A, add B, remove A leaves
		// just B expected, and a later head entry overwrites an earlier one.
		PackLogger logger = options.getPackLoggerFactory().createLogger(packLogBio);
		try {
			logger.forEach(options, l -> {
				out.verbose(l);
				Lang.match(l
						, Lang.unmatched_(a -> {
							// Any entry of an unknown type aborts the replay by throwing instead
							// of being skipped.
							throw new Panic("unexpected log-type: " + a);
						})
						, Lang.is_(PackLogger.LogEntryPackAdd.class, a -> {
							expectedFiles.put(a.getPackHash(), a.getSize());
						})
						, Lang.is_(PackLogger.LogEntryPackRemove.class, a -> {
							expectedFiles.remove(a.getPackHash());
						})
						, Lang.is_(PackLogger.LogEntryHead.class, a -> {
							expectedHeads.put(a.getHead(), a.getCommitHash());
						})
				);

				return true;
			});
		} finally {
			// Closed in the finally block even when the replay throws.
			logger.close();
		}
		long totalSz = 0;


		// compare actual pack files with expected pack files
		for (Map.Entry<Hash, File> entry : files.entrySet()) {
			if (!expectedFiles.containsKey(entry.getKey())) {
				out.warn("extra pack which is missing in pack-log: {}", entry.getKey());
			}
			// The total includes extra packs that the log does not know about.
			totalSz += entry.getValue().length();
		}

		// compare expected pack files with actual pack files
		for (Map.Entry<Hash, Long> entry : expectedFiles.entrySet()) {
			if (!files.containsKey(entry.getKey())) {
				out.warn("missing pack which is expected from pack-log: {} ({} bytes)", entry.getKey(), entry.getValue());
			} else {
				File file = files.get(entry.getKey());
				// A size mismatch is only a warning, in the same way as missing or extra packs.
				if (file.length() != entry.getValue()) {
					out.warn("pack {} has wrong file size. Expected {} bytes but got {} bytes", entry.getKey(), entry.getValue(), file.length());
				}
			}
		}

		// compare actual heads with expected heads
		for (Map.Entry<String, Hash> entry : actuallyHeads.entrySet()) {
			// A head that has no log entry compares against null and is reported with "null" as
			// the expected commit.
			if (!entry.getValue().equals(expectedHeads.get(entry.getKey()))) {
				out.err("{} should be {} but is {}", entry.getKey(), expectedHeads.get(entry.getKey()), entry.getValue());
			}
		}

		// compare expected heads with actual heads
		for (Map.Entry<String, Hash> entry : expectedHeads.entrySet()) {
			if (!actuallyHeads.containsKey(entry.getKey())) {
				out.err("{} is missing, should be {}", entry.getKey(), entry.getValue());
			}
		}

		out.verbose("having {} pack files, expected {} pack files", files.size(), expectedFiles.size());
		out.verbose("having {} heads, expected {} heads", actuallyHeads.size(), expectedHeads.size());
		// Converts bytes to MiB by dividing by 1024 twice, e.g. 3145728 bytes prints as 3.00.
		out.verbose("having {} bytes ({} MiB) in pack files", totalSz, new DecimalFormat("0.00").format((totalSz / 1024.0f / 1024.0f)));
	}


	@Override
	public String getDescription() {
		return "Loops over the entire pack-log (/pack.log) and compares the actual existings pack-files (/packs/*) with those which are expected. Also validates the expected heads with the actual heads. An error indicates a corruption at the filesystem level, e.g. deleted pack files.";
	}
}
