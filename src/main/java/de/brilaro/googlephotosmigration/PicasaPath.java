/*
 * Records where a media item lives (album title, item title, capture time, source id and an
 * optional Google Photos id), gathers such records from data sources, saves them to JSON and reads
 * them back, and picks the closest match. getAllPicasaFiles walks a directory recursively with a
 * cached or freshly queried iterator and turns regular entries into records through
 * makePicasaPath. getPicasaFile and getPicasaFiles fetch single ids with retries. abortOnFail
 * decides which errors stop a walk and which only skip an entry, and findBestMatchIn ranks
 * candidates with matchScore.
 */
package de.brilaro.googlephotosmigration;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.log.Log;
import de.brilaro.google.GoogleClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import std.Function;
import std.Lang;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.Iterator;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.implementations.DataSourceCache;

public class PicasaPath {

    /**
     * Null until set through setGooglePhotosId.
     */
    String googlePhotosId;
    String albumTitle;
    String itemTitle;
    long takenAt;
    /**
     * Holds the Id's JSON form; readPicasaPaths uses it as the preferred map key.
     */
    String picasaId;

    public PicasaPath(Id picasaId, String albumTitle, String itemTitle, long takenAt) {
        this.albumTitle = albumTitle;
        this.itemTitle = itemTitle;
        this.takenAt = takenAt;
        this.picasaId = picasaId.toJson();
    }

    public String getGooglePhotosId() {
        return googlePhotosId;
    }

    public void setGooglePhotosId(String googlePhotosId) {
        this.googlePhotosId = googlePhotosId;
    }

    /**
     * Top-level object written and read by gson; its field name is the JSON key of the list.
     */
    public static class PicasaPathFile {
        Collection<PicasaPath> pathFile = new ArrayList<>();

        public PicasaPathFile() {

        }

        public PicasaPathFile(Collection<PicasaPath> paths) {
            pathFile = paths;
        }
    }

    /**
     * Returns true for the data source id "google" whatever the error. Otherwise it returns true
     * only when the error trace holds a DSErr of type ChannelError, ServiceUnavailable,
     * AuthenticationDenied or PermissionDenied; any other error returns false, and the caller
     * skips the entry.
     */
    protected static boolean abortOnFail(String identifier, Throwable err) {
        if (identifier.equals("google")) {
            return true;
        }
        return Lang.matchTrace(err, o -> false,
                Lang.is(DSErr.class, DSErr.DSErrType.ChannelError, detS -> true),
                Lang.is(DSErr.class, DSErr.DSErrType.ServiceUnavailable, detS -> true),
                Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, detS -> true),
                Lang.is(DSErr.class, DSErr.DSErrType.PermissionDenied, detS -> true));
    }

    public static void writePicasaPaths(OutputStream out, Collection<PicasaPath> paths) throws IOException {
        // Closing the writer also closes out, and any failure, including serialization, is
        // rethrown as IOException.
        try (JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(out))) {
            GoogleClient.gson().toJson(new PicasaPathFile(paths), PicasaPathFile.class, jsonWriter);
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    public static Map<String, PicasaPath> readPicasaPaths(InputStream inputStream) throws IOException {
        try {
            PicasaPathFile p = GoogleClient.gson().fromJson(new JsonReader(new InputStreamReader(inputStream)), PicasaPathFile.class);
            // Sorted by key. A record is keyed by picasaId, or by googlePhotosId when picasaId is
            // null, and is dropped when both are null; with duplicate keys the later record
            // replaces the earlier one. A null document or list gives an empty map.
            Map<String, PicasaPath> result = new TreeMap<>();
            if (p != null && p.pathFile != null) {
                for (PicasaPath pt : p.pathFile) {
                    if (pt.picasaId != null) {
                        result.put(pt.picasaId, pt);
                    } else if (pt.googlePhotosId != null) {
                        result.put(pt.googlePhotosId, pt);
                    }
                }
            }

            return result;
        } catch (JsonSyntaxException syntax) {
            throw new IOException(syntax);
        }
    }

    /**
     * Builds a record from an entry dto and its parent directory ndto, which supplies the album
     * title. Any failure is wrapped in a plain Exception.
     */
    public static PicasaPath makePicasaPath(DSHandle tx, DTO dto, DTO ndto) throws Exception {
        try {
            Id pId = dto.get(DTId.class).get();
            if (pId.getSegmentCount() != 2) {
                // only ids with exactly two segments are handled
                return null;
            }

            // A missing capture time becomes -1.
            long takenAt = dto.get(DTTakenAt.class, -1L);
            String itemTitle = dto.get(DTDisplayName.class).get();
            String albumTitle = ndto.get(DTDisplayName.class).get();
            return new PicasaPath(dto.get(DTId.class).get(), albumTitle, itemTitle, takenAt);
        } catch (Throwable err) {
            throw new Exception(err);
        }
    }

    /**
     * Makes up to four attempts: after each of the first three failures i reaches 1, 2 or 3 and
     * the loop sleeps one second and retries. On the fourth failure i is 4, and the error is
     * either thrown when abortOnFail says so or ends the loop with a null result.
     */
    public static PicasaPath getPicasaFile(DataSourcePool pool, Id pId) throws Exception {
        int i = 0;
        while (true) {
            Result<DTO, DSErr> dRes = DS.get(pool, pId);
            try {
                Result<DTO, DSErr> ndRes = DS.get(pool, dRes.get().get(DTParentId.class).get());
                return makePicasaPath(pool, dRes.get(), ndRes.get());
            } catch (Throwable err) {
                Interrupt.rethrow(err);
                i++;
                if (i <= 3) {
                    Thread.sleep(1000);
                    continue;
                }

                if (abortOnFail(pId.getDataSourceId(), err)) {
                    Log.e(PicasaPath.class, "giving up on error", err);
                    throw new Exception(err);
                }
                // Leads to the null return, which getPicasaFiles treats as "skip this id".
                break;
            }
        }

        return null;
    }

    /**
     * Keeps the input order and leaves out ids that yield null; the first exception stops the loop
     * and propagates.
     */
    public static List<PicasaPath> getPicasaFiles(DataSourcePool pool, List<Id> pId) throws Exception {
        List<PicasaPath> picasaPaths = new ArrayList<>();
        for (Id pathId : pId) {
            try {
                PicasaPath picasaPath = getPicasaFile(pool, pathId);
                if (picasaPath == null) {
                    continue;
                }

                picasaPaths.add(picasaPath);
            } catch (Exception err) {
                throw err;
            }
        }
        return picasaPaths;
    }

    /**
     * Collects records for every regular entry below dId, descending into subdirectories. ndto is
     * the DTO of the directory being walked, so each item gets the display name of its nearest
     * directory as its album title.
     */
    public static List<PicasaPath> getAllPicasaFiles(DataSourcePool pool, Id dId, DTO ndto) throws Exception {
        ArrayList<PicasaPath> pId = new ArrayList<>(64);
        DataSource ds = pool.getDataSource(dId.getDataSourceId()).get();
        DSQuery.Query query = DSQuery.Query.create(DSQuery.ProjectionBuilder.select(DTId.class, DTParentId.class, DTEntryType.class, DTDisplayName.class, DTTakenAt.class),
                DSQuery.FilterBuilder.declare().where(DTParentId.class).is(dId).finish(),
                DSQuery.SortingBuilder.none());

        // Advances one entry at a time. On an error from move the walk aborts with that error if
        // abortOnFail says so, otherwise it stops quietly and keeps what has been collected.
        Function<Result<Void, DSErr>, Iterator<DTO>> fLoop = (iter) -> {

            long ts = System.currentTimeMillis();
            while (true) {
                Result<Long, DSErr> cnt = iter.move(1);
                if (cnt.hasErr()) {

                    Throwable err = cnt.getErr().asException();
                    if (abortOnFail(dId.getDataSourceId(), err)) {
                        return Result.castErr(cnt);
                    }
                    break;

                } else {
                    // A move count of zero or less marks the end of the entries.
                    if (cnt.get() <= 0) {
                        break;
                    }

                    // At most once every 60000 ms of walking, the iterator is stored in the VFS
                    // cache under the same ds and query that getIterator looks up below.
                    if (ts + 60000 < System.currentTimeMillis()) {
                        DataSourceCache.putIterator(VFS.getCache(), ds, query, iter);
                        ts = System.currentTimeMillis();
                    }

                    // Each entry gets up to three attempts, one second apart.
                    for (int i = 0; i < 3; i++) {
                        try {
                            DTO dto = iter.getCurrent().get();
                            switch (dto.get(DTEntryType.class).get()) {
                                case Regular:
                                    PicasaPath pe = makePicasaPath(pool, dto, ndto);
                                    if (pe != null) {
                                        pId.add(pe);
                                    }
                                    break;
                                case Directory:
                                    pId.addAll(getAllPicasaFiles(pool, dto.get(DTId.class).get(), dto));
                                    break;
                                // Each such pass uses one of the three attempts, so after the
                                // third the entry is dropped without being added.
                                default:
                                    // other entry types are read again
                                    continue;
                            }
                            // Success leaves the retry loop and moves on to the next entry.
                            break;//we are done
                        } catch (Throwable err) {
                            // An interrupt ends the whole walk with an error instead of retrying.
                            if (Interrupt.traceContainsInterrupt(err)) {
                                Log.e(PicasaPath.class, "Stopping on interrupt");
                                return Result.err(DSErr.auto(err));
                            }
                            Log.e(PicasaPath.class, "Error converting ", err);
                            if (i + 1 < 3) {
                                Log.e(PicasaPath.class, "retrying after ", err);
                                try {
                                    Thread.sleep(1000); // wait before retrying
                                } catch (InterruptedException interruptedException) {
                                    return Result.err(DSErr.auto(interruptedException));
                                }
                            } else {
                                // Reached only on the third failed attempt.
                                if (abortOnFail(dId.getDataSourceId(), err)) {
                                    Log.e(PicasaPath.class, "giving up on error", err);
                                    return Result.err(DSErr.auto(err));
                                }
                                Log.e(PicasaPath.class, "Ignoring error", err);
                                // Only the current entry is skipped; the walk goes on with the
                                // next one.
                                break;
                            }
                        }
                    }

                }
            }

            return Result.none();
        };

        try {
            // A cached iterator is used only if revalidate succeeds; otherwise the query runs in a
            // new transaction with the same loop.
            Result<Iterator, DSErr> iter = DataSourceCache.getIterator(VFS.getCache(), ds, query);
            if (iter.isOk()) {
                iter = iter.get().revalidate();
            }
            if (iter.isOk()) {
                // assertOk turns an error result into an exception, which the handler below
                // converts.
                fLoop.apply(iter.get()).assertOk();
            } else {
                DS.executeTransaction(ds, DataSource.IsolationLevel.Default, tx -> tx.getAbstraction(DSQuery.class).get().withEntries(query, fLoop)).assertOk();
            }

            return pId;
        } catch (Throwable err) {
            // Interrupts surface as InterruptedException, and every other failure is logged and
            // wrapped.
            if (Interrupt.traceContainsInterrupt(err)) {
                throw new InterruptedException();
            }
            Log.e(PicasaPath.class, "Failed to gather files", err);
            throw new Exception(err);
        }
    }

    /**
     * The capture time gap is capped at 1000000, and the score is 1000000 minus the gap. A gap of
     * 250000 gives 750000; an equal album adds 500000000 and an equal item title adds 1000000000.
     * A full match with zero gap scores 1501000000, which still fits in an int.
     */
    protected static int matchScore(PicasaPath a, PicasaPath b) {
        long score = Math.min(Math.abs(a.takenAt - b.takenAt), 1000000);
        score = 1000000 - score;

        //same album ranks higher
        if (Objects.equals(a.albumTitle, b.albumTitle)) {
            score += 500000000;
        }
        //exactly matching item title ranks highest
        if (Objects.equals(b.itemTitle, a.itemTitle)) {
            score += 1000000000;
        }
        return (int) score;
    }

    /**
     * With strict comparison, the first candidate wins a tie. An empty collection returns null.
     */
    public PicasaPath findBestMatchIn(Collection<PicasaPath> paths) {
        int maxScore = Integer.MIN_VALUE;
        PicasaPath bestMatch = null;
        for (PicasaPath p : paths) {
            int score = matchScore(p, this);
            if (maxScore < score) {
                maxScore = score;
                bestMatch = p;
            }
        }
        // Album and time together add at most 501000000, so a match is returned only when the item
        // titles are equal.
        if (maxScore < 1000000000) {
            return null;
        }

        return bestMatch;
    }

}
