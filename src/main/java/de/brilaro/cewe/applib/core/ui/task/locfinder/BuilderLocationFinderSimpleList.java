/*
 * Builds a list-based store finder hosted in a CoordinatorLayout. create() hands the locale,
 * selection text and bottom view to the container, and the container's constructor builds the
 * ViewLocationFinderSimpleList. That constructor reads the no-stores callback directly from the
 * builder field. The container forwards search, selection and closing of the extra view to the
 * list through a weak reference, and stores the last query so it can be applied again. The
 * remaining LocationFinder calls do nothing or return null.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.xtci.model.StoreLocation;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import std.Optional;
import std.Procedure;
import std.concurrent.Exec;

public class BuilderLocationFinderSimpleList
{
    /**
     * Defaults to the select-shop string until setTextResForSelection replaces it.
     */
    private int        mTextResForSelection = R.string.locfinder_select_shop;
    private Context    mContext;
    @Nullable
    private Locale     mLocale;
    @Nullable
    private AbsExtraBottomView mExtraBottomView;
    /**
     * Read by the container while its view is built, so it must be set before create() to take
     * effect.
     */
    private Runnable   mOnNoStoresFoundCallback; //is called if our localisation search calls return empty data

    public BuilderLocationFinderSimpleList(Context context)
    {
        mContext = context;
    }

    public BuilderLocationFinderSimpleList setLocale(Locale locale)
    {
        mLocale = locale;
        return this;
    }

    public BuilderLocationFinderSimpleList setTextResForSelection(int res)
    {
        mTextResForSelection = res;
        return this;
    }

    public BuilderLocationFinderSimpleList setExtraBottomView(AbsExtraBottomView extraBottomView)
    {
        mExtraBottomView = extraBottomView;
        return this;
    }

    public BuilderLocationFinderSimpleList setOnNoStoresFoundCallback(Runnable callback)
    {
        mOnNoStoresFoundCallback = callback;
        return this;
    }

    /**
     * Each call builds a new container, and must run on the main thread because onCreateView
     * asserts it.
     */
    public LocationFinder create()
    {
        return new ContainerLocationFinderSimpleList(mContext, mLocale, mTextResForSelection, mExtraBottomView);
    }

    private class ContainerLocationFinderSimpleList
            extends CoordinatorLayout
            implements LocationFinder
    {
        /**
         * Starts as an empty reference, so get() yields null until onCreateView stores the list
         * view.
         */
        private WeakReference<ViewLocationFinderSimpleList> mFinder = new WeakReference<>(null);

        @Nullable
        private LocationQuery                               mQuery;
        /**
         * Read by the selection lambda at the moment a store is chosen, so it can be set after
         * construction.
         */
        @Nullable
        private Procedure<Optional<StoreLocation>> mStoreChosenCallback;

        public ContainerLocationFinderSimpleList(Context context,
                                                 Locale locale,
                                                 int textResForShop,
                                                 AbsExtraBottomView extraBottomView
        )
        {
            super(context);
            onCreateView(locale, textResForShop, extraBottomView);
        }

        public void onCreateView(Locale locale,
                                 int textResForSelection,
                                 AbsExtraBottomView extraBottomView
        )
        {
            Exec.assertMainThread();

            // Unlike the map finder, no partner-country flag is passed, so this list receives no
            // filtering flag.
            final ViewLocationFinderSimpleList finder =
                    new ViewLocationFinderSimpleList(getContext(),
                                                     locale,
                                                     locations ->
                                                     {
                                                         if (mStoreChosenCallback != null)
                                                         {
                                                             mStoreChosenCallback.apply(locations);
                                                         }
                                                     },
                                                     textResForSelection,
                                                     extraBottomView,
                                                     mOnNoStoresFoundCallback)
                    ;
            mFinder = new WeakReference<>(finder);

            // Applies a stored query to a rebuilt list; when called from the constructor the query
            // is still null.
            if (mQuery != null)
            {
                finder.search(mQuery);
            }

            addView(finder);
        }

        @Override
        public void search(LocationQuery query)
        {
            Exec.assertMainThread();
            // Stored even when the list view is gone, so onCreateView can search with it again.
            mQuery = query;
            ViewLocationFinderSimpleList finder = mFinder.get();
            if (finder != null)
            {
                finder.search(query);
            }
        }

        @Override
        public Optional<StoreLocation> getSelectedStore()
        {
            ViewLocationFinderSimpleList finder = mFinder.get();
            if (finder != null)
            {
                return finder.getSelectedStore();
            }
            // Returns none when the weak reference has been cleared.
            return Optional.none();
        }

        @Override
        public void setOnStoreChosenCallback(@Nullable Procedure<Optional<StoreLocation>> callback)
        {
            mStoreChosenCallback = callback;
        }

        /**
         * The options are accepted and dropped, so FinderOptions have no effect on this finder.
         */
        @Override
        public void setOptions(LocationFinderFactory.FinderOptions... options)
        {
            //no op
        }

        @Override
        public void hideWait()
        {
            //no op
        }

        @Override
        public LatLng getLastSelectedPlaceId()
        {
            //no op
            return null;
        }

        @Override
        public void setCustomStoreLocations(List<StoreLocation> locations)
        {
            //no op
        }

        @Override
        public boolean closeExtraView()
        {
            // The factory's back handler treats true as handled and closes the dialog only when
            // this returns false.
            return mFinder.get().closeExtraView();
        }

        @Override
        public void selectLocation(LatLng loc)
        {
            //no op
        }

        @Override
        public void destroy()
        {
            //no op
        }

        @Override
        public View getView()
        {
            // The container itself is the view callers embed.
            return this;
        }
    }
}
