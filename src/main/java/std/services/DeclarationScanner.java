package std.services;

import java.util.List;

import std.Callable;
import std.Optional;
import std.concurrent.Executor;

/**
 * Scans the field of one service for any kind of DSL keywords: requires, imports, exports etc.
 */
interface DeclarationScanner {


    /**
     * cross cutting functional feature categories
     */
    enum DeclarationType {
        /**
         * One constant per keyword kind; it tells which sub-interface a declaration implements and
         * how it is handled.
         */
        Event, Require, Want, Run, Export, Executor, After, UNKOWN;
    }

    /**
     * whats the intent to return on the event handling
     */
    enum EventAction {
        /**
         * Result of an event handler, as returned from onStatusChanged.
         */
        Processed, Consumed, Ignored
    }







    /**
     * A single field may yield several declarations or none, and the returned list may be empty.
     */
    List<Declaration> scan(Object instance);

    
    /**
     * a declaration to fill in after the target is declared {@link ServiceDSL.After}
     */
    interface DeclarationAfter extends Declaration {
        /**
         * the type after which this declaration wants to be processed.
         */
        Class<?> getWannaBeAfter();
    }

    /**
     * A declaration of a runnable {@link ServiceDSL.run}
     */
    interface DeclarationRunOnce extends Declaration {
        /**
         * executes the action now.
         */
        void execute() throws Throwable;

        /**
         * Return the object which will be executed on #execute()
         */
        Runnable getRunner();
    }

    /**
     * {@link ServiceDSL.event}
     */
    interface DeclarationEvent extends Declaration {
        /**
         * Called when the status of a module changes.
         *
         * @param what            the module which changed
         * @param requester       the type concerned by the change
         * @param whereRequiredAt the module which needs the module from the first, or null if not relevant in the context.
         */
        EventAction onStatusChanged(ServiceContainer.DeclaredModule what, Class<?> requester, ServiceContainer.DeclaredModule whereRequiredAt);
    }

    /**
     * Declares a custom Executor.
     */
    interface DeclarationExecutor extends Declaration {
        /**
         * Return the delegated executor.
         */
        Executor getExecutor();
    }

    /**
     * {@link ServiceDSL.export}
     */
    interface DeclarationExport extends Declaration {
        /**
         * get the function which provides the instance.
         */
        Callable<?> getExportFunction();

        /**
         * Calls the export function and stores its result for later access and destruction.
         */
        void createExport() throws Throwable;

        /**
         * Access to the created export any time later. it cant be null.
         */
        Object getExport();

        /**
         * destroys the created export.
         */
        void freeExport();

        /**
         * the declared type of the export.
         */
        Class<?> getDeclaredType();
    }

    /**
     * A declaration which imports a value.
     */
    interface DeclarationImport extends Declaration {

        /**
         * An import has always a type. But one type might be imported multiple times.
         */
        Class<?> getDeclaredType();

        /**
         * Provides the instance which has been last set, or null.
         */
        Object getImportedValue();
    }

    /**
     * {@link ServiceDSL.require}
     */
    interface DeclarationRequire extends Declaration, DeclarationImport {
        /**
         * Sets the required instance.
         *
         * @param instance the value object to be injected.
         */
        void setValue(Object instance);

        /**
         * get the object as specified.
         *
         * @return the value as provided with {@link #setValue(Object)}, null otherwise.
         */
        Object getValue();

        /**
         * Redeclared from DeclarationImport. A provider matches when this type isAssignableFrom
         * the provided type, so require<Object> accepts any provided type.
         */
        @Override
        Class<?> getDeclaredType();

    }

    /**
     * {@link ServiceDSL.wants}
     */
    interface DeclarationWant extends Declaration, DeclarationImport {

        /**
         * Declare the value as given within {@link ServiceDSL.wants#want()}
         */
        void setValue(Optional<?> none);

        /**
         * @return an optional wrapper to the value, {@link Optional#none()} if not set.
         */
        Optional<?> getValue();


        /**
         * Same contract as for require: the wanted type is matched by assignability against the
         * provided type.
         */
        @Override
        Class<?> getDeclaredType();
    }


    /**
     * any declaration does have a type.
     */
    interface Declaration {
        /**
         * Declarations are cast according to this value, for example Require to
         * DeclarationRequire. An implementation must therefore return the constant that matches
         * the sub-interface it implements.
         */
        DeclarationType getType();

    }


}
