/*
 * Checks a project document before ordering and reports each problem category as a
 * CWProjectScrubResult wrapping a CWPrjCheckResult that carries a count, an exception, a group and
 * an area. Image, video and matrix checks read one byte of each resource through isReadable, run
 * one task per area on a fixed pool of NUM_CHECK_THREADS threads, and collect outcomes in atomic
 * counters and lock-guarded holders that keep the entry of the lowest-numbered task. Throttled or
 * unavailable sources are retried after pauses that SleepHandler serializes per data source. Page,
 * address and visibility checks walk the groups sequentially. Besides flagging failing areas and
 * storing their exceptions on the document, removeAllAreasNotVisible deletes areas and
 * checkAndRepairAddress fills in missing address fields.
 */
package de.brilaro.cewe.cart;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.MemoryManager;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.Matrix;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.project.CWPrjCheckResult;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectScrubResult;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.lang.OutOfMemoryRuntimeException;
import de.brilaro.core.lang.Predicate;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefObject;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.UtilMath;
import de.brilaro.core.text.UtilText;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Callable;
import std.Err;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.implementations.DataSourceCache;

/**
 * Holds only static helpers and the two nested classes; no instance state is used. The fields
 * below are mutable statics, so a change made at runtime affects every later check.
 */
@Deprecated
public class UtilCheck {
    /**
     * Size of the fixed thread pool created by checkImages and checkImageMatrices. It is 16 by
     * default and lower on older Android API levels, as chosen in the static block.
     */
    public static int NUM_CHECK_THREADS;
    /**
     * Number of extra read attempts a checkImages task may make after a ServiceUnavailable error,
     * so a resource is read at most four times with the value 3.
     */
    public static int SERVICE_UNAVAILABLE_MAX_RETRIES;
    /**
     * Pause in milliseconds used by handleThrottling when an error gives no retry time, or when
     * the error is a plain ServiceUnavailable.
     */
    public static int SERVICE_UNAVAILABLE_SLEEP__DEFAULT;

    static {
        NUM_CHECK_THREADS = 16;
        SERVICE_UNAVAILABLE_MAX_RETRIES = 3;
        SERVICE_UNAVAILABLE_SLEEP__DEFAULT = 3000;

        // The Android build class is looked up by reflection, so this code also loads on a plain
        // JVM. There the lookup throws, the catch below swallows it, and NUM_CHECK_THREADS keeps
        // its default of 16.
        try {
            Class buildVersion = Class.forName("android.os.Build$VERSION");
            // Set before the SDK level is read, so that if reading SDK_INT fails on Android the
            // pool stays at the lowest value, 4. Level 21 or higher raises it to 8 and level 23 or
            // higher to 16; for example, level 22 gives 8.
            NUM_CHECK_THREADS = 4;
            Field sdkInt = buildVersion.getDeclaredField("SDK_INT");
            // SDK_INT is a static field, so the object passed to get is ignored and any argument
            // works.
            int apiLevel = (int) sdkInt.get(buildVersion);

            // Lollipop
            if (apiLevel >= 21) {
                NUM_CHECK_THREADS = 8;
            }

            // Marshmallow
            if (apiLevel >= 23) {
                NUM_CHECK_THREADS = 16;
            }
        } catch (Exception e) {
            // not running on Android
        }
    }

    /**
     * Checks whether the resource of the given id can be read, by reading its first byte.
     */
    public static Result<None, DSErr> isReadable(DataSourcePool pool, Id id) {

        // Prefers the cache configured on the pool and falls back to the global VFS cache. The
        // cache entry for the id is refreshed first, and the read only runs when that refresh
        // succeeds; a refresh error is returned as is.
        DataSource cache;
        if (pool.getCache().isPresent()) {
            cache = pool.getCache().get();
        } else {
            cache = VFS.getCache();
        }
        Result<None, DSErr> res =
                DataSourceCache.updateId(cache, pool, id).ifOk(feedback -> DS.read(pool, id, inputStream -> {
                    // A one-byte buffer is enough to prove the resource has content without
                    // downloading it.
                    byte[] bytes = new byte[1];
                    // read may return 0 without having reached the end, so the loop keeps trying
                    // until it gets at least one byte or the end of the stream.
                    while (true) {
                        int num = inputStream.read(bytes);
                        // A stream that ends before delivering any byte is reported as
                        // ResourceNotFound, so a zero-length resource counts as missing.
                        if (num < 0) {
                            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
                        }
                        if (num != 0) {
                            return Result.none();
                        }
                    }
                }));
        // Both outcomes are logged here, so callers only need to act on the returned Result.
        if (res.hasErr()) {
            Log.e(UtilCheck.class, "Check for " + id.toString(), res.getErr().asException());
        } else {
            Log.d(UtilCheck.class, "Check succeeded for " + id.toString());
        }

        return res;
    }

    /**
     * Tests resolving resource for given ID.
     */
    @Deprecated
    @Nullable
    public static Throwable vdoIsReadable(DataSourcePool pool, Id id) {
        // Adapts isReadable to an exception style: null means the first byte could be read,
        // otherwise the DSErr is returned as its exception.
        Result<None, DSErr> res = isReadable(pool, id);
        if (res.hasErr()) {
            return res.getErr().asException();
        }
        return null;
    }

    /**
     * Iterates over all areas in a document and removes the non visible areas.
     *
     * @return true, if at least one area has been removed
     */
    public static boolean removeAllAreasNotVisible(ProjectDocument doc) {
        // Runs the full check without progress reporting.
        return removeAllAreasNotVisible(doc, null);
    }

    /**
     * Looks over the whole project and removes areas (and their entangled areas) which do not collide
     * with the cut plane of their group.
     *
     * @return true, if at least one area has been removed
     */
    public static boolean removeAllAreasNotVisible(ProjectDocument doc, final ProgressCallback<Float> progressCallback) {
        // The matrix and both eight-float arrays are scratch buffers reused for every area, so
        // this method must not be called concurrently with the same buffers. Each array holds four
        // corner points as x,y pairs.
        boolean retval = false;
        Matrix m = new Matrix();
        float[] workingSourceRect = new float[8];
        float[] workingDestinationRect = new float[8];

        // Progress is measured against the area count of the whole document, taken before any
        // removal. With 40 areas, the tenth handled area reports 0.25.
        float all_area_count =  doc.getAreaCount();
        float handled_areas = 0;

        for (Group group : doc.getGroups()) {
            GroupId gid = group.getId();
            // The group is looked up again by id, so the areas and planes come from the document's
            // own instance of the group.
            Group g = doc.getGroup(gid);
            List<Area> areas = g.getSortedAreas();
            // Only planes whose type is both FULL and CUT count. The first one found supplies the
            // visible rectangle through its inset.
            List<Plane> full_cut = g.filterPlanes(new Predicate<PlaneType>() {
                @Override
                public boolean apply(PlaneType planeType) {
                    return planeType.is(PlaneCategory.FULL) && planeType.is(PlaneCategory.CUT);
                }
            });
            // A group without such a plane falls back to the document's SinglePageCut bounds for
            // that group.
            RectF plane_inset = full_cut.size() < 1
                    ? doc.getPlaneBounds(gid, PlaneType.SinglePageCut)
                    : full_cut.get(0).getInset().asRectF();
            // The visible rectangle is turned into its four corner points once per group and
            // compared with every area of that group.
            UtilArea.getPlanePoints(plane_inset, workingDestinationRect);

            for (Area a : areas) {
                // The area's corners are computed into workingSourceRect using the shared matrix,
                // so areas that are rotated or transformed are compared by their actual corners
                // rather than by their bounds.
                if (!UtilMath.areRectsColliding(UtilArea.getAreaConverted(a, workingSourceRect, m), workingDestinationRect)) {
                    // Entangled areas are removed together with the invisible area, so no half of
                    // a linked pair remains in the document.
                    for (Area entanglement : UtilArea.getAllEntangledAreas(a)) {
                        doc.removeArea(entanglement.getId());
                    }

                    doc.removeArea(a.getId());

                    retval = true; // we have removed something

                }
                // Progress is only counted when a callback is given; a document without areas
                // never calls it.
                if (progressCallback != null) {
                    handled_areas += 1;
                    progressCallback.notifyProgress(handled_areas / all_area_count);
                }
            }
        }

        return retval;
    }

    /**
     * Resolves the video behind a QR code area through its single AREA_SET_META marker: the first
     * PropertiesVideo in the document whose area set meta equals that marker is returned. Zero
     * markers, several markers, or no matching video all throw IllegalArgumentException, which the
     * callers do not catch.
     */
    protected static PropertiesVideo getAreaVideoFromQRCode(AreaImage areaImage) {
        ProjectDocument model = areaImage.getArea().getParentDocument();
        if (areaImage.getArea().getMarkers().get(Markers.Namespace.AREA_SET_META).getSize() == 0) {
            throw new IllegalArgumentException("the given qrcode '"
                    + areaImage.getArea().getId() + "' must belong to exact one loose area set, but does not have any at all.");
        } else if (areaImage.getArea().getMarkers().get(Markers.Namespace.AREA_SET_META).getSize() > 1) {
            // Lists every marker in the message with a trailing comma each; for markers "a" and
            // "b" it reads "a,b,".
            String belongs = "";
            for (String s : areaImage.getArea().getMarkers().get(Markers.Namespace.AREA_SET_META)) {
                belongs += s + ",";
            }
            throw new IllegalArgumentException("the given qrcode '"
                    + areaImage.getArea().getId()
                    + "' must belong to exact one loose area set, but has: " + belongs);
        } else {
            // Exactly one marker exists here, so the first element of the iterator is that marker.
            String areaSetMeta = areaImage.getArea().getMarkers().get(Markers.Namespace.AREA_SET_META).iterator().next();
            for (PropertiesVideo video : model.getProperties(PropertiesVideo.class)) {
                if (video.getAreaSetMeta().equals(areaSetMeta)) {
                    return video;
                }
            }
            throw new IllegalArgumentException("the given qrcode refers to the AREA_SET_META " + areaSetMeta
                    + " which is not connected to any PropertiesVideo");
        }
    }

    /**
     * True only when the AREA_SUBTYPE markers of the area include QR_CODE_FOR_VIDEO_STORAGE.
     */
    protected static boolean isQRCodeForVideo(AreaImage areaImage) {
        return areaImage.getArea().getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class)
                .has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE);
    }

    /**
     * Checks the availability of all videos referenced by video QR code areas in given project model
     *
     */
    public static List<CWProjectScrubResult<CWPrjCheckResult>> checkVideos(DataSourcePool pool, ProjectDocument prjDoc) {
        // Works sequentially on the calling thread. The synchronized map is not strictly needed
        // here but matches the type handed to setIdsWithErrors.
        List<CWProjectScrubResult<CWPrjCheckResult>> results = new ArrayList<>();
        final Map<Id, DSErr> imgAccessDeniedIds = Collections.synchronizedMap(new HashMap<Id, DSErr>());

        // make sure that we always reference the error with the high level
        Err.ErrException exDenied = null;
        GroupId grpIdImageNotFound = null;
        Err.ErrException exNotFound = null;
        GroupId grpIdAccessDenied = null;

        // when there is an error, memorize the first and the area with the high level (and the group)
        Area imgAccessDenied = null;
        Area imgNotFound = null;

        // set when there are errors
        int countAccessDenied = 0;
        int countNotFound = 0;
        for (Group group : prjDoc.getGroups()) {
            GroupId grpId = group.getId();
            Group g = prjDoc.getGroup(grpId);

            for (final Area area : g.getSortedAreas()) {
                // Only image areas can carry a video QR code.
                if (!area.hasAbstraction(AreaImage.class)) {
                    // we do not care here, we deal with a text area
                    continue;
                }

                final AreaImage img = area.getAbstraction(AreaImage.class);
                if (!isQRCodeForVideo(img)) {
                    continue;
                }

                // Empty QR code areas and videos without a URI are skipped without being reported.
                if (img.isEmpty()) {
                    continue;
                }

                // Throws IllegalArgumentException when the QR code is not linked to exactly one
                // area set with a matching PropertiesVideo; the whole check then aborts.
                PropertiesVideo videoProps = getAreaVideoFromQRCode(img);

                if (videoProps.getVideoURI() == null) {
                    continue;
                }

                Id id = videoProps.getVideoURI();

                Log.d(UtilCheck.class, "Checking video " + id.toString());
                Result<None, DSErr> opRes = isReadable(pool, id);
                if (opRes.hasErr()) {
                    Log.e(UtilCheck.class, "Check failed for video " + id.toString(), opRes.getErr().asException());
                    Err.ErrException ex = opRes.getErr().asException();

                    // Permission and authentication errors count as access denied; every other
                    // error type counts as not found.
                    switch (opRes.getErr().getType()) {
                        case PermissionDenied:
                        case AuthenticationDenied:
                            countAccessDenied++;
                            // The area is flagged so the problem can be shown on it. Because the
                            // flag is set on the area itself, a later check that succeeds does not
                            // clear it here.
                            area.getMarkerHelper().setAreaFlag(Markers.AreaFlag.ACCESS_DENIED, true);
                            imgAccessDeniedIds.put(id, opRes.getErr());
                            if (grpIdAccessDenied == null) {
                                // Every access-denied video is stored in the id map. Only the
                                // first is kept together with its area and exception.
                                exDenied = ex;
                                imgAccessDenied = area;
                                grpIdAccessDenied = grpId;
                            }
                            break;
                        default:
                            // Every other error counts as not found, and only the first one found,
                            // in group and area order, is kept with its area and group.
                            countNotFound++;
                            area.getMarkerHelper().setAreaFlag(Markers.AreaFlag.ENTRY_NOT_FOUND, true);
                            if (grpIdImageNotFound == null) {
                                exNotFound = ex;
                                imgNotFound = area;
                                grpIdImageNotFound = grpId;
                            }
                    }

                    // Both categories move the area into the missing-resource state and store the
                    // exception on the document under the area's id.
                    area.getMarkerHelper().changeStateTo(Markers.AreaState.ERR_RES_MISSING);
                    prjDoc.putException(area.getId(), ex);
                } else {
                    Log.d(UtilCheck.class, "Video succeeded" + id.toString());
                }
            }
        }

        // write out all errors (in the exact ordering)
        if (countAccessDenied > 0) {
            CWPrjCheckResult result = new CWPrjCheckResult(CWPrjCheckResult.ProjectCheckResultType.CRITICAL_FILE_ACCESS_DENIED,
                    countAccessDenied, exDenied, grpIdAccessDenied, imgAccessDenied.getId());
            // Hands over every video id that was denied together with its error, not just the
            // first one.
            result.setIdsWithErrors(imgAccessDeniedIds);
            results.add(new CWProjectScrubResult<>(result));
        }

        if (countNotFound > 0) {
            results.add(new CWProjectScrubResult<>(new CWPrjCheckResult(CWPrjCheckResult.ProjectCheckResultType.CRITICAL_FILE_NOT_FOUND,
                    countNotFound, exNotFound, grpIdImageNotFound, imgNotFound.getId())));
        }

        return results;
    }

    /**
     * Checks the availability of all user images in given project model
     *
     */
    public static List<CWProjectScrubResult<CWPrjCheckResult>> checkImages(DataSourcePool pool, ProjectDocument prjDoc, ConstructionManualsProvider constProvider) {
        // Runs the image check without progress reporting.
        return checkImages( pool, prjDoc, constProvider, null);
    }



    /**
     * Decides whether a read error allows another attempt. The first matcher handles a DSDownErr:
     * for the Throttle type it sleeps for the server's retry time converted to milliseconds, or
     * for SERVICE_UNAVAILABLE_SLEEP__DEFAULT when that time is negative, and any DSDownErr returns
     * true. The second matcher sleeps the default time for a ServiceUnavailable DSErr and returns
     * true. Unmatched errors return false. For example, a retry time of 2 in seconds sleeps 2000
     * ms.
     */
    protected static boolean handleThrottling(final SleepHandler handler, final Id id, DSErr err) {
       return Lang.matchTrace(err, Lang.unmatched(it->false), Lang.is(DSErr.DSDownErr.class,e2->{
           if (e2.getType()== DSErr.DSDownErrType.Throttle){

               long retryIn = e2.getRetryIn();
               int sleepFor=SERVICE_UNAVAILABLE_SLEEP__DEFAULT;
               if( retryIn >= 0){
                   sleepFor = (int)e2.getRetryTimeUnit().toMillis(retryIn);
               }
               // The sleep is keyed by the data source id, so requests to one throttled source
               // queue up behind each other while other sources are not slowed.
               handler.sleepForSource(id.getDataSourceId(), sleepFor);

           }
           return true;
       }),
       Lang.is(DSErr.class, DSErr.DSErrType.ServiceUnavailable,e->{
          handler.sleepForSource(id.getDataSourceId(), SERVICE_UNAVAILABLE_SLEEP__DEFAULT);
          return true;
       }));



    }


    /**
     * Checks every user image, the stamp area and every video QR code. Each one gets a task that
     * reads the resource, then for images checks DPI, decodability and the estimated decode
     * memory. Results are collected in the shared holders below, and the per-category result
     * entries are built after all tasks have finished.
     */
    public static List<CWProjectScrubResult<CWPrjCheckResult>> checkImages(DataSourcePool pool, final ProjectDocument prjDoc, final ConstructionManualsProvider constProvider, final ProgressCallback<Float> progressCallback) {
        List<CWProjectScrubResult<CWPrjCheckResult>> results = new ArrayList<>();

        // Each category has a group, area and, where needed, exception holder. The holder is
        // written under its own monitor, together with the matching int counter that records which
        // task supplied it.
        final RefObject<GroupId> grpIdImageNotFound = new RefObject<>();
        final RefObject<GroupId> grpIdAccessDenied = new RefObject<>();
        final RefObject<GroupId> grpIdImageMinDPI = new RefObject<>();
        final RefObject<GroupId> grpIdInaccessible = new RefObject<>();
        final RefObject<GroupId> grpIdTooLarge = new RefObject<>();
        final RefObject<Area> imgAccessDenied = new RefObject<>();
        final Map<Id, DSErr> imgAccessDeniedIds = Collections.synchronizedMap(new HashMap<Id, DSErr>());
        final RefObject<Area> imgNotFound = new RefObject<>();
        final RefObject<Area> imgInaccessible = new RefObject<>();
        final RefObject<Area> imgMinDPI = new RefObject<>();
        final RefObject<Area> imgTooLarge = new RefObject<>();
        final RefObject<Err.ErrException> exDenied = new RefObject<>();
        final RefObject<Err.ErrException> exNotFound = new RefObject<>();
        final RefObject<Err.ErrException> exInaccessible = new RefObject<>();
        final RefObject<Throwable> exTooLarge = new RefObject<>();

        // Count of areas with each problem; they are incremented by the worker threads without
        // locking.
        final AtomicInteger countNotFound = new AtomicInteger(0);
        final AtomicInteger countLowRes = new AtomicInteger(0);
        final AtomicInteger countAccessDenied = new AtomicInteger(0);
        final AtomicInteger countInaccessible = new AtomicInteger(0);
        final AtomicInteger countTooLarge = new AtomicInteger(0);

        // Task number of the entry currently held for each category. A task replaces the entry
        // only when the held number is larger than its own, so after all tasks finish each
        // category reports the earliest scheduled area no matter which thread finished first.
        final AtomicInteger intCountNotFound = new AtomicInteger(0);
        final AtomicInteger intCountLowRes = new AtomicInteger(0);
        final AtomicInteger intCountAccessDenied = new AtomicInteger(0);
        final AtomicInteger intCountInaccessible = new AtomicInteger(0);
        final AtomicInteger intCountTooLarge = new AtomicInteger(0);
        // Serializes the memory estimate between worker threads.
        final Object memoryTestLock = new Object();

        // Filled in only after all tasks are scheduled; until then tasks skip progress reporting.
        final RefObject<ProgressCallback<Float>> refProgressCallback = new RefObject<>();
        // Shared by all tasks so pauses for one data source are serialized across threads; it is
        // destroyed after all tasks have finished.
        final SleepHandler throttleSleepHandler = new SleepHandler();



        List<Task> tasks = new ArrayList<>(512);
        // A new pool is created for each call and shut down in the finally block below, so threads
        // do not outlive the check.
        ExecutorService checkPool = Executors.newFixedThreadPool(NUM_CHECK_THREADS);
        Executor computingCheckExecutor = Exec.from(checkPool);
        final AtomicInteger taskCounter = new AtomicInteger(0);
        final AtomicInteger progresscounter = new AtomicInteger(0);
        for (Group group : prjDoc.getGroups()) {
            GroupId grpId = group.getId();
            Group g = prjDoc.getGroup(grpId);

            for (final Area area : g.getSortedAreas()) {


                // first check if this is a user image
                boolean isVideo = !(!area.hasAbstraction(AreaImage.class) || !isQRCodeForVideo(area.getAbstraction(AreaImage.class)));
                // An area is checked when it is in the USER subgroup, is a video QR code, or is
                // the stamp user area; everything else is skipped.
                if (!prjDoc.getSubGroupOfArea(area.getId()).getId().equals(SubGroupId.USER()) &&
                        !isVideo && !area.getId().equals(UID.STAMP_USERAREA)) {
                    // right, good bye
                    continue;
                }

                if (!area.hasAbstraction(AreaImage.class)) {
                    // we do not care here, we deal with a text area
                    continue;
                }


                final AreaImage img = area.getAbstraction(AreaImage.class);

                if (img.isEmpty()) {
                    continue;
                }

                // Task numbers start at 1 and follow the group and area order. They are the
                // tie-breaker for the first-entry holders.
                final int myTaskCounter = taskCounter.incrementAndGet();
                /**
                 * capture and execute concurrently
                 */
                final GroupId grpId_ = grpId;
                final boolean isVideoArea = isVideo;
                tasks.add(Task.create(computingCheckExecutor, new Callable<Result<None, ? extends Err<?>>>() {
                    // Counts retries for this one task. call() recurses into itself for each
                    // retry, so the field persists across attempts.
                    int retryCounter = 0;

                    @Override
                    public Result<None, ? extends Err<?>> call() {
                        Result<None, DSErr> opRes = null;
                        Id id;

                        // A video area checks the URI of its linked video, and an image area
                        // checks its image id.
                        if (isVideoArea) {
                            final PropertiesVideo videoProps = getAreaVideoFromQRCode(img);
                            id = videoProps.getVideoURI();
                        } else {
                            id = img.getImage();
                        }

                        // A video QR code whose PropertiesVideo has no URI is skipped. An image
                        // area without an image id ends the task with this exception.
                        // getAreaVideoFromQRCode may also throw for a QR code that does not have
                        // exactly one matching area set.
                        if (id == null) {
                            if (isVideoArea) {
                                progresscounter.incrementAndGet();
                                return Result.none();
                            }
                            throw new RuntimeException("resolver returned null");
                        }

                        // Every attempt is logged, including retries, with the current retry
                        // count.
                        Log.e(UtilCheck.class, "Checking " + id.toString() + " " + "retryCounter=" + retryCounter);
                        opRes = UtilCheck.isReadable(pool, id);
                        if (opRes.hasErr()) {
                            Err.ErrException ex = opRes.getErr().asException();

                            // Permission and authentication errors count as access denied.
                            // ServiceUnavailable may retry, otherwise it falls through to the
                            // default branch and counts as not found, like every other error.
                            switch (opRes.getErr().getType()) {
                                case PermissionDenied:
                                case AuthenticationDenied:
                                    Log.e(UtilCheck.class, "Check failed for " + id.toString(), opRes.getErr().asException());
                                    countAccessDenied.incrementAndGet();
                                    imgAccessDeniedIds.put(id, opRes.getErr());
                                    area.getMarkerHelper().changeStateTo(Markers.AreaState.ERR_RES_MISSING);
                                    area.getMarkerHelper().setAreaFlag(Markers.AreaFlag.ACCESS_DENIED, true);
                                    synchronized (grpIdAccessDenied) {
                                        // Replace the held entry only if none is held yet or the
                                        // held one comes from a later task. For example, if task 7
                                        // is stored and task 3 fails, task 3 replaces it; if task
                                        // 9 fails, nothing changes.
                                        if (grpIdAccessDenied.get() == null || intCountAccessDenied.get() > myTaskCounter) {
                                            grpIdAccessDenied.set(grpId_);
                                            imgAccessDenied.set(area);
                                            exDenied.set(ex);
                                            intCountAccessDenied.set(myTaskCounter);
                                        }
                                    }
                                    break;

                                case ServiceUnavailable:

                                    // retry only if the data source is responsive but this specific resource is not available or throttled
                                    if(retryCounter<SERVICE_UNAVAILABLE_MAX_RETRIES
                                            && pool.getDataSource(id.getDataSourceId())
                                            .get()
                                            .execute(DataSource.IsolationLevel.None,
                                                    transaction -> {
                                                        Result<DSRemote, DSErr> remoteAbs = transaction.getAbstraction(DSRemote.class);
                                                        return Result.ok(remoteAbs.isOk());
                                            }).assertOk().get() &&
                                            handleThrottling(throttleSleepHandler,id,opRes.getErr())) {
                                        Log.e(UtilCheck.class, "Retrying " + id.toString() + " " + "retryCounter=" + retryCounter + " lastErr=", opRes.getErr().asException());
                                        retryCounter++;
                                        // Retries by recursion on the same callable, so
                                        // retryCounter keeps growing. The result of the retry
                                        // becomes the result of this attempt, and this attempt
                                        // does no further counting.
                                        return call();
                                    }
                                // Reached directly for other error types and by fall-through from
                                // ServiceUnavailable when no retry is made.
                                default:
                                    Log.e(UtilCheck.class, "Check failed for " + id.toString() + " " + "retryCounter=" + retryCounter + " lastErr=", opRes.getErr().asException());
                                    countNotFound.incrementAndGet();
                                    area.getMarkerHelper().changeStateTo(Markers.AreaState.ERR_RES_MISSING);
                                    area.getMarkerHelper().setAreaFlag(Markers.AreaFlag.ENTRY_NOT_FOUND, true);

                                    synchronized (grpIdImageNotFound) {
                                        if (grpIdImageNotFound.get() == null || intCountNotFound.get() > myTaskCounter) {
                                            grpIdImageNotFound.set(grpId_);
                                            imgNotFound.set(area);
                                            exNotFound.set(ex);
                                            intCountNotFound.set(myTaskCounter);
                                        }
                                    }
                            }

                            // Every failed read, whatever its category, stores the exception on
                            // the document and also counts as inaccessible. An area denied access
                            // is therefore counted both as access denied and as inaccessible.
                            prjDoc.putException(area.getId(), ex);

                            countInaccessible.incrementAndGet();
                            synchronized (exInaccessible) {
                                if (exInaccessible.get() == null || intCountInaccessible.get() > myTaskCounter) {
                                    exInaccessible.set(ex);
                                    imgInaccessible.set(area);
                                    grpIdInaccessible.set(grpId_);
                                    intCountInaccessible.set(myTaskCounter);
                                }
                            }
                        } else if (!isVideoArea) {
                            // videos have nothing else to check
                            boolean lowDensity;
                            try {
                                // The yellow density threshold depends on the article of the
                                // project. An image with a lower DPI is counted as low resolution,
                                // for example 150 DPI against a threshold of 200.
                                Scalar<Scalar.UnitDensity> lowDensityThreshold = constProvider.getYellowDensity(prjDoc.getArticleIdAsInt());
                                lowDensity = img.getDPI() < lowDensityThreshold.getAs(Scalar.UnitDensity.DotsPerInch).getValue();
                            } catch (EntityNotFoundException e) {
                                // A missing density entry for the article disables the
                                // low-resolution check for this image instead of failing the task.
                                LoggerFactory.getLogger(UtilCheck.class).error("failed to detect density", e);
                                lowDensity = false;
                            }
                            if (lowDensity) {
                                countLowRes.incrementAndGet();
                                synchronized (grpIdImageMinDPI) {
                                    if (grpIdImageMinDPI.get() == null || intCountLowRes.get() > myTaskCounter) {
                                        grpIdImageMinDPI.set(grpId_);
                                        imgMinDPI.set(area);
                                        intCountLowRes.set(myTaskCounter);
                                    }
                                }
                            }

                            // Reads only the rotated dimensions of the image. A decoding error
                            // counts as inaccessible even though the first byte could be read.
                            Result<Dimension, DecErr> dimen = UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), pool, id, VFS.getCache(), false);
                            if (dimen.hasErr()) {
                                countInaccessible.incrementAndGet();
                                synchronized (exInaccessible) {
                                    if (exInaccessible.get() == null || intCountInaccessible.get() > myTaskCounter) {
                                        exInaccessible.set(dimen.getErr().asException());
                                        imgInaccessible.set(area);
                                        grpIdInaccessible.set(grpId_);
                                        intCountInaccessible.set(myTaskCounter);
                                    }
                                }
                            } else {
                                // now we know that it is loadable, estimate the allocation size of the decoded bitmap
                                // and check it against the physical memory

                                Dimension dim = dimen.get();
                                // Estimated as four bytes per pixel, doubled. A 4000 by 3000 image
                                // gives 12,000,000 pixels times 8, which is 96,000,000 bytes.
                                int nbyte = dim.getWidth() * dim.getHeight() * 4 * 2;
                                try {
                                    synchronized (memoryTestLock) {
                                        // Starts from the physical memory size, reserves 200 MiB
                                        // (209,715,200 bytes) and subtracts the estimate. With 2
                                        // GiB, which is 2,147,483,648 bytes, the 4000 by 3000
                                        // example leaves about 1.84 GB and passes; a negative
                                        // remainder is reported as too large.
                                        long freemem = MemoryManager.getPhysicalMemorySize();
                                        freemem -= 200 * 1024 * 1024;
                                        freemem -= nbyte;

                                        if (freemem < 0) {
                                            throw new OutOfMemoryError("likely won't fit");
                                        }
                                    }
                                } catch (OutOfMemoryError | OutOfMemoryRuntimeException e) {
                                    countTooLarge.incrementAndGet();
                                    synchronized (exTooLarge) {
                                        if (exTooLarge.get() == null || intCountTooLarge.get() > myTaskCounter) {
                                            exTooLarge.set(e);
                                            imgTooLarge.set(area);
                                            grpIdTooLarge.set(grpId_);
                                            intCountTooLarge.set(myTaskCounter);
                                        }
                                    }
                                }

                            }
                        }

                        // Counted on success and on every handled failure, but not when the
                        // callable throws.
                        progresscounter.incrementAndGet();
                        // there is no assurance that the tasks finish in the order they were scheduled,
                        // so the progress is only an approximation
                        if (refProgressCallback.get() != null) {
                            // Reports finished tasks over scheduled tasks. Because tasks finish
                            // out of order and may run while scheduling is still going on, the
                            // fraction is only approximate.
                            refProgressCallback.get().notifyProgress((progresscounter.get() * 1.0f) / taskCounter.get());
                        }
                        return Result.none();
                    }
                }));

            }
        }

        // append an already completed task
        tasks.add(Task.create(Result.none()));

        // install own callback on all tasks
        refProgressCallback.set(progressCallback);

        try {
            // Blocks until every task has completed; assertOk turns a failed combined result into
            // a failure of this call.
            Task.withAll(Exec.inBackground(),
                    voids -> Result.none(),
                    tasks.toArray(new Task[tasks.size()]))
                    .await().assertOk();
        } finally {
            // Shut down in finally, so the pool threads end even when awaiting fails.
            checkPool.shutdown();
        }
        // Stops the sleep executors only after all tasks are done, so no task is waiting on a
        // destroyed executor.
        throttleSleepHandler.destroy();
        // post execution
        if (countAccessDenied.get() > 0) {
            CWPrjCheckResult r = new CWPrjCheckResult(CWPrjCheckResult.ProjectCheckResultType.CRITICAL_FILE_ACCESS_DENIED,
                    countAccessDenied.get(), exDenied.get(), grpIdAccessDenied.get(), imgAccessDenied.get().getId());
            r.setIdsWithErrors(imgAccessDeniedIds);
            results.add(new CWProjectScrubResult<>(r));
        }

        if (countNotFound.get() > 0) {
            results.add(new CWProjectScrubResult<>(new CWPrjCheckResult(CWPrjCheckResult.ProjectCheckResultType.CRITICAL_FILE_NOT_FOUND,
                    countNotFound.get(), exNotFound.get(), grpIdImageNotFound.get(), imgNotFound.get().getId())));
        }

        if (countInaccessible.get() > 0) {
            results.add(new CWProjectScrubResult<>(new CWPrjCheckResult(CWPrjCheckResult.ProjectCheckResultType.CRITICAL_INACCESSIBLE,
                    countInaccessible.get(), exInaccessible.get(), grpIdInaccessible.get(), imgInaccessible.get().getId())));
        }

        if (countLowRes.get() > 0) {
            // Low resolution and too large carry no exception, only the count, the group and the
            // first area.
            results.add(new CWProjectScrubResult<>(new CWPrjCheckResult(CWPrjCheckResult.ProjectCheckResultType.WARNING_LOW_RESOLUTION,
                    countLowRes.get(), null, grpIdImageMinDPI.get(), imgMinDPI.get().getId())));
        }

        if (countTooLarge.get() > 0) {
            results.add(new CWProjectScrubResult<>(new CWPrjCheckResult(CWPrjCheckResult.ProjectCheckResultType.CRITICAL_IMAGE_TOO_LARGE,
                    countTooLarge.get(), null, grpIdTooLarge.get(), imgTooLarge.get().getId())));
        }

        return results;
    }

    /**
     * Returns true when the image matrix lets the area show space outside the image. It inverts
     * the matrix, maps each area corner from millimetre space, in the order (0,0), (width,0),
     * (width,height), (0,height), back into image pixels, and stops at the first corner that lies
     * outside the pixel rectangle of the image.
     */
    private static boolean innerMatrixCheckScale(IMatrix m, float areaWidthMM, float areaHeightMM, Dimension imgPx) {
        IMatrix invert = m.getGraphics().createMatrix();
        float[] pts = new float[]{0, 0};
        RectF mmRect = new RectF(0, 0, imgPx.getWidth(), imgPx.getHeight());
        // The inverse must be computed before any point is mapped. mapPoints overwrites pts in
        // place, which is why pts is refilled before each corner.
        m.invert(invert);
        invert.mapPoints(pts);
        if (isOutside(mmRect, pts[0], pts[1])) {
            return true;
        }
        pts[0] = areaWidthMM;
        pts[1] = 0;
        invert.mapPoints(pts);
        if (isOutside(mmRect, pts[0], pts[1])) {
            return true;
        }
        pts[0] = areaWidthMM;
        pts[1] = areaHeightMM;
        invert.mapPoints(pts);
        if (isOutside(mmRect, pts[0], pts[1])) {
            return true;
        }
        pts[0] = 0;
        pts[1] = areaHeightMM;
        invert.mapPoints(pts);
        return isOutside(mmRect, pts[0], pts[1]);
    }

    /**
     * Uses a tolerance of 0.1 on every side to absorb rounding from inverting the matrix. For an
     * image 1000 pixels wide, x = 1000.05 is still inside and x = 1000.2 is outside.
     */
    private static boolean isOutside(RectF r, float x, float y) {
        float DOUBLE_ERR = 0.1f;
        if (x < (r.left - DOUBLE_ERR)) {
            return true;
        }
        if (y < (r.top - DOUBLE_ERR)) {
            return true;
        }
        if (x > (r.right + DOUBLE_ERR)) {
            return true;
        }
        return y > (r.bottom + DOUBLE_ERR);
    }

    /**
     * Counts an image whose dimensions cannot be decoded as a defect and stores the decoding
     * exception on the document. Otherwise it reads the 3x3 image matrix into nine floats and
     * checks the area's corners against the rotated pixel size.
     */
    private static boolean isMatrixDefect(DataSourcePool pool, Id imageId, AreaImage img, ProjectDocument prjDoc) {
        Result<Dimension, DecErr> dimen = UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), pool, imageId,
                VFS.getCache(), false);
        if (dimen.hasErr()) {
            // The document is locked because several check threads may store exceptions on it at
            // the same time.
            synchronized (prjDoc) {
                prjDoc.putException(img.getArea().getId(), dimen.getErr().asException());
            }
            LoggerFactory.getLogger(UtilCheck.class).error("failed to detect matrix problem", dimen.getErr().asException());
            return true;
        }

        Dimension dim = dimen.get();
        float[] m = new float[9];
        img.getImageMatrix(m);

        // The area's width and height are used as the millimetre extent that is mapped back into
        // image space.
        return innerMatrixCheckScale(new Matrix(m), img.getArea().getWidth(), img.getArea().getHeight(), dim);
    }


    /**
     * Checks whether this project has uncharacteristic usage of the matrix
     *
     */
    public static List<CWProjectScrubResult<CWPrjCheckResult>> checkImageMatrices(CWProject<? extends ProjectDocument> prj) {
        // Runs the matrix check without progress reporting.
        return checkImageMatrices(prj, null);
    }

    /**
     * @see #checkImageMatrices(CWProject)
     */
    public static List<CWProjectScrubResult<CWPrjCheckResult>> checkImageMatrices(final CWProject<? extends ProjectDocument> prj,
                                                                                  final ProgressCallback<Float> progressCallback) {
        List<CWProjectScrubResult<CWPrjCheckResult>> results = new ArrayList<>();
        // Assumes the project's model is present; get() is called without checking.
        final ProjectDocument prjDoc = prj.getModel().get();

        // The group and area holders are shared by the broken-matrix and access-denied results, so
        // both entries point at the same first defective area.
        final RefObject<GroupId> grpIdBrokenMatrix = new RefObject<>();

        final AtomicInteger countBrokenMatrix = new AtomicInteger(0);
        final AtomicInteger countAccessDenied = new AtomicInteger(0);
        final Map<Id, DSErr> idsWithErrors = Collections.synchronizedMap(new HashMap<Id, DSErr>());

        final RefObject<AreaImage> imgBrokenMatrix = new RefObject<>();
        final AtomicInteger intCountBrokenMatrix = new AtomicInteger(0);
        final RefObject<Throwable> exBrokenMatrix = new RefObject<>();
        final RefObject<ProgressCallback<Float>> refProgressCallback = new RefObject<>();
        final RefObject<Err.ErrException> exAccessDenied = new RefObject<>();


        List<Task> tasks = new ArrayList<>(512);
        ExecutorService checkPool = Executors.newFixedThreadPool(NUM_CHECK_THREADS);
        Executor computingCheckExecutor = Exec.from(checkPool);
        final AtomicInteger taskCounter = new AtomicInteger(0);
        final AtomicInteger progresscounter = new AtomicInteger(0);
        for (Group group : prjDoc.getGroups()) {
            final GroupId grpId = group.getId();
            Group g = prjDoc.getGroup(grpId);

            // Only areas in the USER subgroup with a non-empty image that has an id are checked;
            // the stamp area and videos are not included here.
            for (final Area area : g.getSortedAreas()) {
                // right, good bye
                if (!prjDoc.getSubGroupOfArea(area.getId()).getId().equals(SubGroupId.USER())) {
                    continue;
                }

                if (!area.hasAbstraction(AreaImage.class)) {
                    // we do not care here, we deal with a text area
                    continue;
                }

                final AreaImage img = area.getAbstraction(AreaImage.class);
                if (img.isEmpty() || img.getImage() == null) {
                    continue;
                }

                // Task numbers start at 1 in group and area order and pick which defective area is
                // reported first.
                final int myTaskCounter = taskCounter.incrementAndGet();
                tasks.add(Task.create(computingCheckExecutor, new Callable<Result<None, ? extends Err<?>>>() {
                    @Override
                    public Result<None, ? extends Err<?>> call() {
                        Id id = img.getImage();

                        Log.d(UtilCheck.class, "Checking matrix for " + id.toString());

                        if (id != null) {
                            // A defect covers both a decoding failure and a matrix that shows
                            // space outside the image.
                            if (isMatrixDefect(prj.getDSPool(), id, img, prjDoc)) {
                                Log.d(UtilCheck.class, "Defect matrix for " + id.toString());
                                countBrokenMatrix.incrementAndGet();
                                synchronized (imgBrokenMatrix) {
                                    // Keeps the group and area of the lowest task number, using
                                    // the same replacement rule as in checkImages.
                                    if (grpIdBrokenMatrix.get() == null || intCountBrokenMatrix.get() > myTaskCounter) {
                                        grpIdBrokenMatrix.set(grpId);
                                        imgBrokenMatrix.set(img);
                                        intCountBrokenMatrix.set(myTaskCounter);
                                    }
                                    // Every defective task writes an exception with the same
                                    // message, so it does not matter which thread writes last.
                                    exBrokenMatrix.set(new Exception("broken matrix"));
                                }

                                // A defective image is read again to tell an access problem apart
                                // from a real matrix problem. Only images already found defective
                                // reach this read, so every access-denied count here also has a
                                // broken-matrix entry.
                                Result<None, DSErr> opRes = isReadable(prj.getDSPool(), id);
                                if (opRes.hasErr()) {
                                    Log.e(UtilCheck.class, "Matrix-check re-resolve failed for " + id.toString(), opRes.getErr().asException());
                                    Err.ErrException ex = opRes.getErr().asException();

                                    // Only permission and authentication errors are counted. Other
                                    // read errors just store their exception on the document
                                    // below.
                                    switch (opRes.getErr().getType()) {
                                        case PermissionDenied:
                                        case AuthenticationDenied:
                                            synchronized (imgBrokenMatrix) {
                                                if (grpIdBrokenMatrix.get() == null || intCountBrokenMatrix.get() > myTaskCounter) {
                                                    grpIdBrokenMatrix.set(grpId);
                                                    imgBrokenMatrix.set(img);
                                                }
                                                exAccessDenied.set(ex);
                                            }
                                            countAccessDenied.incrementAndGet();
                                            idsWithErrors.put(id, opRes.getErr());
                                            break;
                                    }

                                    // Every failed re-read stores its exception on the document,
                                    // replacing any decoding exception that isMatrixDefect may
                                    // have stored for the same area.
                                    synchronized (prjDoc) {
                                        prjDoc.putException(area.getId(), ex);
                                    }
                                }
                            }
                        }
                        progresscounter.incrementAndGet();
                        if (refProgressCallback.get() != null) {
                            refProgressCallback.get().notifyProgress((progresscounter.get() * 1.0f) / taskCounter.get());
                        }
                        return Result.none();
                    }
                }));
            }
        }

        // Set after scheduling, as in checkImages; tasks that finished earlier do not report
        // progress.
        refProgressCallback.set(progressCallback);
        // append an already completed task
        tasks.add(Task.create(Result.none()));

        try {
            Task.withAll(Exec.inBackground(),
                    voids -> Result.none(),
                    tasks.toArray(new Task[tasks.size()]))
                    .await().assertOk();
        } finally {
            checkPool.shutdown();
        }


        // Access denied comes before broken matrix. Both use the same group and area holders,
        // which are filled whenever either count is positive.
        if (countAccessDenied.get() > 0) {
            CWPrjCheckResult result = new CWPrjCheckResult(CWPrjCheckResult.ProjectCheckResultType.CRITICAL_FILE_ACCESS_DENIED,
                    countAccessDenied.get(), exAccessDenied.get(), grpIdBrokenMatrix.get(), imgBrokenMatrix.get().getArea().getId());
            result.setIdsWithErrors(idsWithErrors);
            results.add(new CWProjectScrubResult<>(result));
        }

        if (countBrokenMatrix.get() > 0) {
            results.add(new CWProjectScrubResult<>(new CWPrjCheckResult(CWPrjCheckResult.ProjectCheckResultType.CRITICAL_BROKEN_MATRIX,
                    countBrokenMatrix.get(), exBrokenMatrix.get(), grpIdBrokenMatrix.get(), imgBrokenMatrix.get().getArea().getId())));
        }

        return results;
    }

    /**
     * @see #checkPages(ProjectDocument)
     */
    public static List<CWProjectScrubResult<CWPrjCheckResult>> checkPagesWithoutCounting(ProjectDocument prjDoc) {
        // Passes false for both flags, so CRITICAL_EMPTY_PROJECT is never reported; empty pages
        // are reported as warnings.
        return checkPages(prjDoc, false, false);
    }


    public static List<CWProjectScrubResult<CWPrjCheckResult>> checkPages(ProjectDocument prjDoc) {
        // Reports an empty project as critical and empty pages as warnings.
        return checkPages(prjDoc, true, true);
    }

    /**
     * Checks all areas of this group and tries to find all empty areas
     *
     */
    public static ResultCheckEmptyAreas checkEmptyAreas(Group g) {
        // Counts image and text areas of the group and how many of them are empty. An area with
        // both abstractions is counted in both groups.
        ResultCheckEmptyAreas result = new ResultCheckEmptyAreas();

        for (Area area : g.getSortedAreas()) {

            // Only areas in the USER subgroup and the stamp user area are considered.
            if (!g.getParentDocument().getSubGroupOfArea(area.getId()).getId().equals(SubGroupId.USER()) &&
                    !area.getId().equals(UID.STAMP_USERAREA)) {
                continue;
            }

            if (area.hasAbstraction(AreaImage.class)) {
                AreaImage img = area.getAbstraction(AreaImage.class);
                if (img.isEmpty()) {
                    // An empty area counts as empty only if every area entangled with it is empty
                    // too; an empty half of a linked pair with a filled partner is not reported.
                    if (UtilArea.areAllEntangledAreasEmpty(img.getArea())) {
                        result.countEmptyImgAreas++;
                        if (result.firstEmptyImgArea == null) {
                            result.firstEmptyImgArea = area;
                        }
                    }
                }
                // Totals include every considered area, empty or not, so totals minus empties
                // gives the filled count. For example, 3 image areas with 1 empty and 1 empty text
                // area give 2 filled areas.
                result.totalCountImgAreas++;
            }
            if (area.hasAbstraction(AreaHtml.class)) {
                AreaHtml txt = area.getAbstraction(AreaHtml.class);
                if (txt.isEmpty()) {
                    if (UtilArea.areAllEntangledAreasEmpty(txt.getArea())) {
                        result.countEmptyTextAreas++;
                        if (result.firstEmptyTextArea == null) {
                            result.firstEmptyTextArea = area;
                        }
                    }
                }
                result.totalCountTextAreas++;
            }
        }
        return result;
    }

    public static List<CWProjectScrubResult<CWPrjCheckResult>> checkPages(ProjectDocument prjDoc, boolean criticalIfNoAreas, boolean criticalIfNoFilledAreas) {
        // Uses no progress callback and reports empty pages as warnings.
        return checkPages(prjDoc, criticalIfNoAreas, criticalIfNoFilledAreas, null);
    }

    public static List<CWProjectScrubResult<CWPrjCheckResult>> checkPages(ProjectDocument prjDoc, boolean criticalIfNoAreas, boolean criticalIfNoFilledAreas, final ProgressCallback<Float> callback) {
        // Reports empty pages as warnings.
        return checkPages(prjDoc, criticalIfNoAreas, criticalIfNoFilledAreas, false, callback);
    }

    /**
     * Make sure all pages match our demanded content requirements.
     *
     * @param isUpload If true, empty pages are reported as critical instead of as a warning.
     */
    public static List<CWProjectScrubResult<CWPrjCheckResult>> checkPages(ProjectDocument prjDoc, final boolean criticalIfNoAreas, final boolean criticalIfNoFilledAreas, final boolean isUpload) {
        // Same check without progress reporting.
        return checkPages(prjDoc, criticalIfNoAreas, criticalIfNoFilledAreas, isUpload, null);
    }

    /**
     * Collects checkEmptyAreas for every group, counts empty placeholders, filled areas and empty
     * pages, and then emits at most one page result plus, if the flags allow, the empty-project
     * result.
     */
    public static List<CWProjectScrubResult<CWPrjCheckResult>> checkPages(ProjectDocument prjDoc, final boolean criticalIfNoAreas, final boolean criticalIfNoFilledAreas, final boolean isUpload, final ProgressCallback<Float> callback) {
        List<CWProjectScrubResult<CWPrjCheckResult>> results = new ArrayList<>();
        float handled_groups = 0;
        // Progress is counted per group; with 4 groups the second reports 0.5.
        float all_groups = prjDoc.getGroups().size();

        GroupId firstEmptyPageId = null;
        Area firstEmptyArea = null;
        GroupId firstEmptyPlaceholderPageId = null;
        int countEmptyPages = 0;
        int countEmptyPlaceholders = 0;
        int countNonEmptyGroupAreas = 0;

        for (Group group : prjDoc.getGroups()) {
            GroupId grpId = group.getId();
            ResultCheckEmptyAreas groupResult = checkEmptyAreas(group);

            // The counts add up across all groups. Empty placeholders include image and text
            // areas; filled areas decide whether the project as a whole is empty.
            countEmptyPlaceholders += groupResult.getTotalCountEmptyAreas();
            countNonEmptyGroupAreas += groupResult.getTotalCountFilledAreas();

            // The placeholder page is the first group where the running total becomes positive,
            // which is the first group that has an empty area itself. That group also supplies the
            // first empty area, so the area is never null when the count is positive.
            if (firstEmptyPlaceholderPageId == null && countEmptyPlaceholders > 0) {
                firstEmptyPlaceholderPageId = grpId;
                firstEmptyArea = groupResult.getFirstEmptyArea();
            }

            // A group with no filled area counts as an empty page, including a group with no
            // considered areas at all.
            if (groupResult.isGroupEmpty()) {
                countEmptyPages++;
                if (firstEmptyPageId == null) {
                    firstEmptyPageId = grpId;
                }
            }

            if (callback != null) {
                handled_groups += 1;
                callback.notifyProgress(handled_groups / all_groups);
            }
        }

        // empty pages take precedence over empty placeholders

        if (countEmptyPages > 0) {
            // isUpload only changes whether empty pages are reported as a warning or as critical.
            if (!isUpload) {
                results.add(new CWProjectScrubResult<>(new CWPrjCheckResult(CWPrjCheckResult.ProjectCheckResultType.WARNING_EMPTY_PAGE,
                        countEmptyPages, null, firstEmptyPageId)));
            } else {
                results.add(new CWProjectScrubResult<>(new CWPrjCheckResult(CWPrjCheckResult.ProjectCheckResultType.CRITICAL_EMPTY_PAGE,
                        countEmptyPages, null, firstEmptyPageId)));
            }
        } else if (countEmptyPlaceholders > 0) {
            results.add(new CWProjectScrubResult<>(new CWPrjCheckResult(CWPrjCheckResult.ProjectCheckResultType.WARNING_EMPTY_PLACEHOLDER,
                    countEmptyPlaceholders, null, firstEmptyPlaceholderPageId, firstEmptyArea.getId())));
        }

        // The two flags have the same effect here: either one is enough to report a project
        // without a single filled user area as critical.
        if (countNonEmptyGroupAreas == 0 && (criticalIfNoFilledAreas || criticalIfNoAreas)) {
            results.add(new CWProjectScrubResult<>(new CWPrjCheckResult(CWPrjCheckResult.ProjectCheckResultType.CRITICAL_EMPTY_PROJECT)));
        }

        return results;
    }

    /**
     * Checks and repairs address within the document.
     *
     * @param doc Must not be null
     * @return A not null but maybe empty list of check results
     */
    public static List<CWProjectScrubResult<CWPrjCheckResult>> checkAndRepairAddress(ProjectDocument doc) {
        List<CWProjectScrubResult<CWPrjCheckResult>> results = new ArrayList<>();

        // Expects the document to contain the artwork address area with an AreaHtmlWithAddress
        // abstraction; neither is checked for null.
        Area addressArea = doc.getArea(UID.ARTWORK_ADDRESS);
        AreaHtmlWithAddress areaHtmlWithAddress = addressArea.getAbstraction(AreaHtmlWithAddress.class);

        // A placeholder address or one missing a required field gives a single critical result on
        // the address side, and the address is then not repaired.
        if (areaHtmlWithAddress.isPlaceholderAddress() || hasBadFields(areaHtmlWithAddress.getAddress())) {
            // if address is bad -> set result
            results.add(new CWProjectScrubResult<>(new CWPrjCheckResult(
                    CWPrjCheckResult.ProjectCheckResultType.CRITICAL_BROKEN_ADDRESS, 1, new Exception("Address is not correct"), GroupId.AddressSide, addressArea.getId()
            )));
        } else {
            // if address okay, repair if necessary
            Address address = areaHtmlWithAddress.getAddress();
            repairAddress(address);
        }

        return results;
    }

    /**
     * True for a null address or when the first name, last name, street, zip, ISO country, country
     * or city is blank. City part and state or province are optional and not checked.
     */
    private static boolean hasBadFields(Address address) {
        return address == null ||
                // first and last name required
                UtilText.isBlank(address.getFirstname()) || UtilText.isBlank(address.getLastname()) ||
                // street, zip, iso
                UtilText.isBlank(address.getStreet()) || UtilText.isBlank(address.getZip()) || UtilText.isBlank(address.getIsoCountry()) || UtilText.isBlank(address.getCountry())
                // city required
                || UtilText.isBlank(address.getCity());
    }

    /**
     * Replaces null values of the two optional fields with empty strings and leaves any other
     * value as it is.
     */
    private static void repairAddress(Address address) {
        if (address.getCityPart() == null) {
            // repair empty field
            address.setCityPart("");
        }
        if(address.getStateProvince() == null){
            address.setStateProvince("");
        }
    }

    /**
     * Per-group counters filled by checkEmptyAreas through direct field access. The empty counts
     * never exceed their totals, because an area is counted as empty only after it has been
     * counted in its total.
     */
    public static class ResultCheckEmptyAreas {
        Area firstEmptyTextArea = null;
        Area firstEmptyImgArea = null;

        int countEmptyTextAreas = 0;
        int countEmptyImgAreas = 0;

        int totalCountTextAreas = 0;
        int totalCountImgAreas = 0;

        public boolean isGroupEmpty() {
            // True when no considered area is filled, which includes a group with no considered
            // areas.
            return (totalCountImgAreas + totalCountTextAreas - countEmptyImgAreas - countEmptyTextAreas) == 0;
        }

        public boolean isGroupFull() {
            // True when no area is empty, which also holds for a group with no considered areas.
            return ((countEmptyImgAreas + countEmptyTextAreas) == 0);
        }

        public int getTotalCountEmptyAreas() {
            return countEmptyImgAreas + countEmptyTextAreas;
        }

        public int getTotalCountFilledAreas() {
            return (totalCountImgAreas - countEmptyImgAreas) + (totalCountTextAreas - countEmptyTextAreas);
        }

        /**
         * Prefers the first empty image area over the first empty text area, and returns null when
         * neither exists.
         */
        public Area getFirstEmptyArea() {
            if (firstEmptyImgArea != null) {
                return firstEmptyImgArea;
            } else {
                return firstEmptyTextArea;
            }
        }
    }

    /**
     * Turns a failed Result into an IOException that wraps the error's exception, so callers can
     * use checked-exception code paths.
     */
    public static <T> T unwrap(Result<T, ? extends Err> result) throws IOException {
        if (result.hasErr()) {
            throw new IOException(result.getErr().asException());
        }
        return result.get();
    }

    /**
     * Same for an absent Optional, with a fixed message because there is no cause to wrap.
     */
    public static <T> T unwrap(Optional<T> result) throws IOException {
        if (!result.isPresent()) {
            throw new IOException("expected value not available");
        }
        return result.get();
    }

    /**
     * Slows down requests to a throttling data source by sleeping, one sleep at a time per data source.
     */
    protected static class SleepHandler {
        /**
         * Each data source gets its own single-thread executor; sleeping on it makes concurrent
         * pause requests for that source run one after another.
         */
        static class DataSourceEnt {
            ExecutorService sleepExecutor = Executors.newSingleThreadExecutor();
        }

        /**
         * Keyed by data source id and guarded by synchronizing on the map itself, so lookup and
         * insert happen as one step.
         */
        final Map<String,DataSourceEnt> entries =new TreeMap<>();
        /**
         * Blocks the caller until its own pause has run on the source's executor. If two threads
         * each ask for 3000 ms on the same source, the first waits about 3000 ms and the second
         * about 6000 ms. Zero or negative durations return at once.
         */
        void sleepForSource(final String dataSourceId, final long howLong)  {
            if( howLong <=0){
                return;
            }
            DataSourceEnt ent;
            synchronized (entries){
                ent = entries.get(dataSourceId);
                if(ent==null){

                    ent = new DataSourceEnt();
                    entries.put(dataSourceId,ent);
                }
            }
            try {
                // get() waits for the submitted sleep. An interrupted sleep on the executor thread
                // just ends early.
                ent.sleepExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(howLong);
                        } catch (InterruptedException e) {
                            // nop
                        }
                    }
                }).get();
            }catch(InterruptedException e){
                // Restores the interrupt flag of the waiting thread instead of swallowing it.
                Thread.currentThread().interrupt();
            }catch(ExecutionException e){
                   // ignore as error but we sleep here at least
            }
        }

        /**
         * Stops every executor created so far; shutdownNow interrupts any pause that is still
         * running.
         */
        void destroy(){
            synchronized (entries){
                for(DataSourceEnt e:entries.values()) {
                    e.sleepExecutor.shutdownNow();
                }
            }
        }

    }
}
