package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.cewe.cmp2.photos.CMPPhoto;

import std.Optional;
import std.datasource.abstractions.dao.Id;

/**
 * One file that a project upload transfers: a pack file of the project itself or a photo for the
 * photo cloud (possibly already there).
 */
class DataToTransfer {
    enum DataType {
        /** a pack file of the project repository */
        PROJECT,
        /** a photo of the project for the photo cloud */
        CMP
    }

    private final DataType           mDataType;
    private final Id                 mId;
    private final String             mName;
    private final long               mSize;
    private final Optional<CMPPhoto> mCMPExisting;

    /**
     * @param cmpExisting the photo in the cloud that already holds the file, if any
     */
    DataToTransfer(DataType dataType, Id id, String name, long size, Optional<CMPPhoto> cmpExisting) {
        mDataType = dataType;
        mId = id;
        mName = name;
        mSize = size;
        mCMPExisting = cmpExisting;
    }

    DataType getDataType() {
        return mDataType;
    }

    Id getId() {
        return mId;
    }

    String getName() {
        return mName;
    }

    long getSize() {
        return mSize;
    }

    Optional<CMPPhoto> getCMPExisting() {
        return mCMPExisting;
    }
}
