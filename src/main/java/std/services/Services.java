/*
 * Resolves an owner to its service container and offers shortcuts that declare modules on it.
 * provide() declares a module exporting one value. runOnce() declares a temporary module that
 * requires some types, may also wait for another type's module to be Running, runs the caller's
 * code once with the imported values, and then removes itself. Every shortcut reaches the
 * container through impl(), which calls getContainer() and unwraps containers that are themselves
 * owners. The typed runOnce overloads pack their classes into an array and read the value list
 * back by index with Class.cast, so value i always belongs to class i.
 */
package std.services;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import std.Procedure;

/**
 * Shortcuts for the container of an owner (an object that is a ServiceContainerOwner, has a
 * public getServiceContainer(), or is an Android context whose application has one).
 */
public final class Services {

    /**
     * Throwing here also stops the class from being created by reflection.
     */
    private Services() {
        throw new InternalError();
    }

    /**
     * Procedure2 to Procedure4 are the callback shapes of the runOnce overloads that hand over
     * two, three or four imported values.
     */
    public interface Procedure2<A, B> {
        void apply(A a, B b);
    }

    public interface Procedure3<A, B, C> {
        void apply(A a, B b, C c);
    }

    public interface Procedure4<A, B, C, D> {
        void apply(A a, B b, C c, D d);
    }

    /**
     * The container of the owner.
     */
    public static ServiceContainer getContainer(Object owner) {
        // The lookup tries three things in a fixed order: the interface, then a public
        // getServiceContainer() found by reflection, then the application context of an Android
        // context.
        if (owner instanceof ServiceContainerOwner) {
            return ((ServiceContainerOwner) owner).getServiceContainer();
        }
        try {
            // getMethod sees only public methods, inherited ones included. If there is none, or
            // the call throws, the exception is caught below and the lookup falls through. A null
            // owner fails here with NullPointerException.
            Method m = owner.getClass().getMethod("getServiceContainer");
            return (ServiceContainer) m.invoke(owner);
        } catch (ReflectiveOperationException e) {
            // not an owner by method
        }
        if (owner instanceof android.content.Context) {
            Object app = ((android.content.Context) owner).getApplicationContext();
            // The app != owner test stops endless recursion when a context is its own application
            // context, as an Application is.
            if (app != null && app != owner) {
                return getContainer(app);
            }
        }
        // Reached when none of the three ways gives a container.
        throw new IllegalArgumentException("no service container for " + owner);
    }

    /**
     * An activity's container may be an owner whose container is the application's
     * ImplServiceContainer. In that case the recursion goes one level deeper. A container that is
     * neither kind ends in the exception below.
     */
    private static ImplServiceContainer impl(Object owner) {
        ServiceContainer c = getContainer(owner);
        if (!(c instanceof ImplServiceContainer) && c instanceof ServiceContainerOwner) {
            // a view of another container (such as an activity's of its application's one)
            return impl(c);
        }
        if (!(c instanceof ImplServiceContainer)) {
            throw new IllegalArgumentException("not a container of this kind: " + c);
        }
        return (ImplServiceContainer) c;
    }

    /**
     * Declares a module that exports the value; it runs once start() is called on it (not
     * because another module requires the value).
     */
    public static ServiceContainer.DeclaredModule provide(Object owner, Object value) {
        ImplServiceContainer c = impl(owner);
        // A new Provided instance is made on each call, so every provide() declares a separate
        // module.
        return c.declare(new Provided(), ServiceDSL.Exports.provide(value).getDeclarations(), true);
    }

    /**
     * Runs the code once, as soon as a module exporting the type runs, then removes what it
     * declared for that.
     */
    public static <A> void runOnce(Object owner, Class<A> type, Procedure<A> code) {
        // A null condition adds no After declaration, so only the import of the type decides when
        // the code runs.
        runOnce(owner, null, new Class<?>[]{type}, values -> code.apply(type.cast(values.get(0))));
    }

    /**
     * Runs the code once, as soon as the condition holds (a module exporting the type has the
     * status).
     */
    public static void runOnce(Object owner, ServiceDSL.IfState condition, Runnable code) {
        // With an empty type array nothing is imported, so only the condition decides when the
        // code runs.
        runOnce(owner, condition, new Class<?>[0], values -> code.run());
    }

    public static <A> void runOnce(Object owner, ServiceDSL.IfState condition, Class<A> type, Procedure<A> code) {
        runOnce(owner, condition, new Class<?>[]{type}, values -> code.apply(type.cast(values.get(0))));
    }

    public static <A, B> void runOnce(Object owner, ServiceDSL.IfState condition, Class<A> a, Class<B> b, Procedure2<A, B> code) {
        runOnce(owner, condition, new Class<?>[]{a, b}, v -> code.apply(a.cast(v.get(0)), b.cast(v.get(1))));
    }

    public static <A, B, C> void runOnce(Object owner, ServiceDSL.IfState condition, Class<A> a, Class<B> b, Class<C> c, Procedure3<A, B, C> code) {
        runOnce(owner, condition, new Class<?>[]{a, b, c}, v -> code.apply(a.cast(v.get(0)), b.cast(v.get(1)), c.cast(v.get(2))));
    }

    public static <A, B, C, D> void runOnce(Object owner, ServiceDSL.IfState condition, Class<A> a, Class<B> b, Class<C> c, Class<D> d, Procedure4<A, B, C, D> code) {
        runOnce(owner, condition, new Class<?>[]{a, b, c, d}, v -> code.apply(a.cast(v.get(0)), b.cast(v.get(1)), c.cast(v.get(2)), d.cast(v.get(3))));
    }

    /**
     * The declarations are the imports of the types, an optional After on the condition's type,
     * and a run-once step. A status receiver removes the module once it reaches Running.
     */
    private static void runOnce(Object owner, ServiceDSL.IfState condition, Class<?>[] types, final Procedure<List<Object>> code) {
        final ImplServiceContainer container = impl(owner);
        final ServiceDSL.Imports imports = ServiceDSL.Imports.define().require(types).create();
        List<DeclarationScanner.Declaration> decls = new ArrayList<>(imports.getDeclarations());
        if (condition != null) {
            // Any other status of the condition is rejected before anything is declared.
            if (condition.getStatus() != ServiceContainer.ServiceStatus.Running) {
                throw new IllegalArgumentException("only the Running status can be waited for: " + condition.getStatus());
            }
            // This After declaration orders the module behind the module of condition.getWhat().
            decls.add(new DeclarationScanner.DeclarationAfter() {
                @Override
                public Class<?> getWannaBeAfter() {
                    return condition.getWhat();
                }

                @Override
                public DeclarationScanner.DeclarationType getType() {
                    return DeclarationScanner.DeclarationType.After;
                }
            });
        }
        // A one-element array lets the anonymous receiver refer to the module that declare()
        // returns later. It is filled before start() is called.
        final ImplServiceContainer.Module[] self = new ImplServiceContainer.Module[1];
        decls.add(new DeclarationScanner.DeclarationRunOnce() {
            private boolean mDone;

            @Override
            public void execute() throws Throwable {
                // The flag is checked and set under the lock, so concurrent calls run the code
                // once. Because it is set before the code runs, code that throws is not run again.
                synchronized (this) {
                    if (mDone) {
                        return;
                    }
                    mDone = true;
                }
                // The values are gathered in the order of types, so values.get(i) is the import
                // for types[i].
                List<Object> values = new ArrayList<>(types.length);
                for (Class<?> t : types) {
                    values.add(imports.get(t));
                }
                code.apply(values);
            }

            @Override
            public Runnable getRunner() {
                // Runnable cannot throw checked exceptions, so any Throwable from execute() is
                // wrapped in a RuntimeException.
                return () -> {
                    try {
                        execute();
                    } catch (Throwable t) {
                        throw new RuntimeException(t);
                    }
                };
            }

            @Override
            public DeclarationScanner.DeclarationType getType() {
                return DeclarationScanner.DeclarationType.Run;
            }
        });
        // The receiver hears about every module of the container. It acts only when this module
        // reaches Running: it unregisters itself, then removes the module.
        ServiceContainer.ModuleStatusReceiver cleanup = new ServiceContainer.ModuleStatusReceiver() {
            @Override
            public void onModuleStatusChanged(ServiceContainer.DeclaredModule source) {
                if (source == self[0] && source.getStatus() == ServiceContainer.ServiceStatus.Running) {
                    container.unregisterModuleStatusReceiver(this);
                    source.remove();
                }
            }
        };
        // The receiver is registered and self[0] is set before start(). This lets source ==
        // self[0] match even if start() brings the module to Running at once.
        container.registerModuleStatusReceiver(cleanup);
        self[0] = container.declare(new RunOnce(), decls);
        self[0].start();
    }

    /**
     * The module instance behind provide().
     */
    private static final class Provided extends ServiceDSL.Module {
    }

    /**
     * The module instance behind runOnce().
     */
    private static final class RunOnce extends ServiceDSL.Module {
    }
}
