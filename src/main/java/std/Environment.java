package std;

/**
 * Tells which Java platform the program runs on.
 */
public final class Environment {

    public enum JavaPlatform {
        Android,
        JavaSE
    }

    private Environment() {
    }

    /**
     * Android if the Android runtime runs this or an Android main looper exists (e.g. under a
     * test host that provides the framework), JavaSE otherwise.
     */
    public static JavaPlatform getJavaPlatform() {
        String vm = System.getProperty("java.vm.name", "");
        if (vm.contains("Dalvik") || System.getProperty("java.vendor", "").contains("Android")) {
            return JavaPlatform.Android;
        }
        try {
            Class<?> looper = Class.forName("android.os.Looper");
            if (looper.getMethod("getMainLooper").invoke(null) != null) {
                return JavaPlatform.Android;
            }
        } catch (Throwable e) {
            // no usable Android framework
        }
        return JavaPlatform.JavaSE;
    }
}
