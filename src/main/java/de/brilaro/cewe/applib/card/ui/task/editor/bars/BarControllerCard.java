/*
 * Sets up the card editor's drag and drop. A hidden view with four background drop targets is
 * added to the editor, and while it shows, the engine controller's plane marks are switched off.
 * Selection filters pick image or text areas, or the full cut planes of the current side,
 * according to the tool type. setupDnD registers the default handlers plus layout, design and
 * background import handlers, each bound to the editor's engine controller. Back presses reach the
 * drop targets before the base class.
 */
package de.brilaro.cewe.applib.card.ui.task.editor.bars;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDEvent;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.card.R;
import de.brilaro.cewe.applib.card.ui.task.editor.bars.DnD.DnDIHandlerDesign;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDIHandlerBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDIHandlerLayouts;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterPlane;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.ui.task.editor.views.DropTargetBg;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.EditorSettings;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

import java.util.ArrayList;
import java.util.List;

/**
 * The bars of the card editor. A card side is one single page; a background can be dropped on
 * the current side, on both inside or both outside sides of the card, or on all four sides.
 * Designs dropped on the card are laid out by the card's edit engine.
 */
public class BarControllerCard extends AbsBarController {
    /**
     * Drop targets for backgrounds; they stay invisible until drag and drop shows them.
     */
    private final ViewDragTargets mViewDragTargetsBackgrounds;

    public BarControllerCard(UIS_Editor editor, DnDViewLayer parentOverlay, ViewBarTools barTools,
                             DnDContext dndContext, EditorSettings editorSettings) {
        super(editor, parentOverlay, barTools, dndContext, editorSettings);
        mViewDragTargetsBackgrounds = new ViewDragTargets(editor.getContext(), createBackgroundSections(editor.getContext()));
        // INVISIBLE keeps the view's layout space while it isn't drawn.
        mViewDragTargetsBackgrounds.setVisibility(View.INVISIBLE);
        mViewDragTargetsBackgrounds.setListener(new ViewDragTargets.ListenerViewDragTargets() {
            @Override
            public void onShow(DnDEvent event) {
                // plane marks are hidden while the targets are shown
                getEditor().getPrjEngineCtrl().showPlaneMarks(false);
                getEditor().resetOrderOfViews();
            }

            @Override
            public void onHide() {
                // The marks come back once the targets are hidden again.
                getEditor().getPrjEngineCtrl().showPlaneMarks(true);
            }
        });
        // The view belongs to the editor's extra views, not to the bar tools.
        editor.addExtraView(mViewDragTargetsBackgrounds);
    }

    private List<ViewDragTargets.Section> createBackgroundSections(Context ctx) {
        // Sections are handed over in this order; the last three share one drawable and differ
        // only in their outer text.
        List<ViewDragTargets.Section> sections = new ArrayList<>(4);
        sections.add(new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_CURRENT_PAGE,
                createDrawable(ctx, R.drawable.uis_editor_calendar_color_scheme_current, R.string.uiseditorcalendar_colorscheme_thispage)));
        sections.add(new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_OUTER_PAGES,
                createDrawable(ctx, R.drawable.uis_editor_calendar_color_scheme_all, R.string.uiseditorcard_outer_pages)));
        sections.add(new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_INNER_PAGES,
                createDrawable(ctx, R.drawable.uis_editor_calendar_color_scheme_all, R.string.uiseditorcard_inner_pages)));
        sections.add(new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_ALL_PAGES,
                createDrawable(ctx, R.drawable.uis_editor_calendar_color_scheme_all, R.string.uiseditorcalendar_colorscheme_allpages)));
        return sections;
    }

    private static Drawable createDrawable(Context ctx, int drawable, int text) {
        DropTargetBg dr = new DropTargetBg(ctx, drawable);
        // Only the outer text carries a label; the inner text is left empty.
        dr.setInnerText("");
        dr.setOuterText(ctx.getString(text));
        return dr;
    }

    @Override
    protected ISelectionFilter getSelectionFilter(Class<? extends ViewBarTools.ToolType> toolType, GroupId groupId,
                                                  Transferable transferable) {
        // Tool types are matched by exact class, so a subclass of a tool type matches none of the
        // branches and falls through to the exception.
        if (toolType == TT_FilePicker.class) {
            return new SelectionFilterArea(AreaType.Image);
        } else if (toolType == TT_Layouts.class || toolType == TT_Backgrounds.class) {
            // a side is one single page: its full cut plane
            return new SelectionFilterPlane(getData().getGroup(groupId)
                    .filterPlaneTypes(t -> t.is(PlaneCategory.CUT) && t.is(PlaneCategory.FULL))
                    .toArray(new PlaneType[0]));
        } else if (toolType == TT_Texts.class) {
            return new SelectionFilterArea(AreaType.Html);
        } else if (toolType == TT_Effects.class) {
            // Effects need an image area that is filled, not an empty placeholder.
            return new SelectionFilterArea(AreaType.Image).setIsEmptyPlaceholderAllowed(false);
        }
        // Any tool type not handled above is rejected.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void setupDnD(View view) {
        setupDefaultDnd(view);
        // Layout drops are taken only while the layouts bar is the one last opened or being
        // opened.
        initDnDImport(view, new DnDIHandlerLayouts(getEditor().getPrjEngineCtrl()),
                () -> getLastOpenedOrOpeningBarType() == TT_Layouts.class);
        // only design drops carry its flavor
        initDnDImport(view, new DnDIHandlerDesign(getEditor().getPrjEngineCtrl()), () -> true);
        // One background handler instance fills both handler parameters of initDnD.
        DnDIHandlerBackgrounds handler = new DnDIHandlerBackgrounds(getEditor().getPrjEngineCtrl());
        mViewDragTargetsBackgrounds.initDnD(mDnDContext, handler, handler);
    }

    @Override
    public boolean onBackButtonPress() {
        // The drop targets get the back press first; the base class sees it only if they did not
        // consume it.
        return mViewDragTargetsBackgrounds.onBackButtonPress() || super.onBackButtonPress();
    }
}
