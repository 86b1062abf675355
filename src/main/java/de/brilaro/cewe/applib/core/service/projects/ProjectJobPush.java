/*
 * Pushes one local project to the CMP remote, together with the media it uses, and can also export
 * it as an MCF file. process loads the project's index entry and the project. pushProject then
 * opens or creates the remote (ensureRemoteRepository) and repacks the wiz repository to list the
 * packs and resources to send (estimateDataTransfer). It uploads the media and rewrites the
 * model's resource ids (uploadAndUpdateModel), saves, pushes the packs and meta info (push), and
 * finally exports and uploads the MCF (mcfPush). Byte progress is kept in
 * mBytesCurrent/mBytesToTransfer, getCMP caches the session in mSession, and createNew may replace
 * opsOrderData for all later calls. Jobs are stored with toJson and restored with parse.
 */
package de.brilaro.cewe.applib.core.service.projects;

import android.graphics.Color;

import com.google.android.gms.common.util.IOUtils;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wiz.MergeStrategy;
import com.brilaro.wiz.Repack;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.connector.datasource.WIZDataSource;
import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.PushException;
import com.brilaro.wiz.remote.RemoteStatus;
import com.brilaro.wiz.remote.WizPackFile;
import com.brilaro.wiz.root.Head;

import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.ProjectAction;
import de.brilaro.cewe.applib.core.sources.Common;
import de.brilaro.cewe.applib.core.sources.DataSourceHashResources;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.compat.UploadOnlySession;
import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.cewe.cmp2.photos.upload.CMPPartialUpload;
import de.brilaro.cewe.cmp2.projects.CMPNewProject;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.cmp2.projects.files.CMPFile;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.project.DTRemoteProjectId;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.ArticleOrderTxtLines;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;
import de.brilaro.html.Alignment;
import de.brilaro.html.Unit;
import de.brilaro.ppmconverter.AreaHtmlExportData;
import de.brilaro.ppmconverter.PPMConverter;
import de.brilaro.ppmconverter.PPMConverterException;
import de.brilaro.wdg.android.AndroidGraphics;
import de.brilaro.wiz.CMPRemotePackRepository;

import io.ByteProgress;
import io.Streams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Lang;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.Progress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTHashMD5;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSTransactionUpdateMessage;
import std.datasource.implementations.DataSourceCache;

/**
 * Pushes the given project. This includes all resources.
 */
class ProjectJobPush extends ProjectJob {
    /**
     * Owning service. getCMP falls back to its session and substituteXtciSession takes its XTCI
     * service.
     */
    private ServiceProjects parent;
    /**
     * Filled on the first getCMP call and returned from then on, so every CMP call of this job
     * uses one session, either an upload-only one or the parent's.
     */
    private ISession mSession;
    private AbsAnalyticsCewe mAnalyticsCewe;
    /**
     * Output folder handed to PPMConverter.exportToMCF. mcfPush expects the export at
     * exportedProject-<projectId>.xmcf/data.mcf below it. Only the long constructor sets it.
     */
    private File mcfPath;
    /**
     * When false, mcfPush only releases the remote lock. Jobs restored by parse keep the default
     * false.
     */
    private boolean shouldExport;
    /**
     * Passed to most CMP calls. createNew may swap it for a copy with a fresh XTCI token, or set
     * it to null when creation only works without order data; every later call then uses the new
     * value.
     */
    private CMPNewProject.OpsOrderData opsOrderData;
    /**
     * Names of data sources written by toJson and brought online by bringRequiredSourcesOnline.
     * Null means nothing is written or brought online.
     */
    private Collection<String> requiredSources;
    /**
     * Bytes reported so far through notifyTransferProgress; reset by initTransferProgress.
     */
    private long mBytesCurrent;
    /**
     * Sum of bytes expected for the push, as computed by initTransferProgress; the denominator of
     * the published progress fraction.
     */
    private long mBytesToTransfer;
    /**
     * Remote project id stored by mcfPush before the export, so the uploadFile callback that
     * PPMConverter calls can look up and lock that project.
     */
    private String androidCMPProjectId;
    /**
     * Resource factory passed to the MCF export. Only the long constructor sets it.
     */
    private CWResourcesFactory cwResources;
    /**
     * Optional session for upload-only pushes. When it is upload-only, remote status, locking and
     * media listing are skipped; getCMP sets it to null once it is no longer usable.
     */
    private CMPSession uploadSession;

    /**
     * Creates a push job without MCF export. mcfPath, cwResources and requiredSources stay null,
     * and the upload session is kept whether or not it is upload-only.
     */
    ProjectJobPush(ServiceProjects parent,
                   String localJobId,
                   AbsAnalyticsCewe analyticsCewe,
                   CMPNewProject.OpsOrderData opsOrderData,
                   CMPSession uploadSession) {
        super(parent, localJobId);
        this.mAnalyticsCewe = analyticsCewe;
        this.opsOrderData = opsOrderData;
        this.parent = parent;
        this.uploadSession = uploadSession;
    }

    /**
     * Creates a push job that can export an MCF; shouldExport decides whether mcfPush actually
     * exports.
     */
    ProjectJobPush(ServiceProjects parent,
                   String localJobId,
                   AbsAnalyticsCewe analyticsCewe,
                   CWResourcesFactory resources,
                   File mcfPath,
                   boolean shouldExport,
                   CMPNewProject.OpsOrderData opsOrderData,
                   CMPSession uploadSession,
                   Collection<String> requiredSources) {
        super(parent, localJobId);
        this.mAnalyticsCewe = analyticsCewe;
        this.cwResources = resources;
        this.mcfPath = mcfPath;
        this.shouldExport = shouldExport;
        this.opsOrderData = opsOrderData;
        this.parent = parent;
        this.uploadSession = uploadSession;
        this.requiredSources = requiredSources;
    }

    /**
     * Used by parse to rebuild a job for a known project id. Analytics, export settings and
     * resources are not restored, so a restored job never exports and sends no analytics events.
     */
    private ProjectJobPush(ServiceProjects parent, String jobId, String projectId, CMPNewProject.OpsOrderData opsOrderData,
                           CMPSession uploadSession, Collection<String> requiredSources) {
        super(parent, jobId, projectId);
        this.opsOrderData = opsOrderData;
        this.parent = parent;
        this.requiredSources = requiredSources;
        // A stored session that is not upload-only is dropped, so a restored job then uses the
        // parent's session.
        if (uploadSession != null && uploadSession.getSession().isUploadOnly()) {
            this.uploadSession = uploadSession;
        }
    }

    /**
     * Rebuilds a job written by toJson: "id" becomes the job id and "localId" the project id.
     * Returns none when the "type" field is missing or is not PUSH, so other job kinds can be
     * tried by their own parsers.
     */
    static Optional<ProjectJobPush> parse(ServiceProjects parent, JSONObject jsonObject) {
        if (jsonObject.optString("type", "").equals(QueueJobKind.PUSH.name())) {
            JSONObject opsOrderData = jsonObject.optJSONObject("opsOrderData");
            JSONObject uploadSessionJSONObject = jsonObject.optJSONObject("uploadSession");
            JSONArray sources = jsonObject.optJSONArray("requiredSources");
            // Stays null when the array is absent, so toJson again leaves out "requiredSources"
            // and bringRequiredSourcesOnline does nothing.
            List<String> arraySources = null;
            if (sources != null) {
                arraySources = new ArrayList<>(sources.length());
                for (int i = 0; i < sources.length(); i++) {
                    arraySources.add(sources.getString(i));
                }
            }
            CMPSession uploadSession = uploadSessionJSONObject != null ? new CMPSession(uploadSessionJSONObject) : null;
            ProjectJobPush project = new ProjectJobPush(
                    parent,
                    jsonObject.getString("id"),
                    jsonObject.getString("localId"),
                    CMPNewProject.OpsOrderData.fromJson(opsOrderData),
                    uploadSession,
                    arraySources
            );
            // Restores the flag that lets process delete a remote lock and retry after a
            // LockException.
            project.setForceLock(jsonObject.optBoolean("forceLock", false));
            return Optional.some(project);
        }

        return Optional.none();
    }

    /**
     * Writes the fields that parse reads. Optional parts are written only when they are non-null,
     * so a restored job keeps them null.
     */
    @Override
    JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("type", getKind().name());
        jsonObject.put("localId", getProjectId());
        jsonObject.put("id", getJobId());
        if (opsOrderData != null) {
            jsonObject.put("opsOrderData", opsOrderData.toJson());
        }
        if (uploadSession != null) {
            jsonObject.put("uploadSession", uploadSession.getRawJSON());
        }
        if (requiredSources != null) {
            JSONArray array = new JSONArray();
            for (String s: requiredSources) {
                array.put(s);
            }
            jsonObject.put("requiredSources", array);
        }

        return jsonObject;
    }

    /**
     * Entry point of the job. It loads the project's index entry (which holds the remote id) and
     * the project, then pushes it. A project with an unsupported protocol version is pushed as its
     * raw repository. A LockException, when force-lock is set, leads to a full retry through a
     * recursive call.
     */
    @Override
    public void process() throws ProcessingException {
        waitOrCancel();

        long start = System.currentTimeMillis();
        try {
            Result<DataSource, DSErr> index = getWorkspace().getIndex();
            if (index.hasErr()) {
                throw new ProcessingException("the index cannot be loaded", index.getErr().asException());
            }
            // The index entry gives the display name, articles and remote project id used while
            // creating or opening the remote.
            final DTO dto = DS.get(index.get(), Id.create(index.get().getId(), getProjectId())).getOrThrow((err) -> {
                return new ProcessingException("the project '" + getProjectId() + "' does not exist in index", err.asException());
            });
            try {
                Result<CWProject, DSErr> result = getWorkspace().load(getProjectId());

                // Such a project cannot be loaded as a model, so only its repository packs are
                // pushed and resource handling is skipped.
                if (result.isErr(DSErr.DSErrType.UnsupportedProtocolVersion)) {
                    pushIncompatibleProject(dto);
                    return;
                }

                CWProject<?> project = result.getOrThrow((err) -> {
                    return new ProcessingException("failed load project", err.asException());
                });

                // Without resource access nothing is pushed and the method returns normally.
                ProjectResourceAccess resourceAccess = UtilProjectJob.getResourceAccess(project);
                if (resourceAccess != null) {
                    pushProject(dto, project, resourceAccess);
                }
            } catch (LockException e) {
                if (!isForceLock()) {
                    throw new ProcessingException(e);
                } else {
                    // The remote id shows which remote project holds the lock. Deleting it lets
                    // the recursive call go through, and that call starts again with waitOrCancel.
                    String remoteProjectId = dto.get(DTRemoteProjectId.class, null);
                    if (remoteProjectId != null) {
                        deleteLock(remoteProjectId);
                        // this seems ok, so retry it
                        process();
                        return;
                    } else {
                        // With no remote id there is no lock to delete; process is simply called
                        // again.
                        LoggerFactory.getLogger(getClass()).info("got lock exception on a new project, missing remoteId -> just try-again");
                        process();
                        return;
                    }
                }
            }
        } finally {
            // Runs on success and on failure; each recursive retry logs its own duration as well.
            LoggerFactory.getLogger(getClass()).info("total duration of ProjectJobPush took {}s", (System.currentTimeMillis() - start) / 1000f);
        }


    }

    /**
     * Pushes only the wiz repository of a project whose model cannot be loaded. No media is
     * uploaded, no ids are rewritten, no MCF is exported and no download unlock happens. The data
     * source is loaded with get(), so a load error is not turned into a ProcessingException here.
     */
    private void pushIncompatibleProject(DTO dto) throws ProcessingException, LockException {
        LoggerFactory.getLogger(getClass()).warn(
                "it is not recommended to upload an unsupported project, because it may cause various malfunctions, " +
                        "however there are backup-cases when a user may want to do that...");
        WIZDataSource wiz = (WIZDataSource) getWorkspace().loadProjectDataSource(getProjectId())
                .get();

        Wiz w = wiz.getWiz();
        CMPRemotePackRepository remote = ensureRemoteRepository(dto, mAnalyticsCewe, w);
        // The lambda serves as a resource access with an empty resource list, so the estimate
        // holds only pack files (and returns null when the heads already match).
        List<DataToTransfer> transferList = estimateDataTransfer(remote,
                w,
                () -> new ArrayList<>(0));
        if (transferList != null) {
            initTransferProgress(transferList);
            push(transferList, wiz, remote, dto);
        }
        // Marks the upload as complete whether or not anything was transferred; an error is only
        // logged.
        getCMP().updateUploadPercent(remote.getProject(), 1.0f, opsOrderData).logErr();
    }

    /**
     * Full push of a loadable project. The order matters: media is uploaded and resource ids are
     * rewritten before the project is saved and its repository pushed, so the saved model refers
     * to the new ids. The MCF export follows, and it also runs when the estimate reported nothing
     * to transfer.
     */
    private void pushProject(DTO dto, CWProject<?> project, ProjectResourceAccess resourceAccess) throws ProcessingException, LockException {
        WIZDataSource wiz = (WIZDataSource) project.getData();

        // get the remote or create it
        CMPRemotePackRepository remote = ensureRemoteRepository(dto, mAnalyticsCewe, wiz.getWiz());

        List<DataToTransfer> transferList = estimateDataTransfer(remote,
                wiz.getWiz(),
                resourceAccess);
        // md5 → CMP id cache taken from the transfer list. uploadAndUpdateModel adds new uploads
        // to it, and the PPMConverter callbacks in mcfPush read and extend it.
        Map<String, String> cmpCache = UtilProjectJob.getCmpIdCache(transferList);

        if (transferList != null) {
            initTransferProgress(transferList);
            uploadAndUpdateModel(remote.getProject(), resourceAccess, transferList, cmpCache);
            // Stores the rewritten resource ids locally before push sends the repository.
            project.save(CWProject.SafeKind.User);
            push(transferList, wiz, remote, dto);
        }

        mcfPush(project, remote.getProject(), cmpCache);

        getCMP().updateUploadPercent(remote.getProject(), 1.0f, opsOrderData);

        // An upload-only session keeps the project blocked for downloads until this point, after
        // packs and MCF are on the remote.
        ISession session = getCMP();
        if (session instanceof UploadOnlySession) {
            ((UploadOnlySession) session).unlockForDownloads(remote.getProject());
        }
    }

    /**
     * Exports a book project to MCF and uploads the result as the remote file
     * "mcf-file-postUpload", replacing it if it already exists. The remote lock is removed on
     * every exit, including the early returns for no export and non-book projects.
     */
    private void mcfPush(CWProject<?> project, CMPProject cmpProject, Map<String, String> cmpCache) throws ProcessingException {
        if (!shouldExport) {
            removeRemoteProjectLock(cmpProject);
            return;
        }
        if (project.getProjectModelType() != ProjectDocumentBook.class) {
            removeRemoteProjectLock(cmpProject);
            return;
        }

        String cmpPorjectId = cmpProject.getId();
        ISession session = getCMP();
        this.androidCMPProjectId = cmpPorjectId;
        // The callbacks are set statically on PPMConverter and capture this job's cache and
        // session. They apply to the export that follows: text areas go through
        // areaHtmlCallbackFn, files are uploaded by uploadFile, and photo ids are resolved by
        // getCmpId.
        PPMConverter.setAreaHtmlCallback(this::areaHtmlCallbackFn);
        PPMConverter.setCmpUploader(file -> uploadFile(cmpCache, file));
        PPMConverter.setCmpPhotoIdProvider(md5 -> getCmpId(cmpCache, session, md5));


        try {
            PPMConverter.exportToMCF(mcfPath, project, cwResources);
        } catch (PPMConverterException e) {
            removeRemoteProjectLock(cmpProject);
            throw new ProcessingException(e);
        }
        // Shadows the field with the expected output file; for example, folder /x and project p1
        // give /x/exportedProject-p1.xmcf/data.mcf.
        File mcfPath = new File(this.mcfPath,"exportedProject-" + getProjectId() + ".xmcf/data.mcf");
        if (!mcfPath.exists()){
            removeRemoteProjectLock(cmpProject);
            throw new ProcessingException(".../data.mcf does not exists");
        }
        // Decides between replace and upload by looking for an existing remote file titled
        // "mcf-file-postUpload"; a failed file listing aborts here.
        boolean containsMcf = Collections.any(getCMP().getFiles(cmpProject).getOrThrow((err) -> new ProcessingException(err.asException())), (file) -> file.getTitle().equals("mcf-file-postUpload"));

        try {
            Result<CMPFile, DSErr> result;
            // The stream is closed once replace or upload has returned, so the copy lambda must
            // run within that call.
            try (InputStream is = new FileInputStream(mcfPath)) {

            if (containsMcf) {

                result = getCMP().replace(cmpProject,
                        "mcf-file-postUpload",
                        "mcf-file",
                        "6.3.1",
                        "text/xml",
                        out -> IOUtils.copyStream(is, out),
                        mcfPath.length(),
                        opsOrderData != null ? opsOrderData.orderId : null
                );
            } else {
                result = getCMP().upload(cmpProject,
                        "mcf-file-postUpload",
                        "mcf-file",
                        "6.3.1",
                        "text/xml",
                        out -> IOUtils.copyStream(is, out),
                        mcfPath.length(),
                        opsOrderData != null ? opsOrderData.orderId : null
                );
            }
            }
            // A failed upload or replace aborts before the meta info is touched.
            if (result.hasErr()) {
                throw new ProcessingException("Failed to upload/replace mcf-file-postUpload", result.getErr().asException());
            }

            // Adds crossPlatformProjectVersion = 1 only when the key is absent. An existing value
            // is kept and no update call is made.
            JSONObject metaInfo = new JSONObject(cmpProject.getClientMetaInfo());
            if (!metaInfo.has("crossPlatformProjectVersion")) {
                metaInfo.put("crossPlatformProjectVersion", 1);
                Result<CMPProject, DSErr> updateResult = getCMP().updateMetaInfo(
                        cmpProject,
                        cmpProject.getTitle(),
                        metaInfo.toString(),
                        opsOrderData
                );
                if (updateResult.hasErr()) {
                    throw new ProcessingException(updateResult.getErr().asException());
                }
            }
        } catch (Exception e) {
            throw new ProcessingException(e);
        } finally {
            removeRemoteProjectLock(cmpProject);
        }
    }

    /**
     * Releases the remote lock on a best-effort basis: failures from getCMP and from the delete
     * call are only logged and never thrown, so cleanup in mcfPush cannot hide the original error.
     */
    private void removeRemoteProjectLock(CMPProject cmpProject) {
        Result<None, DSErr> cmpUnlockError = null;
        try {
            cmpUnlockError = getCMP().deleteLock(cmpProject);
        } catch (ProcessingException e) {
            LoggerFactory.getLogger(ProjectJobPush.class).error("Unable to remove lock", e);
        }
        if (cmpUnlockError != null && cmpUnlockError.hasErr()) {
            LoggerFactory.getLogger(ProjectJobPush.class).error("Unable to remove lock", cmpUnlockError.getErr().asException());
        }
    }

    @Override
    public QueueJobKind getKind() {
        return QueueJobKind.PUSH;
    }

    /**
     * Creates a new remote project in CMP.
     */
    private CMPRemotePackRepository createNew(ISession cmp, DTO current) throws ProcessingException, LockException {

        // Falls back to "Unnamed project" when the index entry has no display name; the value is
        // used as the remote title.
        String millikey = current.get(DTDisplayName.class, "Unnamed project");
        String produktDescription = getProductDescription(current);
        DTArticles.CWArticles ca = current.get(DTArticles.class, DTArticles.CWArticles.empty());


        CWResources resources = getCwResources();

        // projects without an article use 0 as article and shipping group
        int keyaccount = getKeyaccount();
        int articleId = 0;

        if (!ca.getArticles().isEmpty()) {
            // Only the first article counts. Its id must be numeric, otherwise Integer.parseInt
            // throws NumberFormatException.
            articleId = Integer.parseInt(ca.getArticles().get(0).getId());
        }
        int shippingGroupId = 0;
        String orderTxtType = "unknown";

        // Article 0 skips both lookups, leaving shipping group 0 and order type "unknown".
        if (articleId != 0) {
            try {
                shippingGroupId = resources.getArticleProvider().getShippingGroupOfArticle(articleId);
                ArticleOrderTxtLines orderTxt = resources.getArticleProvider().getArticleById(articleId).getOrderTxtLines();
                orderTxtType = parseOrderTxtType(orderTxt);
            } catch (EntityNotFoundException e) {
                // The article lookup failure becomes an unchecked RuntimeException, so it passes
                // through process without being turned into a ProcessingException.
                throw new RuntimeException("article is unkown, the current tradingPartner does not support the article anymore: " + articleId, e);
            }
        }

        CFWAClientMetaInfo clientMetaInfo = CFWAClientMetaInfo.fromDTO(current);
        Result<CMPRemotePackRepository, DSErr> result = CMPRemotePackRepository.createNew(
                cmp,
                millikey,
                keyaccount,
                shippingGroupId,
                articleId,
                orderTxtType,
                produktDescription,
                clientMetaInfo.toJson().toString(), opsOrderData);

        // Retry ladder for a failed creation with order data. First it retries with a copy
        // carrying the current XTCI session token; if that works the copy becomes opsOrderData. If
        // the token retry fails, it tries once more without order data and clears opsOrderData on
        // success. When no token can be obtained, or opsOrderData is null, the first error stands.
        if (result.hasErr()) {
            if (opsOrderData != null) {
                // retry with the current session token of the xtci service
                CMPNewProject.OpsOrderData opsOrderDataCopy = new CMPNewProject.OpsOrderData(opsOrderData);
                if (substituteXtciSession(opsOrderDataCopy)) {
                    // lets try it again with the new token
                    result = CMPRemotePackRepository.createNew(
                            cmp,
                            millikey,
                            keyaccount,
                            shippingGroupId,
                            articleId,
                            orderTxtType,
                            produktDescription,
                            clientMetaInfo.toJson().toString(), opsOrderDataCopy);
                    if (!result.hasErr()) {
                        opsOrderData = opsOrderDataCopy;
                    } else {
                        // lets try it without ops data as last resort
                        result = CMPRemotePackRepository.createNew(
                                cmp,
                                millikey,
                                keyaccount,
                                shippingGroupId,
                                articleId,
                                orderTxtType,
                                produktDescription,
                                clientMetaInfo.toJson().toString(), null);
                        if (result.isOk()) {
                            opsOrderData = null;
                        }
                    }
                }
            }
        }
        if (result.hasErr()) {
            throw new ProcessingException("failed to create a new remote repository", result.getErr().asException());
        }

        // An upload-only session must know the new project for its later calls, such as
        // unlockForDownloads in pushProject.
        ISession session = getCMP();
        if (session instanceof UploadOnlySession) {
            ((UploadOnlySession) session).setProject(result.get().getProject());
        }


        return result.get();
    }

    /**
     * Puts the XTCI service's current session id into the given copy as its token. Returns false,
     * leaving the copy as it was, when there is no service or no session.
     */
    private boolean substituteXtciSession(CMPNewProject.OpsOrderData opsOrderDataCopy) {
        XTCIService xtci = parent.getXtciService();
        if (xtci == null) {
            return false;
        }
        String sessionId = xtci.getSession();
        if (sessionId == null) {
            return false;
        }
        opsOrderDataCopy.xtciToken = sessionId;
        return true;
    }

    /**
     * Uses the editor name of the first article as the description. Without an article it quotes
     * the display name; for example, My album becomes 'My album'. An unknown article throws a
     * RuntimeException, as in createNew.
     */
    private String getProductDescription(DTO current) {
        String millikey = current.get(DTDisplayName.class, "Unnamed project");
        DTArticles.CWArticles ca = current.get(DTArticles.class, DTArticles.CWArticles.empty());

        String productDescription = "'" + millikey + "'";
        CWResources resources = getCwResources();


        int articleId = 0;

        if (!ca.getArticles().isEmpty()) {
            articleId = Integer.parseInt(ca.getArticles().get(0).getId());
        }

        try {
            if (articleId != 0) {
                productDescription = resources.getArticleProvider().getArticleById(articleId).getEditorName();
            }
        } catch (EntityNotFoundException e) {
            throw new RuntimeException("article is unkown, the current tradingPartner does not support the article anymore: " + articleId, e);
        }

        return productDescription;
    }


    /**
     * Takes the first order text line that starts with TYPE and drops TYPE and the single
     * character after it; for example, "TYPE=photobook" gives "photobook". Without lines or a
     * match it returns the fallback string.
     */
    private String parseOrderTxtType(@Nullable ArticleOrderTxtLines orderTxtLines) {
        if (orderTxtLines != null) {
            for (InnerElementString str : orderTxtLines.getLines()) {
                if (str.getValue().startsWith("TYPE")) {
                    return str.getValue().substring("TYPE".length() + 1);
                }
            }
        }
        return "unkown";
    }

    /**
     * Stores the remote project id locally and the local project id in the remote meta info.
     */
    private void connect(CMPProject remote, DTO current) throws ProcessingException {
        // The last segment of the index entry's id is the local project id, the same id
        // getWorkspace().load uses.
        String localProjectId = current.get(DTId.class).get().getLastSegment();

        // Loads its own instance of the project's data source, which the finally block destroys
        // even when the transaction fails.
        Result<WIZDataSource, DSErr> localWiz = getWorkspace().loadProjectDataSource(localProjectId).map(ds -> (WIZDataSource) ds);
        if (localWiz.hasErr()) {
            throw new ProcessingException("failed to load project datasource " + localProjectId, localWiz.getErr().asException());
        }
        try {
            localWiz.get().execute(DataSource.IsolationLevel.Default, (txn) -> {
                txn.getAbstraction(DSTransactionUpdateMessage.class)
                        .ifOk((f) -> f.setMessage("pushing project -> locally updating remote project-id"));

                // Stores the remote id in the project so later pushes open this remote instead of
                // creating a new one.
                CWProjectIndex.writeRemoteProjectId(txn, remote.getId());
                return Result.none();
            }).assertOk();
        } finally {
            Lang.destroy(localWiz.get());
        }


        // finally write the local project id to the remote meta info
        try {
            // Missing meta info is read as an empty JSON object, so CFWAClientMetaInfo.fromJson
            // always gets a valid object.
            JSONObject metaJson = new JSONObject(remote.getClientMetaInfo() != null ? remote.getClientMetaInfo() : new JSONObject().toString());
            CFWAClientMetaInfo clientMetaInfo = CFWAClientMetaInfo.fromJson(metaJson);
            // The remote update only runs when the stored local id differs, which saves a CMP call
            // on repeated pushes.
            if (!clientMetaInfo.getLocalProjectId().equals(localProjectId)) {
                clientMetaInfo = CFWAClientMetaInfo.setLocalProjectId(clientMetaInfo, localProjectId);
                Result<CMPProject, DSErr> result = getCMP().updateMetaInfo(remote, remote.getTitle(), clientMetaInfo.toJson().toString(), opsOrderData);
                if (result.hasErr()) {
                    throw new ProcessingException("failed to update meta info", result.getErr().asException());
                }
            }
        } catch (JSONException e) {
            throw new ProcessingException("cannot read the metaInfo: " + (remote.getClientMetaInfo() != null ? remote.getClientMetaInfo() : ""), e);
        }
    }

    /**
     * Returns an open remote for the project and sets its upload percent to 0. No remote id: a new
     * remote is created and connected. Otherwise the remote is opened and checked; a missing
     * commits.master.meta, ResourceNotFound, or an upload-only session (which never opens) also
     * lead to a new remote. Other open errors are thrown. The UPDATE_UP event fires on all paths
     * of the existing-id branch, including those that created a new remote.
     */
    private CMPRemotePackRepository ensureRemoteRepository(DTO current, AbsAnalyticsCewe analytics, Wiz wiz) throws ProcessingException, LockException {
        CMPRemotePackRepository remote;
        Result<CMPRemotePackRepository, DSErr> result = null;
        String remoteProjectId = current.get(DTRemoteProjectId.class, null);

        if (remoteProjectId == null) {
            // new project
            remote = createNew(getCMP(), current);
            connect(remote.getProject(), current);
            if (analytics != null) {
                analytics.eventProject(ProjectAction.UPLOAD);
            }
        } else {
            // opening an existing one
            boolean isUploadOnly = (uploadSession != null) && uploadSession.getSession().isUploadOnly();
            // With an upload-only session the result stays null, so the branch below creates a new
            // remote even though a remote id is known.
            if (!isUploadOnly) {
                result = CMPRemotePackRepository.open(getCMP(), remoteProjectId, opsOrderData);
            }
            if (result != null && result.isOk()) {
                // open is ok, so check for compat
                remote = result.get();
                try {
                    if (wiz != null) {
                        // The returned status is not used; the call only checks whether the remote
                        // repository can be read, through its PullException.
                        wiz.getRemoteStatus(remote, isForceLock());
                    }
                } catch (PullException e) {
                    if (Objects.traceContainsMessage(e, "CMPErr[ObjectNotFound]: 'no file with name commits.master.meta was found'")) {
                        // the remote project misses its meta file, so it cannot be reused
                        remote = createNew(getCMP(), current);
                        connect(remote.getProject(), current);
                    } else {
                        throw new ProcessingException(e);
                    }
                }
            } else if (result == null || result.isErr(DSErr.DSErrType.ResourceNotFound)){
                // remote project is gone or cannot be opened with this session
                remote = createNew(getCMP(), current);
                connect(remote.getProject(), current);
            } else {
                throw new ProcessingException(result.getErr().asException());
            }
            if (analytics != null) {
                analytics.eventProject(ProjectAction.UPDATE_UP);
            }
        }
        getCMP().updateUploadPercent(remote.getProject(), 0f, opsOrderData);
        return remote;
    }

    /**
     * Returns an estimation of the data to transfer or null, if the transfer shall be skipped
     */
    @Nullable
    private List<DataToTransfer> estimateDataTransfer(CMPRemotePackRepository remote, Wiz wiz, ProjectResourceAccess resourceAccess) throws ProcessingException, LockException {
        long start = System.currentTimeMillis();
        List<DataToTransfer> transferList = new ArrayList<>();
        List<RemoteStatus> statiuses;
        try {
            if (isUploadOnlySession()) {
                statiuses = Collections.emptyList();
            } else {
                statiuses = wiz.getRemoteStatus(remote, isForceLock());
            }
        } catch (PullException e) {
            throw new ProcessingException(e);
        }

        long startRepack = System.currentTimeMillis();
        // Only the first status is looked at; an empty list means a fresh remote, handled by the
        // else branch.
        if (statiuses.size() > 0) {
            RemoteStatus status = statiuses.get(0);
            if (status.getRemoteWizMeta() != null && status.getLocalHead() != null) {
                Head changes = null;
                // Looks for the remote head with the name of the status branch; without one the
                // heads are not compared and the push goes ahead.
                for (Head e : status.getRemoteWizMeta().getHeads()) {
                    if (e.getName().equals(status.getBranch())) {
                        changes = e;
                        break;
                    }
                }

                // remote and local head match, so nothing to do...
                if (changes != null && status.getLocalHead().getHash().equals(changes.getCommit())) {
                    LoggerFactory.getLogger(getClass()).info("remote and local head are identical, nothing to do");
                    return null;
                }
            }

            Logger l = LoggerFactory.getLogger(getClass());

            l.info("starting to repack wiz repository to perform push operation: {}...", wiz.getFolder());
            for (WizPackFile f : status.getPacksLocal()) {
                l.info("local pack file: {}", f);
            }
            for (WizPackFile f : status.getPacksRemote()) {
                l.info("remote pack file: {}", f);
            }
            // remote pack files and local pack files larger than 4 MiB are left out of the repack
            try {
                // The listed files are kept out of the single pack. For example, with remote pack
                // A and local packs of 1 MiB and 6 MiB, files is [A, 6 MiB pack] and only the 1
                // MiB pack is repacked.
                List<WizPackFile> files = new ArrayList<>(status.getPacksRemote());

                for (WizPackFile e : status.getPacksLocal()) {
                    if (e.getSize() > 4194304L) {
                        files.add(e);
                        l.info("ignore local pack file, which is to large to repack: {}", e);
                    }
                }

                wiz.repack(Repack.toSingleFile(files));
            } catch (IOException e) {
                throw new ProcessingException("failed to repack repository for push", e);
            }
            l.info("repack complete");
            // Every local pack the remote does not list becomes a PROJECT item with id
            // packs/<packId>, sized by its file size, which push later uses for progress.
            for (WizPackFile f : wiz.getPackFiles()) {
                l.info("local pack file: {}", f);
                if (!status.getPacksRemote().contains(f)) {
                    Id id = Id.create("packs", f.getId());
                    DataToTransfer dataToTransfer = new DataToTransfer(
                            DataToTransfer.DataType.PROJECT,
                            id,
                            f.getId(),
                            f.getSize(),
                            Optional.none());
                    transferList.add(dataToTransfer);
                }
            }
        } else {
            // fresh remote, so just repack into a single file
            try {
                // No PROJECT items are added in this branch, so push counts zero pack bytes toward
                // the progress.
                wiz.repack(Repack.toSingleFile());
            } catch (IOException e) {
                throw new ProcessingException("failed to repack initial repository for push", e);
            }
        }
        Logger l = LoggerFactory.getLogger(getClass());
        l.info("repacking took {}s", (System.currentTimeMillis() - startRepack) / 1000f);


        // now we add all hashresources to the transfer list, if not already existed remotely

        Set<Id> resourceIds = Collections.asSet(Collections.filterNotNull(Collections.map(resourceAccess.getResources(), ProjectResourceAccess.ResourceHolder::getId)));

        // collect the hashes of all resources first, so the cmp lookup can be done in one step
        Map<Id, String> id2Hash = Collections.associateWith(resourceIds, (i) -> {
            return UtilProjectJob.getHash(getPool(), i);
        });

        List<Id> cmpUpload = new ArrayList<>();
        List<Id> hrUpload = new ArrayList<>();
        List<Id> cloudUpload = new ArrayList<>();

        for (Id id : resourceIds) {
            // Routes by data source: "cw" needs nothing, "hr" and "cwcloud" have their own lists,
            // and any other source is uploaded only when its hash is known.
            switch (id.getDataSourceId()) {
                case "cw":
                    // is on cmp already
                    break;
                case "hr":
                    hrUpload.add(id);
                    break;
                case "cwcloud":
                    cloudUpload.add(id);
                    break;
                default:
                    // other -> must be uploaded, if its hash is known
                    if (id2Hash.get(id) != null) {
                        cmpUpload.add(id);
                        LoggerFactory.getLogger(getClass()).info("mark to upload: {}", id);
                    }
            }
        }

        for (Id id : cloudUpload) {
            // A cloud photo whose details cannot be fetched is silently left out. Found ones are
            // listed with size 0 and their CMP photo, so initTransferProgress does not count them.
            Result<CMPPhoto, DSErr> photo = getCMP().getDetailedPhoto(id.getLastSegment());
            if (photo.isOk()) {
                DataToTransfer dataToTransfer = new DataToTransfer(DataToTransfer.DataType.CMP, id, id.getLastSegment(), 0, Optional.some(photo.get()));
                transferList.add(dataToTransfer);
            }
        }


        // Maps md5 → online photo so media already on CMP is reused instead of uploaded. It stays
        // empty for upload-only sessions, which therefore upload every file.
        Map<String, CMPPhoto> hashCache = isUploadOnlySession() ? java.util.Collections.emptyMap() : UtilProjectJob.getOnlinePhotosByHashes(getCMP(), id2Hash.values());

        for (Id id : cmpUpload) {
            // A match by hash is reused with the online photo's name and file size.
            CMPPhoto onlinePhoto = hashCache.get(id2Hash.get(id));
            if (onlinePhoto != null) {
                DataToTransfer dataToTransfer = new DataToTransfer(DataToTransfer.DataType.CMP, id, onlinePhoto.getName(), onlinePhoto.getFilesize().longValue(), Optional.some(onlinePhoto));
                transferList.add(dataToTransfer);
            } else {
                Result<DTO, DSErr> current = DS.get(getPool(), id);
                if (current.logErr().hasErr()) {
                    LoggerFactory.getLogger(getClass()).info("ignore: unable to grab DTO from {}", id);
                    continue;
                }
                // some sources do not have DTBlobSize
                long size = current.get().get(DTBlobSize.class, -1L);

                // -1 is the fallback for a missing DTBlobSize; the size is then found by reading
                // the whole stream into a null sink.
                if (size == -1L) {
                    LoggerFactory.getLogger(getClass()).info("{} -> does not have DTBlobSize, need to read entire file first :(", id);


                    Result<Long, DSErr> sizeResult = DS.read(getPool(), id, (is) -> {
                        return Result.ok(Streams.transfer(is, new Streams.NullOutputStream()));
                    });

                    if (sizeResult.logErr().hasErr()) {
                        LoggerFactory.getLogger(getClass()).info("ignore: unable to read size from {}", id);
                        continue;
                    }
                    size = sizeResult.get();
                }

                // Named after the display name when there is one, otherwise after the last id
                // segment; that name becomes the upload title.
                DataToTransfer dataToTransfer = new DataToTransfer(DataToTransfer.DataType.CMP, id, current.get().get(DTDisplayName.class, id.getLastSegment()), size, Optional.none());
                transferList.add(dataToTransfer);
            }
        }

        for (Id id : hrUpload) {
            // Hash resources are looked up online first; a match is listed with size 0, since
            // nothing has to be sent.
            CMPPhoto onlinePhoto = hashCache.get(id2Hash.get(id));
            if (onlinePhoto != null) {
                DataToTransfer dataToTransfer = new DataToTransfer(DataToTransfer.DataType.CMP, id, id.getLastSegment(), 0, Optional.some(onlinePhoto));
                transferList.add(dataToTransfer);
            } else {
                // Otherwise the local file backs the upload, sized by its length; when neither
                // exists the resource is only logged and stays unchanged in the model.
                Result<File, DSErr> file = getHashResources().getLocalFile(id);
                if (file.isOk()) {
                    DataToTransfer dataToTransfer = new DataToTransfer(DataToTransfer.DataType.CMP, id, file.get().getName(), file.get().length(), Optional.none());
                    transferList.add(dataToTransfer);
                } else {
                    LoggerFactory.getLogger(getClass()).warn("the hash-resource {} is neither available online nor offline. Reason: {}", id, file.getErr());
                }
            }
        }


        l = LoggerFactory.getLogger(getClass());
        l.info("collected files to transfer: {}", transferList.size());
        for (DataToTransfer e : transferList) {
            l.info("  {}", e);
        }
        l.info("-");
        l = LoggerFactory.getLogger(getClass());
        l.info("estimation took {}s", (System.currentTimeMillis() - start) / 1000f);
        // The list mixes PROJECT packs and CMP media. The CMP entries carry an existing photo
        // exactly when no bytes have to be sent.
        return transferList;

    }

    /**
     * Uploads all files to CMP if they are not already there and uses the transferlist to fullfill the cache.
     */
    private void uploadAndUpdateModel(CMPProject project, ProjectResourceAccess resourceAccess, List<DataToTransfer> transferList, Map<String, String> cmpIdCache) throws ProcessingException {
        // Local id → CMP id for every item handled; the model rewrite below reads it.
        Map<Id, String> itemsToReplace = new TreeMap<>();
        // CMP id → upload result and CMP id → upload title, both filled only for new uploads;
        // getUploadOnlyReplacement needs them.
        Map<String, CMPPartialUpload> uploadCache = new TreeMap<>();
        Map<String, String> uploadPlaceHolderTitleCache = new TreeMap<>();

        CMPProject lockedProject = isUploadOnlySession() ?  project : getCMP().forceLock(project).getOrThrow(err -> new ProcessingException("cannot lock project " + project.getId(), err.asException()));
        try {
            ISession session = getCMP();
            // Ids of media already linked to the project, so an existing photo is connected at
            // most once; new uploads and connections are added as the loop goes on.
            List<CMPPhoto> existingMedia = isUploadOnlySession() ? Collections.emptyList(): session.listConnectedMedia(lockedProject).getOrThrow(err -> new ProcessingException("failed to get connected media", err.asException()));
            getCMP().updateUploadPercent(lockedProject, 0f, opsOrderData).logErr();

            List<String> cmpIdsOfProject = Collections.map(existingMedia, CMPPhoto::getId);

            for (DataToTransfer item : transferList) {
                // Pack files are sent by push, not here.
                if (item.getDataType() != DataToTransfer.DataType.CMP) {
                    continue;
                }
                DataSource dataSource = getPool().getDataSource(item.getId()).asNullable();
                if (dataSource == null) {
                    LoggerFactory.getLogger(getClass()).info("ignore: no datasource to resolve {}", item.getId());
                    continue;
                }
                CMPPhoto existing = item.getCMPExisting().asNullable();
                // Reuses the online photo; it is connected first when the project does not have it
                // yet, and a failed connect aborts the whole job.
                if (existing != null) {
                    if (!cmpIdsOfProject.contains(existing.getId())) {
                        getCMP().connectMedia(lockedProject, java.util.Collections.singletonList(existing.getId())).getOrThrowCause(cause -> new ProcessingException("failed to connect existing media " + item.getId() + " -> " + existing.getId(), cause));
                        cmpIdsOfProject.add(existing.getId());
                    }
                    itemsToReplace.put(item.getId(), existing.getId());
                    LoggerFactory.getLogger(getClass()).info("replacing {} using existing photo {}", item.getId(), existing.getId());
                } else {
                    Result<DTO, DSErr> current = DS.get(dataSource, item.getId());
                    if (current.logErr().hasErr()) {
                        LoggerFactory.getLogger(getClass()).info("ignore: unable to grab DTO from {}", item.getId());
                        continue;
                    }
                    // read the whole stream once to get the size


                    Result<Long, DSErr> chattyStream = DS.read(dataSource, item.getId(), (is) -> {
                        return Result.ok(Streams.transfer(is, new Streams.NullOutputStream()));
                    });

                    if (chattyStream.logErr().hasErr()) {
                        LoggerFactory.getLogger(getClass()).info("ignore: unable to read size from {}", item.getId());
                        continue;
                    }
                    long size = chattyStream.get();


                    // The two getOrThrow calls unwrap the read result and then the upload result,
                    // so the messages tell a read failure from an upload failure.
                    CMPPartialUpload upload = DS.read(dataSource, item.getId(), (is) -> {
                        try {
                            return Result.ok(getCMP().uploadMedia(lockedProject, item.getName(), new ChattyInputStreamDelegate(is), size, opsOrderData));
                        } catch (ProcessingException e) {
                            return Result.err(DSErr.auto(e));
                        }
                    }).getOrThrow(err -> new ProcessingException("failed to uploadMedia (read/write)", err.asException())).getOrThrow(err -> new ProcessingException("failed to uploadMedia", err.asException()));
                    // New uploads join the md5 → CMP id cache, so the MCF export can resolve them
                    // without a search.
                    UtilProjectJob.putCmpId(cmpIdCache, upload);
                    cmpIdsOfProject.add(upload.getId());

                    itemsToReplace.put(item.getId(), upload.getId());
                    uploadCache.put(upload.getId(), upload);
                    uploadPlaceHolderTitleCache.put(upload.getId(), item.getName());
                    LoggerFactory.getLogger(getClass()).info("replacing {} using new photo {}", item.getId(), upload);
                }
            }

            // Replacement of the components in the model
            switch (getOnlineResourceMode()) {
                // Points each replaced resource at the CMP photo child id; resources without a
                // replacement keep their id.
                case CLOUD_STYLE:
                    for (ProjectResourceAccess.ResourceHolder resource : resourceAccess.getResources()) {
                        Id oldId = resource.getId();
                        if (oldId == null) {
                            continue;
                        }
                        String newId = itemsToReplace.get(oldId);
                        if (newId != null) {
                            resource.setId(Id.createChild(DataSourceCeweMyPhotos.PHOTO_ID, newId));
                        }
                    }
                    break;
                case LOCAL_STYLE:
                    // Turns replaced or cloud resources into local hash-resource ids and collects
                    // the ones that have no usable local file, so they can be downloaded
                    // afterwards.
                    DataSourceHashResources hrs = getHashResources();
                    // try to discover the updated photos and link them as local hash-resources
                    List<Id> resourcesToDownload = new ArrayList<>();
                    Iterator<ProjectResourceAccess.ResourceHolder> it;
                    for (it = resourceAccess.getResources().iterator(); it.hasNext(); ) {
                        ProjectResourceAccess.ResourceHolder resource = it.next();
                        Id oldId = resource.getId();
                        if (oldId == null) {
                            continue;
                        }
                        // with an upload session, the replacement is taken from the uploads of this push
                        if (uploadSession != null) {
                            Id updatedId = getUploadOnlyReplacement(resource, itemsToReplace, uploadCache, uploadPlaceHolderTitleCache, resourcesToDownload);
                            if (updatedId != null) {
                                resource.setId(updatedId);
                            }
                            continue;
                        }

                        CMPPhoto photo = null; // updated or same photo
                        String newId = itemsToReplace.get(oldId);
                        if (newId != null) {
                            Result<CMPPhoto, DSErr> result = session.getDetailedPhoto(newId);
                            if (result.isOk()) {
                                photo = result.get();
                            } else {
                                LoggerFactory.getLogger(getClass()).error("Failed to get photo: " + oldId, result.getErr().asException());
                            }
                        }
                        // resources missing in itemsToReplace may still be cmp photos, so try to get the photo by id from cmp
                        if (photo == null && oldId.getDataSourceId().equals("cwcloud")) {
                            Result<CMPPhoto, DSErr> result = session.getDetailedPhoto(oldId.getLastSegment());
                            if (result.isOk()) {
                                photo = result.get();
                            } else {
                                LoggerFactory.getLogger(getClass()).error("Failed to get photo: " + oldId, result.getErr().asException());
                            }
                        }
                        if (photo != null) {
                            String filename = null;
                            // Without an md5 the details are fetched again and the filename stays
                            // null, so the photo name becomes the placeholder. With an md5 the
                            // original filename is guessed.
                            if (photo.getMD5Hash() == null) {
                                try {
                                    Result<CMPPhoto, DSErr> result = session.getDetailedPhoto(photo.getId());
                                    if (result.isOk()) {
                                        photo = result.get();
                                    } else {
                                        Log.e(getClass(), "Cannot get details: " + photo.getName(), result.getErr().asException());
                                    }
                                } catch (Exception e) {
                                    Log.e(getClass(), "Cannot get details: " + photo.getName(), e);
                                }
                            } else {
                                filename = getCMP().tryGuessOriginalFilename(photo);
                            }

                            String placeHolderName = filename != null ? filename : photo.getName();
                            // The new id is built from md5, size and placeholder name. When
                            // updateHrLink cannot link the old local file to that hash, the
                            // resource is queued for download.
                            Id newLocalId = hrs.createMD5Id(photo.getMD5Hash(), photo.getFilesize().longValue(), placeHolderName);
                            if (!updateHrLink(hrs, oldId, photo.getMD5Hash(), photo.getFilesize().longValue())) {
                                resourcesToDownload.add(newLocalId);
                            }
                            resource.setId(newLocalId);

                            UtilProjectJob.putCmpId(cmpIdCache, photo);
                        }
                        // otherwise the resource keeps its id
                    }


                    LoggerFactory.getLogger(getClass()).info("need to convert additional {} remote files into locale hash-resources", resourcesToDownload.size());
                    // Downloads the queued resources, passing progress and interruption through
                    // the job's progress context.
                    hrs.createProvider(DataSourceHashResources.HRMode.JUST_DOWNLOAD, resourcesToDownload)
                            .downloadResources(new Progress<ByteProgress>() {


                                @Override
                                public void publishProgress(ByteProgress value) {
                                    getProgressContext().publishProgress(value.getProgress());
                                }

                                @Override
                                public boolean isInterrupted() {
                                    return getProgressContext().isInterrupted();
                                }
                            });
                    break;
                default:
                    // Any other online resource mode is not handled and stops the job.
                    throw new Panic();
            }
        } finally {

            // The lock is released here only when it was taken, that is for sessions that are not upload-only.
            if (!isUploadOnlySession()) {
                getCMP().deleteLock(lockedProject).logErr();
            }
        }
    }

    /**
     * Returns the hash-resource id for a resource that was newly uploaded in this push. Returns
     * null when the CMP id has no upload entry (an existing photo was reused), so the caller
     * leaves the resource as it is, and returns the old id when the resource was not replaced at
     * all.
     */
    protected Id getUploadOnlyReplacement(ProjectResourceAccess.ResourceHolder resource, Map<Id, String> itemsToReplace, Map<String, CMPPartialUpload> uploadCache, Map<String, String> uploadPlaceHolderTitleCache, List<Id> resourcesToDownload) throws ProcessingException {
        Id oldId = resource.getId();
        String newId = itemsToReplace.get(oldId);

        if (newId != null) {
            DataSourceHashResources hrs = getHashResources();
            CMPPartialUpload upload = uploadCache.get(newId);
            if (upload == null) {
                return null;
            }
            Id newLocalId = hrs.createMD5Id(upload.getMd5Hash(), upload.getFilesize(), uploadPlaceHolderTitleCache.get(newId));

            if (!updateHrLink(hrs, oldId, upload.getMd5Hash(), upload.getFilesize())) {
                resourcesToDownload.add(newLocalId);
            }

            return newLocalId;
        }

        return oldId;
    }

    /**
     * Links the new md5 to the resource's current local file when the media is unchanged, and
     * returns true so no download is needed. It returns false when there is no non-empty local
     * file, or when the cached md5 or size differ from CMP's. For example, equal md5 and size with
     * a local file present give true.
     */
    protected boolean updateHrLink(DataSourceHashResources hrs, Id oldId, String newMd5Hash, long newSize) {
        boolean changedMedia = false;
        Result<DTO, DSErr> current = DataSourceCache.getDTO(getPool().getCache().asNullable(), getPool(), oldId);
        if (current.isOk()) {
            String currentMd5Hash = current.get().get(DTHashMD5.class, null);
            Long currentSize = current.get().get(DTBlobSize.class, null);
            // A missing cached size or md5 compares as different, which counts as changed media. A
            // missing DTO leaves changedMedia false, so only the local file decides.
            changedMedia = !newMd5Hash.equals(currentMd5Hash) || !Long.valueOf(newSize).equals(currentSize);
            if (changedMedia) {
                LoggerFactory.getLogger(getClass()).warn("CMP trashed an image irrecoverable: {}({} bytes) -> {}({} bytes)", currentMd5Hash, currentSize, newMd5Hash, newSize);
            }
        }
        File currentFile = getLocalFileIfAvailable(oldId);
        if (currentFile != null && !changedMedia) {
            hrs.updateLink(newMd5Hash, currentFile);
            return true;
        }
        return false;
    }

    /**
     * Asks the resource's data source for its mirrored local file. Returns null when the source is
     * missing, the lookup fails, or the file is empty, so zero-length files are never linked.
     */
    @Nullable
    private File getLocalFileIfAvailable(Id resource) {
        DataSource ds = getPool().getDataSource(resource.getDataSourceId()).asNullable();
        if (ds == null) {
            return null;
        }
        Result<File, DSErr> file = ds.execute(DataSource.IsolationLevel.Default, (txn) -> {
            return txn.getAbstraction(DSIdMirroredLocalFileSystem.class)
                    .ifOk((lfs) -> lfs.getLocalFile(resource));
        });
        if (file.isOk() && file.get().length() > 0) {
            return file.get();
        }
        return null;
    }

    /**
     * Sums only bytes that must really be sent. For example, a 2 MB pack, a new 3 MB photo and an
     * existing 5 MB photo give 5 MB.
     */
    private void initTransferProgress(List<DataToTransfer> transferList) {
        mBytesCurrent = 0;
        mBytesToTransfer = 0;

        for (DataToTransfer item : transferList) {
            // because we know that the cmp item already exists, do not advance to progress
            if (item.getCMPExisting().isPresent()) {
                continue;
            }
            mBytesToTransfer += item.getSize();
        }
    }

    /**
     * Publishes the fraction sent so far. When mBytesToTransfer is 0, float division gives NaN or
     * Infinity.
     */
    private void notifyTransferProgress(long bytesRead) {
        mBytesCurrent += bytesRead;
        float p = (float) mBytesCurrent / (float) mBytesToTransfer;
        getProgressContext().publishProgress(p);

    }

    /**
     * Reports every chunk read from the wrapped stream to notifyTransferProgress, so media uploads
     * advance the job progress as they read.
     */
    private class ChattyInputStreamDelegate extends Streams.DelegatedInputStream {
        public ChattyInputStreamDelegate(InputStream delegate) {
            super(delegate);
        }

        private void onRead(int read) {
            // A negative count marks end of stream and adds nothing.
            if (read < 0) {
                return;
            }
            notifyTransferProgress(read);
        }

        @Override
        public int read() throws IOException {
            int read = super.read();
            // A single-byte read counts as 1 byte; -1 passes through as end of stream.
            onRead(read < 0 ? read : 1);
            return read;
        }

        @Override
        public int read(byte[] b) throws IOException {
            int read = super.read(b);
            onRead(read);

            return read;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int read = super.read(b, off, len);
            onRead(read);

            return read;
        }

    }

    /**
     * Reads the project's index entry afresh. Unlike process, a lookup failure is reported without
     * its cause.
     */
    private DTO getCurrent() throws ProcessingException {
        Result<DataSource, DSErr> index = getWorkspace().getIndex();
        if (index.hasErr()) {
            throw new ProcessingException("the index cannot be loaded", index.getErr().asException());
        }

        Result<DTO, DSErr> result = DS.get(index.get(), Id.create(index.get().getId(), getProjectId()));
        if (result.hasErr()) {
            throw new ProcessingException("project not found " + getProjectId());
        }
        return result.get();
    }

    /**
     * Pushes the local master branch to the remote with AUTO_MERGE_OVERWRITE, then updates the
     * remote meta info and the teaser preview under a forced lock. The title and meta info come
     * from the freshly read index entry and the description from the passed one.
     */
    private CMPRemotePackRepository push(List<DataToTransfer> transferList, WIZDataSource wiz, CMPRemotePackRepository remote,
                                         DTO dto) throws ProcessingException, LockException {
        // reload the project's index entry
        DTO current = getCurrent();

        // Only pack bytes are counted here, because push progress refers to the repository
        // transfer.
        long totalSize = 0;
        for (DataToTransfer item : transferList) {
            if (item.getDataType() == DataToTransfer.DataType.PROJECT) {
                totalSize += item.getSize();
            }
        }
        final long totalBytes = totalSize;

        try {
            wiz.getWiz().push("master", remote, false, MergeStrategy.AUTO_MERGE_OVERWRITE, new Progress<Float>() {
                private float lastProgress;

                @Override
                public void publishProgress(Float value) {
                    // Turns each progress increase into bytes. For example, with 10,000 pack
                    // bytes, going from 0.2 to 0.5 reports round(0.3 × 10,000) = 3,000 bytes.
                    double f = value - lastProgress;
                    notifyTransferProgress(Math.round(f * totalBytes));
                    lastProgress = value;
                }

                @Override
                public boolean isInterrupted() {
                    return getProgressContext().isInterrupted();
                }
            });
        } catch (PushException e) {
            throw new ProcessingException(e);
        }

        // Reads the teaser image from the project's extra images; when it is missing or unreadable
        // the preview update is skipped.
        final byte[] teaser;
        {
            byte[] t = null;
            Result<byte[], DSErr> bread = DS.readBytes(wiz, Path.create(CWProject.EXTRA_IMAGE_FOLDER_ID, CWProject.EXTRA_IMAGE_TEASER_ID));
            if (bread.isOk()) {
                t = bread.get();
            }
            teaser = t;
        }


        // finally update the remote meta info and the preview
        CMPProject rem = remote.getProject();
        // A failed lock throws before the try, so deleteLock only runs for a lock that was taken.
        Result<CMPProject, DSErr> log = getCMP().forceLock(rem);
        if (log.hasErr()) {
            throw new ProcessingException("cannot lock project " + rem.getId(), log.getErr().asException());
        }
        try {
            rem = log.get();
            CFWAClientMetaInfo clientMetaInfo = CFWAClientMetaInfo.fromDTO(current);
            Result<CMPProject, DSErr> updateMetaInfoResult = getCMP().updateMetaInfo(rem,
                    clientMetaInfo.getTitle(),
                    getProductDescription(dto),
                    clientMetaInfo.toJson().toString(),
                    opsOrderData);
            if (updateMetaInfoResult.hasErr()) {
                throw new ProcessingException("failed to update metainfo", updateMetaInfoResult.getErr().asException());
            }

            if (teaser != null) {

                // A failed preview upload is only logged and does not fail the push.
                getCMP().updatePreview(rem, new ByteArrayInputStream(teaser), teaser.length).logErr();
            }
        } finally {
            getCMP().deleteLock(rem).logErr();
        }


        return remote;
    }

    /**
     * Upload callback for PPMConverter. It finds the project by androidCMPProjectId, forces a
     * lock, uploads the file under its own name and adds the result to the md5 → CMP id cache. The
     * lock is released in finally once taken, and any failure returns null.
     */
    @Nullable
    private CMPPartialUpload uploadFile(Map<String, String> cmpIdCache, File file) {
        CMPProject remote = null;
        try {
            Result<CMPProject, DSErr> result = getCMP().getProject(androidCMPProjectId).logErr();
            if (result.hasErr()) {
                return null;
            }
            result = getCMP().forceLock(result.get()).logErr();
            if (result.hasErr()) {
                return null;
            }
            remote = result.get();
            try (FileInputStream is = new FileInputStream(file)) {
                Result<CMPPartialUpload, DSErr> uploadResult = getCMP().uploadMedia(remote, file.getName(),
                        is, file.length(), opsOrderData).logErr();
                if (uploadResult.hasErr()) {
                    return null;
                }
                CMPPartialUpload upload = uploadResult.get();
                UtilProjectJob.putCmpId(cmpIdCache, upload);
                return upload;
            }
        } catch (Exception ex) {
            Log.e(getClass(), ex);
        } finally {
            if (remote != null) {
                try {
                    getCMP().deleteLock(remote).logErr();
                } catch (ProcessingException e) {
                    Log.e(getClass(), e);
                }
            }
        }

        return null;
    }

    /**
     * Turns a text area into Qt rich-text HTML plus alignment flags for the MCF export. Font
     * family, weight, style, size and color come from the first typeface and the first text color.
     * Without typefaces it falls back to Arial 400 at size 16 in opaque black.
     */
    private AreaHtmlExportData areaHtmlCallbackFn(AreaHtml areaHtml) {
        AreaHtmlExportData exportData = null;
        //convert area to html for each old cewe ppm area
        HtmlTextEditorPPM textEditorPPM = HtmlTextEditorPPM.editHTML(areaHtml);
        List<ITypeface> fonttypes = textEditorPPM.getFonttypes(AndroidGraphics.getInstance().getFontManager());

        String fontFamily;
        int fontWeight;
        String fontStyle;
        float fontSize;
        String fontColor;

        if (fonttypes.isEmpty()) {
            fontFamily = "Arial";
            fontWeight = 400;
            fontStyle = "";
            fontSize = 16;
            fontColor = "#ff000000";
        } else {
            fontFamily = fonttypes.get(0).getFamilyName();
            fontWeight = fonttypes.get(0).getFontStyle().getWeight().getValue();
            fontStyle = fonttypes.get(0).getFontStyle().isItalic() ? "italic" : "normal";
            fontSize = textEditorPPM.getTextSize(Unit.POINT);
            int color = textEditorPPM.getFirstColor();
            // Builds #AARRGGBB with alpha fixed at ff; for example, red 255, green 128, blue 0
            // gives #ffff8000.
            fontColor = "#"+"ff"+String.format("%02x", Color.red(color))+ String.format("%02x", Color.green(color))+String.format("%02x", Color.blue(color));
        }
        // Stays "right" when there are no alignments; with several, the last one sets the
        // paragraph alignment.
        String align = "right";
        List<Alignment> alignment = textEditorPPM.getAlignments();
        List<String> alignmentFinal = new ArrayList<>();
        for (Alignment i : alignment) {
            switch (i.getMode()) {
                case JUSTIFY:
                    alignmentFinal.add("ALIGNJUSTIFY");
                    align = "justify";
                    break;
                case CENTER:
                    alignmentFinal.add("ALIGNHCENTER");
                    alignmentFinal.add("ALIGNVCENTER");
                    align = "center";
                    break;
                case LEFT:
                    alignmentFinal.add("ALIGNLEADING");
                    align = "left";
                    break;
                case RIGHT:
                    alignmentFinal.add("ALIGNRIGHT");
                    align = "right";
                    break;
                case TOP_LEFT:
                    alignmentFinal.add("ALIGNLEADING");
                    align = "left";
                    break;
                case TOP_RIGHT:
                    alignmentFinal.add("ALIGNRIGHT");
                    align = "right";
                    break;
                default:
                    break;
            }
        }

        System.out.println(alignmentFinal.size());

        StringBuilder flags = new StringBuilder();
        Map<String, Boolean> alreadyIn = new HashMap<>();

        // Removes duplicate flags in first-seen order. For example, CENTER then LEFT gives
        // ",ALIGNHCENTER,ALIGNVCENTER,ALIGNLEADING" before the leading comma is cut.
        for (String a : alignmentFinal) {
            if (!alreadyIn.containsKey(a)) {
                alreadyIn.put(a, true);
                flags.append(",").append(a);
            }
        }
        // Drops the leading comma; on an empty builder it changes nothing, which leaves an empty
        // flags string.
        flags.replace(0, 1, "");


        // The font size is floored to whole points, so 11.7 becomes 11. The trimmed text has every
        // two-character sequence "/n" removed before it goes into the paragraph.
        CharSequence htmlTemplate = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\" \"http://www.w3.org/TR/REC-html40/strict.dtd\"><html> " +
                "<head> " +
                "<meta name=\"qrichtext\" content=\"1\" charset=\"UTF-8\"/> " +
                "<style type=\"text/css\"> " +
                "p,li { white-space: pre-wrap; }" +
                " </style>" +
                "</head>" +
                "<body style=\" font-family:'" + fontFamily + "'; font-size:" + (int) Math.floor(fontSize) + "pt; font-weight:" + fontWeight + ";font-style: " + fontStyle + ";\">" +
                "<table style=\"-qt-table-type: root; margin-top: 5px; margin-bottom: 5px; margin-left: 5px; margin-right: 5px;\">" +
                "<tr><td style=\"border: none;\"><p align=\"" + align + "\" style=\"margin-left: 0px;" +
                "margin-right: 0px;" +
                "margin-bottom: 0px;" +
                "text-indent: 0px;" +
                "margin-top: 0px;" +
                "-qt-block-indent: 0; color:" + fontColor + ";\">"
                + textEditorPPM.getText().trim().replace("/n", "") +
                "</p></td></tr></table></body></html>";

        exportData = new AreaHtmlExportData("" + htmlTemplate, flags.toString(), fontFamily, String.valueOf((int) Math.floor(fontSize)), fontColor);


        return exportData;
    }

    /**
     * Resolves an md5 to a CMP photo id, first from the cache and then by a CMP search on md5Hash,
     * taking the first hit. Returns null when nothing is found or the search fails. Search results
     * are not added to the cache.
     */
    private static String getCmpId(Map<String, String> cmpIdCache, ISession session, String md5) {
        String id = cmpIdCache.get(md5);
        if (id != null) {
            return id;
        }
        Result<List<CMPPhoto>, DSErr> result = session.search("md5Hash", md5);
        if (result.isOk()) {
            if (result.get().size() > 0) {
                return result.get().get(0).getId();
            }
        }
        return null;
    }

    /**
     * True only when a session exists and is marked upload-only; after getCMP drops an unusable
     * session this returns false.
     */
    private boolean isUploadOnlySession() {
        return uploadSession != null && uploadSession.getSession().isUploadOnly();
    }

    /**
     * Accepts a session whose validity ends no earlier than one hour before now. One that expired
     * 30 minutes ago still passes; one that expired two hours ago does not.
     */
    protected boolean haveUseableUploadSession() {
        if (uploadSession == null) {
            return false;
        }
        long minValidity = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1);
        return uploadSession.getSession().getValidUntil() >= minValidity;
    }

    /**
     * Resolves the session once per job. A usable upload session is wrapped in an
     * UploadOnlySession over a copy of the CMP API. An unusable one is dropped, so the job falls
     * back to the parent's session and toJson no longer writes it.
     */
    @Override
    ISession getCMP() throws ProcessingException {
        if (mSession != null) {
            return mSession;
        }

        if (uploadSession != null) {
            if (!haveUseableUploadSession()) {
                uploadSession = null;
            } else {
                try {
                    API api = SourceCWCloud.getCMPApi(UIController.getInstance(null).getApplication()).get();
                    API api1 = new API(api);
                    api1.setSession(uploadSession);
                    return mSession = new UploadOnlySession(api1);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before wrapping, so callers further up can still
                    // see the interruption.
                    Thread.currentThread().interrupt();
                    throw new ProcessingException(e);
                } catch (Throwable e) {
                    throw new ProcessingException(e);
                }
            }
        }

        return mSession = parent.getCMP();
    }

    /**
     * Brings the required sources online. "cwcloud" is put first only when no usable upload
     * session exists, otherwise it is left out. For example, [hr, cwcloud, local] without a usable
     * session gives [cwcloud, hr, local], and with one gives [hr, local].
     */
    @NotInMain
    void bringRequiredSourcesOnline() {
        if (requiredSources != null) {
            List<String> sources = new ArrayList<>(requiredSources);
            sources.remove("cwcloud");
            if (!haveUseableUploadSession()) {
                sources.add(0, "cwcloud");
            }
            Common.bringSourcesOnline(UIController.getInstance(null).getActivity(), sources);
        }
    }
}
