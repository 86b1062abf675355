package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.cewe.applib.core.sources.DataSourceHashResources;
import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.cewe.cmp2.photos.upload.CMPPartialUpload;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTHashMD5;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.Id;

/**
 * Helpers of the project jobs around the photos of a project and their MD5 hashes.
 */
final class UtilProjectJob {

    private UtilProjectJob() {
    }

    /**
     * The resources of the project's model, or null when the model has none.
     */
    @Nullable
    static ProjectResourceAccess getResourceAccess(CWProject<?> project) {
        Object model = project.getModel().getOrNull();
        return model instanceof ProjectResourceAccess ? (ProjectResourceAccess) model : null;
    }

    /**
     * The MD5 of the entry as its data source knows it, else of its local file's content (the
     * device's photos), or null (unknown or unreadable).
     */
    @Nullable
    static String getHash(DataSourcePool pool, Id id) {
        Result<DTO, DSErr> dto = DS.get(pool, id);
        if (dto.hasErr()) {
            return null;
        }
        String md5 = dto.get().get(DTHashMD5.class, null);
        File file = dto.get().get(DTLocalFile.class, null);
        try {
            return md5 != null || file == null ? md5 : DataSourceHashResources.md5Of(file);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The photos of the cloud with one of the hashes, by hash; empty when the search fails.
     */
    static Map<String, CMPPhoto> getOnlinePhotosByHashes(ISession session, Collection<String> hashes) {
        Map<String, CMPPhoto> byHash = new HashMap<>();
        List<String> wanted = new ArrayList<>();
        for (String hash : hashes) {
            if (hash != null && !wanted.contains(hash)) {
                wanted.add(hash);
            }
        }
        if (wanted.isEmpty()) {
            return byHash;
        }
        Result<List<CMPPhoto>, DSErr> found = session.search("md5Hash", wanted);
        if (found.logErr().isOk()) {
            for (CMPPhoto photo : found.get()) {
                if (photo.getMD5Hash() != null) {
                    byHash.put(photo.getMD5Hash(), photo);
                }
            }
        }
        return byHash;
    }

    /**
     * The cloud photo ids by MD5 of the transfer items that are already in the cloud.
     */
    static Map<String, String> getCmpIdCache(@Nullable List<DataToTransfer> transferList) {
        Map<String, String> cache = new HashMap<>();
        if (transferList != null) {
            for (DataToTransfer item : transferList) {
                CMPPhoto photo = item.getCMPExisting().getOrNull();
                if (photo != null) {
                    putCmpId(cache, photo);
                }
            }
        }
        return cache;
    }

    static void putCmpId(Map<String, String> cache, CMPPhoto photo) {
        if (photo.getMD5Hash() != null) {
            cache.put(photo.getMD5Hash(), photo.getId());
        }
    }

    static void putCmpId(Map<String, String> cache, CMPPartialUpload upload) {
        if (upload.getMd5Hash() != null) {
            cache.put(upload.getMd5Hash(), upload.getId());
        }
    }
}
