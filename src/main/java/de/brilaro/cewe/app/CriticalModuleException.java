package de.brilaro.cewe.app;

/**
 * Thrown by a module whose creation failed in a way that the modules depending on it cannot start.
 */
public class CriticalModuleException extends Exception {

    public CriticalModuleException(String message) {
        super(message);
    }

    public CriticalModuleException(Throwable cause) {
        super(cause);
    }

    public CriticalModuleException(String message, Throwable cause) {
        super(message, cause);
    }
}
