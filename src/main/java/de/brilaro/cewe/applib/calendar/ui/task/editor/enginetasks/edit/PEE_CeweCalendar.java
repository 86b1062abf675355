/*
 * Calendar edit engine that applies colour schemes and layout templates to calendar pages.
 * setBackground stores the chosen design style for one group or all groups. It then regenerates
 * the calendar inside a data transaction on a background queue and returns every area id. Template
 * drops with a chosen drop section are applied asynchronously to the SinglePageCut plane of each
 * target group. Afterwards the engine notifies the template listener, reports a history action and
 * invalidates previews. Areas created from a template are locked in place but stay removable, and
 * layouts are always fitted to the SinglePageBleed bounds.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.edit;

import com.brilaro.wdg.RectF;
import com.brilaro.wdg.TextStyle;

import de.brilaro.cewe.applib.calendar.ui.task.editor.adapter.AdapterCalendarColorSchemes;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.calendar.CalendarEditor;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.math.Vec2f;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;

import std.Optional;
import std.Result;
import std.datasource.DataSource;

public class PEE_CeweCalendar extends PEE_Cewe {

	/**
	 * Passed to every calendar regeneration; the constructor clears it when either of its two
	 * customization checks is true.
	 */
	private boolean addCopyrightToCalendars = true;

	private CalendarEditor mModelEditor;


	public PEE_CeweCalendar(UIController controller,
			ImageController imageController,
			int maxFragmentSizeXY,
			float prjPagesSizeHeightMM,
			AreaHelper areaHelper, CalendarEditor mModelEditor,
			SnapController snapController, ImagePreviewsCallbacks imagePreviewsCallbacks) {
		super(
				controller,
				controller.getGraphicsForEngines(), imageController,
				maxFragmentSizeXY, prjPagesSizeHeightMM,
				areaHelper, snapController, imagePreviewsCallbacks
		);

		this.mModelEditor = mModelEditor;

		CWMCustomization cwmcpd = controller.getCEWE().getModule(CWMCustomization.class);
		addCopyrightToCalendars = !cwmcpd.isCustPixum() && !cwmcpd.isCustKruidvat();

	}

	@Override
	protected ListenableFuture<List<String>> setBackground(final Object oSource, RectF fill) {
		return GCD.submit("setBackground", () -> {

			AdapterCalendarColorSchemes.BackgroundColorScheme sourceColor =
					(AdapterCalendarColorSchemes.BackgroundColorScheme) oSource;

			boolean bgforall = false;

			CalendariumSettings settings = mModelEditor.getDocument().getSettings();

			// An all-pages scheme overwrites the style of every group, and only in that case are
			// all group previews invalidated below.
			if (sourceColor.isForAllPages()) {
				settings.setDesignStyleForAll(sourceColor.getName());
				bgforall = true;
			} else {

				settings.setDesignStyle(getProjectGroupId(), sourceColor.getName());
			}

			// The settings were changed first, so the regeneration inside this transaction picks
			// up the new style.
			mProject.getData().execute(DataSource.IsolationLevel.Best, tx -> {
						mModelEditor.updateCalendar(
								tx,
								settings,
								addCopyrightToCalendars
						);
						return Result.none();
					}
			);

			// Collects the ids of all areas across all groups, in each group's sorted order,
			// because regeneration can affect any of them.
			List areaIds = new ArrayList<>();
			Iterable<Group> itGroups = getData().getGroups();

			for (Group g : itGroups) {

				if (bgforall) {
					onPreviewInvalidated(g.getId());
				}

				for (Area a : g.getSortedAreas()) {
					areaIds.add(a.getId());
				}
			}
			clearPlaneMark();
			return areaIds;
		}
		);

	}

	/**
	 * Returns null when the font configuration's entity cannot be found; the exception is only
	 * printed.
	 */
	@Override
	public TextStyle getTemplateFontConfig() {
		try {
			return mModelEditor.createFontConfig(mGraphics, getProjectGroupId());
		} catch (EntityNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * After the base handling, each template area gets a fixed rotation, position and size, but
	 * both the area and its content may still be removed.
	 */
	@Override
	protected void onSetTemplate(String[] areaIds) {
		super.onSetTemplate(areaIds);

		ProjectDocument doc = getData();
		for (String aId : areaIds) {
			Area a = doc.getArea(aId);
			a.getMarkerHelper().setFixedRotation(true);
			a.getMarkerHelper().setFixedTopLeft(true);
			a.getMarkerHelper().setFixedWidthHeight(true);
			a.getMarkerHelper().setFixedRemovalArea(false);
			a.getMarkerHelper().setFixedRemovalContent(false);
		}
	}

	/**
	 * Background content only marks the SinglePageCut plane and then falls through to the base
	 * implementation. A Template with a pending drop section is applied here instead. Clearing
	 * mSetContentSection makes a chosen section apply to one drop only.
	 */
	@Override
	public boolean setContent(final Object content, Vec2f atVec,
			final IProjectEditEngine.OnSetContentListener done) {
		List<ToApply> toApply = null;


		if (content instanceof AbsAdapterBackgrounds.IBackground) {
			this.markPlane(getGroup().getPlane(PlaneType.SinglePageCut));
		}
		//spacial behandlung, abweichend der canvasimageplanes
		else if ((content instanceof Template) && mSetContentSection != null) {
			switch (mSetContentSection) {
				// Every group except Cover is a target. With 13 groups this gives 12 entries,
				// which are later reported as MULTIPLE_BACKGROUNDS_CHANGED.
				case APPLY_TO_ALL_PAGES:
					toApply = new LinkedList<>();
					for (Group g : getData().getGroups()) {
						if (g.getId().equals(GroupId.Cover)) {
							continue;
						}
						toApply.add(new ToApply(g.getId(), PlaneType.SinglePageCut));
					}
					break;
				case APPLY_TO_CURRENT_PAGE:
					toApply = new LinkedList<>();
					toApply.add(new ToApply(getGroup().getId(), PlaneType.SinglePageCut));
					break;
				default:
					break;
			}
		}

		mSetContentSection = null;

		if (toApply == null) {
			return super.setContent(content, atVec, done);
		}

		final Template template = (Template) content;

		if (mListenerOnTemplate != null) {
			mListenerOnTemplate.onTemplate(template);
		}

		// The inset computed for each target is passed on, but the setLayout override replaces it
		// with SinglePageBleed bounds.
		Future<Boolean> future = applyToEach(value -> {
			ProjectDocument project = getData();
			RectF maxRectF = project.getPlane(value.group, value.plane).getInset().asRectF();
			onSetTemplate(setLayout(template, maxRectF));
			return true;
		}, toApply);

		final List<ToApply> finalToApply = toApply;
		// The future cannot be cancelled and shows progress immediately.
		mController.getFutureManager().prepare(future)
				.setCancelable(false)
				.setProgressDelay(0)
				.attach()
				.addCallback(new FutureCallback<Boolean>() {

					@Override
					public void onSuccess(Boolean result) {
						if ((content instanceof Template) && mListenerOnTemplate != null) {
							mListenerOnTemplate.onTemplateSet((Template) content);
						}
						mController.post(new Runnable() {
							@Override
							public void run() {
								dispatchOnDirtyObjectsAll();
							}
						});

						// More than one target is recorded as one multi-background history step; a
						// single target is recorded as SET_CONTENT.
						if (finalToApply.size() > 1) {
							if (done != null) {
								done.onSetContent(
										Optional.none(),
										HistoryAction.MULTIPLE_BACKGROUNDS_CHANGED
								);
							}
						} else {
							if (done != null) {
								done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
							}
						}

						for (ToApply next : finalToApply) {
							onPreviewInvalidated(next.group);
						}
					}

					// On failure, dirty objects are still dispatched and SET_CONTENT is reported,
					// but no previews are invalidated.
					@Override
					public void onFailure(Throwable t) {
						mController.post(() -> dispatchOnDirtyObjectsAll());
						if (done != null) {
							done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
						}
					}
				});
		return true;
	}

	/**
	 * Mirrors the position-based overload: background content marks the SinglePageCut plane before
	 * the base implementation runs.
	 */
	@Override
	public boolean setContent(Object content, ISelectionFilter selectionFilter,
			IProjectEditEngine.OnSetContentListener done) {

		if (content instanceof AbsAdapterBackgrounds.IBackground) {
			this.markPlane(getGroup().getPlane(PlaneType.SinglePageCut));
		}
		return super.setContent(content, selectionFilter, done);
	}

	@Override
	protected String[] setLayout(Template template, RectF ignoredInset) {
		ignoredInset = getData().getPlaneBounds(getProjectGroupId(), PlaneType.SinglePageBleed);
		return super.setLayout(template, ignoredInset);
	}

}
