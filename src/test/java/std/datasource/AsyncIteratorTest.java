/*
 * Checks that calling update() while an AsyncIterator is still loading makes it load again. The
 * newly added file then shows up in a second, invalidating event.
 */
package std.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.concurrent.Exec;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.implementations.VFSUnix;

public class AsyncIteratorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void updateDuringALoadLoadsAnew() throws Exception {
        assertTrue(new File(tmp.getRoot(), "a.jpg").createNewFile());
        // The iterator lists the children of the empty local id, which is the temporary root,
        // through VFSUnix on a blocking executor.
        AsyncIterator<DTO> it = AsyncIterator.withCachedEntries(Exec.blocking(), new VFSUnix("local", tmp.getRoot()),
                Queries.getMaster(QueryByFilterIdChildren.class).create(DSQuery.ProjectionBuilder.<DTO>all(), Id.createEmpty("local")));
        LinkedBlockingQueue<AsyncIterator.DataSetChangedEvent<DTO>> events = new LinkedBlockingQueue<>();
        // Events go into a blocking queue, so the test can wait for each one with a timeout.
        it.registerDataSetObserver(events::add);
        CountDownLatch loading = new CountDownLatch(1);
        CountDownLatch changed = new CountDownLatch(1);
        // the first load waits at its first entry until a file is added and update() is called
        it.setProgressCallback(loaded -> {
            loading.countDown();
            try {
                changed.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        it.provideIndex(0);
        // Once the load has reached its first entry, b.jpg is added and update() is requested
        // before the load is released.
        assertTrue(loading.await(5, TimeUnit.SECONDS));
        assertTrue(new File(tmp.getRoot(), "b.jpg").createNewFile());
        it.update();
        changed.countDown();

        // The held load finishes first with an Appended event. The load that update() asked for
        // follows with an Invalidated event that lists both files and carries token 2.
        AsyncIterator.DataSetChangedEvent<DTO> event = events.poll(5, TimeUnit.SECONDS);
        assertEquals(AsyncIterator.DataSetChangedType.Appended, event.getType());
        event = events.poll(5, TimeUnit.SECONDS);
        assertTrue("the load that update() asked for did not run", event != null);
        assertEquals(AsyncIterator.DataSetChangedType.Invalidated, event.getType());
        List<DTO> entries = event.getEntries().get();
        assertEquals(2, entries.size());
        assertEquals(2, event.getToken());
    }
}
