// Stand-in for the loader of the native photo assistant library: there is no native part to load.
package de.brilaro.cwassistant.jni;

public final class CWAssistantLib {
    private CWAssistantLib() {
    }

    public static void load() {
    }
}
