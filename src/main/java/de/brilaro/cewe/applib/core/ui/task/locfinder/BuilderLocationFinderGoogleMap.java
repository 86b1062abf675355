/*
 * Collects settings for a map-based store finder and builds a CoordinatorLayout that hosts it.
 * create() hands the locale, selection text and bottom view to the container's constructor. The
 * no-stores callback and the partner-country flag are read straight from the builder fields while
 * that constructor builds the view, so setter calls after create() have no effect on that
 * container. The container holds the inner finder view through a weak reference and forwards each
 * LocationFinder call to it. It also stores the query, custom locations and options so
 * onCreateView can apply them again to a rebuilt finder.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.log.Log;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import std.Optional;
import std.Procedure;
import std.concurrent.Exec;

public final class BuilderLocationFinderGoogleMap
{
    /**
     * Used only to construct the container in create().
     */
    private Context                    mContext;
    @Nullable
    private Locale                     mLocale;
    /**
     * Defaults to the select-shop string until setTextResForSelection replaces it.
     */
    private int                        mTextResForSelection = R.string.locfinder_select_shop;
    @Nullable
    private AbsExtraBottomView mExtraBottomView;
    private Runnable                   mOnNoStoresFoundCallback;
    /**
     * Stays false unless setRestrictToPartnerCountry(true) is called; onCreateView passes it to
     * the map finder view as it is when the view is built.
     */
    private boolean                    mFilterLocale;

    public BuilderLocationFinderGoogleMap(Context ctx)
    {
        mContext = ctx;
    }

    public BuilderLocationFinderGoogleMap setLocale(Locale locale)
    {
        mLocale = locale;
        return this;
    }

    public BuilderLocationFinderGoogleMap setRestrictToPartnerCountry(boolean restrict)
    {
        mFilterLocale = restrict;
        return this;
    }

    public BuilderLocationFinderGoogleMap setTextResForSelection(int res)
    {
        mTextResForSelection = res;
        return this;
    }

    public BuilderLocationFinderGoogleMap setExtraBottomView(AbsExtraBottomView extraBottomView)
    {
        mExtraBottomView = extraBottomView;
        return this;
    }

    public BuilderLocationFinderGoogleMap setOnNoStoresFoundCallback(Runnable callback)
    {
        mOnNoStoresFoundCallback = callback;
        return this;
    }

    /**
     * Each call builds a new container with a new MapView, and must run on the main thread because
     * onCreateView asserts it.
     */
    public LocationFinder create()
    {
        return new ContainerLocationFinderGoogleMap(mContext, mLocale, mTextResForSelection, mExtraBottomView);
    }

    private class ContainerLocationFinderGoogleMap
            extends CoordinatorLayout implements LocationFinder
    {
        /**
         * Starts as an empty reference, so get() yields null until onCreateView stores the finder.
         */
        private WeakReference<ViewLocationFinderGoogleMap> mFinder = new WeakReference<>(null);

        @Nullable
        private LocationQuery                              mQuery;
        /**
         * Custom store list kept here so it can be applied again to a finder built later.
         */
        @Nullable
        private List<StoreLocation>                        mPseudoLocations;
        /**
         * The selection lambda in onCreateView reads this field when a store is chosen, so a
         * callback set after construction is still used.
         */
        @Nullable
        private Procedure<Optional<StoreLocation>> mStoreChosenCallback;
        @Nullable
        private LocationFinderFactory.FinderOptions[]      mOptions;

        public ContainerLocationFinderGoogleMap(Context context,
                                                Locale locale,
                                                int textResForShop,
                                                AbsExtraBottomView extraBottomView)
        {
            super(context);
            onCreateView(locale, textResForShop, extraBottomView);
        }

        public void onCreateView(Locale locale,
                                 int textResForSelection,
                                 AbsExtraBottomView extraBottomView)
        {
            Exec.assertMainThread();
            // A status other than SUCCESS is only logged, and the map view is built anyway.
            int status = MapsInitializer.initialize(getContext().getApplicationContext());

            if (status != ConnectionResult.SUCCESS)
            {
                Log.e(getClass(), String.format("initialize returned %d, keenly going on...", status));
            }

            MapView mapView = new MapView(getContext());
            // The map gets an empty Bundle as its saved state and is resumed at once; this class
            // makes no other lifecycle calls on the MapView.
            mapView.onCreate(new Bundle());
            mapView.onResume();
            setId(Compat.generateViewId());
            // The lambda looks up mStoreChosenCallback at each selection instead of capturing its
            // current value, which is still null during construction.
            final ViewLocationFinderGoogleMap finder =
                    new ViewLocationFinderGoogleMap(getContext(), mapView, mapView,
                                                    locale,
                                                    locations ->
                                                    {
                                                        if (mStoreChosenCallback != null)
                                                        {
                                                            mStoreChosenCallback.apply(locations);
                                                        }
                                                    },
                                                    textResForSelection,
                                                    extraBottomView, mFilterLocale,
                                                    mOnNoStoresFoundCallback)
                    ;
            mFinder = new WeakReference<>(finder);

            // Applies the stored query, custom locations and options to the new finder; when this
            // runs from the constructor, all three are still null and nothing is applied.
            if (mQuery != null)
            {
                finder.search(mQuery);
            }

            if (mPseudoLocations != null)
            {
                finder.setCustomStoreLocations(mPseudoLocations);
            }
            if (mOptions != null)
            {
                finder.setOptions(mOptions);
            }

            addView(finder);
        }

        @Override
        public void search(LocationQuery query)
        {
            Exec.assertMainThread();
            // The query is stored even when the finder is gone, so a later onCreateView can search
            // with it again.
            mQuery = query;
            ViewLocationFinderGoogleMap finder = mFinder.get();
            if (finder != null)
            {
                finder.search(query);
            }
        }

        @Override
        public Optional<StoreLocation> getSelectedStore()
        {
            ViewLocationFinderGoogleMap finder = mFinder.get();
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

        @Override
        public void setOptions(LocationFinderFactory.FinderOptions... options)
        {
            // Stored like the query so that a rebuilt finder gets the same options.
            mOptions = options;
            ViewLocationFinderGoogleMap finder = mFinder.get();
            if (finder != null)
            {
                finder.setOptions(options);
            }
        }

        @Override
        public void hideWait()
        {
            ViewLocationFinderGoogleMap finder = mFinder.get();
            if (finder != null)
            {
                finder.hideWait();
            }
        }

        @Override
        public LatLng getLastSelectedPlaceId()
        {
            ViewLocationFinderGoogleMap finder = mFinder.get();
            // If the weak reference is cleared, the call below throws; the catch prints the stack
            // trace and null is returned.
            LatLng lastSelectedPlaceId=null;
            try
            {
                lastSelectedPlaceId = finder.getCustomPickedCoordinates();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return lastSelectedPlaceId;
        }

        @Override
        public void setCustomStoreLocations(List<StoreLocation> locations)
        {
            ViewLocationFinderGoogleMap finder = mFinder.get();
            // Stored before forwarding, so a finder built later by onCreateView receives the same
            // list.
            mPseudoLocations = locations;
            if (finder != null)
            {
                finder.setCustomStoreLocations(locations);
            }
        }

        @Override
        public boolean closeExtraView()
        {
            return mFinder.get().closeExtraView();
        }

        @Override
        public void selectLocation(LatLng loc)
        {
            ViewLocationFinderGoogleMap finder = mFinder.get();
            if (finder!=null){
                finder.selectLocation(loc);
            }
        }

        @Override
        public void destroy()
        {
            ViewLocationFinderGoogleMap finder = mFinder.get();
            if (finder!=null){
                finder.destroy();
            }
        }

        @Override
        public View getView()
        {
            // The container itself is the view that callers embed, for example as dialog content.
            return this;
        }
    }
}
