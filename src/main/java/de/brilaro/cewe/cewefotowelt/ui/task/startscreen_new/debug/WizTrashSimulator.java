package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import org.slf4j.LoggerFactory;

import java.util.Random;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathWrite;

/**
 * Developer tool: fills the resource repository the way downloadable content does over time,
 * content written in single transactions and partly removed again, so that the repository grows
 * by commits and dead data (to try repacking on it).
 */
public class WizTrashSimulator {

    private static final String FOLDER = "dlc-trash";
    private static final int ROUNDS = 20;
    private static final int FILES_PER_ROUND = 10;
    private static final int FILE_SIZE = 256 * 1024;

    private final WIZDataSource mDataSource;
    private final Random mRandom = new Random();

    public WizTrashSimulator(WIZDataSource ds) {
        mDataSource = ds;
    }

    /**
     * Each round writes files of random bytes, each in its own transaction as a download does, then
     * removes every second file of the round, as removing content does. Stops at the first error.
     */
    public void simulateDLCManager() {
        long bytes = 0;
        for (int round = 0; round < ROUNDS; round++) {
            for (int i = 0; i < FILES_PER_ROUND; i++) {
                Path path = Path.create(FOLDER, "r" + round + "_" + i + ".bin");
                byte[] data = new byte[FILE_SIZE];
                mRandom.nextBytes(data);
                Result<None, DSErr> w = mDataSource.execute(DataSource.IsolationLevel.Default, txn ->
                        txn.getAbstraction(DSPathWrite.class).ifOk(pw -> pw.write(path, os -> {
                            os.write(data);
                            return Result.none();
                        })));
                if (w.logErr().hasErr()) {
                    return;
                }
                bytes += data.length;
            }
            for (int i = 0; i < FILES_PER_ROUND; i += 2) {
                Path path = Path.create(FOLDER, "r" + round + "_" + i + ".bin");
                Result<None, DSErr> d = mDataSource.execute(DataSource.IsolationLevel.Default, txn ->
                        txn.getAbstraction(DSPathDelete.class).ifOk(pd -> pd.delete(path)));
                if (d.logErr().hasErr()) {
                    return;
                }
            }
        }
        LoggerFactory.getLogger(getClass()).info("wrote {} bytes of trash into {}", bytes, mDataSource.getId());
    }
}
