// Stand-in for Google Places (play-services-places is not served here): one suggested place.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction
{
   String getPlaceId();

   /**
    * @param matchStyle the style of the parts that match the query, null for plain text
    */
   CharSequence getFullText(CharacterStyle matchStyle);

   /** A copy that stays valid after its buffer is released. */
   AutocompletePrediction freeze();
}
