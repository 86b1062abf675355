/*
 * Wraps an AsyncIterator built from the given executor, data source and query, and keeps a window
 * start index, mLastRequestIndex, over its results. The request methods move that index and ask
 * the iterator for the matching position or page. Caller observers are wrapped in adapters that
 * turn iterator events into IDataSetChangedEvent objects. Changing the request size rebuilds the
 * iterator with a new page size and registers the stored adapters again. The constructor builds
 * the first iterator, so mIterator is set before any other method runs.
 */
package de.brilaro.android.filepicker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import std.Optional;
import std.Result;
import std.concurrent.Executor;
import std.datasource.AsyncIterator;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Uses a DataSource and a query to iterate over DTO in an async manner.
 * Internally uses an AsyncIterator.
 */
class AsyncDTOIterator implements IAsyncDTOIterator{
	private final DataSource mDataSource;
	private final Executor mExec;
	private DSQuery.Query mQuery;
	private AsyncIterator mIterator;

	/**
	 * Starting value only; the constructor replaces it with 4 * 2 + 1 = 9, which also becomes the
	 * query page size.
	 */
	private long mRequestAdditionalSize = 4;
	/**
	 * Maps each caller observer to its adapter, so unregister can find the adapter and a rebuilt
	 * iterator can get the same adapters again.
	 */
	private Map<IDataSetObserver,AsyncIterator.DataSetObserver> mRefMap = new HashMap<>();
	/**
	 * Entry count of the last Appended or Invalidated event; it is written only when a listener
	 * calls getType on that event, and hasNext reads it.
	 */
	private long mSizeCurrentEntries;
	private long mLastRequestIndex = 0;


	public AsyncDTOIterator(Executor exe, DataSource ds, DSQuery.Query query) {
		mDataSource = ds;
		mExec = exe;
		mQuery = query;
		try{
			// Builds the first iterator; the checked exception is rethrown unchecked, since a
			// constructor failure cannot be reported otherwise.
			setRequestAdditionalSize(mRequestAdditionalSize * 2 + 1);
		} catch(UnsupportedByDataSourceException e){
			throw new IllegalStateException();
		}

	}


	@Override
	public void requestFirst() {
		mIterator.provideIndex(0);
		mLastRequestIndex = 0;
	}


	@Override
	public void requestLast() throws UnsupportedByDataSourceException{
		// Positions the window so it ends at the estimated end, e.g. size 100 with additional size
		// 9 gives 100 - 9 = 91.
		mLastRequestIndex = Math.max(0, mIterator.getEstimatedSize() - mRequestAdditionalSize);
		mIterator.provideIndex(mLastRequestIndex);
	}


	@Override
	public void requestSpecific(Id id) throws UnsupportedByDataSourceException {
		throw new UnsupportedByDataSourceException();
	}


	@Override
	public void requestNext() {
		// The index moves by one request size while the iterator advances its own page, so the two
		// stay in step.
		mLastRequestIndex += mRequestAdditionalSize;
		mIterator.nextPage();
	}


	@Override
	public void requestPrevious() throws UnsupportedByDataSourceException {
		// Steps back by one additional size; below zero the index is clamped to 0 before the
		// request is made.
		mLastRequestIndex -= mRequestAdditionalSize;
		if(mLastRequestIndex < 0){
			mLastRequestIndex = 0;
		}
		mIterator.provideIndex(mLastRequestIndex);
	}


	@Override
	public boolean hasNext() {
		// E.g. estimated size 100, index 91 and 9 current entries give 100 > 100, so there is no
		// next.
		return mIterator.getEstimatedSize() > mLastRequestIndex + mSizeCurrentEntries;
	}


	@Override
	public boolean hasPrevious() {
		return mLastRequestIndex > 0;
	}


	@Override
	public void requestRefresh() {
		mIterator.update();
	}


	@Override
	public long getEstimatedSizeTillFirst() {
		return mLastRequestIndex;
	}


	@Override
	public long getEstimatedSizeTillLast() {
		// Assumes a window of mRequestAdditionalSize * 2 + 1 entries, e.g. size 100, index 20 and
		// additional size 9 give 100 - 20 - 18 - 1 = 61.
		return mIterator.getEstimatedSize() - mLastRequestIndex - mRequestAdditionalSize * 2 - 1;
	}


	@Override
	public long getEstimatedSizeTotal() {
		return mIterator.getEstimatedSize();
	}


	@Override
	public void setRequestAdditionalSize(long size) throws UnsupportedByDataSourceException {
		// The query is replaced by the returned copy with the new page size before the iterator is
		// rebuilt from it.
		mQuery = mQuery.setPageSize(Optional.some(size));
		mRequestAdditionalSize = size;
		if (mIterator != null) {
			mIterator.destroy();
		}
		// Observers registered on the destroyed iterator are moved to this new one.
		mIterator = AsyncIterator.withCachedEntries(mExec, mDataSource, mQuery);
		for (AsyncIterator.DataSetObserver observer : mRefMap.values()) {
			mIterator.registerDataSetObserver(observer);
		}
	}


	@Override
	public long getRequestAdditionalSize() throws UnsupportedByDataSourceException {
		return mRequestAdditionalSize;
	}


	@Override
	public void setRequestMaxTotalSize(int size) throws UnsupportedByDataSourceException {
		throw new UnsupportedByDataSourceException();
	}


	@Override
	public void registerDataSetObserver(final IDataSetObserver o) {
		// Each iterator event is wrapped in an adapter event that reads from the iterator event on
		// demand.
		final AsyncIterator.DataSetObserver observer = event -> {
			IDataSetChangedEvent iDataSetChangedEvent = new IDataSetChangedEvent() {
				@Override
				public IAsyncDTOIterator getIterator() {
					return AsyncDTOIterator.this;
				}


				@Override
				public Result<List<DTO>, DSErr> getEntries() {
					return event.getEntries();
				}


				@Override
				public long getToken() {
					return event.getToken();
				}


				@Override
				public DataSetChangedSignal getType() {
					switch(event.getType()) {
						case Failed:
							return DataSetChangedSignal.Failed;
						case Appended:
							// Reading the type also records the entry count; assertOk expects the
							// entries of this event type to be a success.
							mSizeCurrentEntries = event.getEntries().assertOk().get().size();
							return DataSetChangedSignal.Appended;
						case Invalidated:
							mSizeCurrentEntries = event.getEntries().assertOk().get().size();
							return DataSetChangedSignal.Invalidated;
						case NoChanges:
							return DataSetChangedSignal.NoChanges;
						default:
							// Any event type not mapped here is rejected rather than passed on.
							throw new IllegalStateException();
					}
				}
			};
			o.onDataSetChanged(iDataSetChangedEvent);
		};
		mRefMap.put(o, observer);
		mIterator.registerDataSetObserver(observer);
	}


	@Override
	public void unregisterDataSetObserver(IDataSetObserver o) {
		// The adapter is looked up before its mapping is removed, because the iterator only knows
		// the adapter.
		mIterator.unregisterDataSetObserver(mRefMap.get(o));
		mRefMap.remove(o);
	}


	@Override
	public void destroy() {
		mRefMap.clear();
		mIterator.destroy();
	}


	public void setProgressCallback(AsyncIterator.ProgressCallback progressCallback) {
		mIterator.setProgressCallback(progressCallback);
	}

}
