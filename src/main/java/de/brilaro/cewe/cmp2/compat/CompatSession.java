/*
 * Adapts the API object's endpoints to the ISession interface, turning every Err into a DSErr
 * through mapErr. Calls that change a project run inside onLockedScope, which gets a locked copy
 * of the project from API.projectReferences using forceLock, runs the work with that lock id, and
 * releases through deleteLock. Calls that only read projects, files, photos or previews go
 * straight to the endpoints without locking. Replacing a file uploads it, then deletes the files
 * UtilCompatSession reports as duplicates, all inside one lock scope.
 */
package de.brilaro.cewe.cmp2.compat;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.account.sso.connect.CMPSSOLoginWithToken;
import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.cewe.cmp2.photos.PhotosEndpoint;
import de.brilaro.cewe.cmp2.photos.sync.SyncEndpoint;
import de.brilaro.cewe.cmp2.photos.upload.CMPNewChunk;
import de.brilaro.cewe.cmp2.photos.upload.CMPNewUpload;
import de.brilaro.cewe.cmp2.photos.upload.CMPPartialUpload;
import de.brilaro.cewe.cmp2.photos.upload.CMPProjectUploadInfo;
import de.brilaro.cewe.cmp2.projects.CMPNewProject;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.cmp2.projects.CMPUpdateProject;
import de.brilaro.cewe.cmp2.projects.files.CMPFile;
import de.brilaro.cewe.cmp2.projects.files.CMPNewFile;
import de.brilaro.cewe.cmp2.projects.previews.CMPPreview;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.net.MimeTypeMap;
import de.brilaro.httpclient.HTTPBody;

import io.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import std.Err;
import std.ExceptionalFunction;
import std.None;
import std.Result;
import std.Supplier;
import std.datasource.DSErr;

/**
 * onLockedScope reaches forceLock and deleteLock by virtual calls, so a subclass that overrides
 * them changes how every locked operation takes and gives back its lock.
 */
public class CompatSession implements ISession {
    /**
     * Supplies every endpoint, and the current session's user and refresh token.
     */
    private API api;

    public CompatSession(API api) {
        this.api = api;
    }

    public API getApi() {
        return api;
    }

    /**
     * Runs cb with the locked copy of proj held through API.projectReferences, with
     * forceLock(proj) given as the way to get it. An acquire error is returned, cast to the value
     * type, without running cb. Release uses deleteLock, both after cb returns and when it throws.
     */
    private <Value> Result<Value, DSErr> onLockedScope(final CMPProject proj, Interrupt.Function<Result<Value, DSErr>, CMPProject> cb) {
        try {
            Result<CMPProject, DSErr> rlock = API.projectReferences.acquireResult(proj.getId(), () -> forceLock(proj));
            if (rlock.hasErr()) {
                return Result.castErr(rlock);
            }
            CMPProject lproj = rlock.get();
            Result<Value, DSErr> res;
            try {
                // The lock id is read under lproj's monitor, the same monitor delete uses to clear
                // it. It is copied onto the caller's proj so callbacks that call
                // proj.getNonNullLockId() send the current lock.
                synchronized (lproj) {
                    proj.setLockId(lproj.getLockId());
                }
                res = cb.apply(lproj);
            } catch (Throwable t) {
                // The release result is dropped here so the original throwable is what propagates.
                API.projectReferences.releaseResult(proj.getId(), this::deleteLock);
                throw t;
            }
            // a failed release is reported instead of the callback result
            return API.projectReferences.releaseResult(proj.getId(), this::deleteLock).flatMap(released -> res);
        } catch (InterruptedException interrupt) {
            // An InterruptedException from anywhere in the try is returned as a DSErr instead of
            // being thrown.
            return Result.err(DSErr.auto(interrupt));
        }
    }

    /**
     * Suits callbacks that ignore the locked copy and read the lock id from the caller's project,
     * which the other overload has already updated.
     */
    private <Value> Result<Value, DSErr> onLockedScope(final CMPProject proj, Supplier<Result<Value, DSErr>> cb) {
        return onLockedScope(proj, lproj -> cb.get());
    }

    @Override
    public Result<None, DSErr> connectXTCISession(String jwt) {
        // SSO connect needs the current login and refresh token; if any link in that chain is
        // null, PermissionDenied is returned and no request is sent.
        if (api.getSession() == null || api.getSession().getUser() == null || api.getSession().getUser().getLogin() == null || api.getSession().getRefreshToken() == null) {
            return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "need a password or token"));
        }
        return mapErr(api.account.sso.connect(jwt).post(new CMPSSOLoginWithToken(api.getSession().getUser().getLogin(), api.getSession().getRefreshToken().getId())));

    }

    @Override
    public Result<List<CMPProject>, DSErr> getProjects() {
        return mapErr(api.projects.get());
    }

    @Override
    public Result<CMPProject, DSErr> getProject(String id) {
        return mapErr(api.projects.get(id));
    }

    @Override
    public Result<List<CMPPhoto>, DSErr> search(String atr, List<String> ids) {
        // UtilCompatSession splits ids into chunks, queries the sync endpoint once per chunk with
        // the attribute parsed from atr, and combines the answers into one list.
        return UtilCompatSession.callChunkedCombineList(ids, chunk -> api.photos.sync.get(SyncEndpoint.Attribute.fromString(atr), chunk));
    }

    @Override
    public Result<List<CMPPhoto>, DSErr> search(String atr, String id) {
        return search(atr, Collections.singletonList(id));
    }

    @Override
    public Result<CMPPhoto, DSErr> getDetailedPhoto(String photoId) {
        return mapErr(api.photos.get(photoId));
    }

    @Override
    public Result<CMPProject, DSErr> createProject(String zipName, long nationalId, long localId, long localFormatId, String title, String comment, @Nullable String productId, @Nullable CMPNewProject.OpsOrderData orderData) {
        // The new project carries a freshly built lock hint for this device.
        CMPNewProject project = new CMPNewProject(zipName, nationalId, localId, localFormatId, title, comment, getMyLockHint(), 0, orderData, null, productId);
        return mapErr(api.projects.post(project));
    }

    /**
     * Forces a lock with this device's lock hint and returns the locked project.
     */
    @Override
    public Result<CMPProject, DSErr> forceLock(CMPProject project) {
        // Each call builds a new hint with a new random id, so repeated calls send different
        // hints.
        return mapErr(api.projects.lockHint(project.getId()).post(getMyLockHint()));
    }

    @Override
    public Result<None, DSErr> deleteLock(CMPProject project) {
        // A project with no lock id has nothing to release, so none is returned without a request.
        if (project.getLockId() == null) {
            return Result.none();
        }

        Result<None, Err> res = api.projects.lockHint(project.getId()).delete(project.getNonNullLockId());
        // The local lock fields are cleared only when the server delete succeeds, so after a
        // failure the lock id stays available for another attempt.
        if (res.isOk()) {
            project.setLockId(null);
            project.setLockHint(null);
        }
        return mapErr(res);
    }

    @Override
    public Result<None, DSErr> delete(CMPProject project) {
        // Uses the locked copy's lock id. On success it clears that copy's lock fields, so a later
        // deleteLock on it finds no lock id and sends no request.
        return onLockedScope(project, lproj -> {
            return api.projects.delete(project.getId(), lproj.getNonNullLockId()).let(CompatSession::mapErr).onOk(none -> {
                synchronized (lproj) {
                    lproj.setLockId(null);
                    lproj.setLockHint(null);
                }
            });
        });


    }

    private <R> Result<CMPFile, DSErr> uploadInternal(CMPProject proj, CMPNewFile newFileObj, HTTPBody.MultipartStreamProducer<R> producer, String orderId) {
        // proj.getNonNullLockId() is read inside the lambda, after onLockedScope has copied the
        // lock id onto proj.
        return onLockedScope(proj, () -> mapErr(api.projects.files(proj.getId()).post(proj.getNonNullLockId(), newFileObj, producer, orderId)));
    }

    @Override
    public <R> Result<CMPFile, DSErr> upload(CMPProject proj, String fileName, HTTPBody.MultipartStreamProducer<R> producer, long size, @Nullable String explicitOrderId) {
        // An explicit order id wins, then the project's ops order id as text, then an empty
        // string; for example a null explicit id and ops order id 42 give "42".
        String orderId = explicitOrderId;
        if (orderId == null) {
            if (proj.getOpsOrderId() != null) {
                orderId = proj.getOpsOrderId() + "";
            } else {
                orderId = "";
            }
        }

        // This overload sends "-" for both folder and content id.
        return uploadInternal(proj, new CMPNewFile(fileName, "-", "-", orderId, size), producer, orderId);
    }

    @Override
    public <R> Result<CMPFile, DSErr> upload(CMPProject proj, String fileName, String folder, String contentId, String mime, HTTPBody.MultipartStreamProducer<R> producer, long size, @Nullable String explicitOrderId) {
        // Resolves the order id in the same order as the shorter overload.
        String orderId = explicitOrderId;
        if (explicitOrderId != null) {
            orderId = explicitOrderId;
        } else if (proj.getOpsOrderId() != null) {
            orderId = proj.getOpsOrderId() + "";
        } else {
            orderId = "";
        }

        return uploadInternal(proj, new CMPNewFile(fileName, folder, contentId, orderId, size, mime), producer, orderId);
    }

    @Override
    public Result<CMPPartialUpload, DSErr> uploadMedia(CMPProject proj, String fileName, InputStream inputStream, long size, @Nullable CMPNewProject.OpsOrderData data) {
        // Two requests under one lock. The post announces an upload under a random id, and the put
        // sends the whole stream as one "image/jpg" chunk of size bytes. Both carry the project id
        // and lock id, plus the order id from data when given.
        return onLockedScope(proj, () -> {
            // the same id is used for the upload and its single chunk
            final String id = UUID.randomUUID().toString();
            CMPNewUpload newUpload = new CMPNewUpload(id, size, size, fileName);

            Result<CMPPartialUpload, Err> postRes = api.photos.upload.post(newUpload, data != null ? data.orderId : null, new CMPProjectUploadInfo(proj.getId(), proj.getNonNullLockId()));
            if (postRes.hasErr()) {
                return mapErr(postRes);
            }

            // The input stream is read only when the put writes the chunk body.
            HTTPBody.MultipartStreamProducer<?> producer = chunkOs -> Streams.transfer(inputStream, chunkOs);

            // A successful put whose returned upload has no id is turned into a NoData error.
            return mapErr(
                    api.photos.upload.put(id, data != null ? data.orderId : null, new CMPProjectUploadInfo(proj.getId(), proj.getNonNullLockId()), new CMPNewChunk("image/jpg", size), producer)
            ).failIf(upload -> upload.getId() == null, new DSErr(DSErr.DSErrType.NoData));

        });
    }

    @Override
    public Result<None, DSErr> connectMedia(CMPProject proj, List<String> ids) {
        // An empty list returns none without locking or sending a request.
        if (ids.isEmpty()) {
            return Result.none();
        }
        return onLockedScope(proj, () -> mapErr(api.projects.photos(proj.getId()).post(proj.getNonNullLockId(), ids)));
    }

    @Override
    public Result<None, DSErr> disconnectMedia(CMPProject proj, List<String> ids) {
        // An empty list returns none without locking or sending a request.
        if (ids.isEmpty()) {
            return Result.none();
        }
        // The ids are deleted chunk by chunk through UtilCompatSession.callChunked, all under one
        // lock.
        return onLockedScope(proj, () -> UtilCompatSession.callChunked(ids, chunk -> api.projects.photos(proj.getId()).delete(proj.getNonNullLockId(), chunk)));
    }

    @Override
    public Result<CMPProject, DSErr> updateMetaInfo(CMPProject project, String title, String cewecloudmetainfo, CMPNewProject.OpsOrderData orderData) {
        // A null productId leaves the product description untouched.
        return updateMetaInfo(project, title, null, cewecloudmetainfo, orderData);
    }

    @Override
    public Result<CMPProject, DSErr> updateMetaInfo(CMPProject proj, String title, String productId, String cewecloudmetainfo, CMPNewProject.OpsOrderData orderData) {
        return onLockedScope(proj, () -> {

            // The caller's proj is changed before the put, so it keeps the new values even when
            // the request fails. The meta info is always overwritten, even with null; title and
            // product change only when given.
            proj.setClientMetaInfo(cewecloudmetainfo);
            if (title != null) {
                proj.setTitle(title);
            }
            if (productId != null) {
                proj.setProductDescription(productId);
            }

            CMPUpdateProject editProj = new CMPUpdateProject(proj, orderData);
            return mapErr(api.projects.put(proj.getId(), editProj, proj.getNonNullLockId()));
        });
    }

    @Override
    public Result<CMPProject, DSErr> updateUploadPercent(CMPProject proj, float percent, CMPNewProject.OpsOrderData orderData) {
        return onLockedScope(proj, () -> {
            // percent is a fraction scaled to a whole percent and truncated; for example 0.375
            // becomes 37.
            proj.setUploadPercent((int) (percent * 100));

            CMPUpdateProject editProj = new CMPUpdateProject(proj, orderData);

            return mapErr(api.projects.put(proj.getId(), editProj, proj.getNonNullLockId()));
        });
    }

    @Override
    public Result<List<CMPPhoto>, DSErr> listConnectedMedia(CMPProject project) {
        return mapErr(api.projects.photos(project.getId()).get());
    }

    @Override
    public Result<List<CMPFile>, DSErr> getFiles(CMPProject project) {
        return mapErr(api.projects.files(project.getId()).get());
    }

    /**
     * Uploads, lists the project's files, asks UtilCompatSession.getDuplicateFileIds which ids
     * duplicate the new file, and deletes them. Upload and deleteFiles open their own lock scopes
     * on the same project id inside this one. If deleting fails, the new file stays on the server
     * but the error is returned.
     */
    private Result<CMPFile, DSErr> replaceInternal(CMPProject proj, Supplier<Result<CMPFile, DSErr>> uploadRoutine) {
        return onLockedScope(proj, () -> {
            Result<CMPFile, DSErr> uploadRes = uploadRoutine.get();
            if (uploadRes.hasErr()) {
                return uploadRes;
            }

            // getFiles is a virtual call, so UploadOnlySession's empty list means nothing is
            // deleted there.
            Result<List<String>, DSErr> duplicateFilesRes = getFiles(proj).map(files -> UtilCompatSession.getDuplicateFileIds(uploadRes.get(), files));
            if (duplicateFilesRes.hasErr()) {
                return Result.castErr(duplicateFilesRes);
            }

            // deleteFiles returns none at once when no duplicates were found.
            Result<None, DSErr> deleteResult = deleteFiles(proj, duplicateFilesRes.get());
            if (deleteResult.hasErr()) {
                return Result.castErr(deleteResult);
            }

            return uploadRes;
        });
    }

    @Override
    public <R> Result<CMPFile, DSErr> replace(CMPProject proj, String fileName, HTTPBody.MultipartStreamProducer<R> producer, long size, String explicitOrderId) {
        return replaceInternal(proj, () -> upload(proj, fileName, producer, size, explicitOrderId));
    }

    @Override
    public <R> Result<CMPFile, DSErr> replace(CMPProject proj, String fileName, String folder, String contentId, String mime, HTTPBody.MultipartStreamProducer<R> producer, long size, String explicitOrderId) {
        return replaceInternal(proj, () -> upload(proj, fileName, folder, contentId, mime, producer, size, explicitOrderId));
    }

    @Override
    public Result<CMPPreview, DSErr> updatePreview(CMPProject project, InputStream previewIS, long length) {
        // The preview is sent as PREVIEW type, streaming length bytes from previewIS.
        return onLockedScope(project, () -> mapErr(api.projects.previews(project.getId()).post(project.getNonNullLockId(), CMPPreview.PreviewType.PREVIEW, 0, length, os -> Streams.transfer(previewIS, os))));
    }

    @Override
    public <Res> Result<Res, DSErr> getPreview(CMPProject project, ExceptionalFunction<Result<Res, Err>, InputStream, IOException> consumer) {
        final String projectId = project.getId();
        // An empty preview list becomes ResourceNotFound. Otherwise the first PREVIEW entry is
        // downloaded and handed to consumer; with two previews, only the first is used.
        return api.projects.previews(projectId).get(CMPPreview.PreviewType.PREVIEW).let(CompatSession::mapErr).failIf(ids -> ids.isEmpty(), new DSErr(DSErr.DSErrType.ResourceNotFound)).flatMap(ids -> {
            String previewId = ids.get(0).getId();
            return mapErr(api.projects.previews(projectId).stream(previewId).get(consumer));
        });
    }

    @Override
    public <Res> Result<Res, DSErr> getFile(CMPProject project, String fileId, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
        // The consumer's DSErr is widened to Err for the endpoint, then converted back through
        // mapErr.
        return mapErr(api.projects.files(project.getId()).content(fileId).get(is -> consumer.apply(is).mapErr(err -> err)));
    }

    @Override
    public <Res> Result<Res, DSErr> getFileByName(CMPProject project, String fileName, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
        // The first file whose title equals fileName exactly is downloaded. If none matches,
        // ResourceNotFound names the missing file.
        return getFiles(project).flatMap(files -> {
            for (CMPFile f : files) {
                if (f.getTitle().equals(fileName)) {
                    return downloadProjectFile(project.getId(), f.getId(), consumer);
                }
            }
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no file with name " + fileName + " was found"));
        });
    }

    private <Res> Result<Res, DSErr> downloadProjectFile(final String projectId, final String fileId, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
        // Widens the consumer's DSErr to Err, and its exception type to Throwable, to fit the
        // content endpoint.
        ExceptionalFunction<Result<Res, Err>, InputStream, Throwable> f = is -> consumer.apply(is).mapErr(err -> err);
        return mapErr(api.projects.files(projectId).content(fileId).get(f));
    }

    @Override
    public Result<None, DSErr> deleteFiles(CMPProject project, List<String> fileIds) {
        // An empty list returns none without locking or sending a request.
        if (fileIds.isEmpty()) {
            return Result.none();
        }
        return onLockedScope(project, () -> UtilCompatSession.callChunked(fileIds, chunk -> api.projects.files(project.getId()).delete(project.getNonNullLockId(), chunk)));
    }

    @Override
    public String tryGuessOriginalFilename(CMPPhoto photo) {
        // Prefers a non-empty original filename, then the name plus an extension from the mime
        // type, then null. For example, name "IMG_1" with a mime type the map resolves to "png"
        // gives "IMG_1.png".
        if (photo.getOriginalFilename() != null && !photo.getOriginalFilename().isEmpty()) {
            return photo.getOriginalFilename();
        }

        if (!photo.getMimeType().isEmpty()) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(photo.getMimeType());
            if (ext != null) {
                return photo.getName() + "." + ext;
            }
        }

        return null;
    }

    @Override
    public <Res> Result<Res, DSErr> downloadPhoto(CMPPhoto photo, PhotosEndpoint.PhotoSize photoSize, ExceptionalFunction<Result<Res, Err>, InputStream, IOException> consumer) {
        // The photo is always requested as "jpg", whatever its stored mime type.
        return mapErr(api.photos.get(photo.getId(), "jpg", photoSize, consumer));
    }

    @Override
    public boolean isLockedBySameDevice(CMPProject project) {
        // Compares the short device name of this API with the one recorded on the project.
        return UtilCompatSession.getShortDeviceName(api).equals(UtilCompatSession.getShortDeviceName(project));
    }

    /**
     * Builds the hint as JSON with the device name and a random id, then URL-encodes it as UTF-8.
     * UTF-8 is always available in Java, so the raw-JSON fallback is not expected to run.
     */
    private String getMyLockHint() {
        JSONObject hint = new JSONObject();
        hint.put("device", UtilCompatSession.getShortDeviceName(api));
        hint.put("id", UUID.randomUUID().toString());

        try {
            return URLEncoder.encode(hint.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return hint.toString();
        }
    }

    public static <T> Result<T, DSErr> mapErr(Result<T,
            Err> result) {
        // Only the error side is converted through UtilCompatSession.toDSErr; OK values pass
        // through unchanged.
        return result.mapErr(UtilCompatSession::toDSErr);
    }
}
