/*
 * Shows store locations on a Google map, with a result list, a place-autocomplete search bar, a
 * "search again" button, a wait overlay and an optional bottom sheet, all laid out by hand in
 * onMeasure and onLayout depending on orientation. A search goes to AdapterLocationSearch; each
 * adapter change reaches datasetInvalidated after a 100 ms delay, which redraws every marker from
 * the adapter items, fits the camera and shows or hides the list. Marker clicks, list clicks and
 * map taps share the selection through mMarkers and mSelectedMarkerLocation. setOptions rebuilds
 * the whole layout, so setCustomStoreLocations must be called before it. The map view's lifecycle
 * is forwarded through a headless DelegateFragment that is added on attach and detached on detach.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.geo.Locatiety;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete.DelayAutoCompleteTextView;
import de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete.PlaceAutocompleteAdapter;
import de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete.ViewIconBox;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.PostFutureCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.Panic;
import std.Procedure;
import std.concurrent.Exec;

public final class ViewLocationFinderGoogleMap extends CoordinatorLayout {

    /**
     * Pixel padding passed to newLatLngBounds when a bounds zoom asks for padding; a restored user
     * region uses 0 instead.
     */
    private final static int PADDING_FOR_BOUNDS = 200;

    private final static int DIP_SEARCHBAR_PADDING = 6;
    /**
     * Size in dip that onMeasure uses for a dimension whose measure spec is UNSPECIFIED.
     */
    private final static int DIP_SIZE_UNSPECIFIED = 200;

    /**
     * Upper limit for the list width in landscape; onMeasure takes the smaller of this and half
     * the width.
     */
    private final static int DIP_LOCATIONLIST_LANDSCAPE_WIDTH_MAX = 190;

    /**
     * The map view given to the constructor; it is re-added to the layout by every buildLayout
     * call and is the child that onMeasure and onLayout size as the map area.
     */
    private final View mMapView;
    protected ViewPleaseWait mViewPleaseWait;
    protected View mWaitFadeLayer;

    private final ViewIconBox<DelayAutoCompleteTextView> mSearchBar;
    private final ListView mListView;
    /**
     * Stays none until the getMapAsync callback in buildLayout runs, and buildLayout resets it to
     * none on each rebuild, so map work in between is skipped by the isPresent checks.
     */
    private Optional<GoogleMap> mGoogleMap;
    /**
     * One entry per drawn store marker, rebuilt by datasetInvalidated in adapter order; stores
     * without coordinates are left out, so positions here can differ from adapter positions.
     */
    private final List<MarkerLocation> mMarkers;
    private final AdapterLocationSearch mAdapter;

    private MapView mMapFragment;

    /**
     * Icons loaded in onMapsAvailable; they are null before the map is ready, which is why
     * datasetInvalidated checks mMarker before setting it.
     */
    private BitmapDescriptor mMarker, mMarkerActive, mMarkerMyLocation;

    // Configuration of Google Map Frame and Types of Maps
    private boolean mShowListViewAsOverlay = false;
    /**
     * Set only by setOptions; buildLayout and onMapsAvailable read these flags, so they take
     * effect through the rebuild that setOptions performs.
     */
    private boolean mHideListView = false;
    /**
     * True for 100 ms while the bottom sheet is closed and reopened for another store; onMeasure
     * then measures as if there were no list.
     */
    private boolean mTemporarilyHideListView = false;
    private boolean mPickingFeatureEnabled = false;
    private boolean mShowClientPosition = false;
    private int mTextResForSelection = R.string.locfinder_select_shop;

    /**
     * The single marker placed by a map tap in picking mode or by setMarkerForPlaceId; the
     * previous one is removed before a new one is added.
     */
    private Marker mByTapCreatedMarker;
    @Nullable
    private MarkerLocation mSelectedMarkerLocation;

    /**
     * Camera region saved before zooming onto a store; the bottom sheet's close listener flies
     * back to it without padding and then clears it.
     */
    private LatLngBounds mUserSetBounds;
    /**
     * Country restriction for the autocomplete filter; it is only set when filterByClientLocale is
     * true, and it must be set before buildLayout reads it.
     */
    private Locale mFilterLocale;
    private static float ZOOM_POI = 15f;
    private static float ZOOM_OVERVIEW = 13f;
    private static float ZOOM_COUNTRY = 5f;

    protected DelegateFragment mDelegateFragment;
    private Procedure<Optional<StoreLocation>> mStoreChosenCallback;
    private Runnable mOnNoStoresFoundCallback;
    private final GoogleApiClient mGoogleApiClient;
    /**
     * True until the first zoom to search results; that first fit moves the camera without
     * animation, and until then camera idle does not clear mDeactivateSearchButton.
     */
    private boolean mFirstTimeModelIsSet;

    private AbsExtraBottomView mExtraBottomView;
    /**
     * Last bottom sheet slide offset, capped at 1; in landscape onMeasure shrinks the map height
     * by the sheet height times this value.
     */
    private float mExtraBottomViewSlideOffset = 0;
    private boolean mDestroyed = false;

    private List<StoreLocation> mCustomStoreLocations;

    @Nullable
    private LocationQuery mQuery;
    private AppCompatButton mSearchAgainButton;
    /**
     * While true, camera moves do not reveal the search-again button. Code that moves the camera
     * itself sets it, and a camera idle after the first result fit clears it, so only later user
     * moves show the button.
     */
    private boolean mDeactivateSearchButton;

    public ViewLocationFinderGoogleMap(Context context, MapView view, View googlemaps, @Nullable Locale locale,
                                       Procedure<Optional<StoreLocation>> storeChosenCallback,
                                       int textResForSelection, AbsExtraBottomView extraBottomView,
                                       boolean filterByClientLocale, final Runnable onNoStoresFoundCallback) {
        // Steps run in order: callbacks and API client, adapter with its observer, child views,
        // the optional country filter, then buildLayout, which needs all of the previous steps.
        super(context);
        mStoreChosenCallback = storeChosenCallback;
        mOnNoStoresFoundCallback = onNoStoresFoundCallback;
        // Places client used by the autocomplete adapter and the place-id lookups; it is connected
        // in onAttachedToWindow and disconnected in onDetachedFromWindow.
        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                .addApi(Places.GEO_DATA_API).build();
        mFirstTimeModelIsSet = true;
        mTextResForSelection = textResForSelection;
        mExtraBottomView = extraBottomView;
        mAdapter = new AdapterLocationSearch(context, locale);
        // onChanged and onInvalidated both lead to the same refresh, so both a new result list and
        // a cleared one redraw the map.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                onAdapterRefresh();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                onAdapterRefresh();
            }

            // Posted with a 100 ms delay on the view's handler, so the redraw runs on the main
            // thread after the adapter change has settled, then hides the wait overlay and shows
            // the search bar again.
            private void onAdapterRefresh() {
                postDelayed(() -> {
                    datasetInvalidated();
                    hideWait();
                    mSearchBar.setVisibility(VISIBLE);
                }, 100);
            }
        });
        mMapView = googlemaps;
        mSearchBar = new ViewIconBox<>(getContext(), new DelayAutoCompleteTextView(getContext()));
        mListView = new ListView(getContext());
        mMarkers = new ArrayList<>();
        mMapFragment = view;
        mDelegateFragment = new DelegateFragment();
        // The fragment forwards activity lifecycle calls to the map view; setDelegate first
        // destroys any earlier delegate, and there is none here.
        mDelegateFragment.setDelegate(mMapFragment);
        if (filterByClientLocale) {
            // Requires the application object to be an AbsApplicationCewe with the XTCI module
            // registered; the locale comes from its client data.
            AbsApplicationCewe application = (AbsApplicationCewe) getContext().getApplicationContext();
            CWMXTCIService xtciService = application.getCEWEModuleManager().getModule(CWMXTCIService.class);
            mFilterLocale = xtciService.getConfigurationAbstraction().getXTCIClientData().getLocale();
        }
        buildLayout(googlemaps);
    }

    /**
     * Sets mDestroyed, which stops the pending map-ready retry loop, datasetInvalidated and the
     * zoom methods, then removes all map objects if the map is available.
     */
    public void destroy() {
        mDestroyed = true;
        System.gc();
        if (mGoogleMap.isPresent()) {
            mGoogleMap.get().clear();
        }
    }

    /**
     * Blocks the calling thread, polling every 10 ms until the task completes; a failed task is
     * rethrown as an ExecutionException that wraps the task's exception.
     */
    private static <T> T get(final Task<T> task) throws InterruptedException, ExecutionException {
        while (!task.isComplete()) {
            Thread.sleep(10);
        }

        if (!task.isSuccessful()) {
            throw new ExecutionException(task.getException());
        }

        return task.getResult();
    }

    /**
     * Children are added in this order: map, list unless hidden, search bar, bottom sheet, fade
     * layer, wait view, search-again button; later ones draw on top. The method runs from the
     * constructor and again from setOptions after removeAllViews, so it re-creates the overlays,
     * re-registers listeners and requests the map again.
     */
    private void buildLayout(View googlemaps) {
        final View finalGoogleMaps = googlemaps;
        addView(googlemaps);

        // In overlay mode the list gets a translucent white background (alpha 0xAA) so the map
        // shows through; otherwise it is opaque white.
        if (mShowListViewAsOverlay) {
            mListView.setBackgroundColor(0xAAffffff);
        } else {
            mListView.setBackgroundColor(0xffffffff);
        }

        mListView.setAdapter(mAdapter);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // A list tap sets the deactivate flag before the camera moves so the move does not reveal
        // the search-again button, highlights the store's marker, saves the current region for the
        // sheet's close listener and zooms to the store.
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            mDeactivateSearchButton = true;
            StoreLocation storeLocation = mAdapter.getItem(position).getStoreLocation();
            selectLocation(mSelectedMarkerLocation, getMarkerLocation(storeLocation));

            if (mPickingFeatureEnabled) {
                // In picking mode the tapped store's coordinates become the picked point.
                mAdapter.setLatLngForCustomPickedPoint(new LatLng(storeLocation.getLatitude().getValue(), storeLocation.getLongitude().getValue()));
            }

            if (mGoogleMap.isPresent()) {
                mUserSetBounds = mGoogleMap.asNullable().getProjection().getVisibleRegion().latLngBounds;
            }

            zoomGoogleMaps(storeLocation, ZOOM_POI, true);
            mSearchBar.clearFocus();

            if (mExtraBottomView != null) {
                configureExtraBottomView(storeLocation);
            }
        });

        if (!mHideListView) {
            addView(mListView);
        }

        // Without a client locale the filter has no country, so predictions are not limited to one
        // country.
        final AutocompleteFilter.Builder filterBuilder = new AutocompleteFilter.Builder();
        if (mFilterLocale != null) {
            filterBuilder.setCountry(mFilterLocale.getCountry());
        }
        AutocompleteFilter filter = filterBuilder.build();

        mSearchBar.setAlpha(0.8f);
        mSearchBar.setBackgroundResource(R.drawable.bg_autocomplete);
        mSearchBar.getChild().setSingleLine(true);
        mSearchBar.getChild().setImeOptions(EditorInfo.IME_ACTION_DONE);
        mSearchBar.getChild().setHint(R.string.locfinder_search);
        mSearchBar.getChild().setHintTextColor(Color.parseColor("#D1D1D1"));

        PlaceAutocompleteAdapter autocompleteAdapter =
                new PlaceAutocompleteAdapter(getContext(), mGoogleApiClient, null, filter);

        mSearchBar.getChild().setAdapter(autocompleteAdapter);

        // In picking mode a prediction is turned into coordinates by the adapter, which is handed
        // this view, and the wait overlay stays until it is hidden; otherwise, when a query
        // exists, the query is run again around the chosen place. With neither, the only effect is
        // hiding the button.
        mSearchBar.getChild().setOnItemClickListener((parent, view, position, id) -> {
            hideSearchAgainButton();
            if (mPickingFeatureEnabled) {
                final AutocompletePrediction item = autocompleteAdapter.getItem(position);
                if (item != null) {
                    showWait();
                    mAdapter.getLatLngForPlaceId(mGoogleApiClient, item.getPlaceId(), this);
                }
            } else if (mQuery != null) {
                final AutocompletePrediction item = autocompleteAdapter.getItem(position);
                if (item != null) {
                    mAdapter.search(mGoogleApiClient, mQuery, item.getPlaceId());
                    closeKeyboard(mSearchBar.getChild());
                }
            }
        });

        mSearchBar.setVisibility(VISIBLE);
        addView(mSearchBar);

        mGoogleMap = Optional.none();

        Exec.assertMainThread();

        // The map can report itself ready before its view has a real height, so the runnable
        // re-posts itself every 100 ms until the height is above 1 px and only then calls
        // onMapsAvailable; it stops once destroy has been called.
        mMapFragment.getMapAsync(googleMap -> {
            Exec.assertMainThread();
            mGoogleMap = Optional.some(googleMap);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (!mDestroyed) {
                        if (finalGoogleMaps.getHeight() > 1) {
                            onMapsAvailable(googleMap);
                        } else {
                            LoggerFactory.getLogger(getClass()).warn("callback suggests wrongly that GoogleMaps is already available, waiting...");
                            postDelayed(this, 100);
                        }
                    }
                }
            };
            runnable.run();
        });

        /*
         * at least the solid color
         */
        setBackgroundColor(0xffffffff);

        // add simulated bottom sheet
        if (mExtraBottomView != null) {
            // The bottom sheet gets a BottomSheetBehavior through its CoordinatorLayout params,
            // and that behavior is handed back to the sheet so the sheet can open and close
            // itself.
            CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setBehavior(new BottomSheetBehavior());
            addView(mExtraBottomView, params);
            mExtraBottomView.setParentBottomSheetBehavior(BottomSheetBehavior.from(mExtraBottomView));
        }

        mWaitFadeLayer = new View(getContext());
        // The touch listener returns true, so every touch is consumed and the controls beneath
        // cannot be used while the wait overlay is visible.
        mWaitFadeLayer.setOnTouchListener((v, event) -> {
            return true;
        });
        mWaitFadeLayer.setOnClickListener(v -> {
        });
        mWaitFadeLayer.setBackgroundColor(0x66000000);
        addView(mWaitFadeLayer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mViewPleaseWait = new ViewPleaseWait(getContext());
        mViewPleaseWait.setText(getContext().getResources().getString(R.string.locfinder_retrieving_location));
        mViewPleaseWait.setTextColor(Color.WHITE);
        mViewPleaseWait.setOnTouchListener((v, event) -> {
            return true;
        });
        mViewPleaseWait.setOnClickListener(v -> {
        });

        addView(mViewPleaseWait);

        // The layout starts in the waiting state; the adapter refresh, setOptions and
        // setMarkerForPlaceId hide it again.
        showWait();

        mSearchAgainButton = (AppCompatButton) LayoutInflater.from(getContext())
                .inflate(R.layout.raised_button, null);
        mSearchAgainButton.setText(R.string.locfinder_search_again_with_different_location);
        // Re-runs the last query around the center of the visible map region; without a query or a
        // map only the button is hidden.
        mSearchAgainButton.setOnClickListener(v -> {
            if (mQuery != null) {
                GoogleMap googleMapNullable = mGoogleMap.asNullable();
                if (googleMapNullable != null) {
                    mAdapter.search(mQuery, googleMapNullable.getProjection().getVisibleRegion().latLngBounds.getCenter());
                }
            }
            hideSearchAgainButton();
        });
        addView(mSearchAgainButton);
        hideSearchAgainButton();
    }

    /**
     * Also sets the deactivate flag, so the button stays hidden through the next camera moves
     * until a camera idle clears the flag.
     */
    private void hideSearchAgainButton() {
        mDeactivateSearchButton = true;
        mSearchAgainButton.setVisibility(INVISIBLE);
        mSearchAgainButton.setEnabled(false);
    }

    /**
     * Each call replaces the sheet's listeners, so they refer to the store passed in this time;
     * the landscape flag is read once here and used by both listeners. A peek height of 0 makes
     * the collapsed sheet fully hidden.
     */
    private void configureExtraBottomView(StoreLocation storeLocation) {
        closeKeyboard(mSearchBar.getChild());

        // set visible at first but collapsed
        mExtraBottomView.getParentBottomSheetBehavior().setPeekHeight(0);
        BottomSheetBehavior behavior = mExtraBottomView.getParentBottomSheetBehavior();
        final boolean landscape = UtilOrientation.isDeviceInLandscapeMode(UIController.getInstance(getContext()));

        final GoogleMap maps = mGoogleMap.asNullable();
        if (maps != null) {
            mUserSetBounds = maps.getProjection().getVisibleRegion().latLngBounds;
        }

        // Closing re-enables the search bar and, in landscape, the list; the camera returns to the
        // saved region without padding, or, when none was saved, fits all results with padding.
        mExtraBottomView.setOnCloseListener(() -> {
            mDeactivateSearchButton = true;
            mSearchBar.getChild().setEnabled(true);
            if (landscape) {
                mListView.setVisibility(VISIBLE);
            }
            if (mUserSetBounds == null) {
                zoomGoogleMaps(getBoundsOf(), true);
            } else {
                zoomGoogleMaps(mUserSetBounds, true, false);
                mUserSetBounds = null;
            }
        });

        // Opening disables the search bar, hides the list in landscape so the map gets the full
        // width, hands the store to the sheet and zooms onto it.
        mExtraBottomView.setOnOpenListener(() -> {
            hideSearchAgainButton();
            mSearchBar.getChild().setEnabled(false);
            if (landscape) {
                mListView.setVisibility(GONE);
            }

            mExtraBottomView.onStoreSelected(storeLocation);

            zoomGoogleMaps(storeLocation, ZOOM_POI, true);
        });

        // A state change asks for a new layout so onMeasure can recompute the map height; sliding
        // fades the search bar to 1 minus the offset, so an offset of 0.25 gives alpha 0.75.
        mExtraBottomView.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                requestLayout();
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                mExtraBottomViewSlideOffset = Math.min(1.0f, slideOffset);
                mSearchBar.animate().alpha(1 - mExtraBottomViewSlideOffset);
            }
        });

        // After 100 ms a collapsed sheet is opened; an expanded sheet, which still shows an
        // earlier store, is closed and reopened 100 ms later so the open listener runs for the new
        // store, with the list kept out of the layout meanwhile. In other states nothing happens.
        postDelayed(() -> {
            if (behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                mExtraBottomView.openView();
            } else if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                mExtraBottomView.closeView();

                mTemporarilyHideListView = true;
                postDelayed(() -> {
                    mExtraBottomView.openView();
                    mTemporarilyHideListView = false;
                }, 100);
            }
        }, 100);
    }

    /**
     * Places the single picked-point marker at the adapter's custom point, flies there at overview
     * zoom and ends the wait started by the autocomplete selection; it calls get() on the map, so
     * it needs the map to be available.
     */
    public void setMarkerForPlaceId() {
        LatLng latLng = mAdapter.getLatLngForCustomPickedPoint();

        GoogleMap googleMap = mGoogleMap.get();
        if (mByTapCreatedMarker != null) {
            mByTapCreatedMarker.remove();
        }
        mByTapCreatedMarker = googleMap.addMarker(new MarkerOptions().position(latLng));
        mByTapCreatedMarker.setIcon(mMarker);
        mGoogleMap.get().animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, ZOOM_OVERVIEW));
        closeKeyboard(mSearchBar.getChild());

        hideWait();
    }

    /**
     * The fade layer is brought to front first and the wait view second, so the wait text ends up
     * above the dimmed layer and above every other child.
     */
    protected void showWait() {
        mWaitFadeLayer.bringToFront();
        mWaitFadeLayer.setVisibility(VISIBLE);

        mViewPleaseWait.bringToFront();
        mViewPleaseWait.setVisibility(VISIBLE);
    }

    protected void hideWait() {
        mWaitFadeLayer.setVisibility(GONE);
        mViewPleaseWait.setVisibility(GONE);
    }

    /**
     * Must be called on the main thread; it returns none when no marker is selected.
     */
    public Optional<StoreLocation> getSelectedStore() {
        Exec.assertMainThread();

        if (mSelectedMarkerLocation != null) {
            return Optional.some(mSelectedMarkerLocation.getLocation());
        }
        return Optional.none();
    }

    /**
     * The marker is matched by exact coordinate equality; when none matches, the current selection
     * is cleared. In picking mode the point becomes the picked point either way.
     */
    public void selectLocation(LatLng latLng) {
        selectLocation(mSelectedMarkerLocation, getMarkerLocation(latLng));
        if (mPickingFeatureEnabled) {
            mAdapter.setLatLngForCustomPickedPoint(latLng);
        }
    }

    /**
     * Full redraw from the adapter; it does nothing before the map is ready or after destroy.
     * Steps: optional no-result dialog, clear map and selection, point-of-interest marker,
     * optional device position, one marker per store with coordinates, camera fit, then list and
     * keyboard state.
     */
    private void datasetInvalidated() {
        if (mGoogleMap.isPresent() && !mDestroyed) {
            GoogleMap googleMap = mGoogleMap.get();

            if (mAdapter != null && mAdapter.hasFinishedValidSearchWithoutResult()) {
                // "New search" only dismisses the dialog; closing it also closes the keyboard and
                // runs the no-stores callback when one was given.
                Dlg.buildMessage(getContext())
                        .setMessage(R.string.locfinder_no_stores_nearby)
                        .addButton(TextRes.from(R.string.locfinder_new_search), Dialog::dismiss)
                        .addButtonClose(d -> {
                            d.dismiss();
                            main.runNow(() -> {
                                if (mOnNoStoresFoundCallback != null) {
                                    closeKeyboard(mSearchBar.getChild());
                                    mOnNoStoresFoundCallback.run();
                                }
                            });
                        }).create().show();
            }

            // clear removes every marker on the map, including the tap marker and the position
            // markers, so mMarkers and the selection are reset together with it to avoid stale
            // entries.
            googleMap.clear();
            mMarkers.clear();
            mListView.setSelection(-1);
            mListView.clearChoices();
            mSelectedMarkerLocation = null;

            if (mAdapter.getLastKnownPointOfInterest() != null) {
                Marker myLocation = googleMap.addMarker(new MarkerOptions().position(mAdapter.getLastKnownPointOfInterest()));
                myLocation.setIcon(mMarkerMyLocation);
            }

            if (mShowClientPosition) {
                // Asynchronous; when the position arrives it adds a marker, makes the position the
                // picked point and flies there at overview zoom, which can happen after later
                // redraws. A failure is only logged.
                Locatiety.getLocation(getContext(), 5 * 60 * 1000L, 150 * 1000L).addCallback(new PostFutureCallback<Location>() {
                    @Override
                    protected void onCompleted(Location location) {
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        mGoogleMap.get().addMarker(new MarkerOptions().position(latLng)).setIcon(mMarkerMyLocation);
                        mAdapter.setLatLngForCustomPickedPoint(latLng);
                        mGoogleMap.get().animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, ZOOM_OVERVIEW));
                    }

                    @Override
                    protected void onFailed(Throwable throwable) {
                        LoggerFactory.getLogger(getClass()).warn("failed to determine location ", throwable);
                    }
                });
            }

            String title = getResources().getString(mTextResForSelection);

            // Stores without latitude or longitude are skipped, so they have no marker and cannot
            // be selected on the map.
            for (int i = 0; i < mAdapter.getCount(); i++) {
                StoreLocation storeLocation = mAdapter.getItem(i).getStoreLocation();
                if (storeLocation.getLatitude() == null || storeLocation.getLongitude() == null) {
                    continue;
                }
                LatLng latLng = new LatLng(storeLocation.getLatitude().getValue(), storeLocation.getLongitude().getValue());
                Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng).title(title));

                if (mMarker != null) {
                    marker.setIcon(mMarker);
                }

                mMarkers.add(new MarkerLocation(marker, storeLocation));
            }

            // The camera is fitted only when both stores with coordinates and a point of interest
            // exist; the first fit jumps without animation and later fits animate.
            if (getBoundsOf() != null && mAdapter.getLastKnownPointOfInterest() != null) {
                zoomGoogleMaps(getBoundsOf(), !mFirstTimeModelIsSet);
                mFirstTimeModelIsSet = false;
            }

            // No results once the first request has finished: Europe view, no list, focus and
            // forced keyboard in the search bar. No results before that: Europe view and no list
            // only. Otherwise the list is shown and the keyboard closed.
            if (mAdapter.getCount() == 0 && mAdapter.hasFirstRequestFinished()) {
                showEurope();
                mListView.setVisibility(GONE);
                mSearchBar.getChild().requestFocus();
                openKeyboard(mSearchBar.getChild());
            } else if (mAdapter.getCount() == 0) {
                showEurope();
                mListView.setVisibility(GONE);
            } else {
                mListView.setVisibility(VISIBLE);
                closeKeyboard(mSearchBar.getChild());
                setFocusableInTouchMode(true);
                mSearchBar.clearFocus();
            }
        }
    }

    /**
     * Fits the bounds of two corner points with the default padding and no animation; the first
     * point lies further north and west than the second.
     */
    private void showEurope() {
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
        boundsBuilder.include(new LatLng(55.010284, -7.772065));
        boundsBuilder.include(new LatLng(41.012490, 28.946256)); // SOUTH => ISTANBUL
        zoomGoogleMaps(boundsBuilder.build(), false);
    }

    /**
     * Spans the point of interest, if any, and every store with coordinates; it returns null when
     * no store has coordinates, even if a point of interest exists. For one store and a point of
     * interest the bounds are the rectangle spanning both.
     */
    private @Nullable
    LatLngBounds getBoundsOf() {
        Exec.assertMainThread();

        LatLngBounds.Builder builder = LatLngBounds.builder();

        if (mAdapter.getLastKnownPointOfInterest() != null) {
            builder.include(mAdapter.getLastKnownPointOfInterest());
        }

        boolean hasPointsOfInterest = false;

        for (int i = 0; i < mAdapter.getCount(); i++) {
            StoreLocation storeLocation = mAdapter.getItem(i).getStoreLocation();

            if (storeLocation.getLatitude() != null && storeLocation.getLongitude() != null) {
                LatLng latLng = new LatLng(storeLocation.getLatitude().getValue(), storeLocation.getLongitude().getValue());
                builder.include(latLng);
                hasPointsOfInterest = true;
            }
        }

        return hasPointsOfInterest ? builder.build() : null;
    }

    private void zoomGoogleMaps(LatLngBounds bounds, boolean animate) {
        zoomGoogleMaps(bounds, animate, true);
    }

    /**
     * Any exception from the camera update, such as when the map has not been laid out yet or the
     * padding does not fit its size, is logged instead of thrown.
     */
    private void zoomGoogleMaps(LatLngBounds bounds, boolean animate, boolean padding) {
        try {
            if (mGoogleMap.isPresent() && !mDestroyed) {
                System.gc();
                if (animate) {
                    mGoogleMap.get().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding ? PADDING_FOR_BOUNDS : 0));
                } else {
                    mGoogleMap.get().moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding ? PADDING_FOR_BOUNDS : 0));
                }
                System.gc();
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error("Could not move camera!", e);
        }
    }

    /**
     * In overlay mode the zoom always animates through zoomToOffsetCenter, whatever the animate
     * argument says.
     */
    private void zoomGoogleMaps(LatLng latLng, float zoom, boolean animate) {
        if (mGoogleMap.isPresent() && !mDestroyed) {
            if (mShowListViewAsOverlay) {
                zoomToOffsetCenter(latLng, zoom);
            } else {
                if (animate) {
                    mGoogleMap.get().animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
                } else {
                    mGoogleMap.get().moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
                }
            }
        }
    }

    /**
     * Needs a store with non-null latitude and longitude.
     */
    private void zoomGoogleMaps(final StoreLocation storeLocation, float zoom, boolean animate) {
        zoomGoogleMaps(new LatLng(storeLocation.getLatitude().getValue(), storeLocation.getLongitude().getValue()), zoom, animate);
    }

    // hacky stuff to center moving to majoritary visible part
    private void zoomToOffsetCenter(final LatLng latLng, float zoom) {
        // In portrait, once the zoom animation finishes, the camera pans to a screen point a
        // quarter of the map height below the target, so the target ends up that far above center.
        // For an 800 px map that is 200 px above center. In landscape, or when the animation is
        // cancelled, no pan follows.
        if (!mDestroyed) {
            final boolean isLandscape = getMeasuredWidth() > getMeasuredHeight();

            mGoogleMap.get().animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom), new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    if (!isLandscape) {
                        Point point = mGoogleMap.get().getProjection().toScreenLocation(latLng);
                        int offset = mMapView.getMeasuredHeight() / 4;
                        point.set(point.x, point.y + offset);
                        mGoogleMap.get().animateCamera(CameraUpdateFactory.newLatLng(mGoogleMap.get().getProjection().fromScreenLocation(point)));
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    /**
     * The query is kept so autocomplete selections and the search-again button can run it again at
     * another place.
     */
    public void search(LocationQuery query) {
        mQuery = query;
        mAdapter.search(getContext(), query);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mGoogleApiClient.connect();
        ((AppCompatActivity) UtilsAndroid.contextToActivity(getContext())).getSupportFragmentManager().beginTransaction()
                .add(mDelegateFragment, UUID.randomUUID().toString())
                .commitNowAllowingStateLoss();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mGoogleApiClient.disconnect();
        if (mDelegateFragment != null && mDelegateFragment.getHost() != null) {
            ((AppCompatActivity) UtilsAndroid.contextToActivity(getContext())).getSupportFragmentManager().beginTransaction()
                    .detach(mDelegateFragment)
                    .commitNowAllowingStateLoss();
            mDelegateFragment.onDestroy();
            mDelegateFragment = null;
        }
    }

    /**
     * Options can only switch features on, never off. A null argument does nothing; otherwise all
     * views are removed and rebuilt so the new flags apply, after handing the custom store
     * locations to the adapter. buildLayout shows the wait overlay, so it is hidden again at the
     * end.
     */
    protected void setOptions(LocationFinderFactory.FinderOptions... finderOption) {
        if (finderOption != null) {
            for (LocationFinderFactory.FinderOptions option : finderOption) {
                switch (option) {
                    case CUSTOM_PICKER:
                        mPickingFeatureEnabled = true;
                        break;
                    case SHOW_LISTVIEW_AS_OVERLAY:
                        mShowListViewAsOverlay = true;
                        break;
                    case HIDE_LISTVIEW:
                        mHideListView = true;
                        break;
                    case SHOW_CLIENT_POSITION:
                        mShowClientPosition = true;
                        break;
                }
            }
            removeAllViews();

            if (mCustomStoreLocations != null) {
                mAdapter.setJPEGMetaLocations(mCustomStoreLocations);
            } else {
                LoggerFactory.getLogger(getClass()).warn("You must call setCustomStoreLocations before setOptions");
            }

            buildLayout(mMapView);
            hideWait();
        }
    }

    public void setCustomStoreLocations(List<StoreLocation> customStoreLocations) {
        mCustomStoreLocations = customStoreLocations;
    }

    public LatLng getCustomPickedCoordinates() {
        return mAdapter.getLatLngForCustomPickedPoint();
    }

    /**
     * Loads the marker icons, zooms to overview level and wires the map listeners; it runs once
     * per map callback, after the map view has a real height.
     */
    private void onMapsAvailable(GoogleMap googleMap) {
        mMarker = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker);
        mMarkerActive = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker_active);
        mMarkerMyLocation = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_mylocation);
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(ZOOM_OVERVIEW));
        // The listener returns true, which consumes the click so the map's default handling does
        // not run; the info window is shown here only when there is no bottom sheet. Clicking the
        // marker that is already selected changes nothing.
        googleMap.setOnMarkerClickListener(marker -> {
            Exec.assertMainThread();

            //do not show info window, if exra bottom view is active
            if (marker != null && mExtraBottomView == null) {
                marker.showInfoWindow();
            }

            MarkerLocation markerLocation = getMarkerLocation(marker);

            if (markerLocation != null) {
                if (markerLocation != mSelectedMarkerLocation) {
                    selectLocation(mSelectedMarkerLocation, markerLocation);

                    // markerIndexOf looks the store up in the adapter, so this index is also the
                    // list position. It is -1 when the marker is not found.
                    int markerIndex = markerIndexOf(markerLocation);
                    mListView.setItemChecked(markerIndex, true);
                    mListView.smoothScrollToPosition(markerIndex);

                    if (mExtraBottomView != null) {
                        configureExtraBottomView(markerLocation.getLocation());
                    }
                }
            }
            return true;
        });
        // A tap on an info window reports that marker's store through the store-chosen callback.
        googleMap.setOnInfoWindowClickListener(marker -> {
            Exec.assertMainThread();

            MarkerLocation markerLocation = getMarkerLocation(marker);
            if (markerLocation != null && mStoreChosenCallback != null) {
                mStoreChosenCallback.apply(Optional.some(markerLocation.getLocation()));
            }
        });

        // In picking mode a tap replaces the single tap marker and stores the point without
        // changing the selection; otherwise a tap clears the selection and the list's checked
        // item.
        if (mPickingFeatureEnabled) {
            googleMap.setOnMapClickListener(latLng -> {
                if (mByTapCreatedMarker != null) {
                    mByTapCreatedMarker.remove();
                }

                latLng = new LatLng(latLng.latitude, latLng.longitude);

                mByTapCreatedMarker = googleMap.addMarker(new MarkerOptions().position(latLng));
                mByTapCreatedMarker.setIcon(mMarker);
                mAdapter.setLatLngForCustomPickedPoint(latLng);
            });
        } else {
            googleMap.setOnMapClickListener(latLng -> {
                selectLocation(mSelectedMarkerLocation, null);
                mListView.setItemChecked(-1, true);
                mListView.smoothScrollToPosition(-1);
                mSearchBar.clearFocus();
            });
        }

        // Any camera move may reveal the search-again button; a camera idle allows that again only
        // after the first result fit.
        googleMap.setOnCameraMoveListener(this::showSearchAgainButton);
        googleMap.setOnCameraIdleListener(() -> {
            if (!mFirstTimeModelIsSet) {
                mDeactivateSearchButton = false;
            }
        });
    }

    /**
     * The button is shown and enabled only while moves are not deactivated and no bottom sheet is
     * open.
     */
    private void showSearchAgainButton() {
        boolean hasOpenBottomSheet = mExtraBottomView != null && mExtraBottomView.isOpen();
        if (!mDeactivateSearchButton && !hasOpenBottomSheet) {
            mSearchAgainButton.setEnabled(true);
            mSearchAgainButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Compares store references with ==, which matches because each MarkerLocation holds the same
     * instance the adapter returned; the result is therefore an adapter position, or -1.
     */
    private int markerIndexOf(MarkerLocation markerLocation) {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItem(i).getStoreLocation() == markerLocation.getLocation()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The old marker gets the normal icon and the new one the active icon; passing the same entry
     * twice leaves it active, and a null current clears the selection.
     */
    private void selectLocation(@Nullable MarkerLocation old, @Nullable MarkerLocation current) {
        if (old != null) {
            old.getMarker().setIcon(mMarker);
        }
        if (current != null) {
            current.getMarker().setIcon(mMarkerActive);
        }
        mSelectedMarkerLocation = current;
    }

    private @Nullable
    MarkerLocation getMarkerLocation(Marker marker) {
        for (final MarkerLocation markerLocation : mMarkers) {
            if (markerLocation.getMarker().equals(marker)) {
                return markerLocation;
            }
        }
        return null;
    }

    /**
     * Compares exact coordinates; every entry in mMarkers has both values, since
     * datasetInvalidated skips stores without them. Returns null when none matches.
     */
    private MarkerLocation getMarkerLocation(LatLng latLng) {
        for (final MarkerLocation markerLocation : mMarkers) {
            LatLng locationLatLng = new LatLng(markerLocation.getLocation().getLatitude().getValue(),
                    markerLocation.getLocation().getLongitude().getValue());
            if (locationLatLng.equals(latLng)) {
                return markerLocation;
            }
        }
        return null;
    }

    private @Nullable
    MarkerLocation getMarkerLocation(final StoreLocation storeLocation) {
        for (final MarkerLocation markerLocation : mMarkers) {
            final StoreLocation storeLocationRef = markerLocation.getLocation();
            if (storeLocationRef.equals(storeLocation)) {
                return markerLocation;
            }
        }
        return null;
    }

    protected Optional<GoogleMap> getGoogleMap() {
        return mGoogleMap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w, h;
        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                w = UIProperties.dipToPix(DIP_SIZE_UNSPECIFIED);
                break;
            case MeasureSpec.EXACTLY:
                w = MeasureSpec.getSize(widthMeasureSpec);
                break;
            case MeasureSpec.AT_MOST:
                w = MeasureSpec.getSize(widthMeasureSpec);
                break;
            default:
                // MeasureSpec has only the three modes handled above, so this branch is not
                // reached.
                throw new Panic();
        }

        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                h = UIProperties.dipToPix(DIP_SIZE_UNSPECIFIED);
                break;
            case MeasureSpec.EXACTLY:
                h = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.AT_MOST:
                h = MeasureSpec.getSize(heightMeasureSpec);
                break;
            default:
                throw new Panic();
        }

        int dw, dh, mapWidth, mapHeight;

        boolean landscape = UtilOrientation.isDeviceInLandscapeMode(UIController.getInstance(getContext()));

        int bottomViewHeight = 0;

        // Only computed in landscape; in portrait it stays 0, so there the map height depends only
        // on the list.
        if (mExtraBottomView != null && landscape) {
            bottomViewHeight = (int) (mExtraBottomView.getHeight() * mExtraBottomViewSlideOffset);
        }

        int searchBarWidth;

        if (landscape) {
            if (mHideListView || mTemporarilyHideListView || mListView.getVisibility() != VISIBLE) {
                dw = 0;
            } else {
                dw = Math.min(UIProperties.dipToPix(DIP_LOCATIONLIST_LANDSCAPE_WIDTH_MAX), w / 2);
            }
            mapWidth = w - dw;
            mapHeight = h - bottomViewHeight;
            dh = h;

            // With the list hidden the search bar spans the full width minus 6 dip on each side,
            // otherwise half the width minus the same margins.
            if (mHideListView || mTemporarilyHideListView) {
                searchBarWidth = w - UIProperties.dipToPix(DIP_SEARCHBAR_PADDING) * 2;
            } else {
                searchBarWidth = w / 2 - UIProperties.dipToPix(DIP_SEARCHBAR_PADDING) * 2;
            }
        } else {
            if (mHideListView || mTemporarilyHideListView || mListView.getVisibility() != VISIBLE) {
                dh = 0;
            } else {
                dh = h / 2;
            }

            int largerHeightOfTwo = Math.max(dh, bottomViewHeight);
            mapHeight = h - Math.max(0, largerHeightOfTwo);
            dw = w;
            mapWidth = w;
            searchBarWidth = w - UIProperties.dipToPix(DIP_SEARCHBAR_PADDING) * 2;
        }

        mListView.measure(MeasureSpec.makeMeasureSpec(dw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dh, MeasureSpec.EXACTLY));
        mMapView.measure(MeasureSpec.makeMeasureSpec(mapWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mapHeight, MeasureSpec.EXACTLY));
        mSearchBar.measure(MeasureSpec.makeMeasureSpec(searchBarWidth, MeasureSpec.EXACTLY), LayoutParams.WRAP_CONTENT);
        mWaitFadeLayer.measure(widthMeasureSpec, heightMeasureSpec);
        mViewPleaseWait.measure(widthMeasureSpec, heightMeasureSpec);
        mSearchAgainButton.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        final int fadeLeft = l;
        final int fadeTop = t;
        int dl, dt, w, h;
        boolean landscape = UtilOrientation.isDeviceInLandscapeMode(UIController.getInstance(getContext()));

        if (landscape) {
            dl = 0;
            dt = 0;
            w = mListView.getMeasuredWidth() + dl;
            h = mListView.getMeasuredHeight() + dt;
            mListView.layout(dl, dt, w, h);
            l = mListView.getRight();
            t = mListView.getTop();
            w = mMapView.getMeasuredWidth() + l;
            h = mMapView.getMeasuredHeight() + t;
            mMapView.layout(l, t, w, h);
            int padding = UIProperties.dipToPix(DIP_SEARCHBAR_PADDING);
            t = mMapView.getTop() + padding;
            l = mMapView.getMeasuredWidth() / 2 - mSearchBar.getMeasuredWidth() / 2 + mMapView.getLeft();
            w = l + mSearchBar.getMeasuredWidth();
            h = mSearchBar.getMeasuredHeight() + t;
            mSearchBar.layout(l, t, w, h);
            t = mSearchBar.getBottom();
            l = l + (mSearchBar.getMeasuredWidth() / 2 - mSearchAgainButton.getMeasuredWidth() / 2);
            w = l + mSearchAgainButton.getMeasuredWidth();
            h = mSearchAgainButton.getMeasuredHeight() + t;
            mSearchAgainButton.layout(l, t, w, h);
        } else {
            dl = 0;
            dt = 0;
            w = mMapView.getMeasuredWidth() + dl;
            h = mMapView.getMeasuredHeight() + dt;
            mMapView.layout(dl, dt, w, h);
            int searchButtonPadding = UIProperties.dipToPix(DIP_SEARCHBAR_PADDING);
            int height = mMapView.getBottom();
            int width = mMapView.getLeft();
            w = width + mListView.getMeasuredWidth();
            h = height + mListView.getMeasuredHeight();
            mListView.layout(width, height, w, h);
            int brHeight = mMapView.getTop() + searchButtonPadding;
            t = brHeight;
            int brWidth = mMapView.getMeasuredWidth() / 2 - mSearchBar.getMeasuredWidth() / 2;
            l = brWidth;
            int brRight = brWidth + mSearchBar.getMeasuredWidth();
            w = brRight;
            int brBottom = mSearchBar.getMeasuredHeight() + brHeight;
            h = brBottom;
            mSearchBar.layout(brWidth, brHeight, brRight, brBottom);
            t = mSearchBar.getBottom();
            l = l + (mSearchBar.getMeasuredWidth() / 2 - mSearchAgainButton.getMeasuredWidth() / 2);
            w = l + mSearchAgainButton.getMeasuredWidth();
            h = mSearchAgainButton.getMeasuredHeight() + t;
            mSearchAgainButton.layout(l, t, w, h);
        }

        // The fade layer covers the whole view and the wait view is centered in it.
        mWaitFadeLayer.layout(fadeLeft, fadeTop, r, b);
        mViewPleaseWait.layout(
                getMeasuredWidth() / 2 - mViewPleaseWait.getMeasuredWidth() / 2,
                getMeasuredHeight() / 2 - mViewPleaseWait.getMeasuredHeight() / 2,
                getMeasuredWidth() / 2 + mViewPleaseWait.getMeasuredWidth() / 2,
                getMeasuredHeight() / 2 + mViewPleaseWait.getMeasuredHeight() / 2);
    }

    /**
     * Uses the view's window token.
     */
    private void closeKeyboard(View view) {
        UtilsAndroid.closeKeyboard(getContext(), view.getWindowToken());
    }

    private void openKeyboard(final View view) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard even when the user did not tap the field, which happens
        // when a finished search returned no stores.
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Immutable pair of a map marker and the store it stands for.
     */
    private static class MarkerLocation {

        private final StoreLocation mLocation;
        private final Marker mMarker;

        public MarkerLocation(Marker marker, StoreLocation location) {
            mLocation = location;
            mMarker = marker;
        }

        public Marker getMarker() {
            return mMarker;
        }

        public StoreLocation getLocation() {
            return mLocation;
        }
    }

    /**
     * Headless fragment that forwards start, resume, pause, stop and low memory to the map view.
     * Detach, view destruction and destruction all clear the delegate, and setDelegate destroys
     * the map view only on the first of them, because the reference is null afterwards.
     */
    public static class DelegateFragment extends Fragment {

        protected MapView mDelegate;

        @Override
        public void onCreate(@android.support.annotation.Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LoggerFactory.getLogger(getClass()).info("Hello from MapViewFragment!");
        }

        @Override
        public void onStart() {
            super.onStart();
            if (mDelegate != null) {
                mDelegate.onStart();
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (mDelegate != null) {
                mDelegate.onResume();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (mDelegate != null) {
                mDelegate.onPause();
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            if (mDelegate != null) {
                mDelegate.onStop();
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            setDelegate(null);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            setDelegate(null);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            setDelegate(null);
        }

        /**
         * Destroys the current map view before replacing it; passing null destroys it and leaves
         * no delegate.
         */
        public void setDelegate(MapView mapFragment) {
            if (mDelegate != null) {
                mDelegate.onDestroy();
            }

            mDelegate = mapFragment;
        }

        @Override
        public void onLowMemory() {
            super.onLowMemory();
            if (mDelegate != null) {
                mDelegate.onLowMemory();
            }
        }
    }

    /**
     * False when there is no bottom sheet; otherwise whatever the sheet's closeView returns.
     */
    public boolean closeExtraView() {
        return mExtraBottomView != null && mExtraBottomView.closeView();
    }
}
