/*
 * Loads address-layout definitions, field definitions and country definitions from a data-source
 * folder and builds a Layout for a given layout name, country code and partner. readLayouts
 * follows a chain of layout files linked by references, and readLayout picks the first chain it
 * finds: partner file, then country file, then default file. Cache owns one folder. A loader
 * thread reads the stored timestamp at construction, streamZIPToDisk replaces the folder's
 * contents from a zip in one transaction, and getLayout memoizes built layouts per name, country
 * and partner key. Cache readers block in awaitLoaded until the folder content has been confirmed
 * by a timestamp.
 */
package de.brilaro.cewe.resources.address_layouts;

import de.brilaro.cewe.resources.address_layouts.xml.Country;
import de.brilaro.cewe.resources.address_layouts.xml.Field;
import de.brilaro.cewe.resources.address_layouts.xml.Layout;
import de.brilaro.cewe.resources.address_layouts.xml.Layouts;
import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.io.UtilIO;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;

import std.Err;
import std.Lang;
import std.Result;
import std.annotations.NotInMain;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class AddressLayout {
    protected final static String LAYOUTS_PREFIX = "address-layouts-";
    protected final static String COUNTRIES_FILE = "address-layouts-INT.xml";
    protected final static String FIELD_DEFINITIONS_FILE = "field-definitions.xml";
    protected final static String DEFAULT_LAYOUTS_FILE = "address-layouts-default.xml";

    /**
     * Walks the reference chain from layoutfilename and collects each parsed Layouts in read
     * order. If a file names no reference and is not the default, the default file is read as the
     * last link. For example, a country file without a reference yields two entries: that file,
     * then the default file. Returns null only when the first file is missing. A missing file
     * later in the chain ends the walk and returns the links read so far.
     */
    public static Layouts[] readLayouts(DSHandle dsHandle, Id basepath, String layoutfilename) throws IOException, InterruptedException {
        ArrayList<Layouts> rslt = new ArrayList<>();
        String currentfile = layoutfilename;
        do {
            try {
                Id filename = Id.createChild(basepath, currentfile);
                // a missing file ends the reference chain, any other error is fatal
                Result<?, ?> exists = DS.get(dsHandle, filename);
                if (exists.hasErr()) {
                    // Yields true only when the error's trace holds a DSErr of type
                    // ResourceNotFound. Every other error falls through to the IOException below.
                    Boolean x = Lang.matchTrace((Err) exists.getErr(), Lang.unmatched(e -> false), Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, e -> true));
                    if (x) {
                        break;
                    }
                    throw new IOException(((DSErr) exists.getErr()).asException());
                }
                Result<Layouts, DSErr> r = DS.read(dsHandle, filename, stream -> {
                    Layouts layouts = new Layouts();
                    try {
                        layouts.readFromSteam(stream);
                        return Result.ok(layouts);
                    } catch (Exception e) {
                        return Result.err(DSErr.auto(e));
                    }
                });
                // A parse failure inside the read callback surfaces here as a thrown error, which
                // the catch below wraps.
                Layouts x = r.assertOk().get();
                rslt.add(x);
                // Tags the parsed set with the spec derived from its own filename, before its
                // reference decides the next file.
                x.setSpec(Layouts.specFromFilename(currentfile));
                if (x.getReference() != null) {
                    currentfile = x.getReferencedLayoutFile();
                } else if (!currentfile.equals(DEFAULT_LAYOUTS_FILE)) {
                    currentfile = DEFAULT_LAYOUTS_FILE;
                    x.setReference(Layouts.specFromFilename(DEFAULT_LAYOUTS_FILE));
                } else {
                    currentfile = null;
                }
            } catch (Throwable e) {
                Interrupt.check();
                if (Interrupt.traceContainsInterrupt(e)) {
                    throw new InterruptedException();
                }
                throw new IOException(e);
            }
        } while (currentfile != null);
        if (rslt.isEmpty()) {
            return null;
        }
        return rslt.toArray(new Layouts[rslt.size()]);
    }

    /**
     * Parses the fixed country file into a DOM and unmarshals it into Country.Countries. A missing
     * file or a parse error surfaces as IOException rather than null.
     */
    public static Country.Countries readCountries(DSHandle dsHandle, Id basepath) throws IOException, InterruptedException {
        try {
            Id filename = Id.createChild(basepath, COUNTRIES_FILE);
            Result<Country.Countries, DSErr> r = DS.read(dsHandle, filename, stream -> {
                try {
                    Document d = XMLHelper.load(stream);
                    XMLUnmarshaller m = new XMLUnmarshaller();
                    return Result.ok(m.unmarshal(d.getDocumentElement(), Country.Countries.class));

                } catch (Exception e) {
                    return Result.err(DSErr.auto(e));
                }
            });
            return r.assertOk().get();
        } catch (Throwable e) {
            Interrupt.check();
            if (Interrupt.traceContainsInterrupt(e)) {
                throw new InterruptedException();
            }
            throw new IOException(e);
        }
    }


    /**
     * Same read-parse-unmarshal path as readCountries, applied to the fixed field-definitions
     * file.
     */
    public static Field.Fields readFields(DSHandle dsHandle, Id basepath) throws IOException, InterruptedException {
        try {
            Id filename = Id.createChild(basepath, FIELD_DEFINITIONS_FILE);
            Result<Field.Fields, DSErr> r = DS.read(dsHandle, filename, stream -> {
                try {
                    Document d = XMLHelper.load(stream);
                    XMLUnmarshaller m = new XMLUnmarshaller();
                    return Result.ok(m.unmarshal(d.getDocumentElement(), Field.Fields.class));

                } catch (Exception e) {
                    return Result.err(DSErr.auto(e));
                }
            });
            return r.assertOk().get();
        } catch (Throwable e) {
            Interrupt.check();
            if (Interrupt.traceContainsInterrupt(e)) {
                throw new InterruptedException();
            }
            throw new IOException(e);
        }
    }

    /**
     * Loads the fields and countries first, then looks for a layout chain in this order: the
     * partner file if partnerID is not 0, the country file, then the default file. For example,
     * partner 42 and isocode DE try address-layouts-42.xml, then address-layouts-DE.xml, then the
     * default. The named layout is then rebuilt for that country. partnerID 0 means no partner
     * file is tried.
     */
    @NotInMain
    public static Layout readLayout(DSHandle dsHandle, Id basepath, @NotNull String layoutname, @NotNull String isocode, @Nullable int partnerID) throws IOException, InterruptedException {
        Field.Fields fields = readFields(dsHandle, basepath);
        Interrupt.check();
        if (fields == null) {
            throw new FileNotFoundException("fields definitions file not found");
        }
        Country.Countries countries = readCountries(dsHandle, basepath);
        Interrupt.check();
        if (countries == null) {
            throw new FileNotFoundException("country defs file not found");
        }
        Layouts[] layouts = null;
        if (partnerID != 0) {
            layouts = readLayouts(dsHandle, basepath, String.format("%s%d.xml", LAYOUTS_PREFIX, partnerID));
            Interrupt.check();
        }
        if (layouts == null) {
            layouts = readLayouts(dsHandle, basepath, String.format("%s%s.xml", LAYOUTS_PREFIX, isocode));
            Interrupt.check();
        }
        if (layouts == null) {
            layouts = readLayouts(dsHandle, basepath, DEFAULT_LAYOUTS_FILE);
        }
        if (layouts == null) {
            throw new IOException("absolutely no layouts found (spec nor default)!");
        }
        // Resolution starts at the head of the chain, with the whole chain passed so the lookup
        // can see the referenced sets too.
        Layout l = layouts[0].getLayout(layoutname, layouts);
        if (l == null) {
            throw new FileNotFoundException(String.format("Layout '%s' not found", layoutname));
        }
        l.redefineRows(fields, countries.getCountry(isocode));
        Interrupt.check();
        return l;
    }

    /**
     * Applies the country's overrides to every field definition in place and returns the same
     * Fields object. Each call rereads the file, so overrides never pile up across calls or
     * countries.
     */
    public static Field.Fields readFields(DSHandle dsHandle, Id basepath, @NotNull String isocode, @Nullable int partnerID) throws IOException, InterruptedException {
        Field.Fields fields = readFields(dsHandle, basepath);
        Interrupt.check();
        if (fields == null) {
            throw new FileNotFoundException("fields definitions file not found");
        }
        Country.Countries countries = readCountries(dsHandle, basepath);
        Interrupt.check();
        if (countries == null) {
            throw new FileNotFoundException("country defs file not found");
        }
        Country c = countries.getCountry(isocode);
        for (Field f : fields.getFields()) {
            f.overrideWith(c);
        }
        return fields;
    }

    /**
     * Holds one data-source folder plus an in-memory memo of built layouts. Locks are taken on the
     * entries set, on basepath, and on the Cache itself for timestamp I/O.
     */
    public static class Cache {
        DataSource datasource;
        Id basepath;
        /**
         * Stored-content timestamp. It is -1 when reading failed, 0 after reset, and positive once
         * content is known. get can wait for a value, which is why callers handle
         * InterruptedException.
         */
        ConditionalValue<Long> mTimestamp;
        /**
         * Signalled once the folder content is confirmed. loadFields and getLayout await it.
         */
        SimpleCondition mLoaded;
        /**
         * Memo of built layouts, ordered by Entry.compareTo and only touched while holding its own
         * lock.
         */
        TreeSet<Entry> entries = new TreeSet();
        Thread mLoaderThread;

        /**
         * The constructor returns once the loader thread has started, not once the timestamp is
         * read. If the read fails, the timestamp becomes -1 and mLoaded stays unsignalled. Readers
         * then block until a later streamZIPToDisk succeeds.
         */
        public Cache(DataSource datasource, Id basepath) {
            this.mTimestamp = new ConditionalValue<>();
            mLoaded = new SimpleCondition();
            this.datasource = datasource;
            this.basepath = basepath;
            SimpleCondition condition = new SimpleCondition();
            mLoaderThread = Forked.fork(() -> {
                condition.signal();
                try {
                    long t = readTimestamp();
                    mTimestamp.set(t);
                    mLoaded.signal();
                } catch (Exception e) {
                    mTimestamp.set(-1L);
                }
            });
            try {
                condition.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the constructor still completes and the caller
                // can see the interrupt.
                Thread.currentThread().interrupt();
            }
        }

        protected Id getTimestampId() {
            return Id.createChild(basepath, "timestamp");
        }

        /**
         * Writes the timestamp as an 8-byte DataOutputStream long inside the caller's transaction,
         * so it commits or rolls back with the zip content. It locks the Cache and then basepath,
         * the same order readTimestamp uses.
         */
        protected synchronized void writeTimestamp(DataSourceTransaction transaction, long timestamp) throws IOException, InterruptedException {
            synchronized (basepath) {
                try {
                    DS.write(transaction, getTimestampId(), os -> {
                        DataOutputStream dos = new DataOutputStream(os);
                        dos.writeLong(timestamp);
                        return Result.none();
                    }).assertOk();
                } catch (Throwable e) {
                    throw new IOException(e);
                } finally {
                    // Runs the interrupt check even after a successful write, so a pending
                    // interrupt is raised before returning.
                    Interrupt.check();
                }
            }
        }

        /**
         * Reads the 8-byte timestamp written by writeTimestamp. The AtomicLong carries the value
         * out of the callback lambda, which cannot assign a local. A missing timestamp file is
         * reported as FileNotFoundException, and other failures as IOException.
         */
        protected synchronized long readTimestamp() throws IOException, InterruptedException {
            AtomicLong timestamp = new AtomicLong(-1L);
            synchronized (basepath) {
                try {
                    DS.read(datasource, getTimestampId(), is -> {
                        DataInputStream dis = new DataInputStream(is);
                        timestamp.set(dis.readLong());
                        return Result.none();
                    }).assertOk();
                } catch (Throwable e) {
                    Boolean x = Lang.matchTrace(e, Lang.unmatched(f -> false), Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, f -> true));
                    if (x) {
                        throw new FileNotFoundException();
                    }
                    throw new IOException(e);
                } finally {
                    Interrupt.check();
                }
            }
            return timestamp.get();
        }

        /**
         * Only a positive timestamp counts. The 0 set by reset and the -1 from a failed read both
         * make the cache invalid.
         */
        public boolean isValid() {
            try {
                return mTimestamp.get() > 0 ? true : false;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        public long getOnDiskTimestamp() throws InterruptedException {
            return mTimestamp.get();
        }

        public void awaitLoaded() throws InterruptedException {
            mLoaded.await();
        }

        /**
         * Stops the loader, clears the memo, then in one transaction deletes the folder, copies
         * every non-directory zip entry beneath it and writes the new timestamp. Any failing entry
         * fails the whole transaction.
         */
        public void streamZIPToDisk(InputStream zip, long timestamp) throws IOException, InterruptedException {
            Interrupt.killThread(mLoaderThread);
            synchronized (entries) {
                entries.clear();
                synchronized (basepath) {
                    try {
                        Result<Void, DSErr> r = datasource.execute(DataSource.IsolationLevel.Default, transaction -> {
                            try {
                                // Resetting both signals before deleting makes concurrent readers
                                // wait in awaitLoaded while the import runs.
                                mLoaded.reset();
                                mTimestamp.reset();
                                DS.delete(transaction, basepath).assertOk();
                                ZipInputStream zis = new ZipInputStream(zip);
                                for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
                                    if (e.isDirectory()) {
                                        continue;
                                    }
                                    try {
                                        // Entries with a .. segment are rejected, so writes stay
                                        // under basepath. The error aborts the transaction.
                                        if (!staysInFolder(e.getName())) {
                                            throw new IOException(String.format("invalid zip entry name '%s'", e.getName()));
                                        }
                                        // Builds the target by appending the entry's path to
                                        // basepath; for example, entry de/layout.xml lands at
                                        // basepath/de/layout.xml.
                                        DS.write(transaction, Id.createChild(basepath.toPath().concate(Path.parse(e.getName()).asNullable()).toId("cw")), os -> {
                                            try {
                                                UtilIO.transfer(zis, os);
                                            } catch (Exception e1) {
                                                return Result.err(DSErr.auto(e1));
                                            }
                                            return Result.none();
                                        }).assertOk();
                                    } catch (Throwable e1) {
                                        // Turning an entry failure into an error result makes the
                                        // transaction callback fail, so r.assertOk below throws.
                                        return Result.err(DSErr.auto(e1));
                                    }
                                }
                                writeTimestamp(transaction, timestamp);
                            } catch (Throwable e) {
                                return Result.err(DSErr.auto(e));
                            }
                            return Result.none();
                        });
                        r.assertOk();
                        // Published only after the transaction returned ok, so waiters never see
                        // the new timestamp with uncommitted content.
                        mTimestamp.set(timestamp);
                        mLoaded.signal();
                    } catch (Throwable e) {
                        // The transaction was rolled back, so the stored state from before the
                        // import applies again.
                        try {
                            // If the stored timestamp cannot be read either, the timestamp becomes
                            // -1 and mLoaded stays reset.
                            mTimestamp.set(readTimestamp());
                            mLoaded.signal();
                        } catch (Exception e1) {
                            mTimestamp.set(-1L);
                        }
                        if (Interrupt.traceContainsInterrupt(e)) {
                            throw new InterruptedException();
                        }
                        throw new IOException(e);
                    }
                }
            }
        }

        /**
         * Splits on both slash and backslash and rejects any segment that is exactly ... For
         * example, a/../b is rejected, while a/..b is accepted because ..b is an ordinary name.
         */
        private static boolean staysInFolder(String entryName) {
            for (String segment : entryName.split("[/\\\\]")) {
                if (segment.equals("..")) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Stops the loader, sets the timestamp to 0 (invalid) and deletes the folder before
         * dropping the memo. mLoaded stays reset, so later readers block until new content is
         * streamed in.
         */
        public void reset() {
            try {
                Interrupt.killThread(mLoaderThread);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mLoaded.reset();
            mTimestamp.set(0L);
            synchronized (basepath) {
                DS.delete(datasource, basepath);
            }
            synchronized (entries) {
                // delete all layouts
                entries.clear();
            }
        }

        /**
         * Waits for loaded content, then rereads and overrides the field definitions on every
         * call. Fields are not memoized the way layouts are.
         */
        public Field.Fields loadFields(String isocode, @Nullable int partnerID) throws IOException, InterruptedException {
            awaitLoaded();
            return AddressLayout.readFields(datasource, basepath, isocode, partnerID);
        }

        /**
         * Looks up or inserts the key under the entries lock, then builds the layout under the
         * entry's own lock. Concurrent callers with the same key build it once, and different keys
         * build in parallel.
         */
        public Layout getLayout(String name, String isocode, @Nullable int partnerID) throws IOException, InterruptedException {
            awaitLoaded();
            Entry e = new Entry(name, isocode, partnerID);
            synchronized (entries) {
                // floor returns the greatest entry not above the key. A compareTo result of 0
                // means an equal key already exists, so its cached layout is reused.
                Entry f = entries.floor(e);
                if ((f != null) && (f.compareTo(e) == 0)) {
                    e = f;
                } else {
                    entries.add(e);
                }
            }
            synchronized (e) {
                // If readLayout throws, the entry stays in the set with a null layout, and the
                // next call for that key tries again.
                if (e.getLayout() == null) {
                    e.setLayout(AddressLayout.readLayout(datasource, basepath, name, isocode, partnerID));
                }
                return e.getLayout();
            }
        }

        /**
         * Memo key (layout name, country code, partner) together with the layout built for it.
         */
        protected static class Entry implements Comparable<Entry> {
            String layout_name;
            String isocode;
            int partner;
            Layout layout;

            /**
             * The filename parameter holds the layout name used by compareTo.
             */
            public Entry(String filename, String isocode, int partner) {
                this.layout_name = filename;
                this.isocode = isocode;
                this.partner = partner;
            }

            public Layout getLayout() {
                return layout;
            }

            public void setLayout(Layout layout) {
                this.layout = layout;
            }

            @Override
            public int compareTo(@NotNull Entry o) {
                int x = layout_name.compareTo(o.layout_name);
                if (x != 0) {
                    return x;
                }
                x = isocode.compareTo(o.isocode);
                if (x != 0) {
                    return x;
                }
                x = partner - o.partner;
                if (x != 0) {
                    return x;
                }
                return 0;
            }
        }
    }
}
