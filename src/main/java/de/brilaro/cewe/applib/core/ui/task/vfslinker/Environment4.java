/*
 * Discovers the device's storage volumes and wraps each one in a Partition that reports its mount
 * state, type, writability and app-specific files and cache directories. getPartitions reads the
 * volume list through reflection on StorageManager and builds one Partition per volume. It then
 * promotes one partition to primary, probes that partition's permission to settle its state, and
 * maps the platform's external files and cache dirs onto partitions by mount point. It also stores
 * the static app path suffix that getFilesDir and getCacheDir need, so it must run before those
 * build a path. On any failure the list gains an internal-storage partition.
 */
package de.brilaro.cewe.applib.core.ui.task.vfslinker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.LoggerFactory;

public class Environment4 {
	/**
	 * App-relative directory under a mount point. getPartitions sets it from the package name, and
	 * getFilesDir and getCacheDir read it.
	 */
	private static String sAppPostfix;
	
	
	public static enum PartitionState{
		UNKOWN("unknown"),			
		REMOVED("removed"),
		UNMOUNTED("unmounted"), 
		CHECKING("checking"), 
		NOFS("nofs"),
		MOUNTED("mounted"), 
		MOUNTED_READ_ONLY("mounted_ro"),
		SHARED("shared"),
		BAD_REMOVAL("bad_removal"),
		UNMOUNTABLE("unmountable"),
		;
		
		private final String mAndroidId;
		
		private PartitionState(String androidId){
			mAndroidId = androidId;
		}
		
		/**
		 * Matches in declaration order. A null or unknown id yields UNKOWN.
		 */
		static PartitionState fromAndroidId(String androidId){
			for (PartitionState state : PartitionState.values()){
				if (state.mAndroidId.equals(androidId)){
					return state;
				}
			}
			return PartitionState.UNKOWN;
		}
		
	}
	
	/**
	 * NO_ACCESS: das Wurzelverzeichnis ist nicht lesbar oder leer
	 * READONLY: das Wurzelverzeichnis ist lesbar, im App-Verzeichnis kann aber nichts erstellt werden
	 * APPONLY: Dateien im App-Verzeichnis können erstellt werden, im Wurzelverzeichnis nicht
	 * READWRITE: Dateien im Wurzelverzeichnis können erstellt werden
	 */
	public static enum PartitionPermission{
		NO_ACCESS,
		READONLY,
		APPONLY,
		READWRITE,
	}
	
	public static enum PartitionType{
		PRIMARY,
		INTERNAL,
		SDCARD,
		USB,
		UNKOWN
		;
	}
	
	/**
	 * Describes one storage volume; getPartitions writes its private fields directly to mark the
	 * primary partition and to set its state and directories.
	 */
	public static final class Partition{
		private PartitionState mState;
		private PartitionPermission mPermission;
		private final File mPath;
		private File mFiles;
		private File mCache;
		private String mUserLabel;
		private String mUuid;
		private PartitionType mType;
		private boolean mPrimary;
		private boolean mRemovable;
		private boolean mEmulated;
		private boolean mAllowMassStorage;
		private long mMaxFileSize;
		
		/**
		 * Internal-storage fallback: permission is fixed at APPONLY, so getPermission never probes
		 * it, and the app's own files and cache dirs are used.
		 */
		private Partition(Context context){
			mState = PartitionState.MOUNTED;
			mFiles = context.getFilesDir();
			mCache = context.getCacheDir();
			mType = PartitionType.INTERNAL;
			mPermission = PartitionPermission.APPONLY;
			mPath = android.os.Environment.getDataDirectory();
		}
		
		/**
		 * Only getPath is required; without it NoSuchMethodException is thrown. Other getters are
		 * matched by name, no parameters and exact return type, so a missing one leaves its field
		 * null, false or 0.
		 */
		private Partition(Object volume) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException{
			mPath = new File((String)volume.getClass().getMethod("getPath").invoke(volume));
			
		
			for (Method method : volume.getClass().getMethods()){
				if (method.getName().equals("getUserLabel") && 
					method.getParameterTypes().length == 0 &&
					method.getReturnType() == String.class){
					
					mUserLabel = (String) method.invoke(volume);
				}
				if (method.getName().equals("getUuid") && 
					method.getParameterTypes().length == 0 &&
					method.getReturnType() == String.class){
					
					mUuid = (String) method.invoke(volume);
				}
				if (method.getName().equals("getState") && 
					method.getParameterTypes().length == 0 &&
					method.getReturnType() == String.class){
					
					mState = PartitionState.fromAndroidId((String) method.invoke(volume));
				}
				if (method.getName().equals("isRemovable") && 
					method.getParameterTypes().length == 0 &&
					method.getReturnType() == Boolean.TYPE){
					
					mRemovable = (boolean) method.invoke(volume);
				}
				if (method.getName().equals("isPrimary") && 
					method.getParameterTypes().length == 0 &&
					method.getReturnType() == Boolean.TYPE){
					
					mPrimary = (boolean) method.invoke(volume);
				}
				if (method.getName().equals("isEmulated") && 
					method.getParameterTypes().length == 0 &&
					method.getReturnType() == Boolean.TYPE){
					
					mEmulated = (boolean) method.invoke(volume);
				}
				if (method.getName().equals("allowMassStorage") && 
					method.getParameterTypes().length == 0 &&
					method.getReturnType() == Boolean.TYPE){
					
					mAllowMassStorage = (boolean) method.invoke(volume);
				}
				if (method.getName().equals("getMaxFileSize") && 
					method.getParameterTypes().length == 0 &&
					method.getReturnType() == Long.TYPE){
					
					mMaxFileSize= (long) method.invoke(volume);
				}
			}
			
			// Without a getState getter, the state is queried from the platform by mount point.
			if (mState == null){
				mState = getState();
			}
			
			// Other volumes are typed by path text, with sd checked before usb: /storage/sdcard1
			// has sd at index 9 and becomes SDCARD. Index 0 is always the leading slash of an
			// absolute path.
			if (mPrimary){
				mType = PartitionType.PRIMARY;
			}
			else{
				String absPath = mPath.getAbsolutePath().toLowerCase();
				if (absPath.indexOf("sd") > 0){
					mType = PartitionType.SDCARD;
				}
				else if (absPath.indexOf("usb") > 0){
					mType = PartitionType.USB;
				}
				else{
					mType = PartitionType.UNKOWN;
				}
			}
		}
		
		public PartitionType getType(){
			return mType;
		}
		
		/**
		 * Probes once and caches the outcome. The field is raised before each step, so an
		 * IOException leaves the last level reached: an empty or unlistable root gives NO_ACCESS,
		 * a failing temp file in the files dir gives READONLY, and a failing one in the root gives
		 * APPONLY.
		 */
		public PartitionPermission getPermission(){
			if (mPermission == null){
				try{
					mPermission = PartitionPermission.NO_ACCESS;
					File[] files = mPath.listFiles();
					if (files == null || files.length == 0){
						return mPermission;
					}
					mPermission = PartitionPermission.READONLY;
					
					// getFilesDir may create the app directory here as a side effect.
					File writecheck = File.createTempFile("writecheck", null, getFilesDir());
					writecheck.delete();
					
					mPermission = PartitionPermission.APPONLY;
					
					writecheck = File.createTempFile("writecheck", null, mPath);
					writecheck.delete();
					
					mPermission = PartitionPermission.READWRITE;
				}
				catch(IOException e){
					LoggerFactory.getLogger(getClass()).warn("{} -> {} <- {}", mPath, mPermission, e.getMessage());
				}
			}
			return mPermission;
		}
		
		public boolean isAvailable(){
			PartitionState state = getState();
			return state == PartitionState.MOUNTED || state == PartitionState.MOUNTED_READ_ONLY;
		}
		
		/**
		 * Removable volumes are queried again on every call because their state can change; other
		 * volumes keep the first state found. From KitKat on, the platform's state string is
		 * mapped through fromAndroidId.
		 */
		public PartitionState getState(){
			if (mRemovable || mState == null){
				String androidId = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					androidId = android.os.Environment.getExternalStorageState(mPath);
				}
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
					androidId = android.os.Environment.getStorageState(mPath);
				}
				else{
					// Older releases have no per-path query, so a readable path with nonzero total
					// space counts as mounted.
					if (mPath.canRead() && mPath.getTotalSpace() > 0){
						androidId = PartitionState.MOUNTED.mAndroidId;
					}
					else if (mState == null || !PartitionState.MOUNTED.mAndroidId.equals(mState)){
						androidId = PartitionState.UNKOWN.mAndroidId;
					}
				}
				mState = PartitionState.fromAndroidId(androidId);
			}
			
			return mState;
		}
		
		/**
		 * Lazily builds mount point, sAppPostfix and /files, then calls mkdirs without checking
		 * its result, so callers should not assume the directory exists.
		 */
		public File getFilesDir(){
			if (mFiles == null){
				mFiles = new File(mPath, sAppPostfix + "/files");
				if (!mFiles.isDirectory()){
					mFiles.mkdirs();
				}
			}
			return mFiles;
		}
		
		public File getCacheDir(){
			if (mCache == null){
				mCache = new File(mPath, sAppPostfix + "/cache");
				if (!mCache.isDirectory()){
					mCache.mkdirs();
				}
			}
			return mCache;
		}

		public boolean isPrimary() {
			return mPrimary;
		}

		public boolean isRemovable() {
			return mRemovable;
		}

		public boolean isEmulated() {
			return mEmulated;
		}

		public boolean isAllowMassStorage() {
			return mAllowMassStorage;
		}

		public long getMaxFileSize() {
			return mMaxFileSize;
		}

		public String getUserLabel() {
			return mUserLabel;
		}

		public String getUuid() {
			return mUuid;
		}
		
		public File getMountPoint(){
			return mPath;
		}
		
		@Override
		public String toString() {
			return "Partition{" +
					"mPermission=" + mPermission +
					", mType=" + mType +
					", mState=" + mState +
					", mPath=" + mPath +
					", mUserLabel='" + mUserLabel + '\'' +
					", mUuid='" + mUuid + '\'' +
					", mPrimary=" + mPrimary +
					", mRemovable=" + mRemovable +
					", mEmulated=" + mEmulated +
					", mAllowMassStorage=" + mAllowMassStorage +
					", mMaxFileSize=" + mMaxFileSize +
					'}';
		}
		
		
	}
	
	
	/**
	 * Ermittelt die Partitionen per Reflection über StorageManager.getVolumeList().
	 * Schlägt das fehl, wird nur der interne Speicher geliefert.
	 */
	@SuppressLint("NewApi")
	public static List<Partition> getPartitions(Context context){
		// Set before any Partition builds a directory path; each call overwrites it.
		sAppPostfix = "/Android/data/" + context.getPackageName();		
		List<Partition> partitions = new ArrayList<Partition>();
		try{
			StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
			Class<?> storageManagerClass = storageManager.getClass();	   
			Method storageVolumesMethod = storageManagerClass.getMethod("getVolumeList");
			// getVolumeList is reached by reflection; any failure here or in a Partition
			// constructor goes to the catch below.
			Object[] volumes = (Object[])storageVolumesMethod.invoke(storageManager);

			// An empty volume list makes partitions.get(0) below throw. That exception is caught, and
			// only the internal partition is returned.
			for (int i = 0; i < volumes.length; i++){
				partitions.add(new Partition(volumes[i]));
			}
			
			// The loop has no break, so if several volumes report primary, the last one wins.
			Partition primary = null;
			for (Partition partition : partitions){
				if (partition.isPrimary()){
					primary = partition;
				}
			}
			
			// Fallbacks: the first non-removable volume, then the first volume of all.
			if (primary == null){
				for (Partition partition : partitions){
					if (!partition.isRemovable()){
						primary = partition;
						primary.mPrimary = true;
						break;
					}
				}
			}
			
			if (primary == null){
				primary = partitions.get(0);
				primary.mPrimary = true;
			}
			
			// The probe settles the primary's state: READWRITE forces MOUNTED, READONLY forces
			// MOUNTED_READ_ONLY, and the other results keep the current state.
			switch (primary.getPermission()){
				case READWRITE:{
					primary.mState = PartitionState.MOUNTED;
					break;
				}
				case READONLY:{
					primary.mState = PartitionState.MOUNTED_READ_ONLY;
					break;
				}
				default:
			}
			
			// Assigns the platform's app-specific dirs to the partition whose mount point is the
			// longest string prefix of their path. The last matching entry wins.
			File external_files[] = ContextCompat.getExternalFilesDirs(context, null);
			File external_cache[] = ContextCompat.getExternalCacheDirs(context);
			
			for (Partition partition : partitions){
				// Null arrays and null entries are skipped.
				if (external_files != null){
					for (File f : external_files){	
						if (f != null && isDeepestMount(partitions, partition, f)){
							partition.mFiles = f;
						}
					}
				}
				if (external_cache != null){
					for (File f : external_cache){	
						if (f != null && isDeepestMount(partitions, partition, f)){
							partition.mCache = f;
						}
					}
				}
			}
		}
		catch(Exception e){
			// Partitions built before the failure stay, and the internal one is appended: if the
			// third volume's constructor throws, the list holds two volumes plus internal storage.
			LoggerFactory.getLogger(Environment4.class).warn("failed to partitions", e);
			partitions.add(new Partition(context));
		}
		
		
		return partitions;
	}
	
	/**
	 * For mounts /storage and /storage/sdcard1 and f at /storage/sdcard1/Android/data/x, the
	 * /storage partition gets false because the longer mount also prefixes f, and the sdcard1
	 * partition gets true.
	 */
	private static boolean isDeepestMount(List<Partition> partitions, Partition partition, File f){
		String path = f.getAbsolutePath();
		String mount = partition.getMountPoint().getAbsolutePath();
		if (!path.startsWith(mount)){
			return false;
		}
		for (Partition other : partitions){
			String otherMount = other.getMountPoint().getAbsolutePath();
			if (otherMount.length() > mount.length() && path.startsWith(otherMount)){
				return false;
			}
		}
		return true;
	}

}
