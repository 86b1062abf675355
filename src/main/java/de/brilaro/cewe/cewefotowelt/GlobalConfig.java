/*
 * Holds build-wide constants: a static initializer fills BUILD with fixed build metadata and a
 * target, and DEBUG is derived from that target, so both are set once at class load, while the
 * version name is composed lazily on first request.
 */
package de.brilaro.cewe.cewefotowelt;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.core.app.Build;

import java.util.Date;

public class GlobalConfig {

	public final static boolean DEBUG;

	@Deprecated
	public static int BLOB_STORE_VERSION = 99;
	public static int CACHE_VERSION = 15;
	
	public static final boolean CRASH_REPORTER = true;
	
	/**
	 * Cache for getCEWE_VERSION_NAME; null means it has not been built yet.
	 */
	private static volatile String CEWE_VERSION_NAME = null;
	
	/**
	 * returns the current version name
	 * @return version name
     */
	public static synchronized String getCEWE_VERSION_NAME(){
		// Built once under the class lock; the phone or tablet suffix reflects the screen type at
		// the first call and is not recomputed afterwards.
		if (CEWE_VERSION_NAME==null){
			CEWE_VERSION_NAME= "4.2.6" + "-"+
					"20190321" + "-"+
					"c7ec1" + "-"+
					(UIProperties.IsScreenSmarphone()?"phone":"tablet");
		}
		return CEWE_VERSION_NAME;
	}
	
	public final static Build BUILD;
	
	
	private static Build.Target buildTarget = null;
	static {
		// The target is chosen by comparing a build-type string, and an IDE target makes DEBUG
		// true.
		if ("release".toLowerCase().equals("release")){
            buildTarget = Build.Target.RELEASE;
        }else{
            buildTarget = Build.Target.IDE;
        }

		BUILD = new Build(
                "de.brilaro.photiety.leclerc",
                "2658",
                "runner-eed1eae3-project-13-concurrent-0",
                new Date(),
                "projects_cewe",
                "HEAD",
                "c7ec1692eca320374b0b1d923ca05eff7782ab85",
                buildTarget,
                "4.2.6"
        );
		// Assigned after BUILD is constructed because it reads BUILD's target.
		DEBUG = BUILD.getTarget() == Build.Target.IDE;
	}
	/**
	 * Auto-save interval in milliseconds: 1000 × 60 × 5 = 300000, which is five minutes.
	 */
	public static int getTimeForAutoSave(){
		return 1000 * 60 * 5;

	}
}
