/*
 * Shows one swipeable page per tab, each a freshly created project scroll list whose
 * AdapterProjects filters the shared ProjectsDataSet down to that tab's project types. Every page
 * shares the same data set, analytics object and a single mobile-warning flag, so clearing the
 * flag on one page clears it for all pages. Created pages are remembered only through weak
 * references, which clearAllSelections walks. destroyItem detaches a page's adapter from the data
 * set before removing the view.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.mvw.modstate.DefaultStateSetter;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AdapterPageWorkspace
		
		extends PagerAdapter {
	
	private final ProjectsDataSet mProjectsDataSet;
	private final List<ViewModelTab> mTabs;
	private final AbsAnalyticsCewe mAnalyticsCewe;
	private final ProjectScrollViewFactory mScrollViewFactory;
	/**
	 * One provider instance is handed to every page's adapter, so the warning state it holds is
	 * common to all tabs.
	 */
	private final MobileWarningInfoProvider mMobileWarnerInfoProvider;
	/**
	 * Weak references let destroyed pages be garbage collected; cleared entries are removed
	 * whenever instantiateItem or clearAllSelections walks the collection.
	 */
	private final Collection<WeakReference<ProjectScrollViewFactory.AbsProjectScrollView>> mProjectScrollViews;

	public interface MobileWarningInfoProvider {
		boolean warnerNeedsToBeShown();

		void setWarnerNeedsToBeShown(boolean needsToBeShown);
	}

	/**
	 * Pairs a tab title with the project types its page shows; the types array is passed unchanged
	 * to the page's AdapterProjects.
	 */
	public static final class ViewModelTab {
		private final String mName;
		private int mEntries;
		private final ProjectType[] mTypes;

		ViewModelTab(final String name, final ProjectType... types) {
			mName = name;
			mTypes = types;
		}

		ViewModelTab(final String name, final ProjectCategory category) {
			mName = name;
			mTypes = category.getTypes();
		}

		ProjectType[] getTypes() {
			return mTypes;
		}

		String getName() {
			return mName;
		}

		public void setEntries(int entries) {
			mEntries = entries;
		}

		public int getEntries() {
			return mEntries;
		}
	}
	
	public AdapterPageWorkspace(final ProjectScrollViewFactory scrollViewFactory,
								final ProjectsDataSet projectsDataSet,
								final AbsAnalyticsCewe analytics,
								final List<ViewModelTab> pages) {
		super();

		mProjectsDataSet = projectsDataSet;
		mTabs = pages;
		mAnalyticsCewe = analytics;
		mScrollViewFactory = scrollViewFactory;

		// The flag starts true and lives only as long as this adapter.
		mMobileWarnerInfoProvider = new AdapterPageWorkspace.MobileWarningInfoProvider() {
			boolean needsToBeShown = true;

			@Override
			public boolean warnerNeedsToBeShown() {
				return needsToBeShown;
			}

			@Override
			public void setWarnerNeedsToBeShown(boolean needsToBeShown) {
				this.needsToBeShown = needsToBeShown;
			}
		};

		mProjectScrollViews = new LinkedList<>();
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		// instantiateItem returns the page view itself as the key, so identity comparison is
		// enough to match a view to its key.
		return view == o;
	}

	@Override
	public MVW_BasicScrollList instantiateItem(final ViewGroup container, final int position) {
		final ViewModelTab tab = mTabs.get(position);
		// Each call builds a new view and adapter, and nothing is reused from earlier pages at the
		// same position.
		final ProjectScrollViewFactory.AbsProjectScrollView view = mScrollViewFactory.create();

		final AdapterProjects adapterProjects = new AdapterProjects(mProjectsDataSet, mAnalyticsCewe,
				mMobileWarnerInfoProvider, null, tab.getTypes());

		view.setAdapter(adapterProjects);

		container.addView(view.getThis(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// restoring a view's default state clears its selection
		view.getModview().setDefaultStateHandler(new DefaultStateSetter(){
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return false;
			}

			@Override
			public void restoreState(View element) {
				element.setSelected(false);
			}

			@Override
			public boolean isAllowedToClearAllStates() {
				return true;
			}

			@Override
			public void clearAllStates() {
			}

			@Override
			public void destroy() {
			}
		});


		// Cleared references are dropped before the new one is added, so the collection does not
		// keep growing as the pager destroys and recreates pages.
		for (final Iterator<WeakReference<ProjectScrollViewFactory.AbsProjectScrollView>> iterator = mProjectScrollViews.iterator(); iterator.hasNext(); ) {
			final WeakReference<ProjectScrollViewFactory.AbsProjectScrollView> next = iterator.next();
			if (next.get() == null) {
				iterator.remove();
			}
		}

		mProjectScrollViews.add(new WeakReference<>(view));

		return view;
	}

	public void disableActionButtons() {

	}

	public void enableActionButtons() {

	}

	/**
	 * Only pages that are still reachable get clearSelection; an entry is removed once its
	 * referent has been collected.
	 */
	public void clearAllSelections() {
		for (final Iterator<WeakReference<ProjectScrollViewFactory.AbsProjectScrollView>> iterator = mProjectScrollViews.iterator(); iterator.hasNext(); ) {
			final ProjectScrollViewFactory.AbsProjectScrollView value = iterator.next().get();
			if (value == null) {
				iterator.remove();
			} else {
				value.clearSelection();
			}
		}
	}

	public void scrollToPosition(final int position, final int viewType) {

	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTabs.get(position).getName();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the view returned by instantiateItem.
		View view = (View) object;
		// The page's adapter stops following the data set and the view is detached; its weak
		// reference stays until a later prune finds it cleared.
		((AdapterProjects) ((ProjectScrollViewFactory.AbsProjectScrollView) view).getAdapter()).destroy();
		container.removeView(view);
	}
}
