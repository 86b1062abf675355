package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import de.brilaro.cewe.xtci.model.StoreLocation;

import java.util.List;

import javax.annotation.Nullable;

import std.Optional;
import std.Procedure;

/**
 * A store finder as the builders create it: searches stores, lets the user pick one and hands out
 * its view. The list-based finder ignores the options, custom locations and coordinates.
 */
public interface LocationFinder
{
    void search(LocationQuery query);

    /**
     * @return the store picked last, none if nothing is picked
     */
    Optional<StoreLocation> getSelectedStore();

    void setOnStoreChosenCallback(@Nullable Procedure<Optional<StoreLocation>> callback);

    void setOptions(LocationFinderFactory.FinderOptions... options);

    void hideWait();

    /**
     * @return the coordinates picked on the map, null if there are none
     */
    LatLng getLastSelectedPlaceId();

    void setCustomStoreLocations(List<StoreLocation> locations);

    /**
     * @return true if an open extra view was closed
     */
    boolean closeExtraView();

    void selectLocation(LatLng loc);

    void destroy();

    View getView();
}
