package com.brilaro.wdg;

public class ImageDecoderOptions {
	/**
	 * This is one 16 KiB array per thread. Every instance created on the same thread gets the same
	 * array, so it may serve only one decode at a time on that thread.
	 */
	private static final ThreadLocal<byte[]> sDefaultBuffer = new ThreadLocal<byte[]>();

	/**
	 * Defaults are no scaling, with auto-rotation, image info and ICC profile all on and the
	 * quality preference off.
	 */
	private Scale mScale = Scale.none();
	private boolean mAutoRotate = true;
	private boolean mDecodeImageInfo = true;
	private boolean mApplyColorProfile = true;
	private byte[] mTmpStorage;
	private boolean mPreferQualityOverSpeed;
	private Object mRecycleBuffer;
	private ImageInfo mOutImageInfo;

	public ImageDecoderOptions() {
		// one shared 16 KiB temporary buffer per thread
		if (sDefaultBuffer.get() == null) {
			sDefaultBuffer.set(new byte[16 * 1024]);
		}

		mTmpStorage = sDefaultBuffer.get();
	}

	/**
	 * Turns every optional step off and applies no scaling.
	 */
	public static ImageDecoderOptions simple() {
		ImageDecoderOptions options = new ImageDecoderOptions();
		options.setAutoRotate(false);
		options.setDecodeImageInfo(false);
		options.setApplyICCProfile(false);
		options.setScale(Scale.none());
		return options;
	}

	/**
	 * Default is true.
	 * 
	 * @param decodeImageInfo
	 */
	public void setDecodeImageInfo(boolean decodeImageInfo) {
		this.mDecodeImageInfo = decodeImageInfo;
	}

	/**
	 * If false no image info will be available in the result. Default is true.
	 */
	public boolean isDecodeImageInfo() {
		return mDecodeImageInfo;
	}

	/**
	 * Whether an embedded ICC color profile should be applied while decoding.
	 * Default is true.
	 * 
	 * @param applyColorProfile
	 */
	public void setApplyICCProfile(boolean applyColorProfile) {
		this.mApplyColorProfile = applyColorProfile;
	}

	/**
	 * returns true if the image profile should be also decoded.
	 */
	public boolean isApplyICCProfile() {
		return mApplyColorProfile;
	}

	/**
	 * Returns an option to decode the bitmap and rotate it to the correct
	 * orientation automatically.
	 */
	public static ImageDecoderOptions rotateAndScale(Scale scale) {
		// Image info and ICC profile stay at their defaults (on). A null scale becomes
		// Scale.none().
		ImageDecoderOptions opt = new ImageDecoderOptions();
		opt.setAutoRotate(true);
		opt.setScale(scale == null ? Scale.none() : scale);
		return opt;
	}

	/**
	 * Returns an option to scale a bitmap without rotating it automatically.
	 * 
	 * @param v
	 *            the scale, null means no scaling
	 */
	public static ImageDecoderOptions scale(Scale v) {
		// Image info and ICC profile also stay on here; only auto-rotation is disabled.
		ImageDecoderOptions opt = new ImageDecoderOptions();
		opt.setAutoRotate(false);
		opt.setScale(v == null ? Scale.none() : v);
		return opt;
	}

	/**
	 * The desired scale. An implementation does not have to support it and may
	 * just decode the image as is.
	 */
	public Scale getScale() {
		return mScale;
	}

	/**
	 * Unlike the factories, this stores null as given, and getScale() then returns null.
	 */
	public void setScale(Scale scale) {
		this.mScale = scale;
	}

	/**
	 * Uses the exif information to align an upright jpeg. By default this is
	 * true.
	 */
	public boolean isAutoRotate() {
		return mAutoRotate;
	}

	public void setAutoRotate(boolean autoRotate) {
		this.mAutoRotate = autoRotate;
	}

	/**
	 * Optional buffer for an inputstream implementation. If any, maybe some
	 * garbage collection can be minimized for each decode.
	 */
	public byte[] getTmpStorage() {
		return mTmpStorage;
	}

	/**
	 * If set true the decoder will use a higher quality decoding as default,
	 * which will cost more time but may have better results.
	 */
	public boolean isPreferQualityOverSpeed() {
		return mPreferQualityOverSpeed;
	}

	/**
	 * @see ImageDecoderOptions#isPreferQualityOverSpeed()
	 * @param v
	 */
	public void setPreferQualityOverSpeed(boolean v) {
		mPreferQualityOverSpeed = v;
	}

	public Object getRecycleBuffer() {
		return mRecycleBuffer;
	}

	public void setRecycleBuffer(Object recycleBuffer) {
		this.mRecycleBuffer = recycleBuffer;
	}

	public ImageInfo getOutImageInfo() {
		return mOutImageInfo;
	}

	public void setOutImageInfo(ImageInfo out) {
		this.mOutImageInfo = out;
	}
}
