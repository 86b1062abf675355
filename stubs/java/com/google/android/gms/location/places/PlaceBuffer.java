// Stand-in for Google Places (play-services-places is not served here): a successful answer that holds no place.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.AbstractDataBuffer;

public class PlaceBuffer extends AbstractDataBuffer<Place> implements Result
{
   PlaceBuffer()
   {
      super(null);
   }

   @Override
   public Place get(int position)
   {
      throw new IndexOutOfBoundsException("no place at " + position);
   }

   @Override
   public Status getStatus()
   {
      return Status.RESULT_SUCCESS;
   }
}
