/*
 * Tests a service container whose modules are declared as anonymous classes, with fields that say
 * what each module exports, requires and runs, and the executor it starts on. Each test builds its
 * own container and declares modules. It then starts or stops one module and checks three things:
 * the module's status, the order of entries in a shared log list, and which objects were handed
 * over or released.
 */
package std.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import std.Destroyable;
import std.None;
import std.Result;
import std.concurrent.Executor;
import std.concurrent.Exec;

public class ServiceContainerTest {

    static class Foo {
    }

    static class Bar {
    }

    /**
     * Gives Services.runOnce and Services.provide a container to work on, and keeps it in a field
     * so the test can inspect that same container afterwards.
     */
    static class Owner implements ServiceContainerOwner {
        final ServiceContainer container = ContainerFactory.create();

        @Override
        public ServiceContainer getServiceContainer() {
            return container;
        }
    }

    @Test
    public void requireStartsTheExportingModuleAndAfterOrdersStarts() {
        ServiceContainer c = ContainerFactory.create();
        List<String> log = new ArrayList<>();
        Foo foo = new Foo();
        c.declare(new ServiceDSL.Module() {
            ServiceDSL.export<Foo> f = () -> {
                log.add("foo");
                return foo;
            };
        });
        c.declare(new ServiceDSL.Module() {
            ServiceDSL.export<Bar> b = () -> {
                log.add("bar");
                return new Bar();
            };
        });
        // Requiring Foo and running after Bar are expected to start both exporting modules before
        // the user's code. The log then reads foo, bar, user true, where true means require
        // returned the very object the first module exported.
        ServiceContainer.DeclaredModule user = c.declare(new ServiceDSL.Module() {
            ServiceDSL.require<Foo> f;
            @ServiceDSL.After(Bar.class)
            ServiceDSL.run code = () -> log.add("user " + (f.require() == foo));
        });
        // Declaring a module does not start it: it stays Stopped until start is called.
        assertEquals(ServiceContainer.ServiceStatus.Stopped, user.getStatus());

        user.start();

        assertEquals(ServiceContainer.ServiceStatus.Running, user.getStatus());
        assertEquals("[foo, bar, user true]", log.toString());
    }

    @Test
    public void runOnceRunsOnceTheServiceRunsAndIsRemovedThen() {
        Owner owner = new Owner();
        List<Object> got = new ArrayList<>();
        // No Foo has been provided yet, so the callback must not fire.
        Services.runOnce(owner, Foo.class, got::add);
        assertEquals(0, got.size());

        Foo foo = new Foo();
        ServiceContainer.DeclaredModule provided = Services.provide(owner, foo);
        // Providing the object alone is not enough to trigger the callback; the provided module
        // must also be started.
        assertEquals(0, got.size());
        provided.start();

        assertEquals(1, got.size());
        assertSame(foo, got.get(0));
        // Only the provided module is expected to remain, so nothing that runOnce added stays
        // listed after its single run.
        assertEquals(1, owner.container.getModules().size());
    }

    @Test
    public void moduleStartsOnItsExecutor() throws InterruptedException {
        ServiceContainer c = ContainerFactory.create();
        Thread[] ranOn = new Thread[1];
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        ServiceContainer.DeclaredModule m = c.declare(new ServiceDSL.Module() {
            // The exec field picks the executor the module's code starts on. The test waits up to
            // five seconds on the latch, then expects the code to have run on a thread other than
            // the test's own.
            Executor exec = Exec.inBackground();
            ServiceDSL.run code = () -> {
                ranOn[0] = Thread.currentThread();
                done.countDown();
            };
        });
        m.start();
        assertEquals(true, done.await(5, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(true, ranOn[0] != Thread.currentThread());
        assertEquals(0, m.getErrors().size());
    }

    @Test
    public void exportMadeAfterAStopWhileStartingIsFreed() {
        ServiceContainer c = ContainerFactory.create();
        List<Runnable> queued = new ArrayList<>();
        List<String> log = new ArrayList<>();
        ServiceContainer.DeclaredModule m = c.declare(new ServiceDSL.Module() {
            // This executor only queues the command and reports success, so the start stays
            // pending until the test runs the queued command by hand.
            Executor exec = command -> {
                queued.add(command);
                return Result.ok(None.NIL);
            };
            // The export makes a Destroyable that logs freed when it is destroyed.
            ServiceDSL.export<Destroyable> d = () -> () -> log.add("freed");
        });
        m.start();
        // The module is stopped before its queued start has run.
        m.stop();
        // When the delayed start now makes the export, it is expected to destroy it at once,
        // logging freed and leaving the module Stopped.
        queued.get(0).run();

        assertEquals(ServiceContainer.ServiceStatus.Stopped, m.getStatus());
        assertEquals("[freed]", log.toString());
    }
}
