package com.brilaro.wiz.fsck;

import com.brilaro.wiz.Options;

import java.io.File;
import java.io.IOException;

/**
 * One check of a repository folder. Findings go to the PrintOut; patterns use {} placeholders.
 */
public interface Verifier {

    void verify(Options options, File baseDir, PrintOut out) throws IOException;

    String getDescription();

    interface PrintOut {
        void verbose(Object pattern, Object... args);

        void warn(Object pattern, Object... args);

        void err(Object pattern, Object... args);
    }
}
