package de.brilaro.slf4jandroidlogback;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import de.brilaro.core.io.UtilIO;

import std.services.services.ServiceCrashDataCollector;

/**
 * The log file of the app in its files folder. With forwardPrintln, what the app prints to
 * System.out (as INFO) and System.err (as WARN) is also appended to the file, if the level set up
 * lets it through.
 */
public final class Logback {
    private final File mFile;
    private final int mLevel;
    private OutputStream mOut;

    private Logback(File file, int level) {
        mFile = file;
        mLevel = level;
    }

    /**
     * @param level the lowest android log level (e.g. Log.VERBOSE) that is written to the file
     */
    public static Logback setup(Context context, String fileName, int level) {
        return new Logback(new File(context.getFilesDir(), fileName), level);
    }

    /**
     * Copies System.out and System.err into the log file, each line as it is printed.
     */
    public synchronized Logback forwardPrintln() {
        try {
            if (mOut == null) {
                mOut = new FileOutputStream(mFile, true);
            }
        } catch (FileNotFoundException e) {
            Log.w("Logback", "cannot open " + mFile, e);
            return this;
        }
        if (mLevel <= Log.INFO) {
            System.setOut(new PrintStream(new Tee(System.out, mOut), true));
        }
        if (mLevel <= Log.WARN) {
            System.setErr(new PrintStream(new Tee(System.err, mOut), true));
        }
        return this;
    }

    /**
     * The log files written so far.
     */
    public List<File> getLogs() {
        List<File> res = new ArrayList<>();
        if (mFile.exists()) {
            res.add(mFile);
        }
        return res;
    }

    /**
     * Puts the log file into a crash report.
     */
    public ServiceCrashDataCollector.DataCollector getDataCollector() {
        return context -> context.write(mFile.getName(), o -> {
            synchronized (this) {
                if (!mFile.exists()) {
                    return;
                }
                try (FileInputStream in = new FileInputStream(mFile)) {
                    if (mOut != null) {
                        mOut.flush();
                    }
                    UtilIO.transfer(in, o);
                } catch (IOException e) {
                    Log.w("Logback", "cannot read " + mFile, e);
                }
            }
        });
    }

    private static final class Tee extends OutputStream {
        private final OutputStream mA;
        private final OutputStream mB;

        Tee(OutputStream a, OutputStream b) {
            mA = a;
            mB = b;
        }

        @Override
        public void write(int b) throws IOException {
            mA.write(b);
            synchronized (mB) {
                mB.write(b);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            mA.write(b, off, len);
            synchronized (mB) {
                mB.write(b, off, len);
            }
        }

        @Override
        public void flush() throws IOException {
            mA.flush();
            mB.flush();
        }
    }
}
