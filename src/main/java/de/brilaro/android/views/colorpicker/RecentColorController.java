/*
 * Keeps a newest-first list of recently used colors, stored as JSON in a file reached through a
 * DataSource. The constructor starts a background load, and the list stays null until the
 * main-thread completion runs or addColor creates it. Each addColor edits the list in place and
 * calls persistRecentColors. That method copies the list and writes it in a background task. Each
 * save carries a generation number and runs under a lock, so a late task holding an older copy
 * skips its write once a newer copy has been written.
 */
package de.brilaro.android.views.colorpicker;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.DefineCollection;
import de.brilaro.property.Properties;
import de.brilaro.property.PropertyWrite;
import de.brilaro.property.SerializerErr;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.ExceptionalFunction;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Path;

public class RecentColorController {
    /**
     * When the list already holds this many entries or more, adding a color that is not yet
     * present drops the last entry first.
     */
    final private int MAX_ENTRIES = 5;
    /**
     * Newest color at index 0. getRecentColors hands out this list itself, so callers see later
     * changes.
     */
    private List<Integer> mRecentColors;
    /**
     * Lets only one save task at a time check the generation and write the file.
     */
    private final Object mPersistLock = new Object();
    /**
     * Incremented on the calling thread by every persistRecentColors call, so each save task
     * captures a distinct value.
     */
    private long mSaveGen;
    /**
     * Highest generation that has started writing. Only save tasks with a smaller generation
     * return without writing.
     */
    private long mLastWrittenGen;
    private Path mPersistFile;
    private DataSource mDataSource;


    /**
     * Loading starts here, so getRecentColors may return null right after construction.
     */
    public RecentColorController(DataSource ds, Path persistFile) {
        mPersistFile = persistFile;
        mDataSource = ds;
        loadPersistedColors();
    }

    /**
     * Loads in the background and assigns mRecentColors only in the main-thread completion
     * callback, so the list is null until that callback runs or addColor is called. Colors added
     * before it runs are kept in front of the loaded ones. Any failure leaves an empty list
     * instead of an error.
     */
    private void loadPersistedColors() {
        Task
                .create(
                        Exec.inBackground(),
                        () -> {
                            try {

                                // Used as an existence check. Its error is returned as is and the
                                // completion then falls back to an empty list without logging.
                                final Result pathExists = DS.get(mDataSource, mPersistFile);
                                if (pathExists.hasErr())
                                    return Result.err(pathExists.getErr());

                                // Parse failures are caught inside the reader and come back as a
                                // DSErr in the Result instead of being thrown.
                                Result jsonObjWrapped = DS.read(
                                        mDataSource,
                                        mPersistFile,
                                        new ExceptionalFunction<Result<JSONObject, DSErr>, InputStream, IOException>() {
                                            @Override
                                            public Result<JSONObject, DSErr> apply(InputStream inputStream) throws IOException {
                                                try {
                                                    return Result.ok(JSONObject.read(inputStream));
                                                } catch (Throwable throwable) {
                                                    return Result.err(DSErr.auto(throwable));

                                                }
                                            }
                                        }
                                );

                                // Turned into an IOException only so the catch below logs it and
                                // maps it to the generic serializer error.
                                if (jsonObjWrapped.hasErr()) {
                                    throw new IOException(((DSErr) jsonObjWrapped.getErr()).asException());
                                }

                                JSONObject jsonObj = (JSONObject) jsonObjWrapped.get();

                                try {
                                    // Maps the JSON onto CFGRecentColors. Any exception here
                                    // becomes the Unkown serializer error without logging.
                                    return Properties.read(CFGRecentColors.class, jsonObj);
                                } catch (Exception ex) {
                                    return Result.err(SerializerErr.fromEnum(SerializerErr.SerializerErrType.Unkown));

                                }

                            } catch (IOException ex) {
                                LoggerFactory.getLogger(RecentColorController.class).warn("failed to load persisted colors", ex);
                                return Result.err(SerializerErr.fromEnum(SerializerErr.SerializerErrType.Unkown));
                            }
                        }
                )
                .whenDone(Exec.inMain(), recentColorsCFGOrError -> {
                    if (recentColorsCFGOrError.isOk()) {
                        CFGRecentColors cfgRecentColors = recentColorsCFGOrError.get();
                        // Copied into an ArrayList because addColor inserts and removes on
                        // mRecentColors in place.
                        List<Integer> loaded = new ArrayList<>(cfgRecentColors.recentColors().get());
                        if (mRecentColors == null) {
                            mRecentColors = loaded;
                        } else {
                            // Example: colors added before loading are [A, B] with A newest, and
                            // the file holds [C, D]. Replaying B and then A gives [A, B, C, D]. A
                            // replayed color already in the file moves to the front, and every
                            // replay schedules a save.
                            List<Integer> added = mRecentColors;
                            mRecentColors = loaded;
                            for (int i = added.size() - 1; i >= 0; i--)
                                addColor(added.get(i));
                        }
                        return Result.noValue();
                    } else {
                        // Keeps any colors added before loading finished. Otherwise it starts
                        // empty, and nothing is written.
                        if (mRecentColors == null)
                            mRecentColors = new ArrayList<>();
                        return Result.noValue();
                    }
                });
    }

    private void persistRecentColors() {
        // Copied on the calling thread so the background write cannot see later edits to
        // mRecentColors.
        final List<Integer> snapshot = new ArrayList<>(mRecentColors);
        // Example: two quick adds get generations 1 and 2. If task 2 runs first it sets
        // mLastWrittenGen to 2, and task 1 then sees 1 < 2 and returns.
        final long gen = ++mSaveGen;

        Task
                .create(
                        Exec.inBackground(),
                        () -> {
                            synchronized (mPersistLock) {
                            if (gen < mLastWrittenGen)
                                return Result.noValue();
                            mLastWrittenGen = gen;
                            try {
                                // Builds a fresh config instance holding the snapshot and
                                // serializes it to a JSONObject.
                                CFGRecentColors cfgRecentColors = Properties.autoImplement(CFGRecentColors.class);
                                cfgRecentColors.recentColors().set(snapshot);
                                Result json = Properties.write(CFGRecentColors.class, cfgRecentColors, JSONObject.class);
                                Result writeResult = DS.write(mDataSource, mPersistFile, outputStream -> {

                                    outputStream.write(((JSONObject) json.get()).toString().getBytes());
                                    return Result.none();
                                });

                                // Write errors are converted so the catch logs them; a failed save
                                // is otherwise ignored.
                                if (writeResult.hasErr()) {
                                    throw new IOException(((DSErr) writeResult.getErr()).asException());
                                }
                            } catch (IOException ex) {
                                LoggerFactory.getLogger(RecentColorController.class).warn("failed to save persisted colors", ex);
                            }
                            return Result.noValue();
                            }
                        }
                );
    }

    /**
     * Example: full list [R, G, B, Y, W]. Adding K drops W and gives [K, R, G, B, Y]. Adding B
     * then moves B to the front, giving [B, K, R, G, Y]. A save is scheduled even when the order
     * does not change.
     */
    public void addColor(int clr) {
        if (mRecentColors == null)
            mRecentColors = new ArrayList<>();

        if (mRecentColors.contains(clr))
            mRecentColors.remove(mRecentColors.indexOf(clr));
        else if (mRecentColors.size() >= MAX_ENTRIES) {
            mRecentColors.remove(mRecentColors.size() - 1);
        }
        mRecentColors.add(0, clr);

        persistRecentColors();
    }

    /**
     * Null until loading completes or a color has been added.
     */
    public List<Integer> getRecentColors() {
        return mRecentColors;
    }

    /**
     * Schema of the persisted JSON: a single collection property holding the color list.
     */
    public interface CFGRecentColors{
        @DefineCollection
        PropertyWrite<List<Integer>> recentColors();
    }

}
