/*
 * Wires the photobook editor's drag-and-drop tool bars: it builds the page drop targets, picks the
 * selection filter for each tool and counts image areas per page of a double page. It also fills
 * the text and background bars from the book's design style. The bar controller is built first,
 * and setBookEditor must be called before any worker thread can go past isConstructed. Adapter
 * work runs on forked threads: a new run stops the one before it and hands its results back
 * through the editor controller or main.ran.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.photobook;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.brilaro.wdg.RectF;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDEvent;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterTextboxes;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDIHandlerBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDIHandlerLayouts;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewBarDnD;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterPlane;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.ui.task.editor.views.DropTargetBg;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.DesignStyleV2.PageProperties;
import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.adapter.AdapterPhotobookDesignStyleTexts;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.adapter.AdapterPhotobookTextboxes;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.Orientation;
import de.brilaro.cewe.resources.designstyle.V2.model.Text;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.EditorSettings;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.lang.Predicate;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import std.datasource.abstractions.dao.Id;

public class BarControllerPhotobook extends AbsBarController
{
    /**
     * Serves as both the "book editor is set" flag and the monitor that setBookEditor notifies and
     * isConstructed waits on.
     */
    private volatile AtomicBoolean mConstructorFinished = new AtomicBoolean();
    /**
     * The most recent text-bar worker thread; each call to setTextBarAdapter replaces it and stops
     * the one before.
     */
    Thread adapterInit;
    private BookEditor mBookEditor;
    private AdapterPhotobookDesignStyleTexts mFontsAdapter;
    /**
     * The most recent background-adapter worker thread, swapped out the same way by
     * createAdapterBackground.
     */
    Thread mBackgroundAdapterInit;
    private LayoutProvider.LayoutFilterRef mLayoutFilterCache;

    public BarControllerPhotobook(final UIS_Editor editor,
            DnDViewLayer parentOverlay, ViewBarTools barTools,
            DnDContext dndContext, EditorSettings editorSettings)
    {
        super(editor, parentOverlay, barTools, dndContext, editorSettings);
        mEditor = editor;

        // Both target views start with the same three sections (left, all, right) and stay hidden.
        // Each one gets its own listener, so onShow rebuilds the sections of the view that is
        // being shown.
        mViewDragTargetsLayouts = new ViewDragTargets(mEditor.getContext(),
                new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_LEFT_PAGE,
                        createDrawableLeftPage(mEditor.getContext())),
                new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_ALL_PAGES,
                        createDrawableAllPages(mEditor.getContext())),
                new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_RIGHT_PAGE,
                        createDrawableRightPage(mEditor.getContext())));
        mViewDragTargetsLayouts.setVisibility(View.INVISIBLE);
        mViewDragTargetsLayouts.setListener(
                new MyDragTargetsListener(mViewDragTargetsLayouts));
        editor.addExtraView(mViewDragTargetsLayouts);

        mViewDragTargetsBackgrounds = new ViewDragTargets(mEditor.getContext(),
                new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_LEFT_PAGE,
                        createDrawableLeftPage(mEditor.getContext())),
                new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_ALL_PAGES,
                        createDrawableAllPages(mEditor.getContext())),
                new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_RIGHT_PAGE,
                        createDrawableRightPage(mEditor.getContext())));
        mViewDragTargetsBackgrounds.setVisibility(View.INVISIBLE);
        mViewDragTargetsBackgrounds.setListener(
                new MyDragTargetsListener(mViewDragTargetsBackgrounds));
        editor.addExtraView(mViewDragTargetsBackgrounds);
    }

    /**
     * Absichtliche close-Loop.
     * Notwendig, damit der Konstruktor nicht sofort die Arbeit aufnimmt.
     * Wird aber benötigt, damit innerhalb der Konstruktion das BookEditor Objekt verfügbar ist
     */
    public void setBookEditor(BookEditor bookEditor)
    {
        // mBookEditor is written before the flag is set under the lock, so any thread woken in
        // isConstructed sees the editor once it takes the same monitor.
        mBookEditor = bookEditor;
        synchronized (mConstructorFinished)
        {
            mConstructorFinished.set(true);
            // Wakes every worker blocked in isConstructed; without this, the text and background
            // adapter threads would wait forever.
            mConstructorFinished.notifyAll();
        }

    }

    @Override
    protected AdapterTextboxes createAdapterTextboxes()
    {
        // Casts the project model to ProjectDocumentBook, so this controller works only with book
        // projects.
        return new AdapterPhotobookTextboxes(mEditor, ((ProjectDocumentBook)
                mEditor.getProject().getModel().get()).getDesignStyle());
    }

    @Override
    protected ISelectionFilter getSelectionFilter(
            Class<? extends ViewBarTools.ToolType> toolType, GroupId projectId,
            Transferable transferable)
    {
        // Maps each tool to what it may be dropped on. The file picker goes to image areas,
        // layouts and non-cover backgrounds go to cut left or right planes, cover backgrounds go
        // to the cut full plane, texts go to HTML areas, and effects go to image areas that are
        // not empty placeholders. Any other tool type throws.
        if (toolType == TT_FilePicker.class)
        {
            return new SelectionFilterArea(AreaType.Image);
        }
        else if (toolType == TT_Layouts.class)
        {
            return new SelectionFilterPlane(getData().getGroup(projectId)
                    .filterPlaneTypes(new Predicate<PlaneType>()
                    {
                        @Override
                        public boolean apply(PlaneType t)
                        {
                            return (t.is(PlaneCategory.CUT) && t.is(
                                    PlaneCategory.LEFT))
                                    || (t.is(PlaneCategory.CUT) && t.is(
                                    PlaneCategory.RIGHT));
                        }
                    })
                    .toArray(new PlaneType[0]));
        }
        else if (toolType == TT_Backgrounds.class)
        {
            if (projectId == GroupId.Cover)
            {
                return new SelectionFilterPlane(getData().getGroup(projectId)
                        .filterPlaneTypes(new Predicate<PlaneType>()
                        {
                            @Override
                            public boolean apply(PlaneType t)
                            {
                                return (t.is(PlaneCategory.CUT) && t.is(PlaneCategory.FULL));
                            }
                        })
                        .toArray(new PlaneType[0]));
            }
            else
            {
                return new SelectionFilterPlane(getData().getGroup(projectId)
                        .filterPlaneTypes(new Predicate<PlaneType>()
                        {
                            @Override
                            public boolean apply(PlaneType t)
                            {
                                return (t.is(PlaneCategory.CUT) && t.is(
                                        PlaneCategory.LEFT))
                                        || (t.is(PlaneCategory.CUT) && t.is(PlaneCategory.RIGHT));
                            }
                        })
                        .toArray(new PlaneType[0]));
            }
        }
        else if (toolType == TT_Texts.class)
        {
            return new SelectionFilterArea(AreaType.Html);
        }
        else if (toolType == TT_Effects.class)
        {
            // Effects need an actual image, so empty image placeholders are excluded as targets.
            return new SelectionFilterArea(AreaType.Image)
                    .setIsEmptyPlaceholderAllowed(false);
        }

        throw new UnsupportedOperationException();
    }

    /**
     * Tests whether an area's horizontal center lies strictly between the plane's left and right
     * edges. An area centered exactly on an edge counts as outside.
     */
    public boolean isAreaInPlane(Area area, RectF plane)
    {
        // horizontal center of the area
        float xm = (area.getLeft() + area.getWidth() / 2f);
        // Example: left 100 and width 50 give xm 125, which is outside a plane spanning 0 to 120.
        return plane.left < xm && xm < plane.right;

    }

    @Override
    public List<Integer> getCountAreaImage(GroupId mProjectGroupId)
    {
        final ProjectDocument doc = getProject().getModel().get();
        final List<Area> areas = doc.getGroup(mProjectGroupId)
                .getSubGroup(SubGroupId.USER()).getSortedAreas();
        int countLeft = 0, countRight = 0;
        if (areas == null)
        {
            return super.getCountAreaImage(mProjectGroupId);
        }
        else if (mProjectGroupId.equals(GroupId.DoublePage0))
        {
            final Plane plane = doc.getGroup(mProjectGroupId)
                    .getPlane(PlaneType.RightPageBleed);
            for (Area a : areas)
            {
                if (a.hasAbstraction(AreaImage.class)
                        && isAreaInPlane(a, plane.getInset().asRectF()))
                {
                    countLeft++;
                }
            }
            if (countLeft > 0)
            {
                ArrayList<Integer> result = new ArrayList<>();
                result.add(countLeft);
                return result;
            }
        }
        else if (mProjectGroupId.equals(mBookEditor.getLastDoublePage()))
        {
            final Plane plane = doc.getGroup(mProjectGroupId)
                    .getPlane(PlaneType.LeftPageBleed);
            for (Area a : areas)
            {
                if (a.hasAbstraction(AreaImage.class)
                        && isAreaInPlane(a, plane.getInset().asRectF()))
                {
                    countLeft++;
                }
            }
            if (countLeft > 0)
            {
                ArrayList<Integer> result = new ArrayList<>();
                result.add(countLeft);
                return result;
            }
        }
        else
        {
            // On other double pages, any image area not centered inside the left page's inset
            // counts as right. For example, with 2 left and 3 right the result is [2, 3].
            final Plane plane = doc.getGroup(mProjectGroupId)
                    .getPlane(PlaneType.LeftPageBleed);
            for (Area a : areas)
            {
                if (a.hasAbstraction(AreaImage.class))
                {
                    if (isAreaInPlane(a, plane.getInset().asRectF()))
                    {
                        countLeft++;
                    }
                    else
                    {
                        countRight++;
                    }
                }
            }
            if (countLeft + countRight > 0)
            {
                ArrayList<Integer> result = new ArrayList<>();
                result.add(countLeft);
                result.add(countRight);
                return result;
            }
        }
        // Reached when the counted total is zero, so an empty page uses the base class result.
        return super.getCountAreaImage(mProjectGroupId);
    }

    @Override
    protected void setupDnD(View view)
    {
        setupDefaultDnd(view);
        // Layout drops are accepted only while the layouts bar is the last one opened or being
        // opened.
        initDnDImport(view, new DnDIHandlerLayouts(mEditor.getPrjEngineCtrl()),
                () -> getLastOpenedOrOpeningBarType() == TT_Layouts.class);

        final DnDIHandlerBackgrounds handler = new DnDIHandlerBackgrounds(
                mEditor.getPrjEngineCtrl());
        // The same handler serves as both arguments, so the background drop targets send drops to
        // the project engine controller.
        mViewDragTargetsBackgrounds.initDnD(mDnDContext, handler,
                handler);
    }

    String getRString(int rid)
    {
        // Assumes the controller's context is a WDYActivity; any other context throws
        // ClassCastException.
        return ((WDYActivity) mEditor.getController().getContext())
                .getString(rid);
    }

    CWProject<? extends ProjectDocument> getProject()
    {

        return mEditor.getProject();
    }

    private Drawable createDrawableLeftPage(Context ctx)
    {
        // Each drop-target drawable builder leaves the inner text empty and puts a localized label
        // below the icon.
        final DropTargetBg dr = new DropTargetBg(ctx,
                R.drawable.uis_editor_left_page);
        dr.setInnerText("");
        dr.setOuterText(
                getRString(R.string.uiseditorbook_left_page));
        return dr;
    }

    private Drawable createDrawableRightPage(Context ctx)
    {
        final DropTargetBg dr = new DropTargetBg(ctx,
                R.drawable.uis_editor_right_page);
        dr.setInnerText("");
        dr.setOuterText(
                getRString(R.string.uiseditorbook_right_page));

        return dr;
    }

    private Drawable createDrawableAllPages(Context ctx)
    {
        final DropTargetBg dr = new DropTargetBg(ctx,
                R.drawable.uis_editor_calendar_color_scheme_all);
        dr.setInnerText("");
        dr.setOuterText(
                getRString(R.string.uiseditorcalendar_colorscheme_allpages));
        return dr;
    }

    private Drawable createDrawableCoverPage(Context ctx)
    {
        final DropTargetBg dr = new DropTargetBg(ctx,
                R.drawable.uis_editor_calendar_color_scheme_current);
        dr.setInnerText("");
        dr.setOuterText(getRString(
                R.string.uiseditorcalendar_colorscheme_thispage));
        return dr;
    }

    private Drawable createDrawableThisPage(Context ctx)
    {
        final DropTargetBg dr = new DropTargetBg(ctx,
                R.drawable.uis_editor_photobook_color_scheme_double_page);
        dr.setInnerText("");
        dr.setOuterText(
                getRString(R.string.uiseditorcalendar_colorscheme_doublepage));
        return dr;
    }

    /**
     * Looks up the design style by id and builds a filter option carrying its display name and the
     * layout collections for the current page. If the DLC manager fails, the error is logged and
     * null is returned, so callers must handle null.
     */
    FilterOptionPhotobook getFilterOptionForCurrentPage(String designStyleId)
            throws InterruptedException
    {
        try
        {
            final CWMResources rModule = mEditor.getCEWE()
                    .getModule(CWMResources.class);
            DesignStyleV2 ds = rModule.getFactory().getDlcManager()
                    .getDesignStyle(designStyleId);
            FilterOptionPhotobook filter = new FilterOptionPhotobook(this,
                    ds.getDisplayName(), designStyleId, null);
            filter.setLayoutCollections(
                    filter.getLayoutCollectionsForCurrentPage(
                            designStyleId));
            return filter;
        }
        catch (DLCManager.DLCManagerException e)
        {
            Log.e(getClass(), e);
        }
        return null;
    }

    /**
     * Rebuilds the section list of its own target view each time that view is shown, based on
     * which pages of the current group have content.
     */
    protected class MyDragTargetsListener implements
            ViewDragTargets.ListenerViewDragTargets
    {
        ViewDragTargets myView;

        public MyDragTargetsListener(ViewDragTargets myView)
        {
            this.myView = myView;
        }

        @Override
        public void onHide()
        {
            // Page plane marks come back when the targets hide, after onShow hid them.
            BarControllerPhotobook.this.mEditor.getPrjEngineCtrl()
                    .showPlaneMarks(true);
        }

        @Override
        public void onShow(DnDEvent event)
        {
            BarControllerPhotobook.this.mEditor.getPrjEngineCtrl()
                    .showPlaneMarks(false);
            boolean isLeftNotEmpty = !mBookEditor.isLeftPageEmpty(
                    BarControllerPhotobook.this.mEditor.getPrjEngineCtrl()
                            .getCurrentPrjGrpId());
            boolean isRightNotEmpty = !mBookEditor.isRightPageEmpty(
                    BarControllerPhotobook.this.mEditor.getPrjEngineCtrl()
                            .getCurrentPrjGrpId());
            final List<ViewDragTargets.Section> sections = new ArrayList<>(3);

            // The cover offers only one target, the "this page" drawable, mapped to the right-page
            // drop section.
            if (BarControllerPhotobook.this.mEditor.getPrjEngineCtrl()
                    .getCurrentPrjGrpId().equals(GroupId.Cover))
            {
                sections.add(new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_RIGHT_PAGE,
                        createDrawableCoverPage(
                                BarControllerPhotobook.this.mEditor.getContext())));
            }
            else
            {
                // Otherwise the order is left (if not empty), current double page (only if both
                // are non-empty), all pages (always), then right (if not empty). For example, an
                // empty left page and a filled right page give [all, right].
                if (isLeftNotEmpty)
                {
                    sections.add(new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_LEFT_PAGE,
                            createDrawableLeftPage(
                                    BarControllerPhotobook.this.mEditor.getContext())));
                }
                if (isLeftNotEmpty && isRightNotEmpty)
                {
                    sections.add(new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_CURRENT_PAGE,
                            createDrawableThisPage(
                                    BarControllerPhotobook.this.mEditor.getContext())));
                }

                sections.add(new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_ALL_PAGES,
                        createDrawableAllPages(
                                BarControllerPhotobook.this.mEditor.getContext())));
                if (isRightNotEmpty)
                {
                    sections.add(new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_RIGHT_PAGE,
                            createDrawableRightPage(
                                    BarControllerPhotobook.this.mEditor.getContext())));
                }
            }
            myView.setSections(sections);
            myView.requestLayout();
            // Called after the sections change so the editor can restore its stacking order of
            // views.
            mEditor.resetOrderOfViews();
        }
    }

    /**
     * Blocks the calling worker until setBookEditor has run. Callers must treat
     * InterruptedException as cancellation.
     */
    protected void isConstructed() throws InterruptedException
    {
        while (mConstructorFinished == null)
        {
            Thread.sleep(1);
        }
        synchronized (mConstructorFinished)
        {
            while (!mConstructorFinished.get())
            {
                // wait() releases the monitor and is repeated in a loop, so a wakeup before the
                // flag is set does not let the thread through.
                mConstructorFinished.wait();
            }
        }
    }

    /* (non-Javadoc)
     * @see de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController#createLayoutFilterDataProvider()
     */
    @Override
    public LayoutFilterDataProviderPhotobook createLayoutFilterDataProvider()
    {
        return new LayoutFilterDataProviderPhotobook(this);
    }

    /* (non-Javadoc)
     * @see de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController#getEditor()
     */
    @Override
    public UIS_Editor getEditor()
    {
        return mEditor;
    }

    public BookEditor getBookEditor()
    {
        return mBookEditor;
    }

    private ViewDragTargets mViewDragTargetsLayouts, mViewDragTargetsBackgrounds;

    /* (non-Javadoc)
     * @see de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController#onBackButtonPress()
     */
    @Override
    public boolean onBackButtonPress()
    {
        // Background targets get the back press first, then layout targets; the base class handles
        // it only if neither consumes it.
        if (mViewDragTargetsBackgrounds.onBackButtonPress())
        {
            return true;
        }
        else if (mViewDragTargetsLayouts.onBackButtonPress())
        {
            return true;
        }
        return super.onBackButtonPress();
    }

    /**
     * synchronized makes the read of the previous thread and the store of the new one a single
     * step, so two quick calls cannot both miss stopping a predecessor.
     */
    protected synchronized void setTextBarAdapter()
    {
        final Thread predecessor = adapterInit;
        adapterInit = Forked.forkInto(mThreads, () -> {
            try
            {
                // Stops the previous worker first, so only the most recent group's texts reach the
                // bar.
                Interrupt.killThread(predecessor);
                isConstructed();
                // Polls every millisecond until a project group is set, because the orientation
                // lookup needs it.
                while (getPrjGrpId() == null)
                {
                    Thread.sleep(1);
                }
                final ArrayList<Text> texts = new ArrayList<>();
                // Gathers the text presets from the design-style orientation that matches the left
                // page, then adds the right page's presets.
                Orientation leftPage = PageProperties.findMatchingOrientation(
                        getBookEditor()
                                .getDesignStyle(), getBookEditor().getDocument(),
                        mEditor.getCEWE()
                                .getModule(CWMResources.class).getFactory(),
                        getPrjGrpId(),
                        PlaneType.LeftPageBleed);
                if (leftPage != null && leftPage.getEffectiveRuleset().getTexts()
                        != null)
                    texts.addAll(
                            leftPage.getEffectiveRuleset().getTexts().getTexts());
                Orientation rightPage = PageProperties.findMatchingOrientation(
                        getBookEditor()
                                .getDesignStyle(), getBookEditor().getDocument(),
                        mEditor.getCEWE()
                                .getModule(CWMResources.class).getFactory(),
                        getPrjGrpId(),
                        PlaneType.RightPageBleed);
                if (rightPage != null && rightPage.getEffectiveRuleset().getTexts()
                        != null)
                {
                    List<Text> areasList = rightPage.getEffectiveRuleset().getTexts()
                            .getTexts();
                    for (Text t : areasList)
                    {
                        boolean add = true;
                        for (Text dupCheck : texts)
                        {
                            // A right-page text is skipped if it is the same instance, or if its
                            // XML hash code equals that of one already collected, so shared
                            // presets appear once.
                            if (dupCheck == t || dupCheck.getXml().hashCode() == t.getXml().hashCode())
                            {
                                add = false;
                                break;
                            }
                        }
                        if (add)
                        {
                            texts.add(t);
                        }
                    }
                }
                // Sorts by font size from smallest to largest; Collections.sort is stable, so
                // texts with equal sizes keep the order in which they were collected.
                Collections.sort(texts, new Comparator<Text>()
                {

                    @Override
                    public int compare(Text t1, Text t2)
                    {
                        final float d = t1.getFontSizeDp() - t2.getFontSizeDp();
                        if (d < 0)
                        {
                            return -1;
                        }
                        else if (d > 0)
                        {
                            return 1;
                        }
                        return 0;
                    }
                });
                final AdapterPhotobookDesignStyleTexts finalAdapter = new AdapterPhotobookDesignStyleTexts(
                        mEditor.getController(), texts);
                finalAdapter.isInited();
                // The adapter is built on the worker, but setting it on the bar is posted through
                // the editor controller.
                mEditor.getController().post(() -> {
                    mBarTextboxes.setAdapter(finalAdapter);
                });
            }
            catch (InterruptedException e)
            {
                // An interrupted worker exits without touching the bar.
                return;
            }
            catch (ApplicationException e)
            {
                Log.e(getClass(), e);
            }
        });
    }

    @Override
    protected void setupTextBar(Context ctx)
    {
        // Opening the text bar starts a fresh adapter build; closing it does nothing.
        mBarTextboxes = initBar(new ViewBarDnD(ctx, TT_Texts.class,
                false, R.string.pb_button_text_boxes), (data) -> {
            // on open callback
            setTextBarAdapter();
        }, () -> {
            // nothing todo
        });

        // Also builds the adapter right away, so the bar has content before it is opened for the
        // first time.
        setTextBarAdapter();
        // Dragging from the text bar exports design-style text presets.
        initDnDExport(TT_Texts.class, mBarTextboxes.getDraggableView(),
                mBarTextboxes, new DnDEHandlerDesignStyleText(
                        mEditor.getContext(), mBarTextboxes));

    }

    /* (non-Javadoc)
     * @see de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController#setProjectGroupId(de.brilaro.cewe.wdyppm.v1.GroupId)
     */
    @Override
    public void setProjectGroupId(GroupId gid)
    {
        super.setProjectGroupId(gid);
        // Rebuilds the text bar because the presets depend on the left and right page orientations
        // of the new group.
        setTextBarAdapter();
    }

    @Override
    protected AbsAdapterBackgrounds createAdapterBackground()
    {
        // Returns the adapter right away, while a worker waits for the book editor and then sets
        // up mandatory backgrounds, the optional filter and the bar. The adapter is filled in
        // later.
        final AdapterBackgrounds adapter = (AdapterBackgrounds) super.createAdapterBackground();
        final Thread predecessor = mBackgroundAdapterInit;
        this.mBackgroundAdapterInit = Forked.forkInto(mThreads, () -> {

            try
            {
                Interrupt.killThread(predecessor);
                isConstructed();

                final String[] toSave = getBookEditor().getDesignStyle().gatherRequiredBackgrounds();
                // Each required background name becomes an Id under the "cw" and "backgrounds"
                // namespaces.
                final ArrayList<Id> requiredBGs = new ArrayList<>(toSave.length);
                for (int i = 0, s = toSave.length; i < s; i++)
                {
                    requiredBGs.add(
                            Id.create("cw", "backgrounds", toSave[i]));
                }

                // Both filter icons are loaded on the worker and captured by the UI callbacks
                // below.
                final Drawable iconOptionalUnmet = getContext().getResources().getDrawable(R.drawable.ic_action_filter_bright_crossed);
                final Drawable iconOptionalMet = getContext().getResources().getDrawable(R.drawable.ic_action_filter_bright);

                main.ran(() ->
                {

                    // Optional backgrounds are shown at first only when the design style requires
                    // at most one background. With three required backgrounds they start hidden
                    // and the filter icon shows the crossed state.
                    adapter.showOptionalBackgrounds(requiredBGs.size() <= 1);
                    adapter.insertMandatoryBackgrounds(requiredBGs);
                    mBarBackgrounds.setAdapter(adapter);

                    // The filter button is shown and wired only when the adapter is not in
                    // reduced-backgrounds mode.
                    if (!adapter.isReducedBackgrounds())
                    {
                        mBarBackgrounds.showFilterButtonIfPresent();

                        if (adapter.isShowingOptionalBackgrounds())
                        {
                            mBarBackgrounds.setFilterButtonRes(iconOptionalMet);
                        }
                        else
                        {
                            mBarBackgrounds.setFilterButtonRes(iconOptionalUnmet);
                        }

                        // adjust listener for current filtering
                        mBarBackgrounds
                                .setListenerBtnFilter(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        // Each tap switches between showing and hiding optional
                                        // backgrounds, and switches the icon to match.
                                        if (!adapter.isShowingOptionalBackgrounds())
                                        {
                                            adapter.showOptionalBackgrounds(true);
                                            mBarBackgrounds.setFilterButtonRes(iconOptionalMet);
                                        }
                                        else
                                        {

                                            adapter.showOptionalBackgrounds(false);
                                            mBarBackgrounds.setFilterButtonRes(iconOptionalUnmet);
                                        }
                                    }
                                });
                    }
                });
            }
            catch (InterruptedException ee)
            {

            }
        });

        return adapter;
    }
}
