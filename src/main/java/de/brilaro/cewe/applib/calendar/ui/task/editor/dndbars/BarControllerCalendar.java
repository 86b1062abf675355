/*
 * Calendar-specific bar controller. It picks a selection filter for each tool bar and builds the
 * calendar adapters for text boxes and colour schemes. It also owns an extra drag-target view that
 * offers "this page" and "all pages" drop sections. The constructor creates that view hidden and
 * registers it with the editor. Each time the view is shown, its listener rebuilds the sections
 * for the current group. The layouts and backgrounds bars are kept out of the editor's default
 * import. Layout drops instead go through a dedicated import handler that is active only while the
 * layouts bar is the last opened one.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.dndbars;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDEvent;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.calendar.ui.task.editor.adapter.AdapterCalendarColorSchemes;
import de.brilaro.cewe.applib.calendar.ui.task.editor.adapter.AdapterCalendarTextboxes;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterTextboxes;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDIHandlerLayouts;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.LayoutFilterDataProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterPlane;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.ui.task.editor.views.DropTargetBg;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.calendar.ProjectDocumentCalendar;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.EditorSettings;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import java.util.ArrayList;
import java.util.List;

import std.Optional;

public class BarControllerCalendar extends AbsBarController {

	/**
	 * Both sections are created here as a starting set only; MyDragTargetsListener.onShow replaces
	 * them whenever the targets appear, so the Cover group can end up with a single section.
	 */
	public BarControllerCalendar(final UIS_Editor mEditor, DnDViewLayer dndLayer, ViewBarTools mViewBarTools, DnDContext dndCtx, EditorSettings editorSettings) {
		super(mEditor, dndLayer, mViewBarTools, dndCtx, editorSettings);

		ViewDragTargets.Section section1 = new ViewDragTargets.Section(
				ViewDragTargets.DropSection.APPLY_TO_CURRENT_PAGE,
				createDrawableThisPage(mEditor.getContext()));
		ViewDragTargets.Section sectionAll = new ViewDragTargets.Section(
				ViewDragTargets.DropSection.APPLY_TO_ALL_PAGES,
				createDrawableAllPages(mEditor.getContext()));

		mViewDragTargetsLayouts = new ViewDragTargets(mEditor.getContext(), section1, sectionAll);
		mViewDragTargetsLayouts.setVisibility(View.INVISIBLE);
		mViewDragTargetsLayouts.setListener(new MyDragTargetsListener(mViewDragTargetsLayouts));
		mEditor.addExtraView(mViewDragTargetsLayouts);
	}

	/**
	 * The drag-target view is shared by the constructor, back-button handling and
	 * MyDragTargetsListener, which rebuilds its sections.
	 */
	private ViewDragTargets mViewDragTargetsLayouts;

	private GroupId mLastLoadedLayoutGrpId;


	/**
	 * Maps the tool bar type to the kind of element a drop may hit. For layouts, it collects the
	 * plane types of the project group that carry both the CUT and FULL categories. For effects,
	 * only filled image areas qualify, because empty placeholders are disallowed. Any other tool
	 * type throws UnsupportedOperationException. The data argument is not consulted.
	 */
	@Override
	protected ISelectionFilter getSelectionFilter(Class<? extends ViewBarTools.ToolType> toolType, GroupId prjGrpId, Transferable data) {
		final ISelectionFilter selectionFilter;
		if (toolType == TT_FilePicker.class) {
			selectionFilter = new SelectionFilterArea(AreaType.Image);
		} else if (toolType == TT_Layouts.class) {
			PlaneType[] planeTypesOptional = getData().getGroup(prjGrpId).filterPlaneTypes(
					p -> p.is(PlaneCategory.CUT) && p.is(PlaneCategory.FULL)
			).toArray(new PlaneType[0]);
			selectionFilter = new SelectionFilterPlane(planeTypesOptional);
		} else if (toolType == TT_Backgrounds.class) {
			selectionFilter = new SelectionFilterPlane();
		} else if (toolType == TT_Texts.class) {
			selectionFilter = new SelectionFilterArea(AreaType.Html);
		} else if (toolType == TT_Effects.class) {
			selectionFilter = new SelectionFilterArea(AreaType.Image)
					.setIsEmptyPlaceholderAllowed(false);
		} else {
			throw new UnsupportedOperationException();
		}
		return selectionFilter;
	}

	@Override
	protected AdapterTextboxes createAdapterTextboxes() {

		ProjectDocumentCalendar document = (ProjectDocumentCalendar) mEditor.getProject().getModel().get();
		CalendariumSettings settings = document.getSettings();
		return new AdapterCalendarTextboxes(mEditor, settings.getDesignId());
	}

	/**
	 * Reuses the layouts filter to find the first CUT and FULL plane type of the current group,
	 * and assumes at least one exists. That plane's width/height ratio sizes the colour-scheme
	 * previews; for example, a 300 by 200 plane gives 1.5.
	 */
	@Override
	protected AbsAdapterBackgrounds createAdapterBackground() {
		final SelectionFilterPlane selectionFilter = (SelectionFilterPlane) getSelectionFilter(TT_Layouts.class,
				mEditor.getPrjEngineCtrl().getCurrentPrjGrpId(), null);
		Plane plane1 =
				getData().getPlane(
						mEditor.getPrjEngineCtrl().getCurrentPrjGrpId(),
						selectionFilter.getPlaneTypes()[0]);
		final float fRatioWH = plane1.getWidth() / plane1.getHeight();


		ProjectDocumentCalendar document = (ProjectDocumentCalendar) mEditor.getProject().getModel().get();
		CalendariumSettings settings = document.getSettings();
		return new AdapterCalendarColorSchemes(mEditor.getController(), fRatioWH, mBarHeight, settings.getDesignId());
	}

	/**
	 * The backgrounds and layouts bars never use the default import path; layout drops are handled
	 * by the DnDIHandlerLayouts registered in setupDnD.
	 */
	@Override
	protected boolean canImportIntoPrjEditor() {
		if (getLastOpenedOrOpeningBarType() == TT_Backgrounds.class) {
			return false;
		}
		if (getLastOpenedOrOpeningBarType() == TT_Layouts.class) {
			return false;
		}

		return super.canImportIntoPrjEditor();
	}

	@Override
	protected int getResIdTitleBackgrounds() {
		return	R.string.pb_button_colorscheme;
	}

	/**
	 * Assumes the controller's context is a WDYActivity; any other context makes the cast throw
	 * ClassCastException.
	 */
	String getRString(int resId) {
		return ((WDYActivity) mEditor.getController().getContext()).getString(resId);
	}

	/**
	 * The inner text "1" shows that a drop on this target changes one page.
	 */
	private Drawable createDrawableThisPage(Context context) {
		DropTargetBg d = new DropTargetBg(context, R.drawable.uis_editor_calendar_color_scheme_current);
		d.setInnerText("1");
		d.setOuterText(getRString(R.string.uiseditorcalendar_colorscheme_thispage));
		return d;
	}

	/**
	 * Shows one less than the number of groups, because the edit engine skips the Cover group when
	 * applying to all pages. For example, 13 groups display "12". Without a loaded model, the
	 * inner text stays unset.
	 */
	private Drawable createDrawableAllPages(Context context) {
		DropTargetBg d = new DropTargetBg(context, R.drawable.uis_editor_calendar_color_scheme_all);

		Optional optProject = mEditor.getProject().getModel();

		if (optProject.isPresent()) {
			int groupCount = ((ProjectDocument) optProject.get()).getGroups().size();

			d.setInnerText("" + (groupCount - 1));

		}

		d.setOuterText(getRString(R.string.uiseditorcalendar_colorscheme_allpages));
		return d;
	}


	/**
	 * The drag-target view gets the first chance to consume the back press, before the base
	 * controller handles it.
	 */
	@Override
	public boolean onBackButtonPress() {
		if (mViewDragTargetsLayouts.onBackButtonPress()) {
			return true;
		}

		return super.onBackButtonPress();
	}

	/**
	 * Keeps the default drag-and-drop setup and adds layout import. The lambda re-evaluates the
	 * bar type at drop time, so the handler is active only while the layouts bar is open.
	 */
	@Override
	protected void setupDnD(View bar) {
		setupDefaultDnd(bar);

		initDnDImport(bar, new DnDIHandlerLayouts(mEditor.getPrjEngineCtrl()),
				() -> getLastOpenedOrOpeningBarType() == TT_Layouts.class
		);
	}

	/**
	 * Rebuilds the drop sections every time the targets appear, so they match the current group
	 * and page count.
	 */
	protected class MyDragTargetsListener implements ViewDragTargets.ListenerViewDragTargets {

		ViewDragTargets myView;

		public MyDragTargetsListener(ViewDragTargets myView) {
			this.myView = myView;
		}

		@Override
		public void onShow(DnDEvent event) {
			// Any existing plane highlight is cleared before the targets are shown.
			mEditor.getPrjEngineCtrl().getEngineEdit().clearPlaneMark();
			List<ViewDragTargets.Section> sections = new ArrayList<>(2);
			// The Cover group gets only the current-page target; every other group also gets the
			// all-pages target.
			if (getPrjGrpId().equals(GroupId.Cover)) {
				sections.add(new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_CURRENT_PAGE,
						createDrawableThisPage(mEditor.getContext())));
			} else {
				sections.add(new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_CURRENT_PAGE,
						createDrawableThisPage(mEditor.getContext())));
				sections.add(new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_ALL_PAGES,
						createDrawableAllPages(mEditor.getContext())));
			}
			myView.setSections(sections);
			// The view is raised above its siblings and laid out again so the freshly set sections
			// become visible.
			myView.bringToFront();
			myView.requestLayout();
		}

		@Override
		public void onHide() {

		}
	}

	/**
	 * The calendar filter provider receives this controller as its source.
	 */
	@Override
	public LayoutFilterDataProvider createLayoutFilterDataProvider() {
		return new LayoutFilterDataProviderCalendar(this);
	}
}
