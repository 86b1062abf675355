/*
 * Walks every pack file under the packs fan-out folders and derives the expected hash from its
 * folder and file name. It then reads the pack's index and reports an error when the index's
 * entries hash differs. An unusable name or an unreadable index is reported, and the check moves
 * on to the next pack.
 */
package com.brilaro.wiz.fsck;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.node.NodeIndex;

import java.io.File;
import java.io.IOException;

/**
 * A pack is named by the entries hash of its index; a name that differs means the pack was
 * altered or misplaced.
 */
class VerifyPackNames implements Verifier {

    @Override
    public void verify(Options options, File baseDir, PrintOut out) throws IOException {
        for (File file : Util.getPackFiles(baseDir)) {
            Hash expected;
            try {
                // A name from which no hash can be built throws an unchecked exception, which is
                // caught here.
                expected = Util.getHashFromFanOutFile(options, file);
            } catch (RuntimeException e) {
                out.err("not a pack name: {}", file);
                continue;
            }
            NodeIndex index;
            try {
                index = NodeIndex.read(options, file);
            } catch (IOException e) {
                out.err("cannot read the index of {}: {}", file, e);
                continue;
            }
            // On a mismatch the message shows the hash the index actually holds.
            if (!index.getEntriesHash().equals(expected)) {
                out.err("pack {} holds the entries {}", file, index.getEntriesHash());
            } else {
                out.verbose("Ok: {}", file);
            }
        }
    }

    @Override
    public String getDescription() {
        return "Compares the name of every pack file with the entries hash of its index.";
    }
}
