/*
 * Decides once, when the class loads, whether the code runs on Android or standard Java, and
 * shares that result through a single instance.
 */
package de.brilaro.core.app;

/**
 * Tells on which platform the code runs.
 */
public final class Environment {

	private static final Environment INSTANCE = new Environment();

	private final Platform mPlatform;

	private Environment() {
		// Both vendor properties default to empty text, so a missing one cannot yield null; if
		// either mentions Android the platform is ANDROID, otherwise JAVA_SE.
		String vm = System.getProperty("java.vm.vendor", "") + " " + System.getProperty("java.vendor", "");
		mPlatform = new Platform(vm.contains("Android") ? Platform.Type.ANDROID : Platform.Type.JAVA_SE);
	}

	public static Environment getInstance() {
		return INSTANCE;
	}

	public Platform getPlatform() {
		return mPlatform;
	}

	public static final class Platform {
		public enum Type {
			JAVA_SE, ANDROID
		}

		private final Type mType;

		Platform(Type type) {
			mType = type;
		}

		public Type getType() {
			return mType;
		}
	}
}
