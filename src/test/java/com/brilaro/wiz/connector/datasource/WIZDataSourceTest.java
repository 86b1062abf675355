/*
 * Opens a WIZDataSource on a temporary folder and checks its transactions. A write whose callback
 * returns an error leaves no file and no commit. Tables created through DSWizDB can be queried in
 * a later transaction. A reader thread that was interrupted leaves the packs readable. Each
 * transaction runs through DataSource.execute with the default isolation level.
 */
package com.brilaro.wiz.connector.datasource;

import com.brilaro.wiz.relational.WizDBTransaction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathWrite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WIZDataSourceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The write happens before the error is returned, so a true fail flag tests that an already
     * written file is rolled back.
     */
    private static Result<None, DSErr> write(DataSource ds, Path path, String text, boolean fail) {
        return ds.execute(DataSource.IsolationLevel.Default, tx -> {
            tx.getAbstraction(DSPathWrite.class).get().write(path, out -> {
                out.write(text.getBytes(StandardCharsets.UTF_8));
                return Result.none();
            });
            return fail ? Result.err(new DSErr(DSErr.DSErrType.NoData, "fail")) : Result.none();
        });
    }

    @Test
    public void successfulTransactionsCommitAndFailedOnesLeaveNoTrace() throws IOException {
        WIZDataSource ds = WIZDataSource.open("w", tmp.newFolder("w"));
        Path a = Path.create("dir", "a.txt");
        assertTrue(write(ds, a, "one", false).isOk());
        assertTrue(write(ds, Path.create("dir", "b.txt"), "two", true).hasErr());

        assertEquals("one", new String(DS.readBytes(ds, a).get(), StandardCharsets.UTF_8));
        List<DTO> children = DS.list(ds, Path.create("dir")).get();
        assertEquals(1, children.size());
        assertEquals("a.txt", children.get(0).get(DTDisplayName.class).get());
        // Only the first write produced a commit on master; the failed one added none.
        assertEquals(1, ds.getWiz().getHistory(ds.getWiz().getHead("master").getCommit()).size());

        ds.execute(DataSource.IsolationLevel.Default, tx -> {
            WizDBTransaction db = tx.getAbstraction(DSWizDB.class).get().getTransaction();
            try {
                db.createTable("layouts", Arrays.asList("type"), 0);
                db.update("layouts", "l1", e -> e.addString("type", "cover"));
            } catch (IOException e) {
                // An IOException becomes an error result, which makes assertOk below fail the
                // test.
                return Result.err(DSErr.auto(e));
            }
            return Result.none();
        }).assertOk();
        List<String> found = ds.execute(DataSource.IsolationLevel.Default, tx -> {
            WizDBTransaction db = tx.getAbstraction(DSWizDB.class).get().getTransaction();
            try {
                // The query runs in a new transaction, so finding l1 shows that the row was
                // committed.
                return Result.<List<String>, DSErr>ok(db.query(db.select().from("layouts").where("type").is("cover"), e -> e.getPrimaryKey()));
            } catch (IOException e) {
                return Result.err(DSErr.auto(e));
            }
        }).get();
        assertEquals(Arrays.asList("l1"), found);
        // The database commits left the earlier file unchanged.
        assertEquals("one", new String(DS.readBytes(ds, a).get(), StandardCharsets.UTF_8));
    }

    @Test
    public void anInterruptedReaderLeavesThePacksReadableForOthers() throws Exception {
        WIZDataSource ds = WIZDataSource.open("w", tmp.newFolder("w"));
        Path a = Path.create("a.txt");
        assertTrue(write(ds, a, "one", false).isOk());
        Thread reader = new Thread(() -> {
            // The thread interrupts itself before reading, so the read runs with the interrupt
            // flag already set; its result is ignored.
            Thread.currentThread().interrupt();
            DS.readBytes(ds, a);
        });
        reader.start();
        // join makes sure the interrupted read is over before the main thread reads the same file.
        reader.join();

        assertEquals("one", new String(DS.readBytes(ds, a).get(), StandardCharsets.UTF_8));
    }
}
