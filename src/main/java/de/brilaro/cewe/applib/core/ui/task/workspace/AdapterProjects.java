/*
 * Turns the project lists that a shared ProjectsDataSet reports into the rows of one list, limited
 * to a set of visible project types. A listener registered in the constructor stores each local or
 * remote update and rebuilds the rows through updateModel, which also runs whenever the view mode
 * or row mode changes. Rows are local projects, then remote projects plus a synthetic login row
 * when the cloud source exists and the mode allows it, with a synthetic "empty" row when nothing
 * real is left. getItemViewType maps each row's data source id to one of four view kinds that
 * getView and getSize build or reuse. destroy must be called to unregister the listener.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.brilaro.android.core.ui.model.IAdapterViewSize;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.applib.core.ui.task.workspace.ProjectsDataSet.ProjectDataSetSourceListener;
import de.brilaro.cewe.applib.core.ui.task.workspace.ProjectsDataSet.RemoteState;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.core.collections.Collections;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus;
import de.brilaro.projectmanager.meta.DTProjectType;

import java.util.ArrayList;
import java.util.List;

import std.Destroyable;
import std.Lang;
import std.Panic;
import std.concurrent.Exec;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.abstractions.dao.DTCount;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.Id;

public class AdapterProjects
		extends BaseAdapter
		implements IAdapterViewSize, Destroyable {

	/**
	 * These ids mark the synthetic rows; getItemViewType recognizes them by comparing a row's data
	 * source id with them.
	 */
	public static final String CMP_DTO_ID_VIEW_LOGIN = "cmp-login";
	public static final String DTO_ID_VIEW_EMPTY = "no-projects";
	/**
	 * View type values must stay in 0..getViewTypeCount()-1, here 0 to 3, because the list uses
	 * them to index its recycled views.
	 */
	protected final static int VT_PROJECT_ONLINE = 1;
	protected final static int VT_PROJECT_OFFLINE = 2;
	protected final static int VT_PROJECTS_EMPTY = 3;
	private final static int VT_TEASER = 0;
	private final ProjectsDataSet mProjectsDataSet;
	private final ProjectDataSetSourceListener mDataSetListener;
	private final AbsAnalyticsCewe mAnalytics;
	private final AdapterPageWorkspace.MobileWarningInfoProvider mMobileWarnerInfoProvider;
	private final ViewProjectsWithoutTabs.ListenerOnEmptyProjectsShown mListenerOnEmptyProjectsShown;
	private final CWWorkspace mWorkspace;
	private final ServiceProjects mServiceProjects;
	/**
	 * Empty until the data set listener delivers a list; every update replaces the whole list.
	 */
	private List<DTO> mAllProjectsLocal = Collections.emptyList();
	private List<DTO> mAllProjectsRemote = Collections.emptyList();
	private List<ViewModel> mProjects;
	private ViewModel.ViewModelMode mProjectViewModelMode;
	/**
	 * Written into the login row's DTO; refresh resets it to UNKOWN until onUpdatedRemote reports
	 * a new state.
	 */
	private RemoteState mHeadlineState;
	/**
	 * Defaults to LOCAL, so remote rows and the login row stay hidden until the mode is set to ALL
	 * or ONLINE.
	 */
	private ViewMode mViewMode = ViewMode.LOCAL;
	private ProjectType[] mVisibleTypes;
	private Runnable mOnClickLogout;

	public AdapterProjects(final ProjectsDataSet projectsDataSet,
						   final AbsAnalyticsCewe analytics,
						   final AdapterPageWorkspace.MobileWarningInfoProvider mobileWarnerInfoProvider,
						   final ViewProjectsWithoutTabs.ListenerOnEmptyProjectsShown listenerOnEmptyProjectsShown,
						   final ProjectType... types) {
		super();

		mVisibleTypes = types;
		mProjects = new ArrayList<>();
		mProjectsDataSet = projectsDataSet;
		mProjectViewModelMode = ViewModel.ViewModelMode.NORMAL;
		mAnalytics = analytics;
		mHeadlineState = RemoteState.UNKOWN;
		mMobileWarnerInfoProvider = mobileWarnerInfoProvider;
		mListenerOnEmptyProjectsShown = listenerOnEmptyProjectsShown;
		mWorkspace = mProjectsDataSet.getServiceProjects().getWorkspace();
		mServiceProjects = mProjectsDataSet.getServiceProjects();
		// Both update callbacks replace one stored list and then rebuild all rows, so a local
		// update keeps the last remote list and the reverse.
		mDataSetListener = new ProjectDataSetSourceListener() {
			@Override
			public void onUpdatedLocal(final List<DTO> dtos) {
				mAllProjectsLocal = Collections.newList(dtos);
				updateModel();
			}

			@Override
			public void onUpdatedRemote(final List<DTO> dtos, RemoteState state) {
				mAllProjectsRemote = Collections.newList(dtos);
				mHeadlineState = state;
				updateModel();
			}

			@Override
			public void onUpdateStart() {
			}

			@Override
			public void onUpdateStop() {
			}
		};

		// The listener is registered before the current remote state is read and the first build
		// runs. That build uses whatever lists have been delivered by then; with none and LOCAL
		// mode it yields only the empty row.
		mProjectsDataSet.addListener(mDataSetListener);
		mHeadlineState = mProjectsDataSet.getRemoteState();
		updateModel();
	}

	/**
	 * Only resets the headline; the rows change when the data set calls the listener back.
	 */
	public void refresh() {
		mHeadlineState = RemoteState.UNKOWN;
		mProjectsDataSet.refresh();
	}

	public void refresh(boolean reloadLocal, boolean reloadFromServer) {
		mHeadlineState = RemoteState.UNKOWN;
		mProjectsDataSet.refresh(reloadLocal, reloadFromServer);
	}

	/**
	 * A DTO is added once for each visible type whose id equals its type, unless its health status
	 * is DAMAGED. A missing status counts as not damaged.
	 */
	private List<ViewModel> filterViewModels(List<DTO> source) {
		final List<ViewModel> viewModels = new ArrayList<>(source.size());

		for (DTO dto : source) {
			final String type = dto.get(DTProjectType.class, "");
			final DTProjectHealthStatus.ProjectHealthStatus status = dto.get(DTProjectHealthStatus.class, null);
			for (ProjectType visibleType : mVisibleTypes) {
				if (type.equals(visibleType.getId()) && status != DTProjectHealthStatus.ProjectHealthStatus.DAMAGED) {
					viewModels.add(new ViewModel(dto, mProjectViewModelMode));
				}
			}
		}

		// newest projects first
		java.util.Collections.sort(viewModels, (o1, o2) -> Lang.compare((long) o2.getDTO().get(DTLastMod.class, 0L), (long) o1.getDTO().get(DTLastMod.class, 0L)));


		// Damaged projects skip the sort and go after all others in source order, and only when
		// DAMAGED is one of the visible types.
		for (ProjectType visibleType : mVisibleTypes) {
			if (visibleType == ProjectType.DAMAGED) {
				for (DTO entry : source) {
					DTProjectHealthStatus.ProjectHealthStatus status = entry.get(DTProjectHealthStatus.class, null);
					if(status == DTProjectHealthStatus.ProjectHealthStatus.DAMAGED){
						viewModels.add(new ViewModel(entry, mProjectViewModelMode));
					}
				}
			}
		}

		return viewModels;
	}

	public void setOnClickLogout(final Runnable runnable) {
		mOnClickLogout = runnable;
	}

	/**
	 * Must run on the main thread, because it replaces the list the adapter reads and then
	 * notifies it.
	 */
	public void updateModel() {
		Exec.assertMainThread();

		final List<ViewModel> viewModels = new ArrayList<>();
		boolean hasLoginEntry = false;

		if (mViewMode == ViewMode.ALL || mViewMode == ViewMode.LOCAL) {
			viewModels.addAll(filterViewModels(mAllProjectsLocal));
		}

		// The login row is built whenever the cloud source exists, but it is added only in ALL or
		// ONLINE mode. Its count is the number of remote rows left after filtering.
		if (SM.get().getSourceBySourceId("SourceCWCloud").isPresent()) {
			List<ViewModel> remoteViewModels = filterViewModels(mAllProjectsRemote);
			DTO dto = DTOBuilder.define(CMP_DTO_ID_VIEW_LOGIN)
					.put(DTId.class, new DTId(Id.createEmpty(CMP_DTO_ID_VIEW_LOGIN)))
					.put(ViewCMP.DTHeadlineState.class, new ViewCMP.DTHeadlineState(mHeadlineState))
					.put(DTCount.class, new DTCount((long) remoteViewModels.size()))
					.create();

			if (mViewMode == ViewMode.ALL || mViewMode == ViewMode.ONLINE) {
				viewModels.addAll(remoteViewModels);
				viewModels.add(new ViewModel(dto, mProjectViewModelMode));
				hasLoginEntry = true;
			}
		}

		// The empty row goes to index 0, so in ONLINE mode with no remote projects the rows are
		// [empty, login].
		if (viewModels.isEmpty() || (viewModels.size() == 1 && hasLoginEntry)) {
			final DTO dto = DTOBuilder.define(DTO_ID_VIEW_EMPTY)
					.put(DTId.class, new DTId(Id.createEmpty(DTO_ID_VIEW_EMPTY)))
					.create();
			viewModels.add(0, new ViewModel(dto, mProjectViewModelMode));
		}
		mProjects = viewModels;

		// Every row gets the current row mode again before the change is announced.
		for (ViewModel viewModel : mProjects) {
			viewModel.setViewMode(mProjectViewModelMode);
		}
		notifyDataSetChanged();
	}

	private ServiceProjects getServiceProjects() {
		return mServiceProjects;
	}

	private CWWorkspace getWorkspace() {
		return mWorkspace;
	}

	public AbsAnalyticsCewe getAnalytics() {
		return mAnalytics;
	}

	/**
	 * AdapterPageWorkspace.destroyItem calls this; after it, data set updates no longer reach this
	 * adapter.
	 */
	@Override
	public void destroy() {
		mProjectsDataSet.removeListener(mDataSetListener);
	}

	@Override
	public int getCount() {
		return mProjects.size();
	}

	@Override
	public ViewModel getItem(int position) {
		return mProjects.get(position);
	}

	/**
	 * The id is the hash code of the row's DTId, which the synthetic rows set from their fixed
	 * ids.
	 */
	@Override
	public long getItemId(int position) {
		ViewModel item = getItem(position);
		Id id = item.getDTO().get(DTId.class, null);

		return id.hashCode();
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	/**
	 * Any row not matched as login, "cmp-only-project" or empty is treated as a local project.
	 */
	@Override
	public int getItemViewType(int position) {
		ViewModel project = mProjects.get(position);
		if (project.getDTO().getDataSourceId().equals(CMP_DTO_ID_VIEW_LOGIN)) {
			return VT_TEASER;
		} else if (project.getDTO().getDataSourceId().equals("cmp-only-project")) {
			return VT_PROJECT_ONLINE;
		} else if (project.getDTO().getDataSourceId().equals(DTO_ID_VIEW_EMPTY)) {
			return VT_PROJECTS_EMPTY;
		} else {
			return VT_PROJECT_OFFLINE;
		}
	}

	/**
	 * Builds or reuses a view with the same rules as getView, but only the login row gets its
	 * model bound here. The final Panic is reached only if getItemViewType returns a value outside
	 * the four cases.
	 */
	@Override
	public View getSize(int position, View convertView, ViewGroup parent) {
		switch (getItemViewType(position)) {
			case VT_TEASER: {
				ViewCMP view = (ViewCMP) convertView;
				if (view == null) {
					view = new ViewCMP(mProjectsDataSet.getContextProvider(), this);
				}
				view.setModel(getItem(position));

				return view;
			}
			case VT_PROJECT_ONLINE: {
				ViewProjectRemote view = (ViewProjectRemote) convertView;
				if (view == null) {
					view = new ViewProjectRemote(parent.getContext(), mAnalytics, getServiceProjects(),
							mMobileWarnerInfoProvider, mProjectsDataSet);
				}
				return view;
			}
			case VT_PROJECT_OFFLINE: {
				ViewProjectLocal view = (ViewProjectLocal) convertView;
				if (view == null) {
					view = new ViewProjectLocal(parent.getContext(), mAnalytics, getServiceProjects(),
							mMobileWarnerInfoProvider, mProjectsDataSet);
				}
				return view;
			}
			case VT_PROJECTS_EMPTY: {
				ViewProjectsEmpty view = (ViewProjectsEmpty) convertView;

				if (view == null) {
					view = new ViewProjectsEmpty(parent.getContext(), mViewMode);
				}

				return view;
			}
		}
		throw new Panic();
	}

	/**
	 * A recycled convertView is cast according to the row's view type, which relies on the list
	 * passing back only views of that same type.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewModel project = getItem(position);

		switch (getItemViewType(position)) {
			case VT_TEASER: {
				ViewCMP view = (ViewCMP) convertView;
				if (view == null) {
					view = new ViewCMP(mProjectsDataSet.getContextProvider(), this);
				}
				view.setModel(project);
				// The wrapper reads mOnClickLogout at click time, so a runnable set after binding
				// still takes effect, and a null one does nothing.
				view.setOnClickLogout(() -> {
					if (mOnClickLogout != null) {
						mOnClickLogout.run();
					}
				});
				return view;
			}
			case VT_PROJECT_ONLINE: {
				ViewProjectRemote view = (ViewProjectRemote) convertView;
				if (view == null) {
					view = new ViewProjectRemote(parent.getContext(), mAnalytics, getServiceProjects(),
							mMobileWarnerInfoProvider, mProjectsDataSet);
				}
				view.setModel(project);
				return view;
			}
			case VT_PROJECT_OFFLINE: {
				ViewProjectLocal view = (ViewProjectLocal) convertView;
				if (view == null) {
					view = new ViewProjectLocal(parent.getContext(), mAnalytics, getServiceProjects(),
							mMobileWarnerInfoProvider, mProjectsDataSet);
				}
				view.setModel(project);
				// The tag carries the row's ViewModel, so code holding only the view can find the
				// project.
				view.setTag(project);
				return view;
			}
			case VT_PROJECTS_EMPTY: {
				ViewProjectsEmpty view = (ViewProjectsEmpty) convertView;

				if (view == null) {
					// The view mode is fixed when the view is created, so a recycled empty view
					// keeps the mode it was built with.
					view = new ViewProjectsEmpty(parent.getContext(), mViewMode);
				}

				view.setModel(project);

				// Runs every time the empty row is bound, not just the first time, and is skipped
				// when no listener was given.
				if (mListenerOnEmptyProjectsShown != null) {
					mListenerOnEmptyProjectsShown.onEmptyProjectsViewShown();
				}
				return view;
			}
		}
		throw new Panic();
	}

	public ViewModel.ViewModelMode getProjectViewModelMode() {
		return mProjectViewModelMode;
	}

	public void setProjectViewModelMode(final ViewModel.ViewModelMode projectViewModelMode) {
		Exec.assertMainThread();
		this.mProjectViewModelMode = projectViewModelMode;
		updateModel();
	}

	/**
	 * Rebuilds right away; updateModel checks that this runs on the main thread.
	 */
	public void setViewMode(final ViewMode viewMode) {
		this.mViewMode = viewMode;
		updateModel();
	}

	/**
	 * Does not rebuild; the new types take effect at the next updateModel, for example after a
	 * data update or a mode change.
	 */
	public void setVisibleTypes(final ProjectType[] types) {
		this.mVisibleTypes = types;
	}

	public ProjectType[] getVisibleTypes() {
		return this.mVisibleTypes;
	}

	public enum ViewMode {
		ALL, LOCAL, ONLINE;
	}
}
