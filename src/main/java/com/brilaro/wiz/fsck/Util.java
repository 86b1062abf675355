package com.brilaro.wiz.fsck;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Options;

import io.Base16;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Locates the pack files of a repository: packs/&lt;first two hex digits&gt;/&lt;rest&gt;.
 */
final class Util {
    private Util() {
    }

    /**
     * @return every file in a fan-out folder below packs, sorted by path
     */
    static List<File> getPackFiles(File baseDir) {
        List<File> result = new ArrayList<>();
        File[] fanOuts = new File(baseDir, "packs").listFiles();
        if (fanOuts == null) {
            return result;
        }
        Arrays.sort(fanOuts);
        for (File fanOut : fanOuts) {
            File[] files = fanOut.listFiles();
            if (files == null) {
                continue;
            }
            Arrays.sort(files);
            for (File f : files) {
                if (f.isFile()) {
                    result.add(f);
                }
            }
        }
        return result;
    }

    /**
     * The folder name and the file name joined give the hex hash of the pack.
     */
    static Hash getHashFromFanOutFile(Options options, File file) {
        return new Hash(Base16.decode(file.getParentFile().getName() + file.getName()));
    }
}
