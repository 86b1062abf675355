/*
 * Exposes one entry of a VFSResources filesystem as a data object that can be opened as a local
 * file. The first getFile call copies the resource into the filesystem's cache directory under a
 * name built from the resource id and ".bin"; later calls hand back that file for as long as it
 * exists. The image size methods go through getFile, so whichever is called first may trigger the
 * copy, and each caches its decoded size in its own field. getAbstraction returns this object
 * itself, gated by hasAbstraction.
 */
package de.brilaro.android.vfsresources;

import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.core.graphics.Dimension;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.lang.OperationNotSupportedException;
import de.brilaro.core.log.Log;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.vfs.AbsDataObject;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationImageSize;
import de.brilaro.vfs.OperationLocalFile;
import de.brilaro.vfs.VFSURI;

import java.io.File;
import java.io.IOException;

public class VDOResource extends AbsDataObject implements OperationLocalFile, OperationImageSize {

    private VFSResources.Resource mRes;
    private Boolean               mIsImage;
    private Dimension             mImageSizePhysical;
    private Dimension             mImageSizeRotated;
    private File                  mTmpFile;

    protected VDOResource(VFSResources vfs, VFSURI url, String name, boolean readonly,
                          VFSResources.Resource res) {
        super(vfs, url, name, readonly);
        mRes = res;
        // The path is fixed here and is derived only from the cache directory and the resource id:
        // id 42 gives "<cacheDir>/42.bin". Any object built from the same filesystem and id
        // resolves to the same file.
        mTmpFile = new File(vfs.getCacheDir(), res.getId()+".bin");
    }

    @Override
    public <E> E getAbstraction(Class<E> cl) {
        if (!hasAbstraction(cl)) {
            throw new OperationNotSupportedException();
        }

        // The unchecked cast holds because hasAbstraction answers true only for the two interfaces
        // this class implements.
        return (E) this;
    }
    @Override
    public <E> boolean hasAbstraction(Class<E> cl) {
        if (cl == OperationLocalFile.class) {
            return true;
        }
        // isImage() checks only the object name, so asking for this abstraction does not copy the resource.
        if (cl == OperationImageSize.class && isImage()) {
            return true;
        }
        return false;
    }

    @Override
    public File getFile() {
        // File existence is the only cache test, so a copy left over from an earlier call is
        // reused without checking its content.
        if(!mTmpFile.exists()){
            // The parent directory is created before copying, and a failure there becomes an
            // unchecked exception.
            File path = mTmpFile.getParentFile();
            if(!path.exists()){
                try {
                    UtilFile.mkDirs(path);
                } catch (Exception e) {
                    throw new RuntimeException("cannot create " + path, e);
                }
            }

            // Types 0 and 1 make the same copy call, passing the resource's ungzip flag. Any other
            // type throws, and no file is created.
            switch (mRes.getType()) {
                case 0:
                    try {
                        UtilsAndroid.copyResourceToFile(((VFSResources) getContext()).getContext().getResources(), mRes.getId(), mTmpFile, mRes.isUngzip());
                    } catch (IOException e) {
                        Log.e(getClass(),e,"cannot copy resource to temp file");
                        e.printStackTrace();
                        // The IOException is logged and rethrown unchecked, so callers of getFile
                        // need not declare it.
                        throw new RuntimeException("cannot copy resource to temp file");
                    }
                    break;
                case 1:
                    try {
                        UtilsAndroid.copyResourceToFile(((VFSResources) getContext()).getContext().getResources(), mRes.getId(), mTmpFile, mRes.isUngzip());
                    } catch (IOException e) {
                        Log.e(getClass(),e,"cannot copy resource to temp file");
                        e.printStackTrace();
                        throw new RuntimeException("cannot copy resource to temp file");
                    }
                    break;
                default:
                    throw new RuntimeException("unkown type "+mRes.getType());
            }
        }
        return mTmpFile;
    }

    public String getAbsolutePath() {
        return getFile().getAbsolutePath();
    }

    public Dimension getImageSize() throws FileSystemException {
        try {
            // If getFile throws while copying, the exception is caught below and wrapped in a
            // FileSystemException, and nothing is cached.
            if(mImageSizePhysical == null){
                mImageSizePhysical = BitmapFactoryFactory.getInstance().getBitmapFactory().decodeBitmapSize(getAbsolutePath(), false);
            }
            return mImageSizePhysical;
        } catch (Exception e) {
            throw new FileSystemException(e);
        }
    }

    public Dimension getImageSizeRotated() throws FileSystemException {
        try {
            if(mImageSizeRotated == null){
                // This differs from getImageSize only in the true flag passed to decodeBitmapSize.
                // The result is cached separately.
                mImageSizeRotated = BitmapFactoryFactory.getInstance().getBitmapFactory().decodeBitmapSize(getAbsolutePath(), true);
            }
            return mImageSizeRotated;
        } catch (Exception e) {
            throw new FileSystemException(e);
        }
    }

    private boolean isImage(){
        if(mIsImage != null){
            return mIsImage;
        }
        // The result is cached after the first call and is based only on the lowercased name
        // suffix.
        String filename = getName().toLowerCase();

        // For example, "Photo.JPEG" becomes "photo.jpeg" and matches, and "icon.png" also matches.
        mIsImage = filename.endsWith("jpg") || filename.endsWith("jpeg");
        mIsImage = mIsImage || filename.endsWith("png");
        return mIsImage;
    }
}
