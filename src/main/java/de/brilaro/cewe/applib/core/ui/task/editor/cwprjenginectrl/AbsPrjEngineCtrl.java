/*
 * Drives a product's editor canvas. initEngines builds the render, touch and edit engines through
 * abstract factory methods that product subclasses supply, wires the touch engine's callbacks to
 * this controller, and hands all three engines to the base controller. Tool gestures arrive in
 * ToolsRouter, which writes positions, sizes, rotations and image matrices into the document,
 * reports each gesture's phases to a modify listener, and records one undo snapshot when the
 * gesture ends. Undo and redo go through the project's history plus a local redo stack. After page
 * changes, invalidations and snapshots, info providers are asked again for badges shown by all
 * engines.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.RectF;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.analytics.actions.EditorAction;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.IDnDAreaProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.AIP_Emoji_Error;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.AIP_Err;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.AIP_Resolution;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.GPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.AbsProjectEngineController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.ViewProjectEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IGroupPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectRenderEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectTouchEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewTools;
import de.brilaro.cewe.project.CWDocumentEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.history.History;
import de.brilaro.history.HistoryDescriptor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import std.Result;
import std.concurrent.Exec;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * The editor's project engine controller: it builds the render, touch and edit engines of a
 * product (through the create* factory methods), keeps the undo history of the project and
 * routes the touch engine's tool gestures to listeners (modify infos, swapping, tools).
 */
public abstract class AbsPrjEngineCtrl<PrjDoc extends ProjectDocument>
        extends AbsProjectEngineController<PrjDoc, Area, GroupId> implements IDnDAreaProvider {

    /**
     * Told while the user changes the selected area with a tool.
     */
    public interface ListenerOnModifyArea {
        /**
         * A gesture reports onModifyStart once, onModify for each intermediate value, and
         * onModifyEnd once; dispatchModify chooses among them by phase -1, 0 or 1.
         */
        enum ModifyType {MOVE, SCALE, ROTATE, INNER_MATRIX}

        void onModifyStart(String areaId, ModifyType type);

        void onModify(String areaId, ModifyType type);

        void onModifyEnd(String areaId, ModifyType type);
    }

    /**
     * Told when the video of the selected area is to be edited.
     */
    public interface ListenerOnVideo {
        void onVideo(String entryId, boolean transcoding, boolean playing);
    }

    /**
     * Told when the selected image area's content changed.
     */
    public interface ListenerOnContent {
        void onContent(AreaImage area);
    }

    /**
     * Where, in view coordinates, a page of another group lies when content is dragged onto it.
     */
    public interface SwapDiffGroupProvider {
        RectF getSwapTarget(Area areaToSwap);
    }

    protected final UIController mController;
    protected final ImageController mImageController;
    protected final CWDocumentEditor<PrjDoc> mModelEditor;
    /**
     * Shared with the render engines and two of the info providers; this class also uses it to
     * find and clear issue flags.
     */
    protected final AreaHelper mAreaHelper;
    protected final ImagePreviewsCallbacks mImagePreviewsCallbacks;
    /**
     * Holds descriptors removed by doUndo, newest on top. doRedo pops from it, and
     * createUndoSnapshot clears it, so after any new change the undone versions can no longer be
     * redone.
     */
    private final Deque<HistoryDescriptor> mRedo = new ArrayDeque<>();
    private final List<IAreaInfoProvider> mAreaInfoProviders;
    /**
     * Holds the latest info per area id, filled from provider results and read when an info badge
     * is tapped. Only one info is kept per area, so if several providers answer for the same area,
     * the result that arrives last wins.
     */
    private final Map<String, IAreaInfoProvider.IAreaInfo> mAreaInfos = new ConcurrentHashMap<>();

    private PRE_Cewe mEngineRender;
    private PTE_Cewe mEngineTouch;
    private PEE_Cewe mEngineEdit;
    private SnapController mSnapController;
    private IProductPreviewEngine mProductPreviewEngine;

    private ListenerOnModifyArea mListenerOnModifyArea;
    private ListenerOnVideo mListenerOnVideo;
    private ListenerOnContent mListenerOnContent;
    private ViewTools.ListenerTools mListenerTools;
    private SwapDiffGroupProvider mSwapDiffGroupProvider;
    private String mDnDObjIdSource;
    /**
     * Set by a long press on an area's content and reset only by endDnDSwapping.
     */
    private boolean mSwappingContent;
    /**
     * A one-shot request, consumed by the next removeErrorTagsFromActiveGroup call.
     */
    private boolean mKeepTagsOnNextPageChange;
    /**
     * Increased on every run of updateAreaInfos. A provider result tagged with an older value is
     * dropped, so answers for a page the user has already left never reach the engines.
     */
    private int mAreaInfosGeneration;

    public AbsPrjEngineCtrl(UIController controller, IGraphics graphics, CWProject<PrjDoc> project,
                            ImageController imageController, CWDocumentEditor<PrjDoc> modelEditor) {
        super(graphics, project);
        mController = controller;
        mImageController = imageController;
        mModelEditor = modelEditor;
        mAreaHelper = AreaHelper.CreateWithProject(project);
        // The provider list is fixed here; updateAreaInfos asks each provider about every area of
        // the shown group.
        mAreaInfoProviders = Arrays.asList(new AIP_Err(controller, this),
                new AIP_Emoji_Error(controller.getContext(), mAreaHelper), new AIP_Resolution(controller.getContext(), mAreaHelper));
        mImagePreviewsCallbacks = this::getImageSizeOf;
        // The previews are stored in the project's data under the path "previews". They must exist
        // before a subclass calls initEngines, because the render engines receive them.
        mImagePreviews = ImagePreviews.create(project.getData(), Path.create("previews"));
    }

    /**
     * The pixel size of the area's photo: from its stored preview, else from the file.
     */
    private com.brilaro.wdg.Dimension getImageSizeOf(Area area) {
        // Returns null for an area with no photo or an empty one, and when the file cannot be
        // read. swapAreaOrContent then leaves that area's image matrix as it was.
        AreaImage image = area.getAbstraction(AreaImage.class);
        if (image == null || image.isEmpty()) {
            return null;
        }
        // The stored preview is tried first because it already knows the full image size, which
        // spares the file read of the fallback.
        de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreview preview =
                mImagePreviews == null ? null : mImagePreviews.getPreviewOf(image.getImage());
        if (preview != null) {
            return preview.getFullImageSize();
        }
        try {
            return mImageController.getRotImageSize(image.getImage());
        } catch (java.io.IOException e) {
            return null;
        }
    }

    // ************************************************************************
    // engines
    // ************************************************************************

    protected abstract PEE_Cewe createProjectEditEngine(UIController controller, ImageController imageController,
                                                        int resolution, float touchMultiplier,
                                                        SnapController snapController);

    protected abstract PTE_Cewe createProjectTouchEngine(Context context, ImageController imageController, int resolution,
                                                         float touchMultiplier, SnapController snapController);

    /**
     * The factor is the display density when called from initEngines and 1 for storyboard
     * previews.
     */
    protected abstract IArtworkDrawer createArtworkDrawer(float factor);

    /**
     * The editor's render engine; products whose artwork needs more than the plain engine
     * override this.
     */
    protected PRE_Cewe createProjectRenderEngine() {
        return new PRE_Cewe(mController, mImageController, mAreaHelper, mImagePreviews);
    }

    protected abstract IProductPreviewEngine createProductPreviewEngine(UIController controller, PRE_Cewe renderEngine,
                                                                        CWProject<PrjDoc> project);

    /**
     * The groups in the order the user pages through them.
     */
    protected abstract List<Group> getGroupsOrdered();

    /**
     * The ids of the groups, in the order the user pages through them.
     */
    public List<GroupId> getGroupIdsOrdered() {
        // Built fresh from getGroupsOrdered on each call, so the result follows the subclass's
        // current order.
        List<GroupId> ids = new ArrayList<>();
        for (Group g : getGroupsOrdered()) {
            ids.add(g.getId());
        }
        return ids;
    }

    /**
     * Builds the engines; product controllers call it at the end of their constructor.
     */
    protected final void initEngines() {
        // Sizes scale with display density: at density 2, resolution is round(48 × 2) = 96 pixels
        // and the touch multiplier is 2.
        float density = mController.getContext().getResources().getDisplayMetrics().density;
        int resolution = Math.round(48 * density);
        float touchMultiplier = density;
        // The snap controller comes first and the render engine before the preview engine, because
        // the touch and edit engines take the snap controller and the preview engine takes the
        // render engine.
        mSnapController = new SnapController(getData(), mGraphics);
        mEngineRender = createProjectRenderEngine();
        mEngineRender.setArtworkDrawer(createArtworkDrawer(density));
        mEngineTouch = createProjectTouchEngine(mController.getContext(), mImageController, resolution,
                touchMultiplier, mSnapController);
        mEngineEdit = createProjectEditEngine(mController, mImageController, resolution, touchMultiplier,
                mSnapController);
        mProductPreviewEngine = createProductPreviewEngine(mController, mEngineRender, getProject());
        // The touch engine talks to this controller only through these listeners: tool gestures go
        // to ToolsRouter, plane marks are mirrored onto the edit engine, and snapping triggers
        // haptic feedback and a tools redraw.
        mEngineTouch.setListenerTools(new ToolsRouter());
        mEngineTouch.setListenerOnMarkPlane(new PTE_Cewe.ListenerOnMarkPlane() {
            @Override
            public void onMarkPlane(de.brilaro.cewe.wdyppm.v1.Plane plane) {
                mEngineEdit.markPlane(plane);
            }

            @Override
            public void onClearPlaneMark() {
                mEngineEdit.clearPlaneMark();
            }
        });
        mEngineTouch.setListenerSnapping(new PTE_Cewe.ListenerSnapping() {
            @Override
            public void onSnapBorder() {
                getEngineView().performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            }

            @Override
            public void onSnappedBorder(int snapCount) {
                toolsChanged();
            }
        });
        // If the base controller rejects the engines, the error is rethrown unchecked, so the
        // product controller's constructor fails instead of leaving a half-built editor.
        try {
            setEngines(mEngineRender, mEngineTouch, mEngineEdit);
        } catch (Exception e) {
            throw new IllegalStateException("engines could not be set up", e);
        }
        // The first snapshot records the starting document, so the first undo has a version to
        // return to. It also empties the redo stack and loads the area infos.
        createUndoSnapshot(HistoryAction.PROJECT_SETTINGS_CHANGED);
    }

    public PRE_Cewe getEngineRender() {
        return mEngineRender;
    }

    public PTE_Cewe getEngineTouch() {
        return mEngineTouch;
    }

    public PEE_Cewe getEngineEdit() {
        return mEngineEdit;
    }

    public IProductPreviewEngine getProductPreviewEngine() {
        return mProductPreviewEngine;
    }

    public UIController getController() {
        return mController;
    }

    /**
     * A preview engine for the storyboard, drawing every group at the given size.
     */
    public IGroupPreviewEngine createPreviewEngine(int width, int height) {
        // Each call builds a separate render engine at factor 1 and stores it as the storyboard
        // engine, replacing any earlier one. The group previews are created at once at the given
        // size.
        PRE_Cewe engine = new PRE_Cewe(mController, mImageController, mAreaHelper, mImagePreviews);
        engine.setArtworkDrawer(createArtworkDrawer(1f));
        mStoryboardRenderEngine = engine;
        engine.setProject(getProject());
        GPE_Cewe<PrjDoc> preview = new GPE_Cewe<>(mController, engine, getProject(), 16, 0xffffffff);
        preview.createGroupPreviews(width, height);
        return preview;
    }

    @Override
    protected ViewProjectEngine createView(Context context, IProjectRenderEngine renderEngine,
                                           IProjectTouchEngine touchEngine, IProjectEditEngine editEngine) {
        return new ViewPrjEngineCewe(context, renderEngine, touchEngine, editEngine, getProject().getDSPool());
    }

    /**
     * Draws the edit tools above the project.
     *
     * @return true while further frames are needed
     */
    public boolean drawTools(Canvas canvas) {
        // Returns false while initEngines has not yet built the edit engine.
        return mEngineEdit != null && mEngineEdit.drawTools(canvas);
    }

    public boolean isSnappingEnabled() {
        return mSnapController != null && mSnapController.isEnabled();
    }

    /**
     * Shows or hides the mark of the plane a dragged background or layout would go to.
     */
    public void showPlaneMarks(boolean show) {
        // Uses the edit engine without a null check, so this needs initEngines to have run.
        mEngineEdit.setShowPlaneMarks(show);
        postInvalidateView();
    }

    public void setSnappingEnabled(boolean enabled) {
        // Ignored before initEngines creates the snap controller, so a value set earlier does not
        // take effect.
        if (mSnapController != null) {
            mSnapController.setEnabled(enabled);
        }
    }

    public boolean shouldShowStoryboardHints() {
        return true;
    }

    /**
     * Products with design styles prepare them here.
     */
    public void setupDesignStyles() {
    }

    // ************************************************************************
    // groups
    // ************************************************************************

    @Override
    protected GroupId getFirstPrjGrpId() {
        List<Group> groups = getGroupsOrdered();
        // Null when the product has no groups.
        return groups.isEmpty() ? null : groups.get(0).getId();
    }

    @Override
    protected boolean isGroupIdPresent(GroupId groupId) {
        return groupId != null && getData().hasGroup(groupId);
    }

    @Override
    protected GroupId getGroupIdNext(GroupId prjGrpId, PrjDoc data) {
        List<Group> groups = getGroupsOrdered();
        // The loop stops one short of the end, so both the last group and an id not in the list
        // map to themselves; with groups A, B, C, the next of C is C.
        for (int i = 0; i < groups.size() - 1; i++) {
            if (groups.get(i).getId().equals(prjGrpId)) {
                return groups.get(i + 1).getId();
            }
        }
        return prjGrpId;
    }

    @Override
    protected GroupId getGroupIdPrev(GroupId prjGrpId, PrjDoc data) {
        List<Group> groups = getGroupsOrdered();
        // Mirrors getGroupIdNext, starting at index 1, so the first group or an unknown id maps to
        // itself.
        for (int i = 1; i < groups.size(); i++) {
            if (groups.get(i).getId().equals(prjGrpId)) {
                return groups.get(i - 1).getId();
            }
        }
        return prjGrpId;
    }

    /**
     * Pages within a group (e.g. the pages of a spread) are not sub-stepped here.
     *
     * @return true if the step was done
     */
    public boolean trySwitchToNextSubgroup(boolean topPage, boolean rightPage) {
        return false;
    }

    public boolean trySwitchToPrevSubgroup(boolean topPage, boolean rightPage) {
        return false;
    }

    /**
     * True if deleting a page appends an empty double page (books); false for other products.
     */
    public boolean isEmptyDoublePageAppendedAfterPageDelete() {
        return false;
    }

    public void resetViewMatrix(boolean animated, Area area, float padding) {
        mEngineTouch.resetViewMatrix(animated, area, padding);
    }

    /**
     * The issue tags of the current group's areas are kept on the next page change.
     */
    public void dontRemoveTagsDuringNextPageChange() {
        mKeepTagsOnNextPageChange = true;
    }

    /**
     * Clears the issue markers of the areas of the current group (unless they are to be kept
     * once).
     *
     * @return true if a marker was removed
     */
    public boolean removeErrorTagsFromActiveGroup() {
        // The keep request covers exactly one call: it is reset here and nothing is cleared.
        if (mKeepTagsOnNextPageChange) {
            mKeepTagsOnNextPageChange = false;
            return false;
        }
        Group group = getData().getGroup(getCurrentPrjGrpId());
        if (group == null) {
            return false;
        }
        boolean removed = false;
        for (Area a : group.getSortedAreas()) {
            // An area qualifies if it has errors or the missing-entry flag. All of its issue flags
            // are then cleared, not only those two.
            if (mAreaHelper.hasErrors(a) || a.getMarkerHelper().hasAreaFlag(Markers.AreaFlag.ENTRY_NOT_FOUND)) {
                mAreaHelper.clearAllIssueFlags(a);
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Asks the info providers about the areas of the shown group and hands their infos to the
     * engines: the touch engine finds the badge, the edit engine draws it and a tap on it runs the
     * info's click.
     */
    private void updateAreaInfos() {
        // Does nothing before initEngines has built the engines, or when the current group id has
        // no group.
        Group group = mEngineEdit == null ? null : getData().getGroup(getCurrentPrjGrpId());
        if (group == null) {
            return;
        }
        // The counter is raised and all stores are cleared before the requests go out. Results
        // still pending from an earlier run then fail the generation check and cannot add stale
        // badges.
        final int generation = ++mAreaInfosGeneration;
        mAreaInfos.clear();
        mEngineTouch.clearAreaInfos();
        mEngineRender.clearAreaInfos();
        mEngineEdit.clearAreaInfos();
        for (Area area : group.getSortedAreas()) {
            for (IAreaInfoProvider provider : mAreaInfoProviders) {
                // Results are handled through Exec.inMain(). An accepted info is stored for taps,
                // added to all three engines, and followed by a tools redraw; a failed or empty
                // result adds nothing.
                provider.getInfo(area).whenDone(Exec.inMain(), res -> {
                    if (generation == mAreaInfosGeneration && res.isOk() && res.get().isPresent()) {
                        mAreaInfos.put(area.getId(), res.get().get());
                        mEngineTouch.addAreaInfo(area, res.get().get());
                        mEngineRender.addAreaInfo(area, res.get().get());
                        mEngineEdit.addAreaInfo(area, res.get().get());
                        main.run(AbsPrjEngineCtrl.this::toolsChanged);
                    }
                    return Result.none();
                });
            }
        }
    }

    @Override
    protected void onChangedPrjGrpId(GroupId prjGrpId) {
        updateAreaInfos();
    }

    @Override
    protected void onInvalidated(GroupId prjGrpId) {
        updateAreaInfos();
    }

    // a photo that could not be loaded is marked while the page renders or loads in high resolution
    @Override
    protected void onRenderInvalidated() {
        main.run(this::updateAreaInfos);
    }

    // ************************************************************************
    // touch and swap
    // ************************************************************************

    /**
     * True if the touch is on the selected area.
     */
    public boolean isTouchOnSelected(MotionEvent event, int yOffset) {
        RectF bounds = getSelAreaWindowBounds();
        // The event's y is shifted up by yOffset before the test; with no selected area, the
        // answer is false.
        return bounds != null && bounds.contains(event.getX(), event.getY() - yOffset);
    }

    public boolean isSwappingContent() {
        return mSwappingContent;
    }

    public void endDnDSwapping() {
        // Ends a long-press swap: the source's swap preview is cleared with no target, the source
        // id is reset, and the base controller leaves drag-and-drop mode.
        mSwappingContent = false;
        if (mDnDObjIdSource != null) {
            mEngineRender.clearSwap(mDnDObjIdSource, null, true);
        }
        mDnDObjIdSource = null;
        disableDnDMode();
        invalidate();
    }

    @Override
    public String getDnDObjIdSource() {
        return mDnDObjIdSource;
    }

    public void setSwapDiffGroupProvider(SwapDiffGroupProvider provider) {
        mSwapDiffGroupProvider = provider;
    }

    /**
     * The dragged area's content is dropped onto the marked area: the two contents swap.
     */
    public boolean swapAreaOrContent(String sourceAreaId, EditorAction action) {
        // Swaps only the photo ids of two distinct image areas: the dragged source and the marked
        // target. Frames and positions stay where they are. Returns false and changes nothing if
        // either area is missing, both are the same area, or either lacks an image abstraction.
        Area target = getObjMarked();
        Area source = getData().getArea(sourceAreaId);
        if (source == null || target == null || source == target || !source.hasAbstraction(AreaImage.class)
                || !target.hasAbstraction(AreaImage.class)) {
            return false;
        }
        AreaImage a = source.getAbstraction(AreaImage.class);
        AreaImage b = target.getAbstraction(AreaImage.class);
        Id ia = a.getImage();
        a.setImage(b.getImage());
        b.setImage(ia);
        // each photo covers its new area, centred, as a placed photo does
        for (Area area : new Area[]{source, target}) {
            // An area whose photo size cannot be found keeps its old image matrix.
            com.brilaro.wdg.Dimension size = getImageSizeOf(area);
            if (size != null) {
                UtilWDYPPM.scale_cropCenter(size, area.getAbstraction(AreaImage.class));
            }
        }
        invalidate();
        // A single snapshot covers both areas, so one undo restores both photos.
        dispatchUndoSnapshot(HistoryAction.SET_CONTENT);
        return true;
    }

    // ************************************************************************
    // listeners
    // ************************************************************************

    public void setListenerOnModifyArea(ListenerOnModifyArea listener) {
        mListenerOnModifyArea = listener;
    }

    public void setListenerOnVideo(ListenerOnVideo listener) {
        mListenerOnVideo = listener;
    }

    public void setListenerOnContent(ListenerOnContent listener) {
        mListenerOnContent = listener;
    }

    public void setListenerTools(ViewTools.ListenerTools listener) {
        mListenerTools = listener;
    }

    public void setListenerOnToolModeChanged(PTE_Cewe.ListenerOnToolModeChanged listener) {
        mEngineTouch.setListenerOnToolModeChanged(listener);
    }

    public void setListenerOnImage(PEE_Cewe.ListenerOnFile listener) {
        mEngineEdit.setListenerOnFile(listener);
    }

    public void setListenerOnTemplate(PEE_Cewe.ListenerOnTemplate listener) {
        mEngineEdit.setListenerOnTemplate(listener);
    }

    private void dispatchModify(String id, ListenerOnModifyArea.ModifyType type, int phase) {
        // A phase below 0 means start, 0 means an intermediate update, and above 0 means end; with
        // no listener set, nothing is sent.
        if (mListenerOnModifyArea == null) {
            return;
        }
        if (phase < 0) {
            mListenerOnModifyArea.onModifyStart(id, type);
        } else if (phase == 0) {
            mListenerOnModifyArea.onModify(id, type);
        } else {
            mListenerOnModifyArea.onModifyEnd(id, type);
        }
    }

    /**
     * Asks the tools listener to redraw and posts a redraw of the engine view; it runs after every
     * change that moves the tools or badges.
     */
    private void toolsChanged() {
        if (mListenerTools != null) {
            mListenerTools.drawTools();
        }
        postInvalidateView();
    }

    /**
     * Turns the touch engine's tool gestures into model changes, modify events and swaps.
     */
    private class ToolsRouter implements PTE_Cewe.ListenerTools {
        @Override
        public void onSwapInnerMatrixPreviewStart(String objSelectedId, String markedId) {
            // The preview only changes what is drawn, not the document;
            // onSwapInnerMatrixPreviewEnd or onSwapInnerMatrixDoIt clears it again.
            mEngineRender.setSwapSameGroup(objSelectedId, markedId, true, false);
            toolsChanged();
        }

        @Override
        public void onSwapInnerMatrixPreviewEnd(String objSelectedId, String markedId) {
            mEngineRender.clearSwap(objSelectedId, markedId, true);
            toolsChanged();
        }

        @Override
        public void onSwapLongPressStart(String id) {
            mSwappingContent = true;
            mDnDObjIdSource = id;
            // Only a view implementing IViewProjectEngineCewe shows the swap state; any other
            // engine view is left alone.
            android.view.View v = getEngineView();
            if (v instanceof IViewProjectEngineCewe) {
                ((IViewProjectEngineCewe) v).startSwapContent();
            }
        }

        @Override
        public void onSwapLongPressEnd() {
            android.view.View v = getEngineView();
            if (v instanceof IViewProjectEngineCewe) {
                ((IViewProjectEngineCewe) v).endSwapContent();
            }
        }

        @Override
        public void onSwapInnerMatrixDoIt(String objSelectedId, String markedId) {
            // Order matters: the preview is cleared, the target is marked so that
            // swapAreaOrContent finds it through getObjMarked, and only then are the photos
            // swapped.
            mEngineRender.clearSwap(objSelectedId, markedId, false);
            mEngineEdit.mark(markedId);
            swapAreaOrContent(objSelectedId, EditorAction.PHOTO_SWAP_LONGPRESS);
        }

        @Override
        public void onSwapInnerMatrixNotPossible(String id) {
            toolsChanged();
        }

        @Override
        public void onRotateStart(String id) {
            dispatchModify(id, ListenerOnModifyArea.ModifyType.ROTATE, -1);
        }

        @Override
        public void onRotateSet(String id, float rotation) {
            // An id missing from the document is skipped, but the redraw and modify event still
            // happen. The angle is rounded before it is stored, so 12.6 becomes 13.
            Area a = getData().getArea(id);
            if (a != null) {
                a.setRotation(Math.round(rotation));
            }
            // Each Set call writes straight into the document and redraws. The undo snapshot waits
            // for the matching End call, so a whole drag becomes a single undo step.
            mEngineRender.invalidate();
            dispatchModify(id, ListenerOnModifyArea.ModifyType.ROTATE, 0);
            toolsChanged();
        }

        @Override
        public void onRotateEnd(String id) {
            dispatchModify(id, ListenerOnModifyArea.ModifyType.ROTATE, 1);
            dispatchUndoSnapshot(HistoryAction.SET_CONTENT);
        }

        @Override
        public void onMoveStart(String id) {
            dispatchModify(id, ListenerOnModifyArea.ModifyType.MOVE, -1);
        }

        @Override
        public void onMoveSet(String id, float left, float top) {
            // Only the position changes; width, height and rotation are left to the scale and
            // rotate gestures.
            Area a = getData().getArea(id);
            if (a != null) {
                a.setLeft(left);
                a.setTop(top);
            }
            mEngineRender.invalidate();
            dispatchModify(id, ListenerOnModifyArea.ModifyType.MOVE, 0);
            toolsChanged();
        }

        @Override
        public void onMoveEnd(String id) {
            dispatchModify(id, ListenerOnModifyArea.ModifyType.MOVE, 1);
            dispatchUndoSnapshot(HistoryAction.SET_CONTENT);
        }

        @Override
        public void onAreaInfo(String selectedAreaId) {
            // The tapped area is selected first. If the info's click later yields a photo, the
            // area is selected again before setContent, because the selection may have changed
            // while the click was pending.
            select(selectedAreaId);
            IAreaInfoProvider.IAreaInfo info = mAreaInfos.get(selectedAreaId);
            if (info != null) {
                // the photo that the info's fix finds (the file search for a missing photo) goes into the area
                info.onClickInfo().whenDone(Exec.inMain(), r -> {
                    if (r.isOk() && r.get().isPresent()) {
                        select(selectedAreaId);
                        setContent(r.get().get());
                    }
                    return Result.none();
                });
            }
        }

        @Override
        public void onScaleStart(String id) {
            dispatchModify(id, ListenerOnModifyArea.ModifyType.SCALE, -1);
        }

        @Override
        public void onScale(String id, float width, float height, float left, float top, float[] values) {
            Area a = getData().getArea(id);
            if (a != null) {
                a.setLeft(left);
                a.setTop(top);
                a.setWidth(width);
                a.setHeight(height);
                // A matrix is applied only to an image area, and only when the gesture supplies
                // one; width and height are set either way.
                if (values != null && a.hasAbstraction(AreaImage.class)) {
                    a.getAbstraction(AreaImage.class).setImageMatrix(values);
                }
            }
            mEngineRender.invalidate();
            dispatchModify(id, ListenerOnModifyArea.ModifyType.SCALE, 0);
            toolsChanged();
        }

        @Override
        public void onScaleEnd(String id) {
            dispatchModify(id, ListenerOnModifyArea.ModifyType.SCALE, 1);
            dispatchUndoSnapshot(HistoryAction.SET_CONTENT);
        }

        @Override
        public void onInnerMatrixStart(String id) {
            dispatchModify(id, ListenerOnModifyArea.ModifyType.INNER_MATRIX, -1);
        }

        @Override
        public void onInnerMatrixSet(String id, float[] values) {
            Area a = getData().getArea(id);
            if (a != null && a.hasAbstraction(AreaImage.class)) {
                a.getAbstraction(AreaImage.class).setImageMatrix(values);
                // Of all gestures, only inner-matrix changes notify the content listener, and they
                // pass the area's image abstraction.
                if (mListenerOnContent != null) {
                    mListenerOnContent.onContent(a.getAbstraction(AreaImage.class));
                }
            }
            mEngineRender.invalidate();
            dispatchModify(id, ListenerOnModifyArea.ModifyType.INNER_MATRIX, 0);
            toolsChanged();
        }

        @Override
        public void onInnerMatrixEnd(String id, boolean wasMultitouch) {
            dispatchModify(id, ListenerOnModifyArea.ModifyType.INNER_MATRIX, 1);
            dispatchUndoSnapshot(HistoryAction.SET_CONTENT);
        }
    }

    private android.view.View getEngineView() {
        return getView(mController.getContext());
    }

    // ************************************************************************
    // history
    // ************************************************************************

    private History getHistory() {
        return getProject().getHistoryProvider(getProject());
    }

    @Override
    protected void createUndoSnapshot(HistoryAction action) {
        // The version is tagged with the action's name, which doUndo and doRedo turn back into the
        // enum with valueOf.
        getHistory().pushVersion(getData(), action.name());
        mRedo.clear();
        updateAreaInfos();
    }

    @Override
    protected HistoryAction doUndo() {
        History history = getHistory();
        // The current descriptor is the change being undone, and history.undo returns the one that
        // is current afterward. If either is missing, nothing changes and null is returned.
        // Otherwise the undone descriptor goes onto the redo stack, and its tag names the action
        // returned.
        HistoryDescriptor undone = history.getCurrent();
        HistoryDescriptor now = history.undo();
        if (now == null || undone == null) {
            return null;
        }
        mRedo.push(undone);
        getProject().restoreFromHistory(now);
        onUndone();
        invalidate();
        return HistoryAction.valueOf(undone.getTag());
    }

    @Override
    protected HistoryAction doRedo() {
        if (mRedo.isEmpty()) {
            return null;
        }
        HistoryDescriptor redo = mRedo.pop();
        // Redo pushes the saved version as a new history entry instead of stepping forward, and
        // keeps the rest of the redo stack. The project is then restored from that new entry.
        HistoryDescriptor now = getHistory().pushVersion(redo.getVersion(), redo.getTag());
        getProject().restoreFromHistory(now);
        onRedone();
        invalidate();
        return HistoryAction.valueOf(redo.getTag());
    }

    /**
     * Called after an undo replaced the project's document.
     */
    protected void onUndone() {
        // The model editor is pointed at the restored document, which getData now returns.
        if (mModelEditor != null) {
            mModelEditor.setModel(getData());
        }
        setRestoredProject();
    }

    /**
     * Called after a redo replaced the project's document.
     */
    protected void onRedone() {
        if (mModelEditor != null) {
            mModelEditor.setModel(getData());
        }
        setRestoredProject();
    }

    /**
     * The engines, as on setEngines, and the snapping take the restored document: they drop the
     * page they loaded from the replaced one.
     */
    private void setRestoredProject() {
        // Needs initEngines to have run, since none of these four fields is checked for null.
        mEngineRender.setProject(getProject());
        mEngineTouch.setProject(getProject());
        mEngineEdit.setProject(getProject());
        mSnapController.setProject(getData());
    }
}
