/*
 * Checks a module manager that creates modules on a four-thread executor in the order their
 * dependencies require. Each Module's create step asserts that the ids of all its dependencies are
 * already in the shared mCreated list, then either throws or appends its own id. As a result,
 * mCreated records only creations that happened in a valid order. The await helper polls
 * getModuleState until every named module is STARTED or FAILED. The tests cover dependency order
 * together with a failing branch, rejection of unknown or cyclic dependencies at construction, and
 * reset followed by start creating every module again.
 */
package de.brilaro.cewe.app;

import de.brilaro.core.app.AbsModuleManager;
import de.brilaro.core.app.ModuleDependency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CWModuleManagerTest {
    /**
     * With four threads, modules that depend only on config, such as cart and resources, can be
     * created at the same time. The list is synchronized because creations on the pool threads
     * append to it concurrently.
     */
    private final ExecutorService mExec    = Executors.newFixedThreadPool(4);
    private final List<String>    mCreated = Collections.synchronizedList(new ArrayList<>());

    @After
    public void stop() {
        // shutdownNow after each test interrupts any creation that is still running, so no pool
        // thread outlives the test.
        mExec.shutdownNow();
    }

    private class Module extends CWModule {
        private final boolean mFail;

        Module(String id, boolean fail, String... deps) {
            // Each dependency name given as a string becomes a ModuleDependency on the module with
            // that id.
            super(id, Arrays.stream(deps).map(ModuleDependency::new).toArray(ModuleDependency[]::new));
            mFail = fail;
        }

        @Override
        protected void cwModuleCreate(CWModuleManager manager) throws CriticalModuleException {
            for (ModuleDependency dep : getDependencies()) {
                // The check reads mCreated, which a dependency appends to only at the end of its
                // own successful creation; it therefore passes only if every dependency has fully
                // finished.
                assertTrue(getId() + " before " + dep.getId(), mCreated.contains(dep.getId()));
            }
            if (mFail) {
                throw new CriticalModuleException(getId());
            }
            // The id is added last, after the order check and the failure throw, so a failed or
            // misordered module never appears in mCreated.
            mCreated.add(getId());
        }
    }

    private void await(CWModuleManager manager, String... ids) throws InterruptedException {
        // Waits at most 5 seconds, polling every 5 ms.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            boolean done = true;
            for (String id : ids) {
                AbsModuleManager.ModuleState state = manager.getModuleState(id);
                // done stays true only if every id has reached an end state. FAILED counts as an
                // end state, so waiting on a failing module also returns.
                done &= state == AbsModuleManager.ModuleState.STARTED || state == AbsModuleManager.ModuleState.FAILED;
            }
            if (done) {
                return;
            }
            Thread.sleep(5);
        }
        // The message includes the states of all modules, showing which modules were still not
        // STARTED or FAILED.
        fail("modules not done: " + manager.getModuleStates());
    }

    @Test
    public void createsInDependencyOrderAndStopsBehindAFailure() throws Exception {
        // declared in an order that differs from the dependency order
        CWModuleManager manager = new CWModuleManager(mExec, Arrays.asList(
                new Module("finish", false, "fonts", "cart"),
                new Module("cart", false, "config"),
                new Module("fonts", false, "resources"),
                new Module("resources", false, "config"),
                new Module("config", false),
                new Module("broken", true, "config"),
                new Module("afterBroken", false, "broken")));
        manager.start();
        // afterBroken is not awaited because it never leaves PENDING; await would run until its
        // 5-second timeout and then fail.
        await(manager, "finish", "broken");
        // Letting the pool finish its work before the checks means mCreated is no longer changing
        // when it is read.
        mExec.shutdown();
        mExec.awaitTermination(1, TimeUnit.SECONDS);

        // a module created before one of its dependencies fails its own check and the chain behind it
        assertEquals(AbsModuleManager.ModuleState.STARTED, manager.getModuleState("finish"));
        // A set is compared because the branches through cart and through fonts and resources may
        // interleave in any order. broken and afterBroken are missing because neither ever appends
        // its id.
        assertEquals(new HashSet<>(Arrays.asList("config", "resources", "cart", "fonts", "finish")), new HashSet<>(mCreated));
        assertEquals(AbsModuleManager.ModuleState.FAILED, manager.getModuleState("broken"));
        assertTrue(manager.getFailure("broken") instanceof CriticalModuleException);
        // Because its only dependency failed, afterBroken is never created and stays PENDING.
        assertEquals(AbsModuleManager.ModuleState.PENDING, manager.getModuleState("afterBroken"));
    }

    @Test
    public void rejectsUnknownDependenciesAndCycles() {
        try {
            // No module has the id "missing", so the constructor rejects the list before anything
            // is started.
            new CWModuleManager(mExec, Arrays.asList(new Module("a", false, "missing")));
            fail("unknown dependency accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // a needs b, b needs c and c needs a; this cycle leaves no module that can be created
            // first.
            new CWModuleManager(mExec, Arrays.asList(new Module("a", false, "b"), new Module("b", false, "c"), new Module("c", false, "a")));
            fail("cycle accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void resetCreatesTheModulesAgain() throws Exception {
        CWModuleManager manager = new CWModuleManager(mExec, Arrays.asList(new Module("config", false), new Module("cart", false, "config")));
        manager.start();
        await(manager, "cart");
        // Both modules are STARTED at this point; reset puts them back to PENDING so that start
        // can create them again.
        manager.reset();
        assertEquals(AbsModuleManager.ModuleState.PENDING, manager.getModuleState("config"));
        manager.start();
        await(manager, "cart");
        // The exact order is fixed because cart depends on config in both rounds. reset does not
        // clear mCreated, so both rounds appear in it.
        assertEquals(Arrays.asList("config", "cart", "config", "cart"), mCreated);
    }
}
