/*
 * Listens on a crash handler. For each reported crash it creates a directory named after the
 * current millisecond below its base directory, writes the thread name and stack trace to
 * "exception.txt", and then lets each collector add files through a Context bound to that
 * directory. Context writes one named file at a time and drops a file whose IOException it
 * catches, so the rest of the report is still written. getCrashes() lists the report directories,
 * and destroy() detaches the listener.
 */
package std.services.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import std.Destroyable;
import std.Procedure;

/**
 * On a crash reported by the crash handler, writes a report directory below its directory: the
 * exception and what each data collector adds.
 */
public class ServiceCrashDataCollector implements Destroyable {

    /**
     * Adds files to a crash report.
     */
    public interface DataCollector {
        void collect(CollectorContext context);
    }

    /**
     * Where a collector writes: named files of the report directory.
     */
    public interface CollectorContext {
        void write(String name, Procedure<OutputStream> writer);

        /**
         * Writes the object's text form.
         */
        void write(String name, Object content);

        /**
         * Copies the file into the report; with delete the original is removed once it is copied.
         */
        void importFile(String name, File file, boolean delete);
    }

    private final File mDir;
    private final ServiceCrashHandler mHandler;
    private final List<DataCollector> mCollectors;
    /**
     * The listener is kept in a field so that destroy() removes the same object that was added. A
     * second this::collect would be a different object.
     */
    private final ServiceCrashHandler.CrashListener mListener = this::collect;

    public ServiceCrashDataCollector(File dir, ServiceCrashHandler handler, DataCollector... collectors) {
        mDir = dir;
        mHandler = handler;
        // The list is a copy of the collectors given. Null entries are skipped in collect().
        mCollectors = new ArrayList<>(Arrays.asList(collectors));
        handler.addListener(mListener);
    }

    /**
     * Writes a report of the crash; returns its directory.
     */
    public File collect(Thread thread, Throwable throwable) {
        File report = new File(mDir, "crash-" + System.currentTimeMillis());
        // The result of mkdirs() is ignored. If the directory is missing, each write below hits an
        // IOException and its file is left out.
        report.mkdirs();
        Context context = new Context(report);
        context.write("exception.txt", (Procedure<OutputStream>) out -> {
            PrintStream p = new PrintStream(out, true);
            // A null thread is written as "-". A null throwable writes only this line.
            p.println("thread: " + (thread == null ? "-" : thread.getName()));
            if (throwable != null) {
                throwable.printStackTrace(p);
            }
            p.flush();
        });
        for (DataCollector c : mCollectors) {
            if (c == null) {
                continue;
            }
            // Only a RuntimeException is caught. For a collector class MyCollector it becomes
            // "collector-failed-MyCollector.txt" holding e.toString(), and the later collectors
            // still run.
            try {
                c.collect(context);
            } catch (RuntimeException e) {
                context.write("collector-failed-" + c.getClass().getSimpleName() + ".txt", (Object) e.toString());
            }
        }
        return report;
    }

    /**
     * The report directories written so far, oldest first.
     */
    public List<File> getCrashes() {
        // listFiles gives null when the base directory is missing or not a directory, which gives
        // an empty list.
        File[] files = mDir.listFiles(File::isDirectory);
        List<File> res = files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
        // sort(null) uses the natural order of File, which compares path names. Names like
        // "crash-<millis>" therefore sort oldest first as long as their counts have the same
        // number of digits.
        res.sort(null);
        return res;
    }

    @Override
    public void destroy() {
        // After this, the handler's crashes no longer produce reports.
        mHandler.removeListener(mListener);
    }

    private static final class Context implements CollectorContext {
        private final File mReport;

        Context(File report) {
            mReport = report;
        }

        @Override
        public void write(String name, Procedure<OutputStream> writer) {
            // The stream is closed even when the writer fails. An IOException that reaches this
            // catch is swallowed, while a RuntimeException from the writer passes on to the
            // caller.
            try (OutputStream out = new FileOutputStream(new File(mReport, name))) {
                writer.apply(out);
            } catch (IOException e) {
                // the report goes without this file
            }
        }

        @Override
        public void write(String name, Object content) {
            write(name, (Procedure<OutputStream>) out -> {
                try {
                    // String.valueOf turns a null content into the text "null".
                    out.write(String.valueOf(content).getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // The IOException is rethrown unchecked, so it leaves write(). Inside
                    // collect() it turns into a collector-failed file.
                    throw new IllegalStateException(e);
                }
            });
        }

        @Override
        public void importFile(String name, File file, boolean delete) {
            // A missing file or a directory adds nothing to the report.
            if (file == null || !file.isFile()) {
                return;
            }
            // A one-element array lets the lambda report that the copy reached the end of the
            // file.
            boolean[] copied = {false};
            write(name, (Procedure<OutputStream>) out -> {
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buf = new byte[8192];
                    int r;
                    while ((r = in.read(buf)) != -1) {
                        out.write(buf, 0, r);
                    }
                    copied[0] = true;
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            // The original is deleted only after a complete copy. If opening the target or reading
            // fails, it stays.
            if (delete && copied[0]) {
                file.delete();
            }
        }
    }
}
