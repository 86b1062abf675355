package de.brilaro.vfs.scaff;

/**
 * What a connection may know of the file system it serves.
 */
public final class VFSContext {
	private final VFSScaff mVfs;

	VFSContext(VFSScaff vfs) {
		mVfs = vfs;
	}

	public String getUID() {
		return mVfs.getUID();
	}

	public ServiceFrontend getFrontend() {
		return mVfs.getInteractionEndpoint();
	}
}
