package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.service.projects.ProjectJobImportAll;
import de.brilaro.cewe.applib.core.service.projects.QueueJobKind;
import de.brilaro.cewe.applib.core.service.projects.QueueJobStatus;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjectProgress;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.applib.core.ui.views.IActionBarConfigurable;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.log.Log;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import std.Function;
import std.Panic;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * Workspace screen listing the user's projects. It waits until it is on screen before loading
 * data, tracks job progress per project, and offers filtering by project category in the action
 * bar.
 */
public class ViewWorkspace extends LayoutFrame implements IActionBarConfigurable {

    /** Handles background notifications */
    private static ProjectNotificationHandler mNotificationHandler;

    /** Stores current notification handles */
    private final static TreeMap<String, Long> mNotificationHandles = new TreeMap<String, Long>();

    /** Listener for back button clicks */
    public interface IBackButtonClickListener {
        public boolean onBackButtonClick();
    }

    /**
     * True while the user has narrowed the list to one category or to damaged projects.
     */
    private boolean mFiltered = false;

    /**
     * Simple helper enum storing current view mode.
     */
    private static enum WSViewMode {
        WAIT, SINGLE_LIST, NO_PROJECTS
    }

    /** Stores indicator if action mode is active/inactive */
    private boolean mIsActionModeActive;

    /**
     * Stores a bounding rect, which represents this main layout. Saves some memory, since the bounding box is used
     * repeatedly.
     */
    protected Rect mTrashRect = new Rect();

    /**
     * Handles for service project progress
     */
    private final TreeMap<String, Long> mProgressHandles = new TreeMap<String, Long>();

    /** Controller instance */
    private UIController mController;

    /** Data model, which stores the projects */
    private ProjectsDataSet mProjectsDataSet;

    /** Container for progress listeners */
    private ServiceProjectProgress mProgressListener;

    /** Container for scrollable project views */
    private ViewProjectsWithoutTabs mContentView;

    /** Current providing service. Give access to service methods */
    private ServiceProjects mServiceProjects;

    /** Stores value if layout is constructed */
    private boolean mConstructed = false;

    /** Stores action bar item for filter projects */
    private MenuItem mItemFilter;

    /** Stores action bar item for remove filter projects */
    private MenuItem mItemRemoveFilter;

    /** Subscription handle for import-all progress */
    private long mImportAllSubscription;

    /***
     * Currently visible project types.
     */
    private ProjectType[] mSupportedProjectTypes;

    /** Default mode of the content view toggle */
    private static final boolean LOCAL = true;

    /** Current view mode */
    private WSViewMode mViewMode;

    /** Listener to handle back button event */
    private IBackButtonClickListener mBackButtonClickListener;

    /** Instance of analytics module */
    private AbsAnalyticsCewe mAnalyticsCewe;

    /** Listener dealing with import ALL */
    ImportAllListener mImportAll = new ImportAllListener();

    /** Is this view visible? */
    protected boolean mVisible = false;

    /** Is this view attached to the window? */
    protected boolean mAttachedToWindow = false;

    /**
     * Creates a new instance of {@linkplain de.brilaro.cewe.applib.core.ui.task.workspace.ViewWorkspace
     * ViewWorkspace} with the given service acting. Initialization is started once the view becomes visible.
     * 
     * @param controller instance of UIController
     * @param service instance of ServiceProjects
     * @param listener listener for back button clicks
     */
    public ViewWorkspace(UIController controller, ServiceProjects service, IBackButtonClickListener listener) {
        // Loading is deferred: the constructor only starts the visibility polling, and init runs
        // once the view is both visible and attached.
        super(controller.getContext());
        mController = controller;
        mServiceProjects = service;
        mBackButtonClickListener = listener;
        Log.d(getClass(), String.format("constructed"));
        checkVisibilityAndStartLoading();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.ViewGroup#dispatchDraw(android.graphics.Canvas)
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn only while the view has a visible area, which is what the polling in
        // checkVisibilityAndStartLoading detects.
        if (mVisible) {
            super.dispatchDraw(canvas);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onAttachedToWindow()
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
        // init runs only once, so the import-all subscription ended on detach is made again here.
        if (mProjectsDataSet != null) {
            mImportAllSubscription = MessageBusFactory.getStandardBroadcastingBus().subscribeWeakly(
                mServiceProjects.getBroadcastingId(ProjectJobImportAll.DUMMY_PROJECT_ID), ServiceProjectProgress.class,
                mImportAll);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mIsActionModeActive) {
            exitActionMode();
        }

        // Ends the import-all subscription made in init or on reattach. If init never ran, the handle is still
        // its default 0.
        MessageBusFactory.getStandardBroadcastingBus().unsubscribe(mImportAllSubscription);
        mAttachedToWindow = false;
    }

    /**
     * Checks if this view is visible and attached to the window and starts the initialization once it is.
     */
    protected synchronized void checkVisibilityAndStartLoading() {
        // A true overlap means some part of the view is on screen. It invalidates only when
        // visibility flips, so dispatchDraw redraws or blanks the content.
        boolean overlap = getGlobalVisibleRect(mTrashRect);
        if (overlap != mVisible) {
            invalidate();
        }
        mVisible = overlap;

        // While invisible, and also after construction, this keeps rescheduling itself every 50
        // ms, so mVisible stays current for dispatchDraw. mConstructed is set before init is
        // posted, so init runs at most once per instance.
        if (!mVisible || mConstructed) {
            // schedule recheck every 50ms
            mController.postDelayed(this::checkVisibilityAndStartLoading, 50);
        } else if (mAttachedToWindow) {
            mConstructed = true;
            mController.post(this::init);
        }
    }

    /**
     * Method performs initialization of requesting service and initializing data sources.
     */
    private void init() {
        Log.d(getClass(), "became visible - initialzing...");
        // The handler is static and shared by all workspace instances. It is created once with the
        // first activity, and setContext below points it at the current one on every init.
        if (mNotificationHandler == null) {
            mNotificationHandler = new ProjectNotificationHandler(mController.getActivity(), mServiceProjects);
        }

        // Register for background notification handler
        mNotificationHandler.setContext(mController.getActivity());

        setBackgroundColor(getContext().getResources().getColor(R.color.background));
        mViewMode = WSViewMode.WAIT;

        CWMAnalytics mod = mController.getCEWE().getModule(CWMAnalytics.class);
        mAnalyticsCewe = mod.getAnalytics();

        // Creates model instance and supported project types
        mSupportedProjectTypes = getSupportedProjectTypes(getContext(), mServiceProjects);
        mProjectsDataSet = new ProjectsDataSet(mServiceProjects, mController);
        mProjectsDataSet.addListener(new ProjectsDataSet.ProjectDataSetSourceListener() {

            /*
             * (non-Javadoc)
             * 
             * @see de.brilaro.cewe.applib.core.ui.task.workspace.ProjectsDataSet.ProjectDataSetSourceListener
             * #onUpdateStart()
             */
            @Override
            public void onUpdateStart() {
                // indicate busyly waiting
                if (mContentView != null) {
                    mContentView.setBusy(true);
                }
            }

            /*
             * Subscribes the progress and notification listeners for the given project, if not done yet.
             */
            void setupHandler(String guid) {
                // The handle maps keep one subscription per project id, so repeated updates of the
                // same id do not add listeners. mNotificationHandles is static, so each id's
                // notification subscription is made once per process, not once per view.
                if (mProgressHandles.get(guid) == null) {
                    mProgressHandles.put(guid, MessageBusFactory.getStandardBroadcastingBus().subscribeWeakly(
                        mServiceProjects.getBroadcastingId(guid), ServiceProjectProgress.class, mProgressListener));
                }
                if (mNotificationHandles.get(guid) == null) {
                    mNotificationHandles.put(guid, MessageBusFactory.getStandardBroadcastingBus().subscribeWeakly(
                        mServiceProjects.getBroadcastingId(guid), ServiceProjectProgress.class, mNotificationHandler));
                }
            }

            /*
             * (non-Javadoc)
             * 
             * @see
             * de.brilaro.cewe.applib.core.ui.task.workspace.ProjectsDataSet.ProjectDataSetSourceListener#onUpdatedLocal
             * (java.util.List)
             */
            @Override
            public void onUpdatedLocal(java.util.List<DTO> newIds) {
                // register each listed project for project state listening
                Iterator<DTO> it = newIds.iterator();
                while (it.hasNext()) {
                    DTO dto = it.next();
                    // Local ids are keyed by their last segment, while remote ids below use
                    // segment 0. Both must give the same project GUID that the progress bus uses.
                    String guid = dto.get(DTId.class).get().getLastSegment();

                    setupHandler(guid);
                }
            }

            /*
             * (non-Javadoc)
             * 
             * @see
             * de.brilaro.cewe.applib.core.ui.task.workspace.ProjectsDataSet.ProjectDataSetSourceListener#onUpdatedRemote
             * (java.util.List)
             */
            @Override
            public void onUpdatedRemote(java.util.List<DTO> newIds, ProjectsDataSet.RemoteState state) {
                Iterator<DTO> it = newIds.iterator();
                while (it.hasNext()) {
                    DTO dto = it.next();
                    String guid = dto.get(DTId.class).get().getSegment(0);

                    setupHandler(guid);
                }
            }

            /*
             * (non-Javadoc)
             * 
             * @see de.brilaro.cewe.applib.core.ui.task.workspace.ProjectsDataSet.ProjectDataSetSourceListener#onUpdateStop()
             */
            @Override
            public void onUpdateStop() {
                if (mContentView != null) {
                    mContentView.setBusy(false);
                }
                checkProjects(true);
            }
        });

        // Subscribes before importAll() is called at the end of init, so status changes from that
        // job can reach mImportAll.
        mImportAllSubscription = MessageBusFactory.getStandardBroadcastingBus().subscribeWeakly(
            mServiceProjects.getBroadcastingId(ProjectJobImportAll.DUMMY_PROJECT_ID), ServiceProjectProgress.class,
            mImportAll);

        final AtomicInteger refreshSeq = new AtomicInteger();
        mProgressListener = new ServiceProjectProgress() {

            // Project ids whose DELETE job was cancelled. The main-thread task removes each entry
            // the first time it sees it, so one recorded cancellation suppresses exactly one
            // deletion from the data set.
            private Set<String> mCancelledProjects = Collections.synchronizedSet(new TreeSet<String>());

            /*
             * (non-Javadoc)
             * 
             * @see de.brilaro.cewe.applib.core.service.projects.ServiceProjectProgress#onProgress(java.lang.String,
             * de.brilaro.cewe.applib.core.service.projects.QueueJobKind, float)
             */
            public void onProgress(String projectGUID, QueueJobKind jobKind, float step) {
            }

            /*
             * (non-Javadoc)
             * 
             * @see
             * de.brilaro.cewe.applib.core.service.projects.ServiceProjectProgress#onStatusChanged(java.lang.String,
             * de.brilaro.cewe.applib.core.service.projects.QueueJobKind,
             * de.brilaro.cewe.applib.core.service.projects.QueueJobStatus)
             */
            public void onStatusChanged(String projectGUID, QueueJobKind jobKind, QueueJobStatus status) {
                final String projectId = projectGUID;
                final QueueJobKind kind = jobKind;
                final QueueJobStatus jobStatus = status;
                // Each status event gets a sequence number; inside the main-thread task below, seq
                // == refreshSeq.get() is true only when no later status event arrived in between,
                // so only the latest event passes true to delete.
                final int seq = refreshSeq.incrementAndGet();

                // Recorded here on the listener thread, but read and cleared only in the
                // main-thread task, so a cancel has to arrive before that task runs.
                if (jobStatus == QueueJobStatus.CANCELLED && jobKind == QueueJobKind.DELETE) {
                    mCancelledProjects.add(projectGUID);
                }

                // check if there is something to do
                if (jobStatus == QueueJobStatus.SUCCESS) {
                    final boolean remoteRefresh;
                    final boolean localRefresh;

                    boolean isTmp = projectId.contains("-"); // ids containing '-' denote tmp projects
                    // Sets which parts of the data set to reload after a successful job. A DELETE
                    // of a project whose id contains '-' reloads only the remote part; every other
                    // DELETE reloads both.
                    switch (jobKind) {
                        case RESTORE:
                        case CLONE:
                        case RENAME:
                        case PULL:
                        case IMPORT_ALL:
                            remoteRefresh = true;
                            localRefresh = false;
                            break;
                        case PUSH:
                        case MERGE:
                            remoteRefresh = true;
                            localRefresh = true;
                            break;
                        case DELETE:
                            // exception for tmp files
                            if (isTmp) {
                                remoteRefresh = true;
                                localRefresh = false;
                            } else {
                                remoteRefresh = true;
                                localRefresh = true;
                            }
                            break;
                        case UNKOWN:
                        case TERMINATE:
                        case EXPORT:
                            remoteRefresh = false;
                            localRefresh = false;
                            break;
                        default:
                            // Every QueueJobKind needs a case here. A kind added later without one
                            // throws on its first successful job.
                            throw new Panic();
                    }

                    // The data set and the views are changed here, so this work runs on the main
                    // thread. The refresh flags from the switch were fixed when the event arrived.
                    Task.create(Exec.inMain(), () -> {
                        if (kind == QueueJobKind.DELETE) {
                            if (mCancelledProjects.contains(projectId)) {
                                mCancelledProjects.remove(projectId);
                                // do not delete - this was a canceled job!
                            } else {
                                // instantly remove it!
                                mProjectsDataSet.delete(projectId, seq == refreshSeq.get());
                                // so we stopped handling it...
                                mProgressHandles.remove(projectId);
                            }
                        }

                        mProjectsDataSet.refresh(remoteRefresh, localRefresh);
                        return Result.none();
                    } ).logErr();

                }
            }
        };

        // mViewMode is WAIT at this point, so this shows the please-wait view until onUpdateStop
        // calls checkProjects.
        updateUI();

        // Initial load with the (remote, local) flag order used in onStatusChanged, so only the
        // remote part is requested. The import-all listener refreshes again with the same flags
        // whenever that job changes status.
        mProjectsDataSet.refresh(true, false);
        /*
         * import all projects and retry pending jobs
         */
        mServiceProjects.importAll();
        mServiceProjects.retryAll();
    }

    /**
     * Selects the view mode depending on whether projects are available and updates the UI.
     * 
     * @param ready indicates if inserting projects is waiting or ready
     */
    private void checkProjects(boolean ready) {
        // Any group means the list is shown. Zero groups show the empty view only once loading has
        // finished; before that the wait view stays.
        if (mProjectsDataSet.groupBy().size() != 0) {
            mViewMode = WSViewMode.SINGLE_LIST;
        } else if (ready) {
            mViewMode = WSViewMode.NO_PROJECTS;
        } else {
            mViewMode = WSViewMode.WAIT;
        }

        updateUI();
    }

    /**
     * Perform refresh ui content.
     */
    private void refresh() {
        mProjectsDataSet.refresh();
    }

    /**
     * Perform change of visible layouts.<br>
     * WAIT -> view indicating load data <br>
     * NO_PROJECTS, SINGLE_LIST -> project list view
     */
    private void updateUI() {
        // This can re-enter updateUI through resetFilter. The recursion ends because resetFilter
        // clears mFiltered first, so the nested updateFilterIcons takes the icon branch and does
        // not reset again.
        updateFilterIcons();

        // The local/remote toggle lives in the content view. It is read back so a rebuild or
        // refresh keeps the user's choice.
        boolean isLocal = LOCAL;
        if (mContentView != null) {
            // take over previous toggle flag
            isLocal = mContentView.isLocalMode();
        }

        mServiceProjects.getWorkspace().getProjectModelKinds();
        new TreeSet<>(mProjectsDataSet.groupBy().keySet());

        switch (mViewMode) {
            case WAIT:
                setContentView(new ViewPleaseWait(getContext()));
                break;

            case SINGLE_LIST:
            case NO_PROJECTS:
                // The content view is built once and reused. Later calls only update its visible
                // types and mode.
                if (mContentView == null) {
                    mContentView =
                            new ViewProjectsWithoutTabs(getContext(),
                                                        new MyScrollViewFactory(),
                                                        mProjectsDataSet,
                                                        mAnalyticsCewe,
                                                        mSupportedProjectTypes,
                                                        isLocal) {

                                /*
                                 * (non-Javadoc)
                                 * 
                                 * @see
                                 * de.brilaro.cewe.applib.core.ui.task.workspace.ViewProjectsWithoutTabs#onChangeViewMode
                                 * (boolean)
                                 */
                                @Override
                                protected void onChangeViewMode(boolean isLocal) {
                                    ViewWorkspace.this.updateFilterIcons();
                                }

                                /**
                                 * (non-Javadoc)
                                 * 
                                 * @see de.brilaro.cewe.applib.core.ui.task.workspace.ViewProjectsWithoutTabs#
                                 *      onEmptyProjectsViewShown()
                                 */
                                @Override
                                protected void onEmptyProjectsViewShown() {
                                    ViewWorkspace.this.updateFilterIcons();
                                }
                            };
                }
                mContentView.setVisibleTypes(mSupportedProjectTypes);
                // Set only on change, so an unchanged mode does not trigger onChangeViewMode.
                if (mContentView.isLocalMode() != isLocal) {
                    mContentView.setLocalMode(isLocal);
                }
                setContentView(mContentView);
                break;

            default:
                throw new Panic();
        }
    }

    /**
     * Replaces the current content with the given view, filling the whole layout.
     */
    public void setContentView(View view) {
        switchView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT), false);
    }

    /**
     * Helper method for providing real textual identifier for currently declared project type.
     * 
     * @param context Android context instance
     * @param type declared project type instance
     * @return localized name of the project type
     */
    static String getProjectTypeName(Context context, ProjectType type) {
        String typeName = null;
        // A null type stands for "all". Any type not listed below, such as DAMAGED, throws.
        if (type == null) {
            typeName = context.getString(R.string.editor_layout_imagecountall);
        } else {
            switch (type) {
                case PHOTOBOOK:
                    typeName = context.getString(R.string.pl_product_photobook);
                    break;
                case PUREBOOK:
                    typeName = context.getString(R.string.pl_product_photobook_pure);
                    break;
                case PHOTODESK_XTCI:
                case PHOTODESK_OMS:
                case PRINT_CREATIVE:
                    typeName = context.getString(R.string.fotos);
                    break;
                case CARD:
                    typeName = context.getString(R.string.nav_cards);
                    break;
                case WALLDECO:
                case PHOTOSCREEN:
                case POSTER:
                    typeName = context.getString(R.string.st_tile_title_photoscreens);
                    break;
                case CALENDAR:
                case ADVENT_CALENDAR:
                    typeName = context.getString(R.string.calendars);
                    break;
                case MOBILECASE:
                    typeName = context.getString(R.string.st_subtop_mobilecase);
                    break;
                case POSTCARD:
                    typeName = context.getString(R.string.postcard);
                    break;

                default:
                    throw new RuntimeException("unknown project type: " + type);
            }
        }
        return typeName;
    }

    /**
     * Method returns supported project types. If no instant print article exists, the PHOTODESK_OMS type is
     * excluded.
     */
    public static ProjectType[] getSupportedProjectTypes(Context context, ServiceProjects service) {
        // assume main thread
        CWResources ceweResources = AbsApplicationCewe.getCeweResourcesInMain(context);

        List<String> excludedArticles = new ArrayList<String>();
        // PHOTODESK_OMS is left out when no article in the InstantPrint category exists.
        if (!ceweResources.getArticleProvider().hasArticleWithCategories(ArticleCategory.InstantPrint)) {
            excludedArticles.add(ProjectType.PHOTODESK_OMS.getId());
        }

        List<ProjectType> types =
                new ArrayList<ProjectType>(service.getWorkspace().getProjectModelKinds().size());
        // The result follows the key order of the workspace's project model kinds. Each key must
        // be accepted by ProjectType.fromId.
        Iterator<String> it = service.getWorkspace().getProjectModelKinds().keySet().iterator();
        while (it.hasNext()) {
            String kind = it.next();
            if (!excludedArticles.contains(kind)) {
                types.add(ProjectType.fromId(kind));
            }
        }
        return types.toArray(new ProjectType[types.size()]);
    }

    /** Implements IActionBarConfigurable */

    /*
     * (non-Javadoc)
     * 
     * @see de.brilaro.cewe.applib.core.ui.views.IActionBarConfigurable#enterActionMode()
     */
    @Override
    public void enterActionMode() {
        mIsActionModeActive = true;
        setupActionBar();
    }

    /** Returns true, if this view is in action mode. */
    public boolean isActionModeActive() {
        return mIsActionModeActive;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.brilaro.cewe.applib.core.ui.views.IActionBarConfigurable#setupActionBar()
     */
    public void setupActionBar() {
        // Without a controller there is no action bar to configure.
        if (mController == null) {
            return;
        }

        if (mBackButtonClickListener != null) {
            mController.getActionbarConfigurator().setHierarchyUpAction(R.string.nav_open,
                                                                        item -> {

                                                                            if (mBackButtonClickListener != null) {
                                                                                mBackButtonClickListener.onBackButtonClick();
                                                                            }
                                                                        });
        }

        mController.getActionbarConfigurator().setActionbarMenu(R.menu.workspace);
        mController.getActionbarConfigurator().addAction(R.id.action_filter, item -> {
            // ab records whether an entry was picked. If the popup is dismissed without a pick,
            // mFiltered is cleared.
            final AtomicBoolean ab = new AtomicBoolean(false);
            final PopupMenu menu = new PopupMenu(getContext(), getRootView().findViewById(R.id.action_filter));
            menu.setOnDismissListener(_menu -> {
                if (!ab.get()) {
                    mFiltered = false;
                }
            } );
            Function<MenuItem, ProjectType[]> f = projectTypes -> {
                // create MenuItems for submenu
                Menu subMenu = menu.getMenu();

                // Counts come from the remote or local groups, whichever matches the content
                // view's mode, so the menu shows numbers for the list on screen.
                Map<ProjectCategory, Integer> projectsCountByType = getProjectsCountByCategory(mSupportedProjectTypes);
                ProjectCategory category = ProjectCategory.fromType(projectTypes[0]);
                int count = 0;
                if (projectTypes != null && projectsCountByType.get(category) != null) {
                    count = projectsCountByType.get(category);
                }
                // no entry for categories without projects
                if (count == 0) {
                    return null;
                }
                ProjectType type = null;
                if (projectTypes != null) {
                    type = projectTypes[0];
                }
                MenuItem menuEntry = subMenu.add(getProjectTypeName(getContext(), type) + " (" + count + ")");
                menuEntry.setOnMenuItemClickListener(menuItem -> {
                    ab.set(true);
                    if (projectTypes != null) {
                        // Picking a category narrows the visible types to that category's
                        // supported types. updateUI then pushes them to the content view.
                        mSupportedProjectTypes = projectTypes;
                    } else {
                        mSupportedProjectTypes = getSupportedProjectTypes(getContext(), mServiceProjects);
                    }
                    mFiltered = true;
                    updateUI();
                    return true;
                } );
                return menuEntry;
            };

            // Only types that are currently supported are offered. Each category with at least one
            // such type becomes one candidate entry.
            for (ProjectCategory category : ProjectCategory.values()) {
                ProjectType types[] = category.getTypes();
                List<ProjectType> typeList = new ArrayList<ProjectType>();
                for (ProjectType type : types) {
                    if (Arrays.contains(mSupportedProjectTypes, type)) {
                        typeList.add(type);
                    }
                }
                if (typeList.size() > 0) {
                    f.apply(typeList.toArray(new ProjectType[typeList.size()]));
                }
            }

            /* Add Damaged Project Menu Item */
            int count =
                    mProjectsDataSet.groupByHealth().get(DTProjectHealthStatus.ProjectHealthStatus.DAMAGED);
            // The damaged entry appears only when at least one project is damaged. Choosing it
            // shows DAMAGED as the only type.
            if (count > 0) {
                MenuItem damagedItems =
                        menu.getMenu().add(getContext().getString(R.string.pm_filter_damaged_projects,
                                                                  Integer.toString(count)));
                damagedItems.setOnMenuItemClickListener(menuItem -> {
                    ab.set(true);
                    mSupportedProjectTypes = new ProjectType[] { ProjectType.DAMAGED };
                    mFiltered = true;
                    updateUI();
                    return true;
                });
            }
            menu.show();
        });
        // Removing the filter restores all supported types and rebuilds the content.
        mController.getActionbarConfigurator().addAction(R.id.action_remove_filter, item -> {
            resetFilter();
            updateUI();
        });

        // Keeps the menu items once the action bar menu exists, so updateFilterIcons can toggle
        // them later.
        mController.getActionbarConfigurator().setListenerOnCreateOptionsMenu(menu -> {
            this.mItemFilter = menu.findItem(R.id.action_filter);
            this.mItemRemoveFilter = menu.findItem(R.id.action_remove_filter);
            updateFilterIcons();
        });
        mController.getActionbarConfigurator().apply();
    }

    /**
     * Retrieves how many projects are in the given categories, counting remote projects if the content view is in
     * remote mode and local projects otherwise.
     * 
     * @param types the types to count
     */
    private Map<ProjectCategory, Integer> getProjectsCountByCategory(ProjectType[] types) {
        // With no content view yet, local counts are used, matching the default LOCAL mode.
        if (mContentView != null && !mContentView.isLocalMode()) {
            return mProjectsDataSet.groupByRemote(types);
        } else {
            return mProjectsDataSet.groupByLocal(types);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.brilaro.cewe.applib.core.ui.views.IActionBarConfigurable#exitActionMode()
     */
    @Override
    public void exitActionMode() {
        mIsActionModeActive = false;
        if (mContentView != null) {
            mContentView.exitActionMode();
        }
    }

    /**
     * Updates filter icons situated in e.g action bar of managed project uis.
     */
    protected void updateFilterIcons() {
        // Both items exist only after the options menu is created, so this does nothing until
        // then.
        if (mItemFilter != null && mItemRemoveFilter != null) {
            // A filter whose category has no projects left is dropped, so the list is not left
            // empty behind a filter.
            if (mFiltered && mProjectsDataSet != null && getProjectsCountByCategory(mSupportedProjectTypes).isEmpty()) {
                resetFilter();
                updateUI();
            } else {
                final ProjectType[] projectTypes = getSupportedProjectTypes(getContext(), mServiceProjects);
                int categoryCount = 0;
                // Counts categories that contain at least one supported type. If every supported
                // type falls into one category, the count is 1 and the filter action is hidden,
                // because there would be nothing to choose between.
                for (ProjectCategory category : ProjectCategory.values()) {
                    ProjectType types[] = category.getTypes();
                    for (ProjectType type : types) {
                        if (Arrays.contains(projectTypes, type)) {
                            categoryCount++;
                            break;
                        }
                    }
                }
                // While filtered, only the remove action is shown. Otherwise the filter action
                // appears only with two or more categories.
                if (mFiltered) {
                    mItemFilter.setVisible(false);
                    mItemRemoveFilter.setVisible(true);
                } else {
                    mItemRemoveFilter.setVisible(false);
                    if (categoryCount <= 1) {
                        mItemFilter.setVisible(false);
                    } else {
                        mItemFilter.setVisible(true);
                    }
                }
            }
        }
    }

    /**
     * Reset filter states.
     */
    private void resetFilter() {
        // Restores every supported type before clearing the flag, so updateUI shows the full list
        // again.
        mSupportedProjectTypes = getSupportedProjectTypes(getContext(), mServiceProjects);
        mFiltered = false;
        updateFilterIcons();
    }

    /**
     * Handler for application resume.
     */
    public void activityOnResume() {
        // Picks up sync status changes made while the app was in the background. Before init there
        // is no data set to refresh.
        if (mProjectsDataSet != null) {
            // To update projects lists if the sync status has been changed in the background.
            mProjectsDataSet.refresh();
        }
    }

    /**
     * Handler for application pause.
     */
    public void activityOnPause() {
        // Clears the workspace index cache while paused; the next index access reads it again.
        mServiceProjects.getWorkspace().clearIndexCache();
    }

    /**
     * Shows system notifications for finished push and export jobs.
     */
    private static class ProjectNotificationHandler implements ServiceProjectProgress {

        /** The application context. */
        Context mContext;

        /** Reference to the actual project service. */
        private ServiceProjects mServiceProjects;

        /** Counter to generate a increasing notification sequence number. */
        static AtomicInteger mSeq = new AtomicInteger();

        /**
         * Stores application context and projects services for updating UI(s).
         */
        public ProjectNotificationHandler(Context context, ServiceProjects serviceProjects) {
            mContext = context;
            mServiceProjects = serviceProjects;
        }

        /**
         * Implements ServiceProjectProgress interface.
         * 
         * (non-Javadoc)
         * 
         * @see de.brilaro.cewe.applib.core.service.projects.ServiceProjectProgress#onProgress(java.lang.String,
         *      de.brilaro.cewe.applib.core.service.projects.QueueJobKind, float)
         */
        @Override
        public void onProgress(String projectId, QueueJobKind kind, float progress) {
            // nothing to add to the default behavior
        }

        /**
         * Shows a notification for a completed upload or export.
         * 
         * @param projectGuid the projectId to create the notification for.
         * @param upload true, if the notification should represent an upload
         * @param success true, if the operation was successful
         */
        protected void notifyComplete(String projectGuid, boolean upload, boolean success) {

            // Do nothing if the workspace is currently shown
            if (UIController.getInstance(mContext).getCurrentUIS() instanceof UIS_Workspace) {
                // No notification while the workspace screen is showing, since the list already
                // reflects the job.
                return;
            }

            // If the index or the project entry cannot be read, no notification is shown. This
            // happens, for example, for a project that is no longer in the index.
            Result<DataSource, DSErr> idx = mServiceProjects.getWorkspace().getIndex();
            if (idx.hasErr()) {
                return;
            }
            Result<DTO, DSErr> result =
                    DS.get(idx.get(), Id.create(idx.get().getId(), projectGuid));
            if (result.hasErr()) {
                return;
            }

            // Create necessary data for the notification
            NotificationCompat.Builder note =
                    new NotificationCompat.Builder(mContext).setColor(mContext.getResources()
                            .getColor(R.color.cd_main)).setAutoCancel(true);

            if (upload) {
                note.setSmallIcon(R.drawable.ic_notification_cmp_upload);
                if (!success) {
                    note.setContentTitle(mContext.getResources()
                            .getString(R.string.error_projects_online_upload_project));
                } else {
                    note.setContentTitle(mContext.getResources()
                            .getString(R.string.success_projects_online_upload_project));
                }
            } else {
                note.setSmallIcon(R.drawable.ic_file_download_black);
                if (success) {
                    note.setContentTitle(mContext.getResources().getString(R.string.export_success));
                } else {
                    note.setContentTitle(mContext.getResources()
                            .getString(R.string.error_projects_export_project));
                }
            }

            // Get title for the current project
            String title = result.get().get(DTDisplayName.class, "");
            // A project without a display name gets empty content text.
            note.setContentText(title);

            Intent intent = new Intent(mContext, UIController.getInstance(mContext).getActivity().getClass());
            // Request code 0 with the same intent makes every notification share one
            // PendingIntent. FLAG_UPDATE_CURRENT replaces it, and it can fire from every
            // notification.
            PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            note.setContentIntent(pIntent);
            Notification notification = note.build();

            NotificationManager notificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            // Ids come from a static counter starting at 1 per process, so a new notification
            // never replaces an earlier one.
            int id = mSeq.incrementAndGet();
            notificationManager.notify(id, notification);
        }

        /**
         * Implements ServiceProjectProgress interface. This implementation handles only Export and Push jobs!
         * 
         * (non-Javadoc)
         * 
         * @see de.brilaro.cewe.applib.core.service.projects.ServiceProjectProgress#onStatusChanged(java.lang.String,
         *      de.brilaro.cewe.applib.core.service.projects.QueueJobKind,
         *      de.brilaro.cewe.applib.core.service.projects.QueueJobStatus)
         */
        @Override
        public void onStatusChanged(String projectId, QueueJobKind kind, QueueJobStatus status) {

            // Only PUSH and EXPORT jobs that end in FAILED or SUCCESS produce a notification; a
            // PUSH counts as an upload.
            if (kind == QueueJobKind.PUSH || kind == QueueJobKind.EXPORT) {

                switch (status) {
                    case FAILED:
                    case SUCCESS:
                        notifyComplete(projectId, kind == QueueJobKind.PUSH, status == QueueJobStatus.SUCCESS);
                        break;
                    default:
                        break;
                }

            }
        }

        /**
         * Set activity to change display to the updated state if the app is currently running.
         * 
         * @param context the actual activity context.
         */
        public void setContext(Context context) {
            // The handler outlives views, so each new workspace init replaces the context with its
            // current activity.
            mContext = context;
        }

    }

    /**
     * Refreshes the projects whenever the import-all job changes its status.
     */
    class ImportAllListener implements ServiceProjectProgress {

        /*
         * (non-Javadoc)
         * 
         * @see de.brilaro.cewe.applib.core.service.projects.ServiceProjectProgress#onProgress(java.lang.String,
         * de.brilaro.cewe.applib.core.service.projects.QueueJobKind, float)
         */
        @Override
        public void onProgress(String projectId, QueueJobKind kind, float progress) {
        }

        /*
         * (non-Javadoc)
         * 
         * @see de.brilaro.cewe.applib.core.service.projects.ServiceProjectProgress#onStatusChanged(java.lang.String,
         * de.brilaro.cewe.applib.core.service.projects.QueueJobKind,
         * de.brilaro.cewe.applib.core.service.projects.QueueJobStatus)
         */
        @Override
        public void onStatusChanged(String projectId, QueueJobKind kind, QueueJobStatus status) {
            // DO NOT RUN OFF MAIN
            main.run(() -> {
                // Every status change of the import-all job triggers a remote-only refresh on the
                // main thread.
                mProjectsDataSet.refresh(true, false);
            } );
        }

    }

    /**
     * Creates ProjectScrollView instances for the project list.
     */
    private class MyScrollViewFactory implements ProjectScrollViewFactory {

        /* (non-Javadoc)
         * @see de.brilaro.cewe.applib.core.ui.task.workspace.ProjectScrollViewFactory#create()
         */
        @Override
        public AbsProjectScrollView create() {
            // Each scroll view gets this workspace so it can reach the action mode and filter
            // state.
            return new ProjectScrollView(mController, ViewWorkspace.this, mServiceProjects);
        }

    }

}
