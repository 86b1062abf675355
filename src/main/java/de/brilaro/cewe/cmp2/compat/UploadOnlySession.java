package de.brilaro.cewe.cmp2.compat;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.cmp2.projects.files.CMPFile;
import de.brilaro.httpclient.HTTPBody;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * This session mostly ignores some fundamental assumption of the cewe cmp2 api, especially because this
 * version of a session is never integrity safe.
 * At least a single project is locked and synchronized but that's all.
 */
public class UploadOnlySession extends CompatSession {
    /**
     * The project whose lock this session holds across calls. mUnlockedProject is a copy of it
     * with the lock fields cleared.
     */
    CMPProject mProject;
    CMPProject mUnlockedProject;

    public UploadOnlySession(API api) {
        super(api);
    }

    public CMPProject getProject() {
        return mProject;
    }

    /**
     * The copy is built from the JSON at call time. Passing null clears both fields.
     */
    public void setProject(CMPProject proj) {
        mProject = proj;
        if (mProject != null) {
            mUnlockedProject = new CMPProject(mProject.getJson());
            mUnlockedProject.setLockHint(null);
            mUnlockedProject.setLockId(null);
        } else {
            mUnlockedProject = null;
        }
    }

    @Override
    public Result<CMPProject, DSErr> forceLock(CMPProject proj) {
        // The held project is returned with its existing lock id, and no lock request is sent.
        if (mProject != null && mProject.getId().equals(proj.getId())) {
            return Result.ok(mProject);
        }

        // other projects are passed through unchanged
        return Result.ok(proj);
    }

    @Override
    public Result<None, DSErr> deleteLock(CMPProject project) {
        // keeps the lock; unlockForDownloads releases it
        return Result.none();
    }

    @Override
    public Result<CMPProject, DSErr> getProject(String id) {
        // The held project is served from the unlocked copy, so callers never see its lock id.
        // Other ids are fetched from the server.
        if (mProject != null && mProject.getId().equals(id)) {
            return Result.ok(mUnlockedProject);
        }
        return super.getProject(id);
    }


    /**
     * Sends the real lock delete that deleteLock skips. On success it clears the lock fields on
     * the instance passed in, so pass mProject to keep it in step.
     */
    public Result<None, DSErr> unlockForDownloads(CMPProject proj) {
        return super.deleteLock(proj);
    }

    @Override
    public Result<List<CMPFile>, DSErr> getFiles(CMPProject project) {
        // Because this list is always empty, replace finds no duplicates and only uploads.
        return Result.ok(new ArrayList<>()); //no support for existing files
    }

    @Override
    public <R> Result<CMPFile, DSErr> upload(CMPProject proj, String fileName, HTTPBody.MultipartStreamProducer<R> producer, long size, @Nullable String explicitOrderId) {
        // use the already locked project
        CMPProject use = mProject != null && mProject.getId().equals(proj.getId()) ? mProject : proj;
        // Ids other than the held project's are passed through as given.
        return super.upload(use, fileName, producer, size, explicitOrderId);
    }

    @Override
    public <R> Result<CMPFile, DSErr> upload(CMPProject proj, String fileName, String folder, String contentId, String mime, HTTPBody.MultipartStreamProducer<R> producer, long size, @Nullable String explicitOrderId) {
        // use the already locked project
        CMPProject use = mProject != null && mProject.getId().equals(proj.getId()) ? mProject : proj;
        return super.upload(use, fileName, folder, contentId, mime, producer, size, explicitOrderId);
    }
}
