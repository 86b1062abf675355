/*
 * Turns the declared fields of one service object into Declaration objects describing requires,
 * wants, runs, exports, events, executors and ordering hints. scan walks the fields declared by
 * the instance's own class and drops those an ignore rule rejects. It makes each remaining field
 * accessible and then asks each of five field scanners in turn, appending whatever they return, so
 * one field can yield declarations from several scanners. Most declarations keep the service
 * instance and its Field, and read or write that field reflectively when the container later
 * injects values, runs actions or creates exports. Reflective access failures are rethrown as
 * Panic.
 */
package std.services;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.Callable;
import std.Lang;
import std.Optional;
import std.Panic;
import std.Reflection;
import std.concurrent.Executor;

/**
 * Scans the field of one service for any kind of DSL keywords
 */
class ImplDeclarationScanner implements DeclarationScanner {

    /**
     * Module this scanner serves; here it is only used to log where the module was declared.
     */
    private final ServiceContainer.DeclaredModule mDeclaredModule;
    /**
     * Consulted in array order for every field that is not ignored, and their results are
     * concatenated rather than the first match winning.
     */
    private final FieldScanner[] mScanner;
    private final IgnoreFieldsRule[] mIgnoreFieldsRules;

    /**
     * Left at 0, so in debug mode only the module header and a blank line are printed, not the
     * per-declaration and ignored-field listing.
     */
    private int debugLevel = 0;

    ImplDeclarationScanner(ServiceContainer.DeclaredModule declaredModule) {
        mScanner = new FieldScanner[]{
                new ImplScannerMagicField(), new ImplScannerConventionOverConfiguration(), new ImplScannerAnnotation(), new ImplScannerImportsInstance(), new ImplScannerExportsInstance()
        };
        mDeclaredModule = declaredModule;
        mIgnoreFieldsRules = new IgnoreFieldsRule[]{new ImplIgnoreFieldsRule()};
    }

    @Override
    public List<Declaration> scan(Object instance) {
        // getDeclaredFields only returns fields declared by the runtime class itself, so fields
        // inherited from superclasses of the service are not scanned.
        final Field[] declaredFields = instance.getClass().getDeclaredFields();
        final List<Declaration> result = new ArrayList<>();
        final boolean isDebug = ServiceContainer.FeaturesContainer.Debug.isActive();
        // Only allocated in debug mode; every access to it below is guarded by the same isDebug
        // flag, so the null value is never dereferenced.
        final List<Field> ignored = isDebug ? new ArrayList<>() : null;

        for (Field field : declaredFields) {
            boolean ignore = false;
            // The first rule that matches is enough; the break keeps the field from being recorded
            // twice in the ignored list.
            for (IgnoreFieldsRule oneRule : mIgnoreFieldsRules) {
                if (oneRule.ignore(field)) {
                    if (isDebug) {
                        ignored.add(field);
                    }
                    ignore = true;
                    break;
                }
            }
            if (ignore) {
                continue;
            }
            // Required before the scanners run, because they call Field.get and Field.set on
            // fields that may be private; without it those calls throw IllegalAccessException,
            // which surfaces as Panic.
            field.setAccessible(true);
            // Every scanner sees every field, so for example a Runnable field carrying the After
            // annotation produces both a Run declaration and one After declaration per listed
            // class.
            for (FieldScanner oneScanner : mScanner) {
                final List<Declaration> fromScanner = oneScanner.scan(instance, field);
                result.addAll(fromScanner);
            }
        }

        if (isDebug) {
            log("scanning module ({}), declared at {}", instance, ImplServiceContainer.asString(mDeclaredModule.getDeclaredAt()));
            if (debugLevel > 0) {
                for (Declaration implDeclaration : result) {
                    log("   {}", implDeclaration);
                }
                for (Field implField : ignored) {
                    log("   ignored: {}", implField);
                }
            }
            log(" \n");
        }

        // Declarations are grouped by field in the order getDeclaredFields returns, which the JVM
        // does not guarantee, and within a field by scanner order.
        return result;
    }

    /**
     * Returns the raw class of the first generic type argument of the field, or null if there is none.
     */
    private static Class<?> getGeneric(Field field) {
        // Example: a field typed require<Foo> yields Foo.class; require<List<String>> has a
        // parameterized argument, so its raw type List.class is returned; a raw require, a
        // wildcard or a type variable falls through to null.
        if (field.getGenericType() instanceof ParameterizedType) {
            final Type[] actualTypeArguments = ((ParameterizedType) field.getGenericType()).getActualTypeArguments();
            if (actualTypeArguments.length > 0) {
                if (actualTypeArguments[0] instanceof Class) {
                    return (Class<?>) (actualTypeArguments[0]);
                }
                if (actualTypeArguments[0] instanceof ParameterizedType) {
                    final Type rawType = ((ParameterizedType) actualTypeArguments[0]).getRawType();
                    if (rawType instanceof Class) {
                        return (Class<?>) rawType;
                    }
                }
            }
        }
        return null;


    }


    /**
     * Rechecks the debug feature on every call, independently of the flag scan captured at its
     * start.
     */
    private void log(String s, Object... args) {
        if (ServiceContainer.FeaturesContainer.Debug.isActive()) Lang.println(s, args);
    }


    /**
     * Require declaration for a field of type ServiceDSL.require that was null when scanned;
     * setValue fills the field with a supplier of the injected instance, and getValue reads back
     * through that supplier.
     */
    private static class ImplDeclarationRequireSpecialField implements DeclarationRequire {

        private final Object mInstance;
        private final Field mField;
        private Object mImportedValue;

        public ImplDeclarationRequireSpecialField(Object instance, Field field) {
            mInstance = instance;
            mField = field;
        }

        @Override
        public Object getImportedValue() {
            return mImportedValue;
        }

        @Override
        public void setValue(Object instance) {
            try {
                // Recorded before the reflective write so getImportedValue reports exactly what
                // the container handed in, independent of what the field holds.
                mImportedValue = instance;
                // The lambda captures the instance, so each later require() call on the field
                // returns that same object.
                mField.set(mInstance, (ServiceDSL.require<Object>) () -> instance);
            } catch (IllegalAccessException e) {
                throw new Panic(e); //bug
            }
        }

        @Override
        public Object getValue() {
            try {
                final ServiceDSL.require injected = (ServiceDSL.require) mField.get(mInstance);
                // A field that was never injected still holds null and is reported as null instead
                // of failing.
                return injected != null ? injected.require() : null;
            } catch (IllegalAccessException e) {
                throw new Panic(e); //bug
            }
        }

        @Override
        public Class<?> getDeclaredType() {
            return getGeneric(mField);
        }

        @Override
        public DeclarationType getType() {
            return DeclarationType.Require;
        }

        @Override
        public String toString() {
            return "require " + getDeclaredType() + " as " + mField.getName();
        }
    }

    /**
     * Require declaration that writes the injected object straight into the field and reads the
     * field directly, with no supplier wrapper.
     */
    private static class ImplDeclarationRequireField implements DeclarationRequire {

        private final Object mInstance;
        private final Field mField;
        private Object mImportedValue;

        public ImplDeclarationRequireField(Object instance, Field field) {
            mInstance = instance;
            mField = field;
        }

        @Override
        public Object getImportedValue() {
            return mImportedValue;
        }

        @Override
        public void setValue(Object instance) {
            try {
                mImportedValue = instance;
                mField.set(mInstance, instance);
            } catch (IllegalAccessException e) {
                throw new Panic(e); //bug
            }
        }

        @Override
        public Object getValue() {
            try {
                return mField.get(mInstance);
            } catch (IllegalAccessException e) {
                throw new Panic(e); //bug
            }
        }

        @Override
        public Class<?> getDeclaredType() {
            return getGeneric(mField);
        }

        @Override
        public DeclarationType getType() {
            return DeclarationType.Require;
        }

        @Override
        public String toString() {
            return "require " + getDeclaredType() + " as " + mField.getName();
        }
    }


    /**
     * Used when the require field already holds a DeclRequire; the required class comes from that
     * object instead of the field's generic argument, so it works even for a raw field, and
     * setValue replaces the DeclRequire with the injecting supplier.
     */
    private static class ImplDeclarationRequireFieldDecl extends ImplDeclarationRequireSpecialField {
        Class<?> requiredClass;

        public ImplDeclarationRequireFieldDecl(Object instance, Field field, Class<?> requiredClass) {
            super(instance, field);
            this.requiredClass = requiredClass;
        }

        @Override
        public Class<?> getDeclaredType() {
            return requiredClass;
        }
    }

    /**
     * Want declaration for a ServiceDSL.wants field that was null when scanned; the field receives
     * a supplier of the whole Optional, while getImportedValue holds the unwrapped value.
     */
    private static class ImplDeclarationWantSpecialField implements DeclarationWant {

        private final Object mInstance;
        private final Field mField;
        private Object mImportedValue;

        public ImplDeclarationWantSpecialField(Object instance, Field field) {
            mInstance = instance;
            mField = field;
        }


        @Override
        public void setValue(Optional<?> instance) {
            try {
                // An absent Optional is recorded as null, so getImportedValue cannot tell "not
                // wanted yet" from "wanted but absent".
                mImportedValue = instance.isPresent() ? instance.get() : null;
                mField.set(mInstance, (ServiceDSL.wants<Object>) () -> (Optional<Object>) instance);
            } catch (IllegalAccessException e) {
                throw new Panic(e);
            }
        }

        @Override
        public Object getImportedValue() {
            return mImportedValue;
        }

        @Override
        public Class<?> getDeclaredType() {
            return getGeneric(mField);
        }

        @Override
        public Optional<?> getValue() {
            try {
                final ServiceDSL.wants value = (ServiceDSL.wants) mField.get(mInstance);
                // A field that was never set reads as Optional.none(), so callers of getValue do
                // not receive null from this branch.
                if (value == null) {
                    return Optional.none();
                }
                return value.want();
            } catch (IllegalAccessException e) {
                throw new Panic(e); //bug
            }
        }

        @Override
        public DeclarationType getType() {
            return DeclarationType.Want;
        }

        @Override
        public String toString() {
            return "want " + getDeclaredType() + " as " + mField.getName();
        }
    }

    /**
     * Want declaration for a plain Optional field; unlike the wants variant, the Optional itself
     * is written into the field.
     */
    private static class ImplDeclarationWantOptionalField implements DeclarationWant {

        private final Object mInstance;
        private final Field mField;
        private Object mImportedValue;

        public ImplDeclarationWantOptionalField(Object instance, Field field) {
            mInstance = instance;
            mField = field;
        }


        @Override
        public void setValue(Optional<?> instance) {
            try {
                mImportedValue = instance.isPresent() ? instance.get() : null;
                mField.set(mInstance, instance);
            } catch (IllegalAccessException e) {
                throw new Panic(e);
            }
        }

        @Override
        public Object getImportedValue() {
            return mImportedValue;
        }

        @Override
        public Class<?> getDeclaredType() {
            return getGeneric(mField);
        }

        @Override
        public Optional<?> getValue() {
            try {
                final Optional<?> value = (Optional<?>) mField.get(mInstance);
                if (value == null) {
                    return Optional.none();
                }
                return value;
            } catch (IllegalAccessException e) {
                throw new Panic(e); //bug
            }
        }

        @Override
        public DeclarationType getType() {
            return DeclarationType.Want;
        }

        @Override
        public String toString() {
            return "want " + getDeclaredType() + " as " + mField.getName();
        }
    }


    /**
     * Run declaration for a field holding a Runnable-like action; the field is re-read on every
     * call, so getRunner, execute and toString reflect the field's current value.
     */
    private static class ImplDeclarationRunOnceField implements DeclarationRunOnce {

        private final Object mInstance;
        private final Field mField;

        public ImplDeclarationRunOnceField(Object instance, Field field) {
            mInstance = instance;
            mField = field;
        }

        public Runnable getRunner() {
            try {
                return (Runnable) mField.get(mInstance);
            } catch (IllegalAccessException e) {
                throw new Panic(e); //bug

            }
        }

        @Override
        public void execute() throws Throwable {
            getRunner().run();
        }

        @Override
        public DeclarationType getType() {
            return DeclarationType.Run;
        }

        @Override
        public String toString() {
            return "runOnce " + getRunner() + " from " + mField.getName();
        }
    }

    /**
     * Export declaration whose field holds a Callable factory. Calls must follow the order
     * createExport, then any number of getExport, then freeExport; after freeExport the export can
     * be created again.
     */
    private static class ImplDeclarationExportField implements DeclarationExport {

        private Object mExportedInstance;
        private final Object mInstance;
        private final Field mField;

        public ImplDeclarationExportField(Object instance, Field field) {
            mInstance = instance;
            mField = field;
        }


        public Callable<?> getExportFunction() {
            try {
                return (Callable<?>) mField.get(mInstance);
            } catch (IllegalAccessException e) {
                throw new Panic(e); //bug

            }
        }

        public void createExport() throws Throwable {
            // A second createExport without an intervening freeExport is rejected, so an existing
            // export is never silently replaced.
            if (mExportedInstance != null) {
                throw new IllegalStateException("already created");
            }
            final Object call = getExportFunction().call();
            // A null result is rejected and mExportedInstance stays null, so getExport and
            // freeExport keep throwing "not yet created".
            if (call == null) {
                throw new ImplServiceContainer.NullExportNotAllowedException(" as done by " + getExportFunction());
            }
            mExportedInstance = call;
        }

        
        public Object getExport() {
            if (mExportedInstance == null) {
                throw new IllegalStateException("not yet created");
            }
            return mExportedInstance;
        }

        
        public void freeExport() {
            if (mExportedInstance == null) {
                throw new IllegalStateException("not yet created");
            }
            // The export is destroyed before the reference is cleared, which is what allows a
            // later createExport to succeed.
            Lang.destroy(mExportedInstance);
            mExportedInstance = null;
        }

        
        public Class<?> getDeclaredType() {
            return getGeneric(mField);
        }

        @Override
        public DeclarationType getType() {
            return DeclarationType.Export;
        }

        @Override
        public String toString() {
            return "export " + getDeclaredType() + " from " + mField.getName();
        }
    }


    /**
     * Wraps a field value that itself implements DeclarationEvent, forwarding status callbacks
     * unchanged and reporting the Event type.
     */
    private static class ImplDeclarationEventDelegate implements DeclarationEvent {

        private final DeclarationEvent mDelegate;

        ImplDeclarationEventDelegate(DeclarationEvent delegate) {
            mDelegate = delegate;
        }

        @Override
        public EventAction onStatusChanged(ServiceContainer.DeclaredModule status, Class<?> requester, ServiceContainer.DeclaredModule moduleRequiredAt) {
            return mDelegate.onStatusChanged(status, requester, moduleRequiredAt);
        }

        @Override
        public DeclarationType getType() {
            return DeclarationType.Event;
        }

    }

    /**
     * Executor declaration; the executor is read from the field on each getExecutor call, not
     * captured at scan time.
     */
    private static class ImplDeclarationExecutorField implements DeclarationExecutor {

        private final Object mInstance;
        private final Field mField;

        public ImplDeclarationExecutorField(Object instance, Field field) {
            mInstance = instance;
            mField = field;
        }

        
        public Executor getExecutor() {
            try {
                return (Executor) mField.get(mInstance);
            } catch (IllegalAccessException e) {
                throw new Panic(e); //bug

            }
        }


        @Override
        public DeclarationType getType() {
            return DeclarationType.Executor;
        }

        @Override
        public String toString() {
            return "executor " + getExecutor() + " from " + mField.getName();

        }
    }

    /**
     * Ordering hint holding one class taken from an After annotation; the annotation scanner
     * creates one of these per listed class.
     */
    private static class ImplDeclarationAfter implements DeclarationAfter {

        private final Class<?> mClass;

        public ImplDeclarationAfter(Class<?> type) {
            mClass = type;
        }

        @Override
        public Class<?> getWannaBeAfter() {
            return mClass;
        }

        @Override
        public DeclarationType getType() {
            return DeclarationType.After;
        }
    }

    /**
     * Returns a mutable single-element list, whereas the empty results elsewhere come from
     * Collections.emptyList, which cannot be modified.
     */
    private static <T> List<T> listOf(T a) {
        ArrayList<T> ds = new ArrayList<>(1);
        ds.add(a);
        return ds;
    }

    /**
     * A fixed value that the container can offer to a declaration; inject returns true only when
     * the declaration accepted it.
     */
    private interface MagicDeclarationValue {
        /**
         * used only internally and for imports/require matching
         */
         boolean inject(Declaration dsl);
    }

    /**
     * Offers a fixed instance to Require declarations whose declared type is the same as or a
     * supertype of mType; for example, a declaration typed Runnable accepts an injector built for
     * Thread, but one typed Thread rejects an injector built for Runnable.
     */
    private static class ImplRequireClassInjector<T> implements MagicDeclarationValue {

        private final Class<?> mType;
        private final Object mInstance;

        ImplRequireClassInjector(Class<T> type, T instance) {
            mType = type;
            mInstance = instance;
        }

        @Override
        public boolean inject(Declaration dsl) {
            if (dsl.getType() == DeclarationType.Require) {
                final DeclarationRequire declarationRequire = (DeclarationRequire) dsl;
                if (declarationRequire.getDeclaredType().isAssignableFrom(mType)) {
                    declarationRequire.setValue(mInstance);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Want counterpart of the require injector; it passes the Optional on unchanged, so an absent
     * value is also delivered as a match.
     */
    private static class ImplWantClassInjector<T> implements MagicDeclarationValue {

        private final Class<?> mType;
        private final Optional<?> mInstance;

        ImplWantClassInjector(Class<T> type, Optional<T> instance) {
            mType = type;
            mInstance = instance;
        }

        @Override
        public boolean inject(Declaration dsl) {
            if (dsl.getType() == DeclarationType.Want) {
                final DeclarationWant declarationWant = (DeclarationWant) dsl;
                if (declarationWant.getDeclaredType().isAssignableFrom(mType)) {
                    declarationWant.setValue(mInstance);
                    return true;
                }
            }
            return false;
        }
    }

    private interface IgnoreFieldsRule {
        boolean ignore(Field field);
    }

    /**
     * A field whose name contains '$', such as this$0, is skipped, while a name like mFoo is
     * scanned.
     */
    private static class ImplIgnoreFieldsRule implements IgnoreFieldsRule {
        @Override
        public boolean ignore(Field field) {
            return field.getName().contains("$");
        }
    }

    /**
     * Contract for one scanning strategy: it inspects a single field of the instance and returns
     * zero or more declarations, never null in the implementations here.
     */
    private interface FieldScanner {

        /**
         * cases handled are
         * - special fields like {@link ServiceDSL.require}.
         * - field instance of a {@link DeclarationScanner.Declaration} container
         * - magic constants like Executor, Runnable etc.
         */
        List<Declaration> scan(Object instance, Field field);

    }

    /**
     * Matches the field's declared type by exact equality, so a field declared with a subtype of
     * one of the ServiceDSL types is not recognised here.
     */
    private static class ImplScannerMagicField implements FieldScanner {

        @Override
        public List<Declaration> scan(Object instance, Field field) {
            final Class<?> type1 = field.getType();
            // A null require field becomes a declaration for the container to fill; a DeclRequire
            // becomes a declaration with an explicit type; any other non-null value is left alone
            // as already supplied.
            if (type1 == ServiceDSL.require.class) {
                try {
                    final Object requireField = field.get(instance);
                    if (requireField != null) {
                        if (requireField instanceof ServiceDSL.DeclRequire) {
                            // a require declaring its type explicitly
                            final Class<?> declaredType = ((ServiceDSL.DeclRequire) requireField).getRequiredClass();
                            return listOf(new ImplDeclarationRequireFieldDecl(instance, field, declaredType));
                        }
                        return Collections.emptyList();   //assigned by user
                    }
                } catch (IllegalAccessException e) {
                    throw new Panic(e);//bug
                }
                return listOf(new ImplDeclarationRequireSpecialField(instance, field));
            } else if (type1 == ServiceDSL.wants.class) {
                // Same rule as require, minus the explicit-type case: only a null wants field
                // produces a declaration.
                try {
                    final Object wantsField = field.get(instance);
                    if (wantsField != null) {
                        return Collections.emptyList(); //assigned by user
                    }
                } catch (IllegalAccessException e) {
                    throw new Panic(e);//bug
                }
                return listOf(new ImplDeclarationWantSpecialField(instance, field));
            } else if (type1 == ServiceDSL.run.class) {
                // Run and export fields are declared regardless of their current value, because
                // the declaration reads the field only when it executes or creates the export.
                return listOf(new ImplDeclarationRunOnceField(instance, field));
            } else if (type1 == ServiceDSL.export.class) {
                return listOf(new ImplDeclarationExportField(instance, field));
            } else if (type1 == ServiceDSL.event.class) {
                try {
                    // The field's value is cast to DeclarationEvent and wrapped, so the event
                    // object stored in the field must implement that interface.
                    final DeclarationEvent eventField = (DeclarationEvent) field.get(instance);
                    return listOf(new ImplDeclarationEventDelegate(eventField));
                } catch (IllegalAccessException e) {
                    throw new Panic(e);//bug
                }

            } else {
                return Collections.emptyList();
            }

        }
    }

    /**
     * Recognises plain library types by exact field type: Executor, Optional, Runnable and
     * std.Callable each map to the matching declaration kind.
     */
    private static class ImplScannerConventionOverConfiguration implements FieldScanner {
        @Override
        public List<Declaration> scan(Object instance, Field field) {
            final Class<?> type1 = field.getType();
            if (type1 == Executor.class) {
                return listOf(new ImplDeclarationExecutorField(instance, field));
            } else if (type1 == Optional.class) {
                //wants with standardized type
                try {
                    // An Optional the service initialised itself is kept as is and not requested
                    // from the container.
                    if (field.get(instance) != null) {
                        return Collections.emptyList(); //already initialized by user
                    }
                } catch (IllegalAccessException e) {
                    throw new Panic(e);//bug
                }
                return listOf(new ImplDeclarationWantOptionalField(instance, field));
            } else if (type1 == java.lang.Runnable.class) {
                return listOf(new ImplDeclarationRunOnceField(instance, field));
            }else if (type1 == std.Callable.class) {
                return listOf(new ImplDeclarationExportField(instance, field));
            }else {
                return Collections.emptyList();
            }
        }
    }

    /**
     * Works on any field type; the annotation alone drives the result, e.g. After({A.class,
     * B.class}) yields two After declarations.
     */
    private static class ImplScannerAnnotation implements FieldScanner {
        @Override
        public List<Declaration> scan(Object instance, Field field) {
            final ServiceDSL.After annotation = Reflection.getAnnotation(field, ServiceDSL.After.class);
            if (annotation == null) {
                return Collections.emptyList();
            }
            // Sized to the number of listed classes, so an annotation with an empty value produces
            // an empty list.
            ArrayList<Declaration> res = new ArrayList<>(annotation.value().length);
            for (Class<?> aClass : annotation.value()) {
                res.add(new ImplDeclarationAfter(aClass));
            }
            return res;
        }
    }

    /**
     * A field of exact type ServiceDSL.Imports contributes the declarations that object provides,
     * returned as is; a null field contributes none.
     */
    private static class ImplScannerImportsInstance implements FieldScanner {
        @Override
        public List<Declaration> scan(Object instance, Field field) {
            final Class<?> type1 = field.getType();
            if (type1 == ServiceDSL.Imports.class) {
                ServiceDSL.Imports importsField;
                try {
                    importsField = (ServiceDSL.Imports) field.get(instance);
                    if (importsField == null) {
                        return Collections.emptyList();
                    }
                } catch (IllegalAccessException e) {
                    throw new Panic(e);//bug
                }
                return importsField.getDeclarations();
            } else {
                return Collections.emptyList();
            }

        }
    }

    /**
     * Exports counterpart of the imports scanner: a non-null ServiceDSL.Exports field contributes
     * its own declaration list, and a null field contributes nothing.
     */
    private static class ImplScannerExportsInstance implements FieldScanner {
        @Override
        public List<Declaration> scan(Object instance, Field field) {
            final Class<?> type2 = field.getType();
            if (type2 == ServiceDSL.Exports.class) {
                ServiceDSL.Exports exportsField;
                try {
                    exportsField = (ServiceDSL.Exports) field.get(instance);
                    if (exportsField == null) {
                        return Collections.emptyList();
                    }
                } catch (IllegalAccessException e) {
                    throw new Panic(e);  //bug
                }
                return exportsField.getDeclarations();
            } else {
                return Collections.emptyList();
            }
        }
    }
}
