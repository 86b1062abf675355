/*
 * Lists projects in one scroll view and lets the user switch between local projects and online
 * projects with two text tabs above it. Local mode always shows the list. Online mode first checks
 * the cloud source. Depending on the result it shows the list, a login view, or falls back to
 * local; a centred spinner replaces the list while the check is pending. Subclasses are told of
 * each switch through onChangeViewMode and of an empty list through onEmptyProjectsViewShown.
 * mLocalMode and mFirstOnlineRefresh are shared between the tab handlers and the asynchronous
 * callbacks, which check them to ignore stale results and avoid repeated refreshes.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.modstate.DefaultStateSetter;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.applib.core.ui.views.LinedTextView;
import de.brilaro.core.log.Log;

import java.util.Arrays;

import std.Result;
import std.concurrent.Exec;

/**
 * View which lists projects without tabs and switches between local and online projects.
 */
public abstract class ViewProjectsWithoutTabs extends FrameLayout
{

    private final ProjectsDataSet mProjectsDataSet;

    private AdapterProjects mAdapter;

    private LinedTextView mvLocalProjects;
    private LinedTextView mvOnlineProjects;
    /**
     * Holds its flag in its own field, starting true; the adapter reads and sets it through this
     * provider.
     */
    private final AdapterPageWorkspace.MobileWarningInfoProvider mMobileWarningInfoProvider;
    private final AbsAnalyticsCewe mAnalyticsCewe;
    private final ViewGroup mOuterFrame;
    private final ViewGroup mListFrame;
    private final ViewGroup mOptionsFrame;
    private final ProjectScrollViewFactory.AbsProjectScrollView mScrollView;


    /**
     * Also read by the isOnline callback, which discards its result if the user returned to local
     * mode meanwhile.
     */
    private boolean mLocalMode = false;
    private boolean mBusy = false;

    /**
     * Stays true until the first online refresh and is set back to true on every switch to local,
     * so each new visit to the online tab refreshes once.
     */
    private boolean mFirstOnlineRefresh = true;


    /**
     * @param projectScrollViewFactory mutual view instances for the different sections
     * @param projectsDataSet          the mutual project data set
     * @param analyticsCewe            the ga tracker
     * @param visibleProjectTypes      the project types to show
     * @param localMode                whether local projects are shown initially
     */
    public ViewProjectsWithoutTabs(Context context, ProjectScrollViewFactory projectScrollViewFactory, ProjectsDataSet projectsDataSet, AbsAnalyticsCewe
            analyticsCewe, ProjectType[] visibleProjectTypes, boolean localMode)
    {
        super(context);

        mProjectsDataSet = projectsDataSet;
        // One scroll view instance serves both modes; it is moved in and out of mListFrame on each
        // switch.
        mScrollView = projectScrollViewFactory.create();

        mMobileWarningInfoProvider = new AdapterPageWorkspace.MobileWarningInfoProvider()
        {
            boolean needsToBeShown = true;

            @Override
            public boolean warnerNeedsToBeShown()
            {
                return needsToBeShown;
            }

            @Override
            public void setWarnerNeedsToBeShown(boolean shown)
            {
                needsToBeShown = shown;
            }
        };
        try {
            // mAdapter is assigned inside this block, and selectLocalProjects and setupRemote
            // below dereference it.
            main.ran(() -> {
                mScrollView.setAdapter(mAdapter = new AdapterProjects(mProjectsDataSet, analyticsCewe, mMobileWarningInfoProvider, this::onEmptyProjectsViewShown,visibleProjectTypes));
                // On logout the list falls back to local mode, and the cloud source is logged out;
                // then the list refreshes.
                mAdapter.setOnClickLogout(() -> {
                    // After logout the view is first put back into local mode, then the cloud
                    // source is logged out; the project data is refreshed on the main thread once
                    // logout completes.
                    main.run(() -> setLocalMode(true));
                    SM.get().getSourceBySourceId("SourceCWCloud").asNullable().logout(UIController.getInstance(getContext()))
                            .whenDone(Exec.inMain(), r -> {
                                mProjectsDataSet.refresh(true, true);
                                return r;
                            });
                });
            });
        }catch (InterruptedException ex){
            ex.printStackTrace();
        }

        // Restoring a view's default state only deselects it; clearing all states is always
        // allowed and touches are never consumed here.
        mScrollView.getModview().setDefaultStateHandler(new DefaultStateSetter()
        {
            @Override
            public void restoreState(View view)
            {
                view.setSelected(false);
            }

            @Override
            public void clearAllStates()
            {

            }

            @Override
            public void destroy()
            {

            }

            @Override
            public boolean isAllowedToClearAllStates()
            {
                return true;
            }

            @Override
            public boolean onTouchEvent(MotionEvent event)
            {
                return false;
            }
        });

        mAnalyticsCewe = analyticsCewe;

        // Inflated without a parent and then added with explicit MATCH_PARENT params, because the
        // root's XML layout params are not applied when no parent is given.
        mOuterFrame = (ViewGroup)LayoutInflater.from(getContext()).inflate(R.layout.project_list, null);
        mOptionsFrame = (ViewGroup) mOuterFrame.findViewById(R.id.options_frame);
        mvLocalProjects = (LinedTextView) mOuterFrame.findViewById(R.id.local_projects);
        mvOnlineProjects = (LinedTextView) mOuterFrame.findViewById(R.id.online_projects);
        mListFrame = (ViewGroup) mOuterFrame.findViewById(R.id.list_frame);

        addView(mOuterFrame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mvLocalProjects.setOnClickListener((v) -> { selectLocalProjects(v);});
        mvOnlineProjects.setOnClickListener((v) -> { selectOnlineProjects(v);});

        // without a cloud source there is nothing to switch to
        if(!SM.get().getSourceBySourceId("SourceCWCloud").isPresent()) {
            mOptionsFrame.setVisibility(GONE);
        }

        // Only the side being shown is refreshed, e.g. localMode true calls refresh(true, false).
        if(localMode) {
            selectLocalProjects(mvLocalProjects);
        } else {
            selectOnlineProjects(mvOnlineProjects);
        }

        mProjectsDataSet.refresh(localMode, !localMode);
        Log.d(getClass(), "Constructed");
    }


    /**
     * Does nothing when the new types equal the current ones element by element; otherwise it
     * stores them and reapplies the current view mode to the adapter.
     */
    public void setVisibleTypes(ProjectType... types) {
        if(Arrays.equals(types, ((AdapterProjects) mScrollView.getAdapter()).getVisibleTypes())) {return;}
        ((AdapterProjects) mScrollView.getAdapter()).setVisibleTypes(types);
        setBusy(false);
        if(mLocalMode) {
            ((AdapterProjects) mScrollView.getAdapter()).setViewMode(AdapterProjects.ViewMode.LOCAL);
        } else {
            ((AdapterProjects) mScrollView.getAdapter()).setViewMode(AdapterProjects.ViewMode.ONLINE);
        }
    }


    public void setLocalMode(boolean localMode) {
        setBusy(false);
        if(localMode) {
            selectLocalProjects(mvLocalProjects);
        } else {
            selectOnlineProjects(mvOnlineProjects);
        }
    }

    /**
     * Resets the online-refresh flag and replaces whatever the list frame held, whether login
     * view, spinner or list, with the list on a white background.
     */
    private void selectLocalProjects(View v) {
        mLocalMode = true;
        mFirstOnlineRefresh = true;
        setBusy(false);

        mAdapter.setViewMode(AdapterProjects.ViewMode.LOCAL);
        onChangeViewMode(true);

        // Clearing first also detaches the scroll view, which must have no parent before it is
        // added again.
        mListFrame.removeAllViews();
        mListFrame.setBackgroundColor(Color.WHITE);
        mListFrame.addView(mScrollView.getThis());

        mvLocalProjects.setUnderLineColor(getContext().getResources().getColor(R.color.cd_main));
        mvLocalProjects.setTextColor(getContext().getResources().getColor(R.color.cd_main));
        mvOnlineProjects.setTextColor(Color.DKGRAY);

        mvLocalProjects.showUnderline(true);
        mvOnlineProjects.showUnderline(false);

        mvLocalProjects.invalidate();
        mvOnlineProjects.invalidate();
    }


    /**
     * Styles the tabs, then decides the content. Without a cloud source it falls back to local. If
     * the data set already reports LOGGED_IN it shows the list at once. Otherwise it shows the
     * spinner and asks the source asynchronously whether the user is online.
     */
    private void selectOnlineProjects(View v) {
        mLocalMode = false;
        setBusy(false);

        onChangeViewMode(false);

        mListFrame.removeAllViews();
        mListFrame.setBackgroundColor(getContext().getResources().getColor(R.color.background_section));

        mvOnlineProjects.setUnderLineColor(getContext().getResources().getColor(R.color.cd_main));
        mvOnlineProjects.setTextColor(getContext().getResources().getColor(R.color.cd_main));
        mvLocalProjects.setTextColor(Color.DKGRAY);

        mvLocalProjects.showUnderline(false);
        mvOnlineProjects.showUnderline(true);

        mvLocalProjects.invalidate();
        mvOnlineProjects.invalidate();

        SourceCWCloud source = ((SourceCWCloud) SM.get().getSourceBySourceId("SourceCWCloud").asNullable());
        if(source == null) {
            selectLocalProjects(null);
            return;
        }
        if(mProjectsDataSet.getRemoteState() == ProjectsDataSet.RemoteState.LOGGED_IN) {
            setupRemote(true);
        } else {
            setBusy(true);
            source.isOnline(UIController.getInstance(getContext())).whenDone(Exec.inMain(),
                    (res) -> {
                        // A result arriving after the user switched back to local is dropped so it
                        // cannot overwrite the local list.
                        if(mLocalMode == true) return Result.none();
                        setBusy(false);
                        // An error becomes null, which setupRemote treats as unknown and answers
                        // by falling back to local.
                        setupRemote(res.hasErr() == true? null : res.get());
                        return Result.none();
                    }).whenDone(Exec.inMain(),(v2) -> v2);
        }
    }

    public boolean isLocalMode() {
        return mLocalMode;
    }

    /**
     * null falls back to local, true shows the online list, and false shows a login view in the
     * list frame.
     */
    protected void setupRemote(Boolean loggedin) {
        if(loggedin == null) {  // in doubt
            selectLocalProjects(null);
        } else {
            mLocalMode = false;
            if (loggedin) {
                // Refreshes only on the first online visit since the last switch to local.
                if(mFirstOnlineRefresh == true) {
                    mAdapter.refresh(false, true);
                    mFirstOnlineRefresh = false;
                }
                onChangeViewMode(false);
                mAdapter.setViewMode(AdapterProjects.ViewMode.ONLINE);
                mListFrame.addView(mScrollView.getThis());
            } else {
                // After a successful login the view refreshes and marks the first refresh done. It
                // then reruns selectOnlineProjects, which clears the login view and rebuilds the
                // content.
                ViewCmpLogin viewCmpLogin = new ViewCmpLogin(getContext()) {
                    @Override
                    protected void onLogin() {
                        onChangeViewMode(false);
                        mAdapter.refresh(false, true);
                        mFirstOnlineRefresh = false;
                        selectOnlineProjects(null);
                    }
                };
                mListFrame.addView(viewCmpLogin);
                onChangeViewMode(false);
            }
        }
    }

    abstract protected void onChangeViewMode(boolean local);

    /**
     * The null check guards calls made before the scroll view exists.
     */
    public void exitActionMode()
    {
        if (mScrollView != null)
        {
            mScrollView.clearSelection();
        }
    }


    /**
     * Created on first busy call and then reused.
     */
    private ProgressBar mProgress;

    /**
     * Busy hides the list and adds a 48 dp indeterminate spinner centred in the list frame; not
     * busy shows the list again and removes the spinner.
     */
    public void setBusy(boolean isbusy) {
        mBusy = isbusy;
        if(mBusy == true){
            mScrollView.getThis().setVisibility(GONE);
            if(mProgress==null){
                mProgress = new ProgressBar(getContext());
                mProgress.setIndeterminate(true);
            }
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(UIProperties.dipToPix(48), UIProperties.dipToPix(48));
            lp.gravity = Gravity.CENTER;
            // The spinner is detached from any current parent first, since adding a view that
            // still has a parent throws.
            if(mProgress!=null && mProgress.getParent()!=null){
                ((ViewGroup) mProgress.getParent()).removeView(mProgress);
            }
            mListFrame.addView(mProgress, lp);
        } else {
            mScrollView.getThis().setVisibility(VISIBLE);
            mListFrame.removeView(mProgress);
        }
    }

    abstract protected void onEmptyProjectsViewShown();

    interface ListenerOnEmptyProjectsShown{
        void onEmptyProjectsViewShown();
    }


}
