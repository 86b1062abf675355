/*
 * Adds single entries to a zip archive through zip4j, either as a stream the caller fills or as an
 * empty directory entry. Both public methods read the engine's private zip model and run its
 * private parameter check by reflection. They then open a split output stream over the archive
 * file, seek to the old central directory when the file exists, write the entry and let finish
 * write the directory again. Failures come back as an error Result rather than as thrown
 * exceptions.
 */
package de.brilaro.zip64;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.SplitOutputStream;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jUtil;
import net.lingala.zip4j.zip.ZipEngine;

import std.ExceptionalFunction;
import std.None;
import std.Result;
import std.datasource.DSErr;

public class ZipEngineExtension extends ZipEngine {

    public ZipEngineExtension(ZipModel zipModel) throws ZipException {
        super(zipModel);
    }

    /**
     * Reads the superclass's private zipModel field by reflection. On failure it prints the trace
     * and returns null; the callers then hit a NullPointerException, which their catch-all turns
     * into an error Result.
     */
    private ZipModel getZipModel() {
        try {
            Field fZipModel = ZipEngine.class.getDeclaredField("zipModel");
            fZipModel.setAccessible(true);
            return (ZipModel) fZipModel.get(this);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs the superclass's private checkParameters by reflection. A rejection from that check
     * arrives as an InvocationTargetException, so the check's own ZipException ends up as the
     * cause of the new one rather than being thrown directly.
     */
    private void checkParametersPriv(ZipParameters parameters) throws ZipException {
        try {
            Method m = ZipEngine.class.getDeclaredMethod("checkParameters", ZipParameters.class);
            m.setAccessible(true);
            m.invoke(this, parameters);
        } catch (NoSuchMethodException e) {
            throw new ZipException(e);
        } catch (InvocationTargetException e) {
            throw new ZipException(e);
        } catch (IllegalAccessException e) {
            throw new ZipException(e);
        }
    }


    /**
     * The callback receives the stream already inside the new entry and returns the final result;
     * any exception it throws is caught below and turned into an error Result. Once the stream
     * exists, finish and close run whatever the callback returned.
     */
    public <Res> Result<Res, DSErr> addStreamToZip(ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> callback,
                                                   ZipParameters parameters) {
        if (callback == null || parameters == null) {
            return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "one of the input parameters is null, cannot add stream to zip"));
        }
        // Names ending in either kind of slash denote directories, which must go through mkDir.
        if (parameters.getFileNameInZip().endsWith("/") || parameters.getFileNameInZip().endsWith("\\")) {
            return Result.err(DSErr.auto(new IOException("Trying to write directory, use mkdir")));
        }

        ZipOutputStream zos = null;
        try {
            checkParametersPriv(parameters);

            ZipModel zipModel = getZipModel();

            // True when the archive already exists on disk; a new archive is written from offset
            // zero.
            boolean split = Zip4jUtil.checkFileExists(zipModel.getZipFile());

            SplitOutputStream outputStream = new SplitOutputStream(new File(zipModel.getZipFile()), zipModel.getSplitLength());
            zos = new ZipOutputStream(outputStream, zipModel);

            if (split) {
                if (zipModel.getEndCentralDirRecord() == null) {
                    throw new ZipException("invalid end of central directory record");
                }

                // Appending starts where the old central directory began, so the new entry is
                // written over it and finish writes a fresh directory after it.
                outputStream.seek(zipModel.getEndCentralDirRecord().getOffsetOfStartOfCentralDir());
            }

            // With a null source file, the entry's name and settings come only from the
            // parameters.
            zos.putNextEntry(null, parameters);

            // invoke the callback with the outputstream into the newly created zip entry.
            Result<Res, DSErr> res = callback.apply(zos);
            // The entry is closed only for an ok result; a failed or null result leaves it open
            // before finish runs.
            if (res != null && res.isOk()) {
                zos.closeEntry();
            }

            if (res == null) {
                return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "end result null"));
            }
            return res;
        } catch (Exception e) {
            return Result.err(DSErr.auto(e));
        } finally {
            // Errors from finish are only printed, so they do not change the Result already
            // chosen.
            if (zos != null) {
                try {
                    zos.finish();
                } catch (ZipException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    zos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Adds an entry with no data, so the name must end in a slash or backslash; files go through
     * addStreamToZip.
     */
    public Result<None, DSErr> mkDir(ZipParameters parameters) {
        if (parameters == null) {
            return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "input parameters is null, cannot create dir"));
        }
        if (!parameters.getFileNameInZip().endsWith("/") && !parameters.getFileNameInZip().endsWith("\\")) {
            return Result.err(DSErr.auto(new IOException("Trying to write file, use write instead")));
        }
        ZipOutputStream zos = null;
        try {
            checkParametersPriv(parameters);

            ZipModel zipModel = getZipModel();
            boolean split = Zip4jUtil.checkFileExists(zipModel.getZipFile());

            SplitOutputStream outputStream = new SplitOutputStream(new File(zipModel.getZipFile()), zipModel.getSplitLength());
            zos = new ZipOutputStream(outputStream, zipModel);

            // Same append positioning as in addStreamToZip.
            if (split) {
                if (zipModel.getEndCentralDirRecord() == null) {
                    throw new ZipException("invalid end of central directory record");
                }

                outputStream.seek(zipModel.getEndCentralDirRecord().getOffsetOfStartOfCentralDir());
            }

            zos.putNextEntry(null, parameters);
            zos.closeEntry();
            return Result.none();
        } catch (Exception e) {
            return Result.err(DSErr.auto(e));
        } finally {
            if (zos != null) {
                try {
                    zos.finish();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ZipException e) {
                    e.printStackTrace();
                }
                try {
                    zos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
