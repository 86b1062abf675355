/*
 * Builds a project editor screen by wiring an action bar, a tool bar, drag-and-drop bars, a menu
 * bar, a page navigation strip and the project engine view into one container, and lays them out
 * by hand. The constructor creates every view except the engine view. initViewEditor adds that
 * view during onAppear, once the subclass's createPrjEngineCtrl has supplied the engine
 * controller, so many callbacks rely on mProjectEngineController existing by then. Engine
 * listeners forward selections, tool modes, history steps and group changes to the bars and the
 * navigation. The swap-content drag listener carries drags from the page onto the navigation
 * strip. Saving, resolving missing or unauthorised images, fullscreen mode and back-button
 * handling all work on the one model that getProjectData returns.
 */
package de.brilaro.cewe.applib.core.ui.task.editor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDEvent;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.dnd.DnDViewWrapper;
import de.brilaro.android.core.ui.dnd.DragSourceAdapter;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.utils.Destroyables;
import de.brilaro.android.views.colorpicker.RecentColorController;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.EditorAction;
import de.brilaro.cewe.applib.core.analytics.actions.StoryboardAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.help.IDynamicHelp;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.ui.task.editor.configuration.ViewConfiguration;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.IViewProjectEngineCewe;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDEHandlerPrjEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDTransferableArea;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.IBarDnD;
import de.brilaro.cewe.applib.core.ui.task.editor.draw.DrawController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.UtilInnerMatrix;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.MenuBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.AbsProjectEngineController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IGroupPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectTouchEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.views.IViewNavigation;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarLoading;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewHelpInformation;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewNavigation;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewTools;
import de.brilaro.cewe.applib.core.ui.task.editor.views.flownavigation.ViewFlowNavigation;
import de.brilaro.cewe.applib.core.utils.DSStateChecker;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.applib.core.utils.UtilFaceDetection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.project.check.issues.base.AreaIssue;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import std.Lang;
import std.None;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.Exec;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DataSourceCache;

/**
 * Abstract base for editors of one project document kind. Subclasses supply the engine controller,
 * the project navigation and the DnD bar controller through the abstract factory methods, and can
 * react to events by overriding the empty protected hooks such as onAllOutEnabled, onGrpIdChanged
 * and the onBroughtToFront methods.
 */
public abstract class UIS_Editor<UICtrl extends UIController<?>, Activity extends WDYActivity, PrjDoc extends ProjectDocument, PrjEngineCtrl extends AbsPrjEngineCtrl<PrjDoc>>
		extends AbsUIS_Editor<UICtrl, Activity, PrjDoc> {

	public static boolean DEBUG_DYNAMIC_HELP = false;
	private static boolean DEBUG_TOUCH_EVENTS;

	public static final int PHOTOBAR_HEIGHT_DIP = 96;
	/**
	 * Set by the flow navigation's visibility callback and cleared when a swap drag ends. While it
	 * is true, resetOrderOfViews stacks the navigation above the tools, the DnD bars and the tool
	 * bar instead of below them.
	 */
	private boolean mStoryboardIsInForeground = false;
	protected boolean mDoAllOutEnabled = false; // disable doAllOut mode when starting
	protected Destroyables mDestroyables = new Destroyables();
	private ViewConfiguration mViewConfig;
	protected Dialog mDialogConfig;
	/**
	 * Time in milliseconds of the back press that last showed the leave hint. A further press
	 * within 3500 ms of it leaves the editor; zero means no press has been recorded yet.
	 */
	private long mTimeFirstBackButtonClick = 0;
	/**
	 * Thumbnail engine, created three seconds after onAppear and only when the fancy storyboard is
	 * enabled. It stays null otherwise, so undo and redo invalidate group previews only when it
	 * exists.
	 */
	private IGroupPreviewEngine mPrevEngine;
	private LayoutProvider.LayoutFilterRef mLayoutFilterRef;
	private IDynamicHelp mDynamicHelp;
	private View mViewProjectEngine;
	private LeaveFullscreenButton mLeaveFullscreenButton;
	protected boolean mShowHelpInfo;
	private final AreaHelper mAreaHelper;
	private RecentColorController mRecentColorController;
	private RecentColorController mRecentBackgroundColorController;
	private DnDViewLayer mViewDnDLayer;
	private final CWProject mPrjManager;
	private ViewBarTools mViewBarTools;
	/**
	 * Fixed tool bar height in pixels: 40 dip, converted once at construction. onMeasure always
	 * measures the tool bar with exactly this height.
	 */
	private int mViewBarToolsHeight;
	private ViewBarLoading mViewBarLoading;
	private final ImageController mImageController;
	private DnDContext mDnDContext;
	protected AbsBarController mDnDBarController;
	/**
	 * Visibility of the menu bar sampled at ACTION_DOWN by the engine view's touch listener. The
	 * object-click listener passes it on, so its decision rests on the state before that touch
	 * changed anything.
	 */
	private boolean mMenuBarVisibleOnTouchDown;
	private MenuBarController mMenuBarController;
	private ViewTools mViewTools;
	/**
	 * Assigned in initViewEditor rather than in the constructor, so it is null until onAppear has
	 * run. Code that can run earlier checks it for null.
	 */
	private PrjEngineCtrl mProjectEngineController;
	protected IViewNavigation mViewNavigation;
	/**
	 * Tool types whose bar shows the help overlay when it opens. The set is null unless help info
	 * was requested. A type is removed once a drag starts from its bar, so that bar's help stops
	 * appearing for the rest of this editor's life.
	 */
	private Set<Class<? extends ViewBarTools.ToolType>> mShowHelpInfoPerBarType;
	private ViewHelpInformation mHelpInfo;
	private DrawController mDrawController;

	/**
	 * Builds every child view except the engine view, in a fixed order. Later steps use the
	 * results of earlier ones: the bar controller needs the tool bar and the DnD layer, and the
	 * help overlay needs the tool bar's type set.
	 */
	protected UIS_Editor(UICtrl controller, String id, CWProject<PrjDoc> prjManager, boolean showHelpInfo,
						 View... extras) throws SwitchingException {
		super(controller, id, prjManager, extras);

		// The active analytics screen is named after the runtime subclass, not after this base
		// class.
		CWMAnalytics cwmAnalytics = controller.getCEWE().getModule(CWMAnalytics.class);
		cwmAnalytics.getAnalytics().setActiveScreen(this.getClass().getSimpleName(), controller.getActivity());

		new View(getContext()).setBackgroundDrawable(((WDYActivity) controller.getContext()).getResources().getDrawable(
				R.drawable.default_structured_background));
		LayoutProvider layoutProvider = controller.getCEWE().getModule(CWMResources.class).getFactory()
												  .getLayoutProvider();
		mLayoutFilterRef = layoutProvider.loadLayoutFilters();

		((UIController) mController).getActivity().getWindow()
									.getDecorView()
									.setBackgroundDrawable(((WDYActivity) controller.getContext())
											.getResources()
											.getDrawable(R.drawable.default_structured_background));
		// The model must already be loaded at this point: the video check, AreaHelper and both
		// color controllers below all read it.
		if (getProject() == null || getProject().getModel() == null)
			throw new NullPointerException();

		enableOrDisableVideo(controller);

		mShowHelpInfo = showHelpInfo;
		mAreaHelper = AreaHelper.CreateWithProject(getProject());

		// Recently used text colors and background colors are kept in two separate JSON files
		// under the project data, so updating one list never changes the other.
		Path systemCachePath = Path.create("recent_color.json");
		mRecentColorController = new RecentColorController(getProject().getData(), systemCachePath);
		systemCachePath = Path.create("recent_bg_color.json");
		mRecentBackgroundColorController = new RecentColorController(getProject().getData(), systemCachePath);

		mPrjManager = prjManager;

		mViewBarToolsHeight = UIProperties.dipToPix(40f);

		// The image controller reads from the project's pool merged with the global VFS pool, so
		// it can load images stored in either source.
		mImageController = ImageController.create(controller.getGraphicsForEngines(),
				DataSourcePool.merge(getProject().getDSPool(), mController.getGlobalVFSPool()));

		final UIController.CWActionbarConfigurator actionBar = getActionbarConfigurator();
		Log.w(this.getClass(), "Setting ActionBarCustomViewTitle from UIS_Editor! (Title: " + getRString(R.string.nav_editor) + ")");
		actionBar.setTitle(R.string.nav_editor);

		actionBar.setRespectInLayout(true);
		actionBar.setActionbarMenu(getActionBarMenu());
		// The cart action does nothing while state switches are blocked, for example in all-out
		// mode, where doAllOut clears that permission.
		actionBar.addAction(R.id.action_cart, item -> {
			if (!isStateSwitchAllowed())
				return;

			order(getProject());
		});

		actionBar.addAction(R.id.action_center_faces, item -> {
			// Face detection runs on the global pool with the VFS cache attached, for the current
			// group only. When it is done, the engine is redrawn on the main thread.
			DataSourcePool pool = DataSourcePool.merge(mController.getGlobalVFSPool());
			pool.setCache(VFS.getCache());
			UtilFaceDetection.runFaceDetection(mContext, pool, getProjectData(), getPrjEngineCtrl().getCurrentPrjGrpId()).whenDone(Exec.inMain(), id2 -> {
				mProjectEngineController.invalidate();
				return Result.none();
			});
		});

		actionBar.addAction(R.id.action_reset_matrix, item -> {
			mProjectEngineController.resetViewMatrix(true);

			// Resetting the view matrix animates it back to its default and records a RESET_VIEW
			// analytics event.
			CWMAnalytics analitICS = mController.getCEWE().getModule(CWMAnalytics.class);
			analitICS.getAnalytics().eventEditorAction(EditorAction.RESET_VIEW);

		});

		actionBar.addAction(R.id.action_all_out, item -> doAllOut(true));

		actionBar.addAction(R.id.action_undo, item -> mProjectEngineController.undo());
		actionBar.addAction(R.id.action_redo, item -> mProjectEngineController.redo());

		actionBar.addAction(R.id.action_switch_helpline, item -> {
			// Analytics records the state being switched to: when snapping is on, SNAP_OFF is sent
			// because the next step turns it off. Applying the action bar again lets
			// onCreateOptionsMenu swap the magnet icon.
			if (mProjectEngineController.isSnappingEnabled()) {
				CWMAnalytics analitICS = mController.getCEWE().getModule(CWMAnalytics.class);
				analitICS.getAnalytics().eventEditorAction(EditorAction.SNAP_OFF);
			} else {
				CWMAnalytics analitICS = mController.getCEWE().getModule(CWMAnalytics.class);
				analitICS.getAnalytics().eventEditorAction(EditorAction.SNAP_ON);
			}

			mProjectEngineController.setSnappingEnabled(!mProjectEngineController.isSnappingEnabled());
			getActionbarConfigurator().apply();
		});

		if (showActionbarConfigProduct()) {
			actionBar.addAction(R.id.action_config, item -> onClickActionbarConfigProduct());
		}

		addSpecificActions(actionBar);

		// Item states such as undo, redo and the magnet icon are set in onCreateOptionsMenu
		// whenever the action bar builds its menu.
		actionBar.setListenerOnCreateOptionsMenu(this::onCreateOptionsMenu);

		actionBar.enableSideMenu(getStandardSideMenu(true, getProject()));

		actionBar.apply();

		mViewBarTools = createViewBarTools();
		addView(mViewBarTools);
		// A tap on the tool bar outside its items clears the engine selection. The same listener
		// goes on the action toolbar inside a posted runnable, which runs only after the
		// constructor has returned.
		mViewBarTools.setOnClickListener(v -> mProjectEngineController.clearSelection());

		mController.post(() -> getToolBar().setOnClickListener(v -> mProjectEngineController.clearSelection()));

		mViewBarLoading = new ViewBarLoading(mContext);
		addView(mViewBarLoading);

		mViewDnDLayer = new DnDViewLayer(mContext);
		addView(mViewDnDLayer);
		// One DnDContext is shared by the bar controller, the engine view's swap wrapper and the
		// touch listener, so drags started in any of them run through the same context.
		mDnDContext = new DnDContext();

		long tick1 = PerfCtr.startMeasure();
		// The project's model kind selects the subclass's bar setup. PerfCtr logs the time it
		// takes under "barController".
		mDnDBarController = createBarController(getProject().getProjectModelKind(), this, mViewDnDLayer,
				mViewBarTools, mDnDContext);
		PerfCtr.stopMeasure("barController", tick1);

		mDnDBarController.setListenerBar(new AbsBarController.ListenerBar() {

			@Override
			public void onBarOpen(IBarDnD bar) {
				// The help overlay appears only while the opened bar's type is still in
				// mShowHelpInfoPerBarType, that is, before anything has been dragged from that
				// bar.
				if (mHelpInfo != null) {
					if (mShowHelpInfoPerBarType != null && mShowHelpInfoPerBarType.contains(bar.getBarType())) {
						mHelpInfo.show();
					}
				}
			}

			@Override
			public void onBarOpened(IBarDnD bar) {
				onDnDBarOpened(bar);
			}

			@Override
			public void onBarClose(IBarDnD bar) {
				if (mHelpInfo != null) {
					mHelpInfo.hide();
				}
			}

			@Override
			public void onBarClosed(IBarDnD bar) {
				onDnDBarClosed(bar);
			}

			@Override
			public void onDragStart(Class<? extends ViewBarTools.ToolType> barType, GroupId groupId, boolean copyDrag) {
				// Nothing is tracked when help info is off; otherwise the first drag from a bar
				// removes that bar's type for good.
				if (mShowHelpInfoPerBarType == null) {
					return;
				}
				mShowHelpInfoPerBarType.remove(barType);
			}

			@Override
			public void onDragEnd(Class<? extends ViewBarTools.ToolType> barType, GroupId groupId, boolean copyDrag) {
				// Nothing to do
			}

			@Override
			public void onDropEffect() {
				// Nothing to do
			}
		});
		// Each bar view, then the expanded image view, becomes a direct child of this container;
		// onLayout and resetOrderOfViews place them.
		for (IBarDnD bar : mDnDBarController.getBarViews()) {
			addView(bar.getView());
		}

		addView(mDnDBarController.getExpandedImageView());

		mMenuBarController = createMenuBarController(this, getProject());
		for (View view : mMenuBarController.getViews()) {
			addView(view);
		}
		// The customization setting chooses the navigation. The flow navigation asks the engine
		// whether a touch belongs to the selected object and follows storyboard hints; the plain
		// ViewNavigation is built from the project navigation alone.
		if (controller.getCEWE().getModule(CWMCustomization.class).getConfiguration().isFancyStoryboardEnabled()) {
			mViewNavigation = new ViewFlowNavigation(controller, getPrjNavigation(), new ViewFlowNavigation.ViewFlowNavigationProvider() {
				@Override
				public boolean isTouchEventHandledByViewEngine(MotionEvent event, int id) {
					return mProjectEngineController.isTouchOnSelected(event, id);
				}

				@Override
				public boolean isEmptyDoublePageAppendedAfterPageDelete() {
					return mProjectEngineController.isEmptyDoublePageAppendedAfterPageDelete();
				}

				@Override
				public boolean shouldShowStoryboardHints() {
					return mProjectEngineController.shouldShowStoryboardHints();
				}
			}, (visible) -> {
				moveStoryboardToForeground(visible);
			});
		} else {
			ViewNavigation viewNavigation = new ViewNavigation(getContext(), getPrjNavigation());
			mViewNavigation = viewNavigation;
		}

		mViewNavigation.setListener(new IViewNavigation.ListenerNavBar() {
			@Override
			public void onPrev() {
				mProjectEngineController.gotoPrevPrjGrpId();
			}

			@Override
			public void onNext() {
				mProjectEngineController.gotoNextPrjGrpId();
			}

			@Override
			public boolean trySwitchToNextSubgroup(boolean topPage, boolean rightPage) {
				return mProjectEngineController.trySwitchToNextSubgroup(topPage, rightPage);
			}

			@Override
			public boolean trySwitchToPrevSubgroup(boolean topPage, boolean rightPage) {
				return mProjectEngineController.trySwitchToPrevSubgroup(topPage, rightPage);
			}

			@Override
			public void switchToMainSubgroup(boolean doAnimate) {
				mProjectEngineController.resetViewMatrix(doAnimate, true);
			}

			@Override
			public void onGroupIndexChange(GroupId id) {
				// Picking the group already shown only redraws it; any other group makes the
				// engine navigate to that group.
				if (mProjectEngineController != null) {
					if (id == mProjectEngineController.getCurrentPrjGrpId()) {
						mProjectEngineController.invalidate();
					} else {
						mProjectEngineController.gotoPrjGrpId(id, false);
					}
				}
			}
			// Moving a group goes to the engine in both navigation kinds, but a PAGE_MOVE event is
			// recorded only for the flow navigation.
			@Override
			public void onSwapGroup(GroupId id, GroupId id2) {
				mProjectEngineController.movePrjGrp(id, id2);

				if (mViewNavigation instanceof ViewFlowNavigation) {
					CWMAnalytics analitICS = getCEWE().getModule(CWMAnalytics.class);
					analitICS.getAnalytics().eventStoryBoard(StoryboardAction.PAGE_MOVE);
				}

			}
			@Override
			public void onRemoveGroup(GroupId id) {

				// The PAGE_DELETE event is recorded before the group is removed.
				if (mViewNavigation instanceof ViewFlowNavigation) {
					CWMAnalytics analitICS = getCEWE().getModule(CWMAnalytics.class);
					analitICS.getAnalytics().eventStoryBoard(StoryboardAction.PAGE_DELETE);
				}

				mProjectEngineController.removePrjGrp(id);
			}
		});
		// Returning false leaves each touch to the navigation view's own handling.
		mViewNavigation.setOnTouchListener((v, event) -> false);

		addView(mViewNavigation.getView());

		// With fewer than two groups, for example a single-page product, the navigation starts
		// hidden; updateNavigation shows it once a second group exists.
		if (getPrjNavigation().getGroupCount() < 2) {
			mViewNavigation.hide();
		}

		// The tools overlay draws through the engine controller and reports nothing drawn while
		// the controller does not exist yet.
		mViewTools = new ViewTools(mContext, canvas -> ((mProjectEngineController == null) ? false :
				mProjectEngineController.drawTools(canvas)));
		addView(mViewTools);
		if (mShowHelpInfo) {
			mShowHelpInfoPerBarType = mViewBarTools.getToolTypeSet();
		}

		// The help overlay exists only when help info was requested, because the set is filled
		// only in that case. It starts GONE until a bar opens or onAppear shows it.
		if (mShowHelpInfoPerBarType != null) {
			mHelpInfo = new ViewHelpInformation(mContext);
			mHelpInfo.setVisibility(View.GONE);
			addView(mHelpInfo);
		}

		mDrawController = new DrawController(this);
		// Draw mode hides the engine view and holds back high-resolution render jobs. Leaving draw
		// mode shows the view again, refreshes the page states in the navigation if it is visible,
		// and releases the jobs.
		mDrawController.setListener(new DrawController.ListenerDrawController() {

			@Override
			public void onDrawModeEnabled() {
				mViewProjectEngine.setVisibility(View.GONE);
				getPrjEngineCtrl().getEngineRender().setDelayHighResJobs(true);
			}

			@Override
			public void onDrawModeDisabled() {
				mViewProjectEngine.setVisibility(View.VISIBLE);
				if (mViewNavigation != null) {
					if (mViewNavigation.isVisible()) {
						mViewNavigation.updateAllGroupStates();
					}
				}
				getPrjEngineCtrl().getEngineRender().setDelayHighResJobs(false);
			}
		});

		// Drawing areas in the model are adjusted once, before any editing starts.
		AreaHelper.fixDrawingAreas(getProject().getModel().get());
		cwmAnalytics = mController.getCEWE().getModule(CWMAnalytics.class);
		cwmAnalytics.getAnalytics().clearColorProfileTrackingQueue();

        //Close all toolbars in ViewBarTools (except FilePicker (mDnDBarController opens it automatically))
		mController.postDelayed(() -> {
			if (mDnDBarController != null) {
                mDnDBarController.unselectViewBarToolsItems();
			}
		}, 500);

		// Half a second after construction, the file picker's selection is rebuilt with its data
		// source forcibly replaced.
		mController.postDelayed(() -> updateFilepickerSelection(true), 500);
	}

	/**
	 * Stores the storyboard state and rebuilds the z-order of the children at once.
	 */
	private void moveStoryboardToForeground(boolean visible) {
		mStoryboardIsInForeground = visible;
		resetOrderOfViews();
	}

	private void removeView(View v) {
		removeView(v, false);
	}

	/**
	 * Shows projectengine fullscreen and shows the all Out Button to reset the fullscreen mode
	 *
	 * @return <tt>true</tt> if the all out mode was changed, <tt>false</tt> if it already had the requested state
	 */
	public boolean doAllOut(boolean all_out) {
		// Returns false when the requested mode is already active. For example, calling it with
		// true twice enters fullscreen once and returns false the second time.
		if (all_out == mDoAllOutEnabled)
			return false;

		if (all_out) {
			// Entering fullscreen hides the action bar and the tool bar and sets the flag, so
			// onLayout starts the menu bar interval at 0. The exit button is created in a posted
			// runnable after the view matrix has been reset.
			final UIController.CWActionbarConfigurator actionBar = getActionbarConfigurator();
			actionBar.apply();
			actionBar.hide();
			mViewBarTools.hide();

			mDoAllOutEnabled = true;

			mController.post(() -> {
				mProjectEngineController.resetViewMatrix(true);

				mLeaveFullscreenButton = new LeaveFullscreenButton(mContext);
				addView(mLeaveFullscreenButton);

			});
			// State switches such as the cart action stay blocked until fullscreen is left.
			setStateSwitchAllowed(false);
			onAllOutEnabled();
		} else {

			final UIController.CWActionbarConfigurator actionBar = getActionbarConfigurator();
			actionBar.apply();
			actionBar.show();
			mViewBarTools.show();

			mDoAllOutEnabled = false;
			// Leaving fullscreen ends any running action mode. The posted runnable then drops the
			// exit button and resets the view matrix.
			actionBar.finishActionMode();

			mController.post(() -> {
				removeView(mLeaveFullscreenButton);
				mLeaveFullscreenButton = null;

				mProjectEngineController.resetViewMatrix(true);
			});
			setStateSwitchAllowed(true);
			onAllOutDisabled();
		}

		return true;
	}

	protected void onAllOutEnabled() {
	}

	protected void onAllOutDisabled() {
	}

	private boolean isAllOutEnabled() {
		return mDoAllOutEnabled;
	}

	/**
	 * Close icon that leaves all-out mode when tapped. onMeasure sizes it to half of
	 * UIProperties.GetMinSize(), and onLayout places it in the top-right corner.
	 */
	private class LeaveFullscreenButton extends AppCompatImageView implements View.OnClickListener {

		public LeaveFullscreenButton(Context context) {
			super(context);
			setOnClickListener(this);
			setImageResource(R.drawable.icon_close);
			setBackgroundColor(Color.TRANSPARENT);
			setScaleType(ScaleType.FIT_CENTER);
		}

		@Override
		public void onClick(View v) {
			doAllOut(false);
		}
	}

	/**
	 * Video is enabled only when the article has at least one addon category under
	 * PEE_Cewe.ADDONS_VIDEO_STORAGE and the model kind is "cwpostcard" or "cwbook". For example, a
	 * "cwbook" with one such category gets video; an unknown article id is logged and gets none.
	 */
	protected void enableOrDisableVideo(UICtrl controller) {
		CWResourcesFactory factory = controller.getCEWE().getModule(CWMResources.class).getFactory();
		try {
			int size = factory.getArticleProvider().getAddonCategories(getProject().getModel().get().getArticleIdAsInt(),
					PEE_Cewe.ADDONS_VIDEO_STORAGE).size();
			if (size > 0) {
				controller.setVideoEnabled(true);
			} else {
				controller.setVideoEnabled(false);
			}
		} catch (EntityNotFoundException e) {
			controller.setVideoEnabled(false);
			Log.d(this.getClass(), "Article not found: " + getProject().getModel().get().getArticleIdAsInt() + " " + e.getStackTrace());
		}

		// video is disabled for all products except postcards and photobooks
		if (!(getProject().getProjectModelKind().equals("cwpostcard") || getProject().getProjectModelKind().equals("cwbook"))) {
			controller.setVideoEnabled(false);
		}

	}

	public RecentColorController getRecentColorController() {
		return mRecentColorController;
	}

	public RecentColorController getRecentBackgroundColorController() {
		return mRecentBackgroundColorController;
	}

	/**
	 * Creates a new Bitmap with the size of the current editor view, containing the engines image
	 *
	 * @return the new {@link IBitmap}
	 */
	public IBitmap createScreenshotFromEngine() {
		return createScreenshotFromEngine(null, null);
	}

	/**
	 * Both collections are handed to the render engine for one draw into a bitmap sized to the
	 * engine view. They are reset to null right after, so later on-screen renders are not
	 * affected.
	 */
	public IBitmap createScreenshotFromEngine(Collection<String> elementsToLeaveOut, Collection<String> elementsToDrawOnTop) {
		PRE_Cewe po = ((IViewProjectEngineCewe) mViewProjectEngine).getProjectRenderEngine();
		po.setElementsToDrawOnTop(elementsToDrawOnTop);
		po.setElementsToLeaveOut(elementsToLeaveOut);

		AndroidBitmap out = AndroidGraphics.getInstance().createBitmap(mViewProjectEngine.getWidth(), mViewProjectEngine.getHeight());
		po.draw(AndroidGraphics.getInstance().createCanvas(out));
		po.setElementsToLeaveOut(null);
		po.setElementsToDrawOnTop(null);
		return out;
	}

	protected ImageController getImageController() {
		return mImageController;
	}

	protected DnDContext getDnDContext() {
		return mDnDContext;
	}

	/**
	 * Returns the menu resource id to be used for the actionbar
	 *
	 * @return integer menu id
	 */
	protected int getActionBarMenu() {
		return R.menu.editor;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// in some models resource do not have all actionbar items
		if (menu.findItem(R.id.action_reset_matrix) == null)
			return false;

		// Before onAppear there is no controller or touch engine yet, and the reset item keeps its
		// state. While the engine is fullscreen, the reset item is disabled.
		if (mProjectEngineController == null || mProjectEngineController.getEngineTouch() == null)
		{
			//do nothing
		}else if (mProjectEngineController.getEngineTouch().isViewFullscreen()) {
			menu.findItem(R.id.action_reset_matrix).setEnabled(false);
		} else {
			menu.findItem(R.id.action_reset_matrix).setEnabled(true);
		}

		CWProject<PrjDoc> project = getProject();
		MenuItem center = menu.findItem(R.id.action_center_faces);
		if (center != null) {
			center.setEnabled(true);

			// The face-centering item is always enabled, but it is visible only while the
			// developer console's face detector flag is on.
			if (ViewManagementConsole.facedetectorEnabled()) {
				center.setVisible(true);
			} else {
				center.setVisible(false);
			}

		}
		// Undo and redo follow the project's history provider each time the menu is built.
		menu.findItem(R.id.action_undo).setEnabled(project.getHistoryProvider(getProject()).canUndo());
		menu.findItem(R.id.action_redo).setEnabled(project.getHistoryProvider(getProject()).canRedo());
		menu.findItem(R.id.action_config).setVisible(showActionbarConfigProduct());

		// The helpline item shows the magnet-on or magnet-off icon to match the current snapping
		// state.
		MenuItem helpline = menu.findItem(R.id.action_switch_helpline);
		if (helpline != null && (mProjectEngineController != null)) {
			helpline.setIcon(mProjectEngineController.isSnappingEnabled() ? R.drawable.uis_editor_ic_action_magnet_on
					:
					R.drawable.uis_editor_ic_action_magnet_off);
		}
		// Returning true, once the reset item is found, lets the menu be shown.
		return true;
	}

	/**
	 * @return <tt>true</tt> if a configuration for this product is available
	 */
	protected boolean showActionbarConfigProduct() {
		return false;
	}

	protected MenuBarController createMenuBarController(UIS_Editor editor, CWProject<PrjDoc> project) {
		// Builds the menu bar from this editor, the current project and the shared image
		// controller.
		return new MenuBarController(this, getProject(), getImageController());
	}

	/**
	 * @return <tt>true</tt> if it is allowed to change the product name within the ViewConfigs
	 */
	protected boolean isProductNameEditable() {
		return true;
	}

	/**
	 * Return the title of the configuration view
	 *
	 * @return title or <tt>null</tt> for the default title
	 */
	protected String getConfigTitle() {
		return null;
	}

	/**
	 * @return the article id of the actual product
	 */
	protected int getArticleIdForConfigView()
	{
		// Reads the article id from the loaded model; subclasses can return a different article
		// for the configuration view.
		return getProject().getModel().get().getArticleIdAsInt();
	}

	protected void onClickActionbarConfigProduct() {
		// A previous configuration view is destroyed before a new one replaces it, so only one is
		// alive at a time.
		if (mViewConfig != null) {
			mViewConfig.destroy();
		}

		mViewConfig = new ViewConfiguration((UIController) mController,  getArticleIdForConfigView(), getProject(), isProductNameEditable());
		addSpecificsToConfigView(mViewConfig);
		View contentView = mViewConfig.getContentView();

		// The shipping notice closes the dialog first, then switches forward to the price list
		// with the side menu's categories and getPriceListSelectedCategory.
		mViewConfig.setOnShippingNoticeListener(v -> {
			mDialogConfig.dismiss();
			ProjectSpecifics.switchToUISPriceList(
					UIStates.UIDirection.Forward,
					(UIController) mController,
					"",
					((UIController) mController).getPriceListCategoriesForStandardSideMenu(),
					getPriceListSelectedCategory(),
					getProject()
			);
		});

		String title = getConfigTitle();
		if (title == null) {
			title = mContext.getString(R.string.actionbar_configurations);
		}
		// Landscape sizes the dialog by a minimum content width, every other orientation by a
		// minimum height. For example, a 1200 px wide controller gives 800 px in landscape; a 1600
		// px tall one gives 800 px in portrait.
		int orientation = getContext().getResources().getConfiguration().orientation;
		boolean isLandscape = false;
		switch (orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				isLandscape = true;
				break;
		}
		DialogBuilderContent.SizeSpecDlg sizeSpec;
		if (isLandscape) {
			sizeSpec = DialogBuilderContent.SizeSpecDlg.contentMinWidth((2 * ((UIController) mController).getWidth() / 3));
		} else {
			sizeSpec = DialogBuilderContent.SizeSpecDlg.contentMinHeight((1 * ((UIController) mController).getHeight() / 2));
		}

		mDialogConfig = UtilDialog.createOptionalFullscreenWrapped(UIController.getInstance(getContext()),
				contentView,
				title,
				0.8f,
				sizeSpec)
				.setBackButtonListener(dialog -> mDialogConfig.dismiss())
				.setNextButtonListener(dialog -> {
					String prjName = mViewConfig.getProjectName();
					// The project is renamed and saved only when the new name is non-empty and
					// differs from the display name; an empty field keeps the old name.
					if ((prjName.length() > 0) && (!prjName.equals(getProject().getDisplayName()))) {
						// set the new project name and save the project
						getProject().save(CWProject.SafeKind.Maintenance, transaction -> Scrapers.writeProjectName(transaction, prjName));
					}
					// Confirming always runs onChangedConfigurations and refreshes the product
					// name, whether or not the name changed.
					onChangedConfigurations();
					mViewConfig.updateProductName(getArticleIdForConfigView());
					mDialogConfig.dismiss();
				}).create();

		mDialogConfig.show();
	}

	/**
	 * Add specific views to the standard view configuration component
	 */
	protected void addSpecificsToConfigView(ViewConfiguration viewConfig) {
	}

	/**
	 * will be called if user returns from config-Dialog
	 * default action: enables or disables the video option for the product
	 */
	protected void onChangedConfigurations() {
		// The default reaction re-runs the video check, since a new configuration may change the
		// article.
		enableOrDisableVideo(getController());
	}

	/**
	 * get the selected price list category to open again
	 */
	protected ArticleCategory getPriceListSelectedCategory() {
		throw new NotYetImplementedException();
	}

	protected void addSpecificActions(UIController.CWActionbarConfigurator actionbar) {
	}

	private ViewBarTools createViewBarTools() {
		return new ViewBarTools((UIController) mController);
	}

	/**
	 * Subclasses build the DnD bar controller for the given model kind, using the shared DnD
	 * layer, tool bar and context.
	 */
	protected abstract AbsBarController createBarController(String kind, UIS_Editor editor, DnDViewLayer viewDnDLayer,
															ViewBarTools viewBarTools,
															DnDContext dnDContext);
	@Override
	protected void onIssuesAction(List<Issue> issues) {
		// Only the first issue of the list is acted on; an empty list does nothing.
		if (issues.isEmpty())
			return;

		Issue issue = issues.get(0);


		updateFilepickerSelection(true);
		// Error tags are asked to survive the page change that selecting the issue's group may
		// cause.
		mProjectEngineController.dontRemoveTagsDuringNextPageChange();
		if (issue.getGroupId() != null) {
			String areaId = null;
			if (issue instanceof AreaIssue) {
				AreaIssue ai = (AreaIssue) issue;
				areaId = ai.getAreaId();
			}
			// The area id stays null unless the issue is an AreaIssue. Issues without a group id
			// select nothing but still refresh the file picker.
			mProjectEngineController.select(issue.getGroupId(), areaId);
		}
	}

	@Override
	protected IProductPreviewEngine getProductPreviewEngine() {
		// Returns null before initViewEditor has created the engine controller.
		return mProjectEngineController == null ? null : mProjectEngineController.getProductPreviewEngine();
	}

	@Override
	protected CWProject getProjectManager() {
		return mPrjManager;
	}

	DTArticles getDTArticles() {
		// Article ids are turned into their decimal strings for DTArticles; for example, [101,
		// 205] becomes "101" and "205".
		List<Integer> articles = getProject().getArticleIds();
		String[] arr = new String[articles.size()];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = "" + articles.get(i);
		}
		return new DTArticles(DTArticles.CWArticles.create(arr));
	}

	@Override
	@NotInMain
	protected Result<None, DSErr> doSave(CWProject.SafeKind kind) throws InterruptedException {
		// The DnD bars save first. The current group is then written into the editor settings, so
		// it is saved together with the model.
		mDnDBarController.onSave();
		if (null != mProjectEngineController)
			getProject().getModel().get().getEditorSettings().setActiveGroup(mProjectEngineController.getCurrentPrjGrpId());

		Result<None, DSErr> result;
		// The lock on the project data is held while dependencies are gathered and written.
		// Dependencies are written only when writing the article ids succeeded, because the second
		// write is chained with ifOk.
		synchronized (getProjectData()) {
			DTDependencies.CCWDependencies deps = new DTDependencies.CCWDependencies();
			getProjectData().gatherDependencies(deps);

			result = getProject().save(kind, transaction -> CWProjectIndex.writeProjectArticles(transaction, getDTArticles()).ifOk(none -> CWProjectIndex.writeProjectDependencies(transaction, new DTDependencies(deps))));
		}
		return result;
	}

	@Override
	protected void onOrder(CWProject<PrjDoc> prjManager) {
		// After ordering, cached images, the selection and any open DnD bar are cleared.
		super.onOrder(prjManager);

		mImageController.clear();
		mProjectEngineController.clearSelection();
		mDnDBarController.close();
	}

	@Override
	public void activityOnResume() {
		super.activityOnResume();
		if (mProjectEngineController != null) {
			// On resume, error tags are dropped from the active group, and the engine redraws only
			// if any were removed.
			if (mProjectEngineController.removeErrorTagsFromActiveGroup()) {
				mProjectEngineController.invalidate();
			}
		}
	}

	public void addDynamicHelp(IDynamicHelp dynamicHelp) {
		// The active page and the visibility of the replaced help move over to the new one, so
		// swapping help keeps the user's place. Without a previous help, page 0 is used.
		int activePage = 0;
		if (mDynamicHelp != null) {
			activePage = mDynamicHelp.getActivePage();
			dynamicHelp.getView().setVisibility(mDynamicHelp.getView().getVisibility());
		}
		removeDynamicHelp();

		mDynamicHelp = dynamicHelp;
		if (mDynamicHelp != null) {
			mDynamicHelp.setActivePage(activePage);
		}

		addView(dynamicHelp.getView());
	}

	public void removeDynamicHelp() {
		// Removal errors are swallowed, and the reference is cleared in every case.
		try {
			if (mDynamicHelp != null) {
				// may fail, if the help pages have been added to more than one editor
				removeView(mDynamicHelp.getView());
			}
		} catch (Exception e) {
			// may fail if dynamic help pages have been added to more than one editor
			// or "the object has been not been added"
		}

		mDynamicHelp = null;
	}

	public IDynamicHelp getDynamicHelp() {
		return mDynamicHelp;
	}

	@Override
	protected void onAppear() {
		super.onAppear();

		// The engine controller and its view are created here, so everything below can rely on
		// mProjectEngineController.
		initViewEditor();

		// Navigation thumbnails are 60 dip squares, built three seconds later, and only for the
		// fancy storyboard.
		int width = UIProperties.dipToPix(60);
		if (mController.getCEWE().getModule(CWMCustomization.class).getConfiguration().isFancyStoryboardEnabled()) {
			mController.postDelayed(() -> {
						mPrevEngine = mProjectEngineController.createPreviewEngine(width, width);
						mViewNavigation.setPreviewEngine(mPrevEngine);
					},
					3000);
		}

		// With help info on, the photo bar opens at once and the help overlay is shown over it.
		if(mHelpInfo != null) {
			openDndBarPhotos();
			mHelpInfo.show();
		}

		// The engine's view tools are switched on two seconds after appearing, followed by a
		// posted redraw.
		mController.postDelayed(() -> {
			mProjectEngineController.getEngineEdit().setDrawViewToolsActive(true);
			mProjectEngineController.postInvalidateView();
		}, 2000);
		if(mProjectEngineController != null) {
			mProjectEngineController.setupDesignStyles();
		}
	}

	protected void createDynamicHelp(boolean showHelpInfo) {
	}

	/**
	 * Each bringToFront puts a view above all earlier ones, so the call order is the final z-order
	 * from bottom to top. The engine view goes lowest, and the expanded image view of the DnD bars
	 * ends on top.
	 */
	public void resetOrderOfViews() {
		mViewProjectEngine.bringToFront();
		if (mDrawController.isDrawModeEnabled()) {
			mDrawController.getView().bringToFront();
		}
		onBroughtToFrontPrjEngine();

		View viewNPV = mMenuBarController.getViewPreview();
		viewNPV.bringToFront();

		mViewBarLoading.bringToFront();

		// While the storyboard is in the foreground, the navigation is raised last in this group,
		// above the tools, the DnD bars and the tool bar; otherwise it sits beneath them.
		if(mStoryboardIsInForeground) {
			mViewTools.bringToFront();
			mDnDBarController.bringToFront();
			mViewBarTools.bringToFront();
			bringToolBarToFront();
			mViewNavigation.getView().bringToFront();
		} else {
			mViewNavigation.getView().bringToFront();
			mViewTools.bringToFront();
			mDnDBarController.bringToFront();
			mViewBarTools.bringToFront();
			bringToolBarToFront();
		}

		onBroughtToFrontNavigation();

		for (View menuBarView : mMenuBarController.getViews()) {
			// The preview view of the menu bar was raised earlier, just above the loading bar, and
			// must not be moved up again here.
			if (menuBarView == viewNPV)
				continue; // we have already done it.
			menuBarView.bringToFront();
		}
		if (mLeaveFullscreenButton != null) {
			mLeaveFullscreenButton.bringToFront();
		}

		if (mHelpInfo != null) {
			mHelpInfo.bringToFront();
		}
		onBroughtToFrontHelpInfos();

		// Extra views sit above the help overlays but below the DnD layer, the dynamic help and
		// the expanded image.
		for (View view : mExtraViews) {
			view.bringToFront();
		}

		mViewDnDLayer.bringToFront();


		if (mDynamicHelp != null) {
			mDynamicHelp.getView().bringToFront();
		}

		mDnDBarController.getExpandedImageView().bringToFront();
	}

	protected void onBroughtToFrontPrjEngine() {
	}

	protected void onBroughtToFrontNavigation() {
	}

	protected void onBroughtToFrontHelpInfos() {
	}

	/**
	 * Creates the engine controller and attaches every listener before adding its view. The order
	 * at the end matters: the view is added, the swap wrapper is set up, lazy init starts, and the
	 * z-order is rebuilt.
	 */
	private final void initViewEditor() {
		mProjectEngineController = createPrjEngineCtrl(getController());

		mProjectEngineController.setListenerTools(new ViewTools.ListenerTools() {
			@Override
			public void drawTools() {
				if (mViewTools != null) {
					mViewTools.invalidate();
				}
			}
		});

		mProjectEngineController.setListenerRender(new AbsProjectEngineController.ListenerOnRender<GroupId>() {
			boolean mRenderedFirstTime = false;

			@Override
			public void onRender() {
				// Rendering progress runs from 0 to 1 on the loading bar.
				mViewBarLoading.setProgress(0.0f);
			}

			@Override
			public void onRender(float percentDone) {
				mViewBarLoading.setProgress(percentDone);
			}

			@Override
			public void onRendered(GroupId obj) {
				mViewBarLoading.setProgress(1.0f);
				// On the first completed render only, the navigation is updated. With more than
				// one group, a layout pass and fresh padding follow, and the view matrix is reset,
				// so the page fits next to the navigation.
				if (!mRenderedFirstTime) {
					mRenderedFirstTime = true;
					updateNavigation(getPrjNavigation().getCurrentGrpId());

					if (getPrjNavigation().getGroupCount() > 1) {
						mController.requestLayout();
						setPrjEnginePadding(obj);

						mProjectEngineController.resetViewMatrix(true);
					}
				}
			}

			@Override
			public void onRenderFailed(Throwable t) {

			}
		});

		mProjectEngineController.setListenerOnSelectObject(new AbsProjectEngineController.ListenerOnSelectObject() {
			@Override
			public void onSelectObject(String type) {
				mMenuBarController.open(type);
			}

			@Override
			public void onClearSelection() {
				mMenuBarController.close();
			}
		});

		mProjectEngineController.setListenerOnToolModeChanged(new PTE_Cewe.ListenerOnToolModeChanged() {
			ToolMode mLastToolMode = ToolMode.NONE;

			@Override
			public void onToolModeChanged(ToolMode toolMode) {
				// Any tool mode other than NONE and SEL_AREA_SWAP_CONTENT hides the menu bar, and
				// SEL_AREA_SWAP_CONTENT toggles it. Returning to NONE shows it again unless the
				// previous mode was the swap; for example, NONE after a swap leaves the toggled
				// state alone.
				if (toolMode != ToolMode.NONE &&
						toolMode != ToolMode.SEL_AREA_SWAP_CONTENT) {
					mMenuBarController.hide();
				} else if (toolMode == ToolMode.SEL_AREA_SWAP_CONTENT) {
					mMenuBarController.toggle();
				} else {
					if (mLastToolMode != ToolMode.SEL_AREA_SWAP_CONTENT) {
						mMenuBarController.show();
					}
				}
				mLastToolMode = toolMode;
			}
		});

		mProjectEngineController.setListenerViewMatrix(new IProjectTouchEngine.ListenerViewMatrix() {
			@Override
			public void onViewMatrixStart() {
				// Pan and zoom gestures hide the menu bar for their whole length.
				mMenuBarController.hide();
			}

			@Override
			public void onViewMatrixChanged(IMatrix matrix) {
			}

			@Override
			public void onViewMatrixEnd() {
				mMenuBarController.show();
			}
		});

		mProjectEngineController.getView(mContext).setOnTouchListener(new View.OnTouchListener() {
			private boolean handled = false;
			private boolean isSwapping = false;

			@TargetApi(19)
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final boolean DEBUG_TOUCH = DEBUG_TOUCH_EVENTS;
				if (DEBUG_TOUCH && API.SDK_CURRENT >= 19) {
					Log.d(getClass(), "### ViewPrjEngineCewe: " + MotionEvent.actionToString(event.getAction()));
				}

				int eventAction = event.getAction();
				// A touch-down first closes an open DnD bar or cancels the effects preview.
				// handled then swallows the rest of that gesture, so the engine never sees it:
				// every event returns true until UP or CANCEL resets the flag.
				if (eventAction == MotionEvent.ACTION_DOWN) {
					isSwapping = false;
					mMenuBarVisibleOnTouchDown = mMenuBarController.isMenuBarVisible();
					handled = false;
					if (mDnDBarController.isOpen()) {
						mDnDBarController.close();
						handled = true;
						return true;
					}
					if (mMenuBarController.isEffectsPreviewVisible()) {
						mMenuBarController.cancelEffectsPreview();
						handled = true;
						return true;
					}
				} else if (eventAction == MotionEvent.ACTION_UP || eventAction == MotionEvent.ACTION_CANCEL) {
					isSwapping = false;
					if (handled) {
						handled = false;
						return true;
					}
				}

				if (handled) {
					return true;
				}

				// Once the engine reports a content swap during a gesture, isSwapping stays set
				// until UP or CANCEL, and every event in between is forwarded to the shared DnD
				// context.
				if (!isSwapping) {
					isSwapping = mProjectEngineController.isSwappingContent();
				}

				if (isSwapping) {
					mDnDContext.onTouch(event);
				}

				if (eventAction == MotionEvent.ACTION_UP || eventAction == MotionEvent.ACTION_CANCEL) {
					isSwapping = false;
				}

				// Returning false lets the engine view process the touch itself as well.
				return false;
			}
		});
		mProjectEngineController.setListenerOnModifyArea(new AbsPrjEngineCtrl.ListenerOnModifyArea() {
			@Override
			public void onModifyStart(String areaId, ModifyType mType) {
				Area area = mProjectEngineController.getSelArea();
				if (area != null) {
					// Tool infos are shown for every modification of a selected area, except
					// inner-matrix changes of areas that have an AreaHtml abstraction.
					boolean show = true;
					if(mType == ModifyType.INNER_MATRIX) {
						if(area.hasAbstraction(AreaHtml.class)){
							// Do not show helpinfos if a html area is modified with inner matrices
							// e.g. in Steckpostkarte
							show = false;
						}
					}
					if(show) {
						mDnDBarController.showToolInfos(mType);
					}
				}
			}

			@Override
			public void onModify(String areaId, ModifyType mType) {
				// Each step of a modification refreshes the info bar with the area's live
				// geometry.
				updateInfoBar();
			}

			@Override
			public void onModifyEnd(String areaId, ModifyType mType) {
				mDnDBarController.hideToolInfos();
			}
		});

		mProjectEngineController.setListenerOnClickObjSel(type -> {
			// disable the engine view briefly so the touch cannot toggle the menu bar twice
			mViewProjectEngine.setEnabled(false);
			// mMenuBarVisibleOnTouchDown comes from the ACTION_DOWN of the same touch, so edit
			// sees the state from before the tap.
			mMenuBarController.edit(mMenuBarVisibleOnTouchDown);
			mController.postDelayed(() -> mViewProjectEngine.setEnabled(true), 500);
		});

		mProjectEngineController.setListenerOnChangeGroupId(id -> dispatchChangeGrpId(id));
		mProjectEngineController.setListenerOnInvalidate(id -> onInvalidate(id));

		// A new viewport size recomputes the padding for the current group.
		mProjectEngineController.setListenerOnSetViewport((width, height) -> setPrjEnginePadding(mProjectEngineController.getCurrentPrjGrpId()));

		mProjectEngineController.setListenerOnImage(new PEE_Cewe.ListenerOnFile() {
			@Override
			public void onFileRemove(Id fileDTOId) {
				// Adding or removing an image keeps the file picker's selection in step. An added
				// file also starts color profile tracking and queues a preview update.
				mDnDBarController.remImageToSelection(fileDTOId);
			}

			@Override
			public void onFileAdd(Id fileDTOId) {
				CWMAnalytics analitICS = mController.getCEWE().getModule(CWMAnalytics.class);
				analitICS.getAnalytics().trackNextColorProfile(fileDTOId);
				mDnDBarController.addImageToSelection(fileDTOId);

				getPrjEngineCtrl().getImagePreviews().queuePreviewUpdate(getProject().getDSPool(), fileDTOId);
			}
		});

		mProjectEngineController.setListenerOnVideo((entryId, state, videoPlayingState) -> {
			// Transcoding is configured before the menu bar handles the video edit state.
			mMenuBarController.configureTranscoding(state);
			mMenuBarController.onAreaEditVideo(entryId, state, videoPlayingState);
		});

		mProjectEngineController.setListenerHistory(new AbsProjectEngineController.ListenerHistory() {
			@Override
			public void onUndoSnapshot() {
				// Each undo snapshot refreshes the undo and redo buttons, may trigger an autosave,
				// and refreshes page states in the navigation.
				updateUndoRedoButtons();
				autoSaveIfNeeded();

				if (mViewNavigation.isVisible()) {
					mViewNavigation.updateAllGroupStates();
				}
			}

			@Override
			public void onUndo(HistoryAction action) {
				updateUndoRedoButtons();
				mDnDBarController.updateFilePickerSelection(false);
				onUndoneRedone(action);

				mDnDBarController.close();
				// Resizing pages or changing project settings changes the page bounds, so the view
				// matrix is reset.
				if (action == HistoryAction.RESIZE_PAGE || action == HistoryAction.PROJECT_SETTINGS_CHANGED) {
					mProjectEngineController.resetViewMatrix(true);
				}
				// Page-level actions can change any page, so every group preview is invalidated,
				// but only when the preview engine exists.
				if (action == HistoryAction.ADD_PAGES || action == HistoryAction.REMOVE_PAGES
						|| action == HistoryAction.SWAP_PAGES || action == HistoryAction.MULTIPLE_BACKGROUNDS_CHANGED) {
					if (mPrevEngine != null) {
						for (Group grp : getProjectData().getGroups()) {
							mPrevEngine.invalidateGroupPreview(grp.getId());
						}
					}
				}

				if (mViewNavigation != null) {
					if (mViewNavigation.isVisible()) {
						mViewNavigation.updateAllGroupStates();
					}
				}

				//Provide a visual feedback that the undo was successful
				if (!action.getDisplayedText(mContext).isEmpty())
					Toast.makeText(mContext, mContext.getString(R.string.actionbar_undo) + ": "
							+ action.getDisplayedText(mContext), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onRedo(HistoryAction action) {
				updateUndoRedoButtons();
				mDnDBarController.updateFilePickerSelection(false);
				onUndoneRedone(action);

				mDnDBarController.close();
				if (action == HistoryAction.RESIZE_PAGE
						|| action == HistoryAction.PROJECT_SETTINGS_CHANGED) {
					mProjectEngineController.resetViewMatrix(true);
				}
				if (action == HistoryAction.ADD_PAGES || action == HistoryAction.REMOVE_PAGES
						|| action == HistoryAction.SWAP_PAGES || action == HistoryAction.MULTIPLE_BACKGROUNDS_CHANGED) {
					if (mPrevEngine != null) {
						for (Group grp : getProjectData().getGroups()) {
							mPrevEngine.invalidateGroupPreview(grp.getId());
						}
					}
				}

				if (mViewNavigation != null) {
					if (mViewNavigation.isVisible()) {
						mViewNavigation.updateAllGroupStates();
					}
				}

				//Provide a visual feedback that the redo was successful
				if (!action.getDisplayedText(mContext).isEmpty())
					Toast.makeText(mContext, mContext.getString(R.string.actionbar_redo) + ": "
							+ action.getDisplayedText(mContext), Toast.LENGTH_SHORT).show();
			}

		});
		mProjectEngineController.setListenerOnPrjOrientationChanged((orientation, fromAPI) -> {
			mMenuBarController.notifyOrientationChanged(orientation);
			mDnDBarController.notifyOrientationChanged(orientation, fromAPI);
		});

		mProjectEngineController.setListenerOnTemplate(new PEE_Cewe.ListenerOnTemplate() {

			@Override
			public void onTemplate(Template template) {
			}

			@Override
			public void onTemplateSet(Template template) {

			}
		});


		mProjectEngineController.setSwapDiffGroupProvider((areaToSwap) -> {
			// Returns the navigation cell of the area's page in engine-view coordinates. For
			// example, with the engine top at 120 and the navigation top at 0, the rect moves up
			// by 120.
			RectF ret = mViewNavigation.getViewRectOfNavElement(areaToSwap.getParentGroup().getId());
			ret.offset(0, -mViewProjectEngine.getTop() + mViewNavigation.getView().getTop());

			// A degenerate cell, under 0.001 wide or high, is widened to 1 unit.
			if (ret.width() < 0.001)
				ret.right = ret.left + 1;
			if (ret.height() < 0.001)
				ret.bottom = ret.top + 1;
			return ret;
		});

		mProjectEngineController.setListenerOnContent(area -> {
			List<FilterSettings> list = area.getImageEffects();
			// The effects preview shows only when the area has at least one image effect; null
			// counts as none.
			boolean isEmpty = list == null || list.isEmpty();
			mMenuBarController.showEffectsPreview(!isEmpty);
		});

		mProjectEngineController.getEngineTouch().setListenerOnFullscreenChanged(isViewFullscreen -> {
			// The action bar is rebuilt on every fullscreen change, and while all-out mode is on
			// it is hidden again in a posted runnable.
			getActionbarConfigurator().apply();

			if (mDoAllOutEnabled) {
				getController().post(() -> getActionbarConfigurator().hide());
			}
		});
		// The starting group reaches the navigation, the bars and the padding before the engine
		// view is added.
		dispatchChangeGrpId(mProjectEngineController.getCurrentPrjGrpId());

		mViewProjectEngine = mProjectEngineController.getView(mContext);
		addView(mViewProjectEngine);
		addView(mDrawController.getView());
		// The DnD bars get the engine view, and the swap wrapper is built around it before lazy
		// init starts.
		mDnDBarController.setViewProjectEngine(mViewProjectEngine);
		initDnDSwapContent();
		// The controller's future manager handles the engine's lazy initialisation.
		mController.handleFuture(mProjectEngineController.lazyInit());
		resetOrderOfViews();
		updateUndoRedoButtons();

		mDnDBarController.setProject((CWProject) getProject());
		checkCachedActions();
		// Opening the file picker when the editor starts complements the constructor's delayed
		// unselect of the other tool bar items.
		mDnDBarController.open(AbsBarController.TT_FilePicker.class); // FilePicker opened at startup
		if (mViewNavigation != null && mViewNavigation.isVisible()) {
			mViewNavigation.updateAllGroupStates();
		}
	}

	None resolveAreaImageDoingAuth(final Area area, final AreaImage image){
		// Whether authentication succeeds or fails, the areas using the image's data source are
		// checked again, so their markers match the outcome.
		revolveDoAuth(image.getImage(),
				mContext.getResources().getQuantityString(R.plurals.pb_check_files_could_not_access, 1)
		).addCallback(new PostFutureCallback<DTO>() {

			@Override
			protected void onCompleted(DTO generic) {
				super.onCompleted(generic);
				checkAreaAuthentication(image.getImage().getDataSourceId());
			}

			@Override
			protected void onFailed(Throwable throwable) {
				super.onFailed(throwable);
				checkAreaAuthentication(image.getImage().getDataSourceId());
			}
		});
		return None.NIL;
	}

	/**
	 * Clears the issue flags and the stored exception of every non-empty image area from the given
	 * data source id whose exception is an AuthenticationDenied DSErr; other exceptions are left
	 * untouched. The file picker and the engine are refreshed afterwards.
	 */
	private void checkAreaAuthentication(String id) {
		List<Group> grpList = getProjectData().getGroups();
		Iterator<Group> itGrp = grpList.iterator();
		while(itGrp.hasNext()){
			Iterator<Area> itArea = itGrp.next().getSortedAreas().iterator();
			while(itArea.hasNext()){
				Area a = itArea.next();
				if(a.hasAbstraction(AreaImage.class)){
					AreaImage ai = a.getAbstraction(AreaImage.class);
					if(!ai.isEmpty()){
						if(ai.getImage().getDataSourceId().equals(id)){
							Throwable th = getProjectData().getException(a.getId());
							if(th != null){
								// An unmatched trace resolves to none and changes nothing.
								Lang.matchTrace(th, Lang.unmatched(t -> {
									return Result.none();
								}),
                                                Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, err -> {
													mAreaHelper.clearAllIssueFlags(a);
													a.getMarkerHelper().changeStateTo(Markers.AreaState.ALL_OK);
													getProjectData().removeException(a.getId());
													return Result.none();
												}));
							}
						}
					}
				}
			}
		}
		updateFilepickerSelection(true);
		mProjectEngineController.invalidate();
	}
	/**
	 * Marks every non-empty image area from the given data source id as missing, with an
	 * AuthenticationDenied error, then refreshes the file picker and the engine.
	 */
	private void setMissingAreaAuthentication(String id) {
		List<Group> grpList = getProjectData().getGroups();
		Iterator<Group> itGrp = grpList.iterator();
		while(itGrp.hasNext()){
			Iterator<Area> itArea = itGrp.next().getSortedAreas().iterator();
			while(itArea.hasNext()){
				Area a = itArea.next();
				if(a.hasAbstraction(AreaImage.class)){
					AreaImage ai = a.getAbstraction(AreaImage.class);
					if(!ai.isEmpty()){
						if(ai.getImage().getDataSourceId().equals(id)){
							AreaHelper.setIssueResMissing(ai, new DSErr(DSErr.DSErrType.AuthenticationDenied).asException());
						}
					}
				}
			}
		}
		updateFilepickerSelection(true);
		mProjectEngineController.invalidate();
	}

	None resolveMissingEntriesStaringWithArea(final Area area, final AreaImage image){

		List<Id> missingAreas = new ArrayList<>();
		//important: the first area has to be the selected one
		Iterator<Group> it = getProject().getModel().get().getGroups().iterator();
		while(it.hasNext()){
			Iterator<Area> ait = it.next().getSortedAreas().iterator();
			while(ait.hasNext()){
				Area a = ait.next();
				if(!a.getMarkerHelper().hasAreaFlag(Markers.AreaFlag.ENTRY_NOT_FOUND)){
					continue;
				}
				// The given area goes to index 0. It contributes its QR-code video URI when it has
				// video properties, else the given image's id; the other flagged areas follow in
				// model order.
				if (a == area) {
					PropertiesVideo print = AreaHelper.getVideoPropertiesForQRCode(a);
					if(print != null){
						missingAreas.add(0,print.getVideoURI());
					}else{
						missingAreas.add(0, image.getImage());
					}
				} else {
					if (a.hasAbstraction(AreaImage.class)) {
						Id id = a.getAbstraction(AreaImage.class).getImage();
						PropertiesVideo print = AreaHelper.getVideoPropertiesForQRCode(a);
						if(print != null){
							// Other flagged image areas contribute their video URI first,
							// otherwise their image id; areas with neither are skipped.
							missingAreas.add(print.getVideoURI());
						}else if(id != null){
							missingAreas.add(id);
						}
					}
				}
			}
		}
		resolveMissingEntry(missingAreas).addCallback(new PostFutureCallback<Map<Id, List<DTO>>>() {
			@Override
			protected void onCompleted(Map<Id, List<DTO>> result) {
				// Every image area whose image id or video URI is a key with at least one resolved
				// DTO is rewritten to the id of that key's first DTO. Each changed area is
				// collected once.
				super.onCompleted(result);
				List<Area> changedAreas = new ArrayList<>();
				Iterator<Group> it = getProject().getModel().get().getGroups().iterator();
				while(it.hasNext()){
					Iterator<Area> ait = it.next().getSortedAreas().iterator();
					while(ait.hasNext()){
						Area a = ait.next();
						if(a.hasAbstraction(AreaImage.class)){
							Id imageId = a.getAbstraction(AreaImage.class).getImage();
							PropertiesVideo videoPrint = AreaHelper.getVideoPropertiesForQRCode(a);
							for (Map.Entry<Id, List<DTO>> entry : result.entrySet()) {
								if(entry.getValue().size() > 0) { //this way we can set the missing areas only if there is a new image OR the missing video
									if (imageId != null && entry.getKey().equals(imageId)) { //check which of the new areas was for the image
										a.getAbstraction(AreaImage.class).setImage(entry.getValue().get(0).get(DTId.class).get());
										getPrjEngineCtrl().getImagePreviews().queuePreviewUpdate(getProject().getDSPool(), entry.getValue().get(0).get(DTId.class).get());
										changedAreas.add(a);
									} else {
										if (videoPrint != null && entry.getKey().equals(videoPrint.getVideoURI())) {//check which of the new areas was for the video
											videoPrint.setVideoURI(entry.getValue().get(0).get(DTId.class).get());
											if( ! changedAreas.contains(a)) {
												changedAreas.add(a);
											}
										}
									}
								}
							}
						}
					}
				}
				// The content change is recorded as one SET_CONTENT undo step before the
				// background refit starts.
				mDnDBarController.updateFilePickerSelection(false);
				mProjectEngineController.dispatchUndoSnapshot(HistoryAction.SET_CONTENT);
				final UtilInnerMatrix util = new UtilInnerMatrix();
				// Runs as the background job "updateModel", which cannot be cancelled. Each
				// changed area is refitted to its image's rotated size and returned to ALL_OK with
				// flags and exception cleared. An IOException, including a failed video id update
				// wrapped at 1509, marks that area missing instead.
				mController.getFutureManager().prepare(GCD.submit("updateModel", new Callable<Object>() {
					@Override
					public Object call() throws Exception {
						for(Area a : changedAreas){
							AreaImage image = a.getAbstraction(AreaImage.class);

							try {
								Dimension rotIs = mImageController.getRotImageSize(image.getImage());
								util.fitMatrix(a.getAbstraction(AreaImage.class), rotIs);

								PropertiesVideo print = AreaHelper.getVideoPropertiesForQRCode(a);
								if(print != null){
									try {
										DataSourceCache.updateId(VFS.getCache(), getProject().getDSPool(), print.getVideoURI()).get();
									} catch (Throwable throwable) {
										throw new IOException(throwable);
									}
								}
								a.getMarkerHelper().changeStateTo(Markers.AreaState.ALL_OK);
								mAreaHelper.clearAllIssueFlags(a);
								mProjectEngineController.getData().removeException(a.getId());
							} catch (IOException e1) {
								AreaHelper.setIssueResMissing(image, e1);
								Log.e(this.getClass(), e1);
							}
						}
						return null;
					}
				})).setProgressDelay(0).setCancelable(false).attach().addCallback(new PostFutureCallback<Object>() {
					@Override
					public void onFinished() {
						super.onFinished();
						// After the job, the engine is redrawn and the file picker rebuilt with
						// its data source replaced.
						mProjectEngineController.invalidate();
						updateFilepickerSelection(true);
					}
				});
			}
		});
		return None.NIL;
	}

	private void updateInfoBar() {
		// Image areas show geometry, DPI and a resolution warning; other areas show geometry and
		// the snapping state only.
		Area area = mProjectEngineController.getSelArea();
		if (area != null) {
			if(area.getType() == AreaType.Image) {
				AreaImage image = area.getAbstraction(AreaImage.class);
				AreaHelper.ResQuality mResQuality = mAreaHelper.checkResQuality(image);
				// The DPI is truncated, not rounded; for example, 299.7 is shown as 299.
				int dpi = (int) image.getDPI();
				mDnDBarController.getInfoBar().setInfoAreaImage(area.getLeft(),
						area.getTop(), area.getWidth(), area.getHeight(), area.getRotation(), dpi,
						mProjectEngineController.isSnappingEnabled());
				mDnDBarController.getInfoBar().setWarningResState(mResQuality);
			} else {
				mDnDBarController.getInfoBar().setInfoArea(area.getLeft(),
						area.getTop(), area.getWidth(), area.getHeight(), area.getRotation(), mProjectEngineController.isSnappingEnabled());
			}
		}
	}

	protected void onUndoneRedone(HistoryAction action) {
		// Undoing or redoing a resize or a settings change recomputes the touch bounds before the
		// view matrix is reset.
		if(action == HistoryAction.RESIZE_PAGE || action == HistoryAction.PROJECT_SETTINGS_CHANGED) {
			mProjectEngineController.getEngineTouch().invalidateBounds();
			mProjectEngineController.resetViewMatrix(true);
		}
	}

	private void updateNavigation(GroupId id) {
		long tick = PerfCtr.startMeasure();
		// A visible navigation hides once fewer than two groups remain, otherwise it moves to the
		// id. A hidden one shows only once there are more than one; for example, after a second
		// page is added.
		if(mViewNavigation.isVisible()){
			if (getPrjNavigation().getGroupCount() < 2) {
				mViewNavigation.hide();
			} else {
				mViewNavigation.setGroupId(id);
			}
		}else if (getPrjNavigation().getGroupCount() > 1) {
			mViewNavigation.setGroupId(id);
			mViewNavigation.show();
		}
		PerfCtr.stopMeasure("updateNavigation", tick);
	}

	protected void onInvalidate(GroupId id) {
		updateNavigation(id);
	}

	private void dispatchChangeGrpId(GroupId id) {
		// The navigation is updated first, so that getPaddingBottom sees its new visibility when
		// the padding is set.
		updateNavigation(id);
		mDnDBarController.setProjectGroupId(id);
		setPrjEnginePadding(id);

		onGrpIdChanged(id);
	}

	protected void onGrpIdChanged(GroupId id) {

	}

	protected void setPrjEnginePadding(GroupId id) {
		mProjectEngineController.setPadding(getPaddingLeft(id), getPaddingTop(id), getPaddingRight(id), getPaddingBottom(id));
	}

	protected float getPaddingLeft(GroupId id) {
		return UIProperties.dipToPix(12.0f);
	}

	protected float getPaddingBottom(GroupId id) {
		// The bottom padding equals the navigation's solid height when it is visible and respected
		// in layout, otherwise 8 dip; the sides get 12 dip and the top 8 dip.
		if (mViewNavigation.isVisible() && mViewNavigation.getRespectInLayout()) {
			return mViewNavigation.getSolidHeight();
		} else {
			return UIProperties.dipToPix(8.0f);
		}
	}

	protected float getPaddingRight(GroupId id) {
		return UIProperties.dipToPix(12.0f);
	}

	protected float getPaddingTop(GroupId id) {
		return UIProperties.dipToPix(8.0f);
	}

	private void updateUndoRedoButtons() {
		getActionbarConfigurator().apply();
	}

	private void initDnDSwapContent() {
		// Wraps the engine view as a DnD source that exports only while the engine swaps content
		// and never imports; DnDListenerSwapContent follows the drag.
		IViewProjectEngineCewe viewPrj = ((IViewProjectEngineCewe) mProjectEngineController.getView(mContext));
		// the engine's long press on an area starts the swap's drag
		viewPrj.registerOnDragStartListener(mDnDContext);
		new DnDViewWrapper((View) viewPrj, mDnDContext, false, 0.0f) {
			DnDEHandlerPrjEngine mDndExporter = new DnDEHandlerPrjEngine(mContext, viewPrj, mProjectEngineController);

			@Override
			public ExportHandler getExportHandler() {
				return mDndExporter;
			}

			@Override
			public boolean canExport() {
				// the page exports the area that the engine swaps (the touches of the bars lying over it are not its own)
				return mProjectEngineController.isSwappingContent();
			}

			@Override
			public boolean canImport() {
				return false;
			}

			@Override
			public ImportHandler getImportHandler() {
				return null;
			}
		}.setDragSourceListener(new DnDListenerSwapContent());
	}

	/**
	 * Follows a content-swap drag. It highlights the allowed targets and forwards the drag to the
	 * navigation strip, so a dragged area can be dropped onto a page cell there.
	 */
	private class DnDListenerSwapContent extends DragSourceAdapter {
		private boolean mInNavBar;
		private boolean mInTarget;

		public DnDListenerSwapContent() {
		}

		@Override
		public void dragStart(DnDEvent event) {
			// The DnD layer covers the whole editor while engine coordinates start below the tool
			// bar, so the layer is offset by the tool bar height.
			mViewDnDLayer.setOffset(0, mViewBarTools.getMeasuredHeight());
			mViewDnDLayer.dragStart(event);
			// color the outline areas of allowed DnD targets
			{
				// Only areas of the dragged area's type are highlighted as targets. If the area
				// cannot be read, the error is logged and the drag goes on without highlighting.
				if (event.getTransferable() instanceof DnDTransferableArea) {
					DnDTransferableArea trans = (DnDTransferableArea) event.getTransferable();
					try {
						String areatId = trans.getTransferData(DnDTransferableArea.AREA_FLAVOR);
						AreaType type = getProjectData().getArea(areatId).getType();
						SelectionFilterArea filter = new SelectionFilterArea(type);
						getPrjEngineCtrl().enableDnDMode(filter);
					} catch (Exception e) {
						Log.e(this.getClass(), e);
					}
				}
			}

			MotionEvent motionEvent = event.getMotionEvent();
			// isOutsideDnDBar answers true for every event, so the layer enters target state at
			// drag start.
			mInTarget = isOutsideDnDBar(motionEvent);
			if (mInTarget) {
				mViewDnDLayer.dragEnter(event);
			}

			mViewNavigation.enableDnDMode();
			if (isInsideNavigationBar(motionEvent)){
				mInNavBar = true;
				mViewNavigation.getView().dispatchTouchEvent(motionEvent);
			} else {
				mInNavBar = false;
			}
		}

		private boolean isInsideNavigationBar(MotionEvent event) {
			// The strip counts from its solid part. For example, with the navigation bottom at
			// 1000, a solid height of 150 and the engine top at 100, any y above 750 in engine
			// coordinates is inside.
			return event.getY() > mViewNavigation.getView().getBottom() - mViewNavigation.getSolidHeight() - mViewProjectEngine.getTop();
		}

		private boolean isOutsideEditor(MotionEvent motionEvent) {
			return !isOutsideDnDBar(motionEvent);
		}

		private boolean isOutsideDnDBar(MotionEvent motionEvent) {
			return true;
		}

		@Override
		public void onDrag(DnDEvent event) {
			final MotionEvent motionEvent = event.getMotionEvent();
			mViewDnDLayer.onDrag(event);
			if (!mInTarget) {
				mInTarget = isOutsideDnDBar(motionEvent);
				if (mInTarget) {
					mViewDnDLayer.dragEnter(event);
				}
			}
			if (mInTarget) {
				if (isOutsideEditor(motionEvent)) {
					mInTarget = false;
					getPrjEngineCtrl().remMark();
					mViewDnDLayer.dragExit(event);
				} else {
					boolean nowInNavBar = isInsideNavigationBar(motionEvent);
					// Crossing into the strip sends it a synthetic ACTION_DOWN, and leaving it
					// sends ACTION_UP. The event is shifted by the engine top into the container's
					// coordinates, then its action and location are restored, because the same
					// event goes on to other handlers.
					if (mInNavBar != nowInNavBar) {
						mInNavBar = nowInNavBar;
						int action = motionEvent.getAction();
						if (nowInNavBar) {
							motionEvent.setAction(MotionEvent.ACTION_DOWN);
						} else {
							motionEvent.setAction(MotionEvent.ACTION_UP);
						}
						float x = motionEvent.getX();
						float y = motionEvent.getY();
						motionEvent.setLocation(x, y + mViewProjectEngine.getTop());
						mViewNavigation.getView().dispatchTouchEvent(motionEvent);
						motionEvent.setAction(action);
						motionEvent.setLocation(x, y);
					} else if (mInNavBar) {
						mViewNavigation.getView().dispatchTouchEvent(motionEvent);
					}
				}
			}
		}

		@Override
		public void dragDropEnd(DnDEvent event) {
			final MotionEvent motionEvent = event.getMotionEvent();
			// The drop ends DnD mode in the engine and the navigation. A drop inside the strip is
			// forwarded there in container coordinates before the engine finishes swapping.
			mViewDnDLayer.dragDropEnd(event);
			mInTarget = false;
			getPrjEngineCtrl().disableDnDMode();
			mViewNavigation.disableDnDMode();
			if (isInsideNavigationBar(motionEvent)) {
				float x = motionEvent.getX();
				float y = motionEvent.getY();
				motionEvent.setLocation(x, y + mViewProjectEngine.getTop());
				mViewNavigation.getView().dispatchTouchEvent(motionEvent);
				motionEvent.setLocation(x, y);
			}
			getPrjEngineCtrl().endDnDSwapping();
			if(mViewNavigation != null && mViewNavigation.isVisible()) {
				mViewNavigation.updateAllGroupStates();
				// A visible navigation refreshes its page states and leaves the storyboard
				// foreground.
				moveStoryboardToForeground(false);
			}
		}
	}


	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Children stack down from top: the tool bar when visible, then the engine, the tools and
		// the draw view all start at yOffset. The bar controller returns the offset where the
		// loading bar goes.
		int yOffset = top;
		if (mViewBarTools.getVisibility() == View.VISIBLE) {
			mViewBarTools.layout(0, yOffset, 0 + mViewBarTools.getMeasuredWidth(),
					yOffset + mViewBarTools.getMeasuredHeight());
			yOffset += mViewBarTools.getMeasuredHeight();
		}
		if (mViewProjectEngine != null && mViewProjectEngine.getVisibility() != View.GONE) {
			mViewProjectEngine.layout(0, yOffset, 0 + mViewProjectEngine.getMeasuredWidth(),
					yOffset + mViewProjectEngine.getMeasuredHeight());
		}
		if (mViewTools != null && mViewTools.getVisibility() != View.GONE) {
			mViewTools.layout(0, yOffset, 0 + mViewTools.getMeasuredWidth(),
					yOffset + mViewTools.getMeasuredHeight());
		}
		if (mDrawController.isDrawModeEnabled()) {
			mDrawController.getView().layout(0, yOffset, 0+mDrawController.getView().getMeasuredWidth(),
					yOffset+mDrawController.getView().getMeasuredHeight());
		}
		int barOffset = mDnDBarController.onLayout(yOffset);
		mViewBarLoading.layout(0, barOffset, 0 + mViewBarLoading.getMeasuredWidth(),
				barOffset + mViewBarLoading.getMeasuredHeight());
		// When the bars need another pass, a new layout is requested rather than run in this one.
		if (mDnDBarController.needMoreLayout()) {
			mController.postRequestLayout();
		}
		mViewDnDLayer.layout(0, top, 0 + mViewDnDLayer.getMeasuredWidth(), top +
				mViewDnDLayer.getMeasuredHeight());

		int winWidth = mController.getWidth();
		int winHeight = mController.getHeight();

		// In all-out mode the menu bar may use the screen from y 0; otherwise it starts below the
		// tool bar.
		int vIntevalStart = isAllOutEnabled() ? 0 : mViewBarTools.getBottom();

		mMenuBarController.onLayout(0, vIntevalStart, winWidth, winHeight, mDnDBarController.getBarHeightCurrent());

		if (mViewNavigation.isVisible()) {
			// The navigation is laid out from 0 down to yPos plus its own height, which equals
			// winHeight.
			int yPos = winHeight - mViewNavigation.getView().getMeasuredHeight();
			mViewNavigation.getView().layout(0, 0, 0 + mViewNavigation.getView().getMeasuredWidth(),
					yPos + mViewNavigation.getView().getMeasuredHeight());
			mViewNavigation.setStartOfViewTools(yOffset);
		}

		if (mLeaveFullscreenButton != null) {
			int buttonMargin = UIProperties.GetMarginMin();
			// The exit button sits flush with the right edge, its width plus the margin from it,
			// and spans from 0 to its height plus the margin.
			mLeaveFullscreenButton.layout(winWidth - mLeaveFullscreenButton.getMeasuredWidth() - buttonMargin,
					0, winWidth, mLeaveFullscreenButton.getMeasuredHeight() + buttonMargin);
			mLeaveFullscreenButton.bringToFront();
		}

		if (mHelpInfo != null) {
			mHelpInfo.layout(0, top, mHelpInfo.getMeasuredWidth(), mHelpInfo.getMeasuredHeight());
		}
		if (mDynamicHelp != null) {
			// The dynamic help spans the whole window, padded down past the tool bar, and is
			// raised on every layout.
			mDynamicHelp.getView().setPadding(0, mViewBarTools.getMeasuredHeight() + top, 0, 0);
			mDynamicHelp.getView().layout(left, 0, winWidth, winHeight);
			mDynamicHelp.getView().bringToFront();
		}

		for (View view : mExtraViews) {
			view.layout(left, top, right, bottom);
		}
	}


	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int localWidthWindow = View.MeasureSpec.getSize(widthMeasureSpec);
		int localHeightWindow = View.MeasureSpec.getSize(heightMeasureSpec);
		// aHeightSpec holds the full width exactly and barWidthSpec the fixed 40 dip height, in
		// that argument order.
		int aHeightSpec = View.MeasureSpec.makeMeasureSpec(localWidthWindow, View.MeasureSpec.EXACTLY);
		int barWidthSpec = View.MeasureSpec.makeMeasureSpec(mViewBarToolsHeight, View.MeasureSpec.EXACTLY);
		mViewBarTools.measure(aHeightSpec, barWidthSpec);

		int contentHeight = 0;
		if (mViewBarTools.getVisibility() == View.VISIBLE) {
			contentHeight = mViewBarTools.getMeasuredHeight();
		}
		mViewBarLoading.measure(aHeightSpec, heightMeasureSpec);
		mDnDBarController.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (mViewProjectEngine != null) {
			int specWdthProjEng = View.MeasureSpec.makeMeasureSpec(localWidthWindow, View.MeasureSpec.EXACTLY);
			// The engine, the tools and the draw view get the height left below a visible tool
			// bar; for example, a 1000 px window with an 80 px bar leaves 920.
			int specHeightProjEng = View.MeasureSpec.makeMeasureSpec(localHeightWindow - contentHeight,
					View.MeasureSpec.EXACTLY);
			mViewProjectEngine.measure(specWdthProjEng, specHeightProjEng);
		}
		if (mViewTools != null) {
			int specWidthViewTools = View.MeasureSpec.makeMeasureSpec(localWidthWindow, View.MeasureSpec.EXACTLY);
			int specHeightViewTools = View.MeasureSpec
					.makeMeasureSpec(localHeightWindow - contentHeight, View.MeasureSpec.EXACTLY);
			mViewTools.measure(specWidthViewTools, specHeightViewTools);
		}
		if (mDrawController.isDrawModeEnabled()) {
			int specWdthProjEng = View.MeasureSpec.makeMeasureSpec(localWidthWindow, View.MeasureSpec.EXACTLY);
			int specHeightProjEng = View.MeasureSpec.makeMeasureSpec(localHeightWindow - contentHeight,
					View.MeasureSpec.EXACTLY);
			mDrawController.getView().measure(specWdthProjEng, specHeightProjEng);
		}
		mMenuBarController.onMeasure(localWidthWindow, localHeightWindow - contentHeight, mDnDBarController.getBarHeightCurrent());

		int specWidthDragExport = View.MeasureSpec.makeMeasureSpec(localWidthWindow, View.MeasureSpec.EXACTLY);
		int specHeightDragExport = View.MeasureSpec.makeMeasureSpec(localHeightWindow, View.MeasureSpec.EXACTLY);
		mViewDnDLayer.measure(specWidthDragExport, specHeightDragExport);

		// When the toolbar counts in layout and is visible, its height is added, so the navigation
		// and the dynamic help can measure up to the larger height.
		int vHeight = localHeightWindow;
		if(getToolBar().isRespectInLayout() && getToolBar().getVisibility() == View.VISIBLE) {
			vHeight += getToolBar().getMeasuredHeight(); //Toolbar is overlaying vHeight
		}

		if (mViewNavigation.getView().getVisibility() == View.VISIBLE) {
			int specNavigationWidth = View.MeasureSpec.makeMeasureSpec(localWidthWindow, View.MeasureSpec.EXACTLY);
			int specNavigationheight = View.MeasureSpec.makeMeasureSpec(vHeight, View.MeasureSpec.AT_MOST);
			mViewNavigation.getView().measure(specNavigationWidth, specNavigationheight);
		}

		if (mDynamicHelp != null) {
			final int helpWidthSpec = View.MeasureSpec.makeMeasureSpec(localWidthWindow, View.MeasureSpec.AT_MOST);
			final int helpHeightSpec = View.MeasureSpec.makeMeasureSpec(vHeight, View.MeasureSpec.AT_MOST);
			mDynamicHelp.getView().measure(helpWidthSpec, helpHeightSpec);
		}
		if (mHelpInfo != null) {
			final int infoHelpWidthSpec = View.MeasureSpec.makeMeasureSpec(localWidthWindow, View.MeasureSpec.AT_MOST);
			final int infoHelpHeightSpec = View.MeasureSpec.makeMeasureSpec(localHeightWindow, View.MeasureSpec.AT_MOST);
			mHelpInfo.measure(infoHelpWidthSpec, infoHelpHeightSpec);
		}
		// The exit button is measured square at half of UIProperties.GetMinSize().
		if (mLeaveFullscreenButton != null) {
			//measure leave fullscreen button
			int lefsbWidthSpec = View.MeasureSpec.makeMeasureSpec(UIProperties.GetMinSize() / 2, View.MeasureSpec.EXACTLY);
			int lefsbHeightSpec = View.MeasureSpec.makeMeasureSpec(UIProperties.GetMinSize() / 2, View.MeasureSpec.EXACTLY);
			mLeaveFullscreenButton.measure(lefsbWidthSpec, lefsbHeightSpec);
		}

		for (View view : mExtraViews) {
			view.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public String getName() {
		// Every subclass reports this base class's name.
		return UIS_Editor.class.getName();
	}

	/**
	 * Going back to the editor (from a screen of its side menu or the cart) finds its project again
	 * by the id, as the editors' constructors with a Bundle do.
	 */
	@Override
	public Bundle onSaveInstanceState() {
		// The working project is registered with the activity first, so the saved id can be
		// resolved again through getSavedProject.
		AbsActivityCewe.setWorkingProject(getContext(), getProject());
		Bundle state = super.onSaveInstanceState();
		state.putString("projectId", getProject().getId());
		return state;
	}

	/**
	 * @return the project of the editor that saved the state
	 */
	@SuppressWarnings("unchecked")
	protected static <P extends CWProject<?>> P getSavedProject(UIController<?> controller, Bundle state) {
		// Resolves the saved "projectId" back to a project, either the working one or a freshly
		// loaded one.
		return (P) AbsActivityCewe.getOrLoadWorkingProject(controller.getContext(), state.getString("projectId"));
	}

	@Override
	protected void release() {
		// The engine and the DnD bars are destroyed before the shared destroyables and the tool
		// bar views.
		mProjectEngineController.destroy();
		mDnDBarController.destroy();
		mDestroyables.destroy();
		destroyRecursive(mViewBarTools);

		super.release();
	}

	@Override
	protected final boolean releasePriorStateChange(Runnable r) {
		// Before a state change, the thumbnail engine, the configuration view and the navigation
		// are destroyed.
		if (mPrevEngine != null) {
			mPrevEngine.destroy();
		}
		if (mViewConfig != null) {
			mViewConfig.destroy();
			mViewConfig = null;
		}

		if(mViewNavigation != null) {
			mViewNavigation.destroy();
		}
		return super.releasePriorStateChange(r);
	}

	@Override
	public boolean dispatchBackButtonClick() {
		// Back presses are consumed in this order: expanded image, DnD bars, visible dynamic help,
		// all-out mode. Only then does the leave check run; this method always returns true.
		if (mDnDBarController.getExpandedImageView().onBackButtonPress()) {
			return true;
		}

		if (mDnDBarController.onBackButtonPress()) {
			return true;
		}

		if (mDynamicHelp != null && mDynamicHelp.getView().getVisibility() == View.VISIBLE) {
			mDynamicHelp.getView().setVisibility(View.GONE);
			return true;
		}

		if(isAllOutEnabled()) {
			doAllOut(false);
			return true;
		}

		// Leaving needs two presses within 3500 ms. For example, presses at 0 ms and 2000 ms
		// leave; presses at 0 ms and 4000 ms only show the hint again and restart the window.
		if (System.currentTimeMillis() - mTimeFirstBackButtonClick < 3500) {
			goBackToPriorUIState();
		} else {
			mTimeFirstBackButtonClick = System.currentTimeMillis();
			Toast.makeText(getContext(),
					getContext().getResources().getString(R.string.editor_note_leave_editor),
					Toast.LENGTH_SHORT).show();
		}

		return true;
	}

	public ViewBarTools getViewToolsBar() {
		return mViewBarTools;
	}

	public PrjEngineCtrl getPrjEngineCtrl() {
		return mProjectEngineController;
	}

	public int getBottomOfLoadingBar() {
		return mViewBarLoading.getBottom();
	}

	protected abstract PrjEngineCtrl createPrjEngineCtrl(UICtrl ctrl);

	protected abstract IProjectNavigation getPrjNavigation();

	/**
	 * Returns the loaded model; callers may synchronise on it, as doSave does.
	 */
	protected final PrjDoc getProjectData() {
		return getProject().getModel().get();
	}

	@Override
	protected boolean needsSave() {
		return true;
	}

	@Override
	protected void onCheckCancel(CWProject<PrjDoc> prjManager) {
		// After a cancelled check, the file picker selection is rebuilt without replacing its data
		// source, the engine redraws on a later post, and the state checker is cleared.
		super.onCheckCancel(prjManager);

		mDnDBarController.updateFilePickerSelection(false);
		mController.post(() -> {
			getPrjEngineCtrl().invalidate();
		});

		DSStateChecker.get().clear();
	}

	protected void onDnDBarClosed(IBarDnD bar) {
	}

	protected void onDnDBarOpened(IBarDnD bar) {
	}


	public void closeDnDBar() {
		mDnDBarController.close();
	}

	public DrawController getDrawController(){
		return mDrawController;
	}

	public void showNavigation() {
		// Shows the navigation only when there is more than one group, following the rules of
		// updateNavigation.
		updateNavigation(mProjectEngineController.getCurrentPrjGrpId());
	}

	public void hideNavigation() {
		mViewNavigation.hide();
	}

	public void select(String id) {
		// Selecting by id also opens the menu bar for it and enters edit mode as if the bar had
		// been visible.
		mProjectEngineController.select(id);
		mMenuBarController.open(id);
		mMenuBarController.edit(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		final int delayBetweenSetMatricAndHelp = 100;
		// Every 100 ms the view matrix reset is retried until the engine controller exists.
		// createDynamicHelp runs on each attempt, including the retries.
		super.onConfigurationChanged(newConfig);
		mController.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mProjectEngineController != null) {
					mProjectEngineController.resetViewMatrix(false, true);
				} else {
					// try again after the delay
					mController.postDelayed(this,delayBetweenSetMatricAndHelp);
				}
				createDynamicHelp(mShowHelpInfo);
			}
		}, delayBetweenSetMatricAndHelp);
	}

	/**
	 * Safe to call before the bar controller exists; nothing happens then.
	 */
	public void updateFilepickerSelection(boolean forceReplaceDatasource) {
		if(mDnDBarController != null) {
			mDnDBarController.updateFilePickerSelection(forceReplaceDatasource);
		}
	}

	@Override
	protected void setProject(CWProject<PrjDoc> prjManager) {
		// A newly set project rebuilds the file picker with its data source replaced.
		super.setProject(prjManager);
		updateFilepickerSelection(true);
	}

	@Override
	public int getScreenOrientation() {

		// Rotatable configurations follow the sensor in all orientations; otherwise the editor is
		// held in sensor landscape.
		if(getCEWE().getModule(CWMCustomization.class).getConfiguration().isScreenRotatable()) {
			return ActivityInfo.SCREEN_ORIENTATION_SENSOR; //rotate whole screen
		} else {
			return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		}
	}

	/**
	 * Page model the navigation views read: group order, count, fill state, page labels, and which
	 * groups can be moved or removed.
	 */
	public interface IProjectNavigation {

		enum GroupState {EMPTY, FULL, PARTIALLY_FILLED}

		GroupId getCurrentGrpId();

		int getGroupCount();

		List<GroupId> getGroupIdsOrdered();

		GroupState getGroupState(GroupId grp);

		String getFormattedPageNumber(int page);

		boolean isGroupMovable(GroupId id);

		boolean isGroupRemovable(GroupId id);

		GroupId getGroupIdCover();
	}


	public void openDndBarPhotos() {
		// opening the bar clears the selection: the selected area stays marked, so that a photo tapped in the bar fills it
		Area selected = mProjectEngineController.getSelArea();
		// With nothing selected, the mark is cleared by passing null.
		mProjectEngineController.getEngineEdit().mark(selected == null ? null : selected.getId());
		mDnDBarController.open(AbsBarController.TT_FilePicker.class);
	}
}
