package com.brilaro.wdg;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Access to low level data of that platform which is required for a couple
 * of operations which could not be abstracted away.
 */
public abstract class RuntimeContext {

    /**
     * Detected once during class initialization; never changes afterwards.
     */
    public enum VM {
        ANDROID, JAVA_SE;
    }

    private static VM sVM;

    static {
        // Substring match, so the first letter's case does not matter.
        final String rt = System.getProperties().getProperty(
                "java.runtime.name");
        if (rt.contains("ndroid")) {
            sVM = VM.ANDROID;
        } else {
            sVM = VM.JAVA_SE;
        }
    }

    private static RuntimeContext sRuntime;

    static {
        switch (sVM) {
        case JAVA_SE:
            sRuntime = new JavaRuntimeContext();
            break;
        case ANDROID:
            try {
                // Loaded by name so this class needs no compile-time dependency on the Android
                // implementation. Any failure is rethrown here, which fails initialization of this
                // class.
                sRuntime = (RuntimeContext) Class
                        .forName(
                                "de.brilaro.wdg.android.AndroidRuntimeContext")
                        .newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            break;
        }
    }

    public static RuntimeContext getInstance() {
        return sRuntime;
    }

    public static VM getVirtualMachine() {
        return sVM;
    }

    /**
     * The physical properties of a screen. {@link Screen#isBogus()} determines
     * if the screen exists for real or if it is actually just a bogus virtual
     * device offered by the underlying platform.
     */
    public class Screen {
        private final int id;
        private final float density;
        private final Scalar<Scalar.UnitLength> width;
        private final Scalar<Scalar.UnitLength> height;
        private final boolean bogus;

        public Screen(
                int id, float density,
                final Scalar<Scalar.UnitLength> width,
                final Scalar<Scalar.UnitLength> height,
                boolean bogus) {
            this.id = id;
            this.density = density;
            this.width = width;
            this.height = height;
            this.bogus = bogus;
        }

        public int getId() {
            return id;
        }

        public float getDensity() {
            return density;
        }

        public Scalar<Scalar.UnitLength> getWidth() {
            return width;
        }

        public Scalar<Scalar.UnitLength> getHeight() {
            return height;
        }

        public boolean isBogus() {
            return bogus;
        }

        /**
         * Truncates toward zero. With density 1.5, 10.5 dip gives 15.75, which becomes 15 px.
         */
        public final int dipToPix(float dip) {
            return (int) (dip * density);
        }

        public final float dipToSubPix(float dip) {
            return dip * density;
        }

        /**
         * Truncates like dipToPix, so a round trip can lose up to one unit.
         */
        public final int pixToDip(float pix) {
            return (int) (pix / density);
        }
    }

    protected RuntimeContext() {
    }

    /**
     * The private data directory of the application.
     */
    public abstract File getPrivateDirectory();

    /**
     * The cache directory to use.
     */
    public abstract File getCacheDirectory();

    /**
     * The screen configuration determined by the underlying platform. Noop
     * platform may just return a bogus screen which is marked as bogus.
     */
    public abstract List<Screen> getScreens();

    /**
     * Allows a platform to provide its own clock implementation.
     */
    protected long getElapsedRealtime() {
        return 0;
    }

    /**
     * Determine whether we need a clock implementation or not.
     *
     * @see #getElapsedRealtime()
     */
    protected boolean needsCustomClock() {
        return false;
    }


    private static class JavaRuntimeContext extends RuntimeContext {

        private File mAppDir;
        private File mCacheDir;
        private File mPrivateDir;
        private List<Screen> mScreens;

        private JavaRuntimeContext() {
            init("de.brilaro.runtimestub");
        }

        /**
         * Builds the layout under the user's home: <home>/<appPkg>/cache and <home>/<appPkg>/data.
         * mkdirs() results are ignored, so the directories may not exist afterwards.
         */
        public void init(String appPkg) {
            final File home = new File(System.getProperty("user.home"));
            mAppDir = new File(home, appPkg);
            mAppDir.mkdirs();
            mCacheDir = new File(mAppDir, "cache");
            mCacheDir.mkdirs();
            mPrivateDir = new File(mAppDir, "data");
            mPrivateDir.mkdirs();

            mScreens = new ArrayList<Screen>();
            mScreens.add(new Screen(0, 1f,
                    Scalar.UnitLength.length(1024, Scalar.UnitLength.Pixel),
                    Scalar.UnitLength.length(768, Scalar.UnitLength.Pixel),
                    true));
            // Wrapped only after the list is filled; callers get a read-only view.
            mScreens = Collections.unmodifiableList(mScreens);
        }

        @Override
        public File getPrivateDirectory() {
            return mPrivateDir;
        }

        /**
         * Changes only the private directory; the cache directory stays under the application
         * directory.
         */
        public void setPrivateDirectory(File privateDir) {
            mPrivateDir = privateDir;
        }

        @Override
        public File getCacheDirectory() {
            return mCacheDir;
        }

        @Override
        public List<Screen> getScreens() {
            return mScreens;
        }
    }
}
