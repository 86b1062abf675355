package std.services;

import std.Err;

/**
 * Commonly used errors
 */
public class DIErr extends Err<DIErr.DIErrType> {
    /**
     * All constructors forward unchanged to Err. They differ only in whether a message and a cause
     * are attached, the cause being either another Err or a Throwable.
     */
    public DIErr(DIErrType type) {
        super(type);
    }

    public DIErr(DIErrType type, Err<?> other) {
        super(type, other);
    }

    public DIErr(DIErrType type, Throwable other) {
        super(type, other);
    }

    public DIErr(DIErrType type, String message) {
        super(type, message);
    }

    public DIErr(DIErrType type, String message, Err<?> other) {
        super(type, message, other);
    }

    public DIErr(DIErrType type, String message, Throwable other) {
        super(type, message, other);
    }


    /**
     * Every DIErr carries exactly one of these categories, because each constructor requires one.
     */
    public enum DIErrType {
        /**
         * a dependency should be imported but was not found and also not provided within timeout
         */
        DependencyTimedOut,
        /**
         * a dependency could not be uniquely identified
         */
        AmbiguousDependency,
        /**
         * a dependency was explicitly provided by multiple other known modules
         */
        ProvidedAmbiguousDependency,
        /**
         * a service provider throws an exception during instantiation
         */
        ServiceConstructorFailed,
        /**
         * a service type has been declared multiple times
         */
        ServiceAlreadyDeclared,
        /**
         * a service type cannot be dynamically proxied
         */
        ProxyNotPossible,

        DeadlockDetected
    }
}
