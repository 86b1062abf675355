// Stand-in for Google Places (play-services-places is not served here): a place with its position.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place
{
   LatLng getLatLng();
}
