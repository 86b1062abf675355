/*
 * Edit engine of the editor. Holds the selected area as an id, resolved again through getData on
 * each access, and the marked drop target as a resolved Area, plus an optional marked plane.
 * setContent sends dropped content by type: layouts and backgrounds go to the marked plane or the
 * page, text styles go to a text area, and photos, videos and effects go to the marked or selected
 * area. Each change invalidates the group preview and then notifies the dirty-objects listener;
 * file and template listeners hear about photos entering or leaving the project and about layouts
 * being applied. Product subclasses fill in the empty hooks for backgrounds, area properties and
 * custom tools.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.TextStyle;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.ImageFilterFactory;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.FontSettings;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterEffects;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AbsEngineTask;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.book.DesignStyleV2.AreaProperties;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.lang.Function;
import de.brilaro.core.math.Vec2f;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.Optional;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * The edit engine of the editor: it keeps the selected and the marked (drop target) area,
 * puts dropped content (photos, videos, layouts, backgrounds) into the project, removes
 * content and areas, changes the z order and draws the selection frame. Product editors
 * override the hooks (backgrounds, layouts, custom tools).
 */
public class PEE_Cewe extends AbsEngineTask implements IProjectEditEngine<Canvas, GroupId> {

    /**
     * Addon categories that book video storage for the videos in a project.
     */
    public static final AddonCategory[] ADDONS_VIDEO_STORAGE = {AddonCategory.VideoStorage1Year,
            AddonCategory.VideoStorage3Years, AddonCategory.VideoStorage5Years, AddonCategory.VideoStorage10Years,
            AddonCategory.VideoStorage30Years};

    /**
     * Told when a file (photo) enters or leaves the project through an edit.
     */
    public interface ListenerOnFile {
        void onFileRemove(Id fileDTOId);

        void onFileAdd(Id fileDTOId);
    }

    /**
     * applyTemplate calls both methods in order, onTemplate before the areas are replaced and
     * onTemplateSet after, so a listener can capture state on either side.
     */
    public interface ListenerOnTemplate {
        /**
         * A layout is about to be applied.
         */
        void onTemplate(Template template);

        /**
         * A layout has been applied.
         */
        void onTemplateSet(Template template);
    }

    /**
     * One plane of one group that a layout or background is applied to.
     */
    public static class ToApply {
        public final GroupId group;
        public final PlaneType plane;

        public ToApply(GroupId group, PlaneType plane) {
            this.group = group;
            this.plane = plane;
        }
    }

    protected final UIController mController;
    protected final ImageController mImageController;
    protected final AreaHelper mAreaHelper;
    protected final SnapController mSnapController;
    protected final ImagePreviewsCallbacks mImagePreviewsCallbacks;
    protected final int mMaxFragmentSize;
    protected final float mDensity;

    protected ViewDragTargets.DropSection mSetContentSection;
    protected ListenerOnTemplate mListenerOnTemplate;
    protected ListenerOnFile mListenerOnFile;
    /**
     * Holds the Area resolved at mark time, unlike the selection, which is looked up by id each
     * time it is used.
     */
    protected Area mObjMarked;
    protected Plane mPlaneMarked;
    /**
     * Only the id is stored; getObjSelected resolves it against the current document on each call.
     */
    private String mObjSelectedId;
    private ListenerOnDirtyObjects mListenerOnDirtyObjects;
    private boolean mSelectionVisible = true;
    private boolean mEditToolsVisible = true;
    private boolean mDrawViewToolsActive;
    private boolean mSideButtonsEnabled = true;
    private boolean mShowPlaneMarks = true;
    private final Paint mPaintSelection = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final AreaInfosEdit mAreaInfos;

    public PEE_Cewe(UIController controller, IGraphics graphics, ImageController imageController, int maxFragmentSize,
                    float density, AreaHelper areaHelper, SnapController snapController,
                    ImagePreviewsCallbacks imagePreviewsCallbacks) {
        super(graphics);
        mController = controller;
        mImageController = imageController;
        mMaxFragmentSize = maxFragmentSize;
        mDensity = density;
        mAreaHelper = areaHelper;
        mSnapController = snapController;
        mImagePreviewsCallbacks = imagePreviewsCallbacks;
        mPaintSelection.setStyle(Paint.Style.STROKE);
        mPaintSelection.setColor(0xff1565c0);
        // The stroke scales with density but never goes below 2 px, e.g. density 3 gives 6 px and
        // density 0.75 gives 2 px.
        mPaintSelection.setStrokeWidth(2 * Math.max(1f, density));
        // the badge covers the square in which the touch engine finds it: its tool radius (the
        // density) and its hit padding
        mAreaInfos = new AreaInfosEdit(this, density + UIProperties.dipToSubPix(10));
    }

    // ************************************************************************
    // listeners
    // ************************************************************************

    @Override
    public void setListenerOnDirtyObjects(ListenerOnDirtyObjects listener) {
        mListenerOnDirtyObjects = listener;
    }

    public void setListenerOnTemplate(ListenerOnTemplate listener) {
        mListenerOnTemplate = listener;
    }

    public void setListenerOnFile(ListenerOnFile listener) {
        mListenerOnFile = listener;
    }

    /**
     * All three dispatch helpers do nothing when no dirty-objects listener is set, so edits stay
     * valid without a listener.
     */
    protected void dispatchOnDirtyObjectsAll() {
        if (mListenerOnDirtyObjects != null) {
            mListenerOnDirtyObjects.onDirtyObjectsAll();
        }
    }

    protected void onPreviewInvalidated(GroupId groupId) {
        if (mListenerOnDirtyObjects != null) {
            mListenerOnDirtyObjects.onPreviewInvalidated(groupId);
        }
    }

    protected void dispatchOnRedraw() {
        if (mListenerOnDirtyObjects != null) {
            mListenerOnDirtyObjects.onRedraw();
        }
    }

    // ************************************************************************
    // selection and marks
    // ************************************************************************

    @Override
    public void select(String id) {
        // Only stores the id and does not redraw; the caller triggers the repaint.
        mObjSelectedId = id;
    }

    @Override
    public void remSelect(String id) {
        // A null id clears any selection; a non-null id clears it only when it names the currently
        // selected area.
        if (id == null || id.equals(mObjSelectedId)) {
            mObjSelectedId = null;
        }
    }

    @Override
    public void clearSelection() {
        mObjSelectedId = null;
    }

    protected Area getObjSelected() {
        return mObjSelectedId == null ? null : getData().getArea(mObjSelectedId);
    }

    @Override
    public void mark(String id) {
        // The area is resolved now, and marking an area clears the plane mark, so a later drop
        // targets the area rather than the plane.
        mObjMarked = id == null ? null : getData().getArea(id);
        mPlaneMarked = null;
    }

    @Override
    public void remMark(String id) {
        // A null id clears any area mark; the plane mark is left untouched either way.
        if (mObjMarked != null && (id == null || id.equals(mObjMarked.getId()))) {
            mObjMarked = null;
        }
    }

    public Area getObjMarked() {
        return mObjMarked;
    }

    /**
     * The plane a dropped background or layout goes to.
     */
    public void markPlane(Plane plane) {
        // Does not clear mObjMarked. Layouts and backgrounds use this plane, while other content
        // still uses the area mark.
        mPlaneMarked = plane;
    }

    public void clearPlaneMark() {
        mPlaneMarked = null;
    }

    @Override
    public void setContentSection(ViewDragTargets.DropSection section) {
        mSetContentSection = section;
    }

    // ************************************************************************
    // content
    // ************************************************************************

    @Override
    public boolean setContent(Object content, Vec2f viewPos, OnSetContentListener done) {
        // Layouts and backgrounds are checked first and ignore the area marks entirely; they go to
        // the marked plane, or to the whole page when no plane is marked.
        if (content instanceof Template) {
            return applyTemplate((Template) content, getTargetPlaneRect(), done);
        }
        if (content instanceof AbsAdapterBackgrounds.IBackground) {
            return applyBackground(content, getTargetPlaneRect(), done);
        }
        // The drop target is the marked area, falling back to the selected area when nothing is
        // marked.
        Area target = mObjMarked;
        if (target == null && mObjSelectedId != null) {
            target = getObjSelected();
        }
        // A text style is applied to the target only if the target is a text area. Otherwise a new
        // text area is created at the drop position and styled instead.
        if (content instanceof FontSettings) {
            return setTextStyle(target != null && target.hasAbstraction(AreaHtml.class) ? target
                    : createAreaHtml(viewPos).getArea(), (FontSettings) content, done);
        }
        // Any other content needs a target area; with none, the drop is rejected and false is
        // returned.
        return target != null && setContent(target, content, done);
    }

    /**
     * Gives the text area the text style (a text dropped from the text bar).
     */
    protected boolean setTextStyle(Area area, FontSettings style, OnSetContentListener done) {
        AreaHtml html = area.getAbstraction(AreaHtml.class);
        // The existing text is kept and only restyled. The colour's alpha byte is dropped by the
        // mask, e.g. 0xFF336699 becomes "#336699".
        AreaProperties.applyTextStyle(html, HtmlTextEditorPPM.editHTML(html).getText(),
                style.typeface == null ? null : style.typeface.getFamilyName(), style.size,
                String.format("#%06X", style.color & 0xFFFFFF), false, false, style.alignment.name());
        onPreviewInvalidated(area.getParentGroup().getId());
        dispatchOnDirtyObjectsAll();
        if (done != null) {
            done.onSetContent(Optional.some(area.getId()), HistoryAction.SET_CONTENT);
        }
        return true;
    }

    @Override
    public boolean setContent(Object content, ISelectionFilter selectionFilter, OnSetContentListener done) {
        // Candidates are the current group's areas in sorted order. The first area the filter
        // accepts whose photo slot is empty wins. If none is empty, the first accepted area is
        // used only when the filter allows an empty placeholder.
        if (selectionFilter instanceof SelectionFilterArea) {
            SelectionFilterArea filter = (SelectionFilterArea) selectionFilter;
            Group group = getGroup();
            if (group == null) {
                return false;
            }
            Area firstMatch = null;
            // Copied so that moving the marked area to the front doesn't reorder the group's own
            // list.
            List<Area> areas = new ArrayList<>(group.getSortedAreas());
            // the marked area (the selected photo area that opened the photo bar) is tried first
            if (areas.remove(mObjMarked)) {
                areas.add(0, mObjMarked);
            }
            for (Area a : areas) {
                if (!filter.appliesTo(a)) {
                    continue;
                }
                // An empty photo area ends the search at once, even if a non-empty accepted area
                // came before it.
                if (a.hasAbstraction(AreaImage.class) && a.getAbstraction(AreaImage.class).isEmpty()) {
                    return setContent(a, content, done);
                }
                if (firstMatch == null) {
                    firstMatch = a;
                }
            }
            return firstMatch != null && filter.isEmptyPlaceholderAllowed() && setContent(firstMatch, content, done);
        }
        // Other filters fall back to the position-less path with a null position, so a dropped
        // text style creates its area at the page centre.
        return setContent(content, (Vec2f) null, done);
    }

    /**
     * Puts the content into the area: a dropped photo or video becomes the area's image, a dropped
     * effect is added to the effects of the area's photo.
     */
    protected boolean setContent(Area area, Object content, OnSetContentListener done) {
        // An effect is only added to an area that already holds a photo. For an empty area or a
        // non-image area it falls through to the checks below.
        if (content instanceof AdapterEffects.Effect && area.hasAbstraction(AreaImage.class)
                && !area.getAbstraction(AreaImage.class).isEmpty()) {
            AreaImage image = area.getAbstraction(AreaImage.class);
            List<FilterSettings> effects = new ArrayList<>(image.getImageEffects());
            // The effect is appended, not substituted, using the modifiable settings of the
            // filter's first template. The list is copied and set back, so the image gets a new
            // list rather than having its current one changed in place.
            effects.add(ImageFilterFactory.getFilter(((AdapterEffects.Effect) content).getFilterId()).getTemplates().get(0).modifiableSettings());
            image.setImageEffects(effects);
            onPreviewInvalidated(area.getParentGroup().getId());
            dispatchOnDirtyObjectsAll();
            if (done != null) {
                done.onSetContent(Optional.some(area.getId()), HistoryAction.SET_CONTENT);
            }
            return true;
        }
        // A wrapped object is unwrapped first, so both a plain DTO and a VirtualDataObjectWithType
        // carrying one can be dropped.
        Object data = content instanceof VirtualDataObjectWithType ? ((VirtualDataObjectWithType) content).getData() : content;
        // Only DTOs go in, and only into areas that can hold an image; text areas and other
        // content return false.
        if (!(data instanceof DTO) || !area.hasAbstraction(AreaImage.class)) {
            return false;
        }
        Id id = ((DTO) data).get(DTId.class).get();
        AreaImage image = area.getAbstraction(AreaImage.class);
        // The previous photo is remembered so that its departure can be reported after the
        // replacement.
        Id old = image.isEmpty() ? null : image.getImage();
        image.setImage(id);
        // the photo covers its area, centred
        Dimension size = mImagePreviewsCallbacks.getImageSizeOf(area);
        // Without a known size the crop is not recomputed, and the new photo keeps the area's
        // previous crop settings.
        if (size != null) {
            UtilWDYPPM.scale_cropCenter(size, image);
        }
        if (mListenerOnFile != null) {
            // A removal is reported only when a different photo is replaced. An add is reported
            // even when the same photo is dropped again.
            if (old != null && !old.equals(id)) {
                mListenerOnFile.onFileRemove(old);
            }
            mListenerOnFile.onFileAdd(id);
        }
        onPreviewInvalidated(area.getParentGroup().getId());
        dispatchOnDirtyObjectsAll();
        if (done != null) {
            done.onSetContent(Optional.some(area.getId()), HistoryAction.SET_CONTENT);
        }
        return true;
    }

    /**
     * A marked plane's inset is used first; otherwise the single-page-cut bounds of the shown
     * group are used.
     */
    private RectF getTargetPlaneRect() {
        if (mPlaneMarked != null) {
            return mPlaneMarked.getInset().asRectF();
        }
        return getData().getPlaneBounds(getProjectGroupId(), PlaneType.SinglePageCut);
    }

    /**
     * Runs synchronously and always returns true. The completion listener gets no area id because
     * a layout replaces several areas at once.
     */
    private boolean applyTemplate(Template template, RectF inset, OnSetContentListener done) {
        if (mListenerOnTemplate != null) {
            mListenerOnTemplate.onTemplate(template);
        }
        String[] ids = setLayout(template, inset);
        onSetTemplate(ids);
        if (mListenerOnTemplate != null) {
            mListenerOnTemplate.onTemplateSet(template);
        }
        onPreviewInvalidated(getProjectGroupId());
        dispatchOnDirtyObjectsAll();
        if (done != null) {
            done.onSetContent(Optional.<Id>none(), HistoryAction.SET_CONTENT);
        }
        return true;
    }

    /**
     * Returns true immediately, before the background is applied. Completion is handled by a
     * second task that waits for the first.
     */
    private boolean applyBackground(Object background, RectF rect, OnSetContentListener done) {
        final ListenableFuture<List<String>> future = setBackground(background, rect);
        GCD.submit("setBackground.done", () -> {
            try {
                // Waiting in a try/finally means the plane mark is cleared and the listener is
                // called through mHandler even when the background task fails.
                future.get();
            } finally {
                mHandler.post(() -> {
                    clearPlaneMark();
                    onPreviewInvalidated(getProjectGroupId());
                    dispatchOnDirtyObjectsAll();
                    if (done != null) {
                        done.onSetContent(Optional.<Id>none(), HistoryAction.SET_CONTENT);
                    }
                });
            }
            return null;
        });
        return true;
    }

    /**
     * Applies a background to the plane rectangle; products that have backgrounds override this.
     *
     * @return the ids of the areas that changed
     */
    protected ListenableFuture<List<String>> setBackground(Object background, RectF planeRect) {
        // The default does nothing, completing right away with an empty list of changed area ids.
        return GCD.submit("setBackground", () -> Collections.<String>emptyList());
    }

    /**
     * The id of the background shown in the plane rectangle, null if none.
     */
    protected String getCurrentBackgroundId(RectF planeRect) {
        return null;
    }

    protected boolean isAreaInPlane(Area area, RectF planeRect) {
        // Only the area's centre counts, e.g. left 10, width 20, top 0, height 40 gives the point
        // (20, 20). An area whose edges overhang the rectangle still belongs to it if that point
        // lies inside.
        return planeRect.contains(area.getLeft() + area.getWidth() / 2f, area.getTop() + area.getHeight() / 2f);
    }

    /**
     * Replaces the photo and text areas inside the rectangle by those of the layout (scaled into
     * the rectangle); the photos move into the new photo areas in order.
     *
     * @return the ids of the new areas
     */
    protected String[] setLayout(Template template, RectF inset) {
        ProjectDocument doc = getData();
        GroupId groupId = getProjectGroupId();
        Group group = doc.getGroup(groupId);
        List<Id> photos = new ArrayList<>();
        List<String> oldIds = new ArrayList<>();
        for (Area a : group.getSortedAreas()) {
            // Areas marked as fixed against removal stay where they are and are not replaced.
            if (!isAreaInPlane(a, inset) || a.getMarkerHelper().isFixedRemovalArea()) {
                continue;
            }
            // Photo areas are removed whether they hold a photo or not, and their photos are
            // collected in sorted order. Text areas are removed only when empty, so typed text
            // survives a layout change.
            if (a.getType() == AreaType.Image) {
                AreaImage img = a.getAbstraction(AreaImage.class);
                if (!img.isEmpty()) {
                    photos.add(img.getImage());
                }
                oldIds.add(a.getId());
            } else if (a.getType() == AreaType.Html && a.getAbstraction(
                    AreaHtml.class).isEmpty()) {
                oldIds.add(a.getId());
            }
        }
        // Removal happens only after the scan has collected every id.
        for (String id : oldIds) {
            doc.removeArea(id);
        }
        de.brilaro.cewe.resources.layout.Layout layout = template.getLayout();
        // A missing or zero layout size is treated as 1, so the scale factors below never divide
        // by zero.
        float lw = layout.getWidth() == null || layout.getWidth() == 0 ? 1 : layout.getWidth();
        float lh = layout.getHeight() == null || layout.getHeight() == 0 ? 1 : layout.getHeight();
        // Layout units map linearly into the rectangle. For example, a 1000-wide layout in a
        // 500-wide inset gives sx 0.5, so a layout area at left 200 and width 400 lands at
        // inset.left + 100 with width 200.
        float sx = inset.width() / lw;
        float sy = inset.height() / lh;
        List<String> newIds = new ArrayList<>();
        int photo = 0;
        if (layout.getImageAreas() != null) {
            for (de.brilaro.cewe.resources.layout.Area la : layout.getImageAreas()) {
                Area a = doc.addArea(groupId, SubGroupId.USER(), AreaType.Image);
                placeLayoutArea(a, la, inset, sx, sy);
                // Collected photos fill the new photo areas in order; any layout photo areas left
                // over stay empty.
                if (photo < photos.size()) {
                    a.getAbstraction(AreaImage.class).setImage(photos.get(photo++));
                    // the photo covers its new area, centred
                    Dimension size = mImagePreviewsCallbacks.getImageSizeOf(a);
                    if (size != null) {
                        UtilWDYPPM.scale_cropCenter(size, a.getAbstraction(AreaImage.class));
                    }
                }
                setAreaPropertiesForNewArea(a);
                newIds.add(a.getId());
            }
        }
        // Photos beyond the number of new photo areas leave the project, e.g. 3 photos and 2
        // layout areas report the third as removed. Photos that were moved get neither a remove
        // nor an add event.
        if (mListenerOnFile != null) {
            for (int i = photo; i < photos.size(); i++) {
                mListenerOnFile.onFileRemove(photos.get(i));
            }
        }
        // Text areas are added after the photo areas, so the returned ids list the photo areas
        // first.
        if (layout.getTextAreas() != null) {
            for (de.brilaro.cewe.resources.layout.Area la : layout.getTextAreas()) {
                Area a = doc.addArea(groupId, SubGroupId.USER(), AreaType.Html);
                placeLayoutArea(a, la, inset, sx, sy);
                setAreaPropertiesForNewArea(a);
                newIds.add(a.getId());
            }
        }
        String[] ids = newIds.toArray(new String[0]);
        setAreaPropertiesAfterSetTemplate(ids);
        return ids;
    }

    /**
     * Missing layout coordinates count as 0, so a layout area with no width or height produces a
     * zero-sized area at the inset's origin.
     */
    private static void placeLayoutArea(Area a, de.brilaro.cewe.resources.layout.Area la, RectF inset, float sx, float sy) {
        float left = la.getLeft() == null ? 0 : la.getLeft();
        float top = la.getTop() == null ? 0 : la.getTop();
        float w = la.getWidth() == null ? 0 : la.getWidth();
        float h = la.getHeight() == null ? 0 : la.getHeight();
        a.setLeft(inset.left + left * sx);
        a.setTop(inset.top + top * sy);
        a.setWidth(w * sx);
        a.setHeight(h * sy);
    }

    /**
     * Hook after a layout was applied, with the ids of its areas.
     */
    protected void onSetTemplate(String[] areaIds) {
    }

    protected void setAreaPropertiesForNewArea(Area area) {
    }

    protected void setAreaPropertiesAfterSetTemplate(String[] areaIds) {
    }

    /**
     * The text style new text areas start with; null for the default.
     */
    public TextStyle getTemplateFontConfig() {
        return null;
    }

    /**
     * A new, empty text area centred at the view position (in page units, as the touch engine gives
     * the drop position).
     */
    protected AreaHtml createAreaHtml(Vec2f viewPos) {
        // The new area is half the page wide and an eighth of the page high, e.g. a 2000 by 1600
        // page gives 1000 by 200. It is centred on the drop point, or on the page centre when
        // there is none, and is not clamped to the page.
        RectF page = getData().getPlaneBounds(getProjectGroupId(), PlaneType.SinglePageCut);
        float w = page.width() / 2f;
        float h = page.height() / 8f;
        float cx = viewPos == null ? page.centerX() : viewPos.getX();
        float cy = viewPos == null ? page.centerY() : viewPos.getY();
        Area a = getData().addArea(getProjectGroupId(), SubGroupId.USER(), AreaType.Html);
        a.setLeft(cx - w / 2f);
        a.setTop(cy - h / 2f);
        a.setWidth(w);
        a.setHeight(h);
        setAreaPropertiesForNewArea(a);
        return a.getAbstraction(AreaHtml.class);
    }

    /**
     * Applies the function to each group/plane pair in the background.
     *
     * @return true when all succeeded
     */
    protected ListenableFuture<Boolean> applyToEach(Function<ToApply, Boolean> function, List<ToApply> toApply) {
        return GCD.submit("applyToEach", () -> {
            boolean all = true;
            for (ToApply t : toApply) {
                // Every entry is processed even after a failure, because &= evaluates the right
                // side each time. A null or false result counts as failure.
                all &= Boolean.TRUE.equals(function.apply(t));
            }
            return all;
        });
    }

    @Override
    public String removeContent() {
        Area area = getObjSelected();
        // Returns null when nothing is selected or when the area's content is fixed against
        // removal.
        if (area == null || area.getMarkerHelper().isFixedRemovalContent()) {
            return null;
        }
        removeContent(area.getId());
        // The id is returned even when the area is not a photo area, in which case the call above
        // changes nothing.
        return area.getId();
    }

    @Override
    public void removeContent(String areaId) {
        Area area = getData().getArea(areaId);
        // Only photo areas have removable content; other ids are ignored silently.
        if (area == null || !area.hasAbstraction(AreaImage.class)) {
            return;
        }
        AreaImage image = area.getAbstraction(AreaImage.class);
        // An already empty photo area reports no file removal, but its preview is still
        // invalidated below.
        if (!image.isEmpty()) {
            Id old = image.getImage();
            image.setImage(null);
            if (mListenerOnFile != null) {
                mListenerOnFile.onFileRemove(old);
            }
        }
        onPreviewInvalidated(area.getParentGroup().getId());
    }

    @Override
    public void delete() {
        Area area = getObjSelected();
        // Areas fixed against removal are never deleted.
        if (area == null || area.getMarkerHelper().isFixedRemovalArea()) {
            return;
        }
        if (area.hasAbstraction(AreaImage.class) && !area.getAbstraction(AreaImage.class).isEmpty()
                && mListenerOnFile != null) {
            // The photo's departure is reported before the area is removed, while its image id can
            // still be read.
            mListenerOnFile.onFileRemove(area.getAbstraction(AreaImage.class).getImage());
        }
        // The group id is read before removal because the area is gone afterwards.
        GroupId group = area.getParentGroup().getId();
        getData().removeArea(area.getId());
        mObjSelectedId = null;
        onPreviewInvalidated(group);
        dispatchOnDirtyObjectsAll();
    }

    // ************************************************************************
    // z order
    // ************************************************************************

    private List<Area> getZNeighbours(Area area) {
        // Z order is compared only among areas of the same subgroup, in the order getSortedAreas
        // gives.
        return new ArrayList<>(area.getParentSubGroup().getSortedAreas());
    }

    @Override
    public boolean canChangeZUp() {
        Area a = getObjSelected();
        if (a == null || a.getMarkerHelper().isFixedZ()) {
            return false;
        }
        List<Area> list = getZNeighbours(a);
        // The area can move up only if it is not the last in its subgroup's sorted order.
        return list.indexOf(a) < list.size() - 1;
    }

    @Override
    public boolean canChangeZDown() {
        Area a = getObjSelected();
        if (a == null || a.getMarkerHelper().isFixedZ()) {
            return false;
        }
        return getZNeighbours(a).indexOf(a) > 0;
    }

    @Override
    public boolean changeZUp() {
        return swapZ(getObjSelected(), +1);
    }

    @Override
    public boolean changeZDown() {
        return swapZ(getObjSelected(), -1);
    }

    private boolean swapZ(Area a, int direction) {
        if (a == null || a.getMarkerHelper().isFixedZ()) {
            return false;
        }
        List<Area> list = getZNeighbours(a);
        int i = list.indexOf(a);
        // direction is +1 to move up and -1 to move down in the sorted neighbour list.
        int j = i + direction;
        // Also rejects an area missing from its subgroup's list, and moves past either end.
        if (i < 0 || j < 0 || j >= list.size()) {
            return false;
        }
        Area other = list.get(j);
        int z = a.getZ();
        a.setZ(other.getZ());
        other.setZ(z);
        // If both areas had the same z, swapping changes nothing, so the moved area is nudged by
        // the direction, e.g. both at 4 moving up leaves it at 5.
        if (a.getZ() == other.getZ()) {
            a.setZ(a.getZ() + direction);
        }
        onPreviewInvalidated(a.getParentGroup().getId());
        dispatchOnDirtyObjectsAll();
        return true;
    }

    /**
     * Puts the areas entangled with the target (e.g. its drawing) right above it.
     */
    public void restoreZOrderForEntangledAreas(Area target) {
        // Entangled areas get consecutive values right above the target, e.g. a target at z 7 with
        // two entangled areas gives them 8 and 9. The order is the one getAllEntangledAreas
        // returns.
        int z = target.getZ();
        for (Area a : mAreaHelper.getAllEntangledAreas(target)) {
            a.setZ(++z);
        }
    }

    // ************************************************************************
    // tools
    // ************************************************************************

    @Override
    public void showSelection() {
        // The show and hide calls trigger a redraw; the plain setters below only store the flag
        // and leave repainting to the caller.
        mSelectionVisible = true;
        dispatchOnRedraw();
    }

    @Override
    public void hideSelection() {
        mSelectionVisible = false;
        dispatchOnRedraw();
    }

    @Override
    public void showEditTools() {
        mEditToolsVisible = true;
        dispatchOnRedraw();
    }

    @Override
    public void hideEditTools() {
        mEditToolsVisible = false;
        dispatchOnRedraw();
    }

    public void setShowPlaneMarks(boolean show) {
        mShowPlaneMarks = show;
    }

    public void setDrawViewToolsActive(boolean active) {
        mDrawViewToolsActive = active;
    }

    public void enableSideButtons() {
        mSideButtonsEnabled = true;
    }

    protected boolean areSideButtonsEnabled() {
        return mSideButtonsEnabled;
    }

    @Override
    public RectF getBoundsWnd() {
        Area a = getObjSelected();
        // Returns null when nothing is selected, so callers must check before using the rectangle.
        return a == null ? null : getBoundsWnd(a);
    }

    /**
     * Draws the selection frame and the product's own tools.
     *
     * @return true while further frames are needed
     */
    public boolean drawTools(Canvas canvas) {
        boolean more = false;
        Area a = getObjSelected();
        // getBoundsWnd already returns window coordinates, so the frame is drawn before the view
        // translation is applied below.
        if (a != null && mSelectionVisible) {
            RectF r = getBoundsWnd(a);
            if (r != null) {
                canvas.drawRect(r.left, r.top, r.right, r.bottom, mPaintSelection);
            }
        }
        if (mPlaneMarked != null && mShowPlaneMarks) {
            // The inset's corners are packed as two x,y points, and getMapPointsToWnd converts
            // them to window coordinates in place.
            float[] pts = {mPlaneMarked.getInset().getLeft(), mPlaneMarked.getInset().getTop(),
                    mPlaneMarked.getInset().getRight(), mPlaneMarked.getInset().getBottom()};
            getMapPointsToWnd(pts);
            canvas.drawRect(pts[0], pts[1], pts[2], pts[3], mPaintSelection);
        }
        // the products draw their tools (and hit-test them) in project coordinates times the
        // view scale, so the view's translation is applied here; so are the areas' info badges
        int save = canvas.save();
        canvas.translate(mViewMatrixX, mViewMatrixY);
        // Area badges are drawn even while the selection frame is hidden. The selected area, which
        // may be null, is passed so that warnings show only on it.
        mAreaInfos.drawAreaInfos(a, canvas, mViewMatrixS, 0, false, getProjectGroupId());
        if (mEditToolsVisible || mDrawViewToolsActive) {
            // Custom tools draw when edit tools are visible or when drawing view tools is active,
            // and are told whether an area is selected.
            more |= drawViewToolCustom(canvas, a != null);
        }
        // Restoring to the saved count undoes the translation and anything the product's tools
        // left on the canvas stack.
        canvas.restoreToCount(save);
        return more;
    }

    /**
     * The info (badge) of an area of the shown group: a warning shows on the selected area, an
     * error always.
     */
    public void addAreaInfo(Area area, IAreaInfoProvider.IAreaInfo info) {
        // Infos go to the shared badge holder that drawTools paints on every frame.
        mAreaInfos.add(area, info);
    }

    public void clearAreaInfos() {
        mAreaInfos.clear();
    }

    /**
     * Product-specific tools drawn above the project.
     *
     * @return true while further frames are needed
     */
    protected boolean drawViewToolCustom(Canvas canvas, boolean hasSelection) {
        // The default draws nothing and asks for no further frames.
        return false;
    }
}
