// Stand-in for Google Places (play-services-places is not served here): a successful answer that holds no prediction.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.AbstractDataBuffer;

public class AutocompletePredictionBuffer extends AbstractDataBuffer<AutocompletePrediction> implements Result
{
   AutocompletePredictionBuffer()
   {
      super(null);
   }

   @Override
   public AutocompletePrediction get(int position)
   {
      throw new IndexOutOfBoundsException("no prediction at " + position);
   }

   @Override
   public Status getStatus()
   {
      return Status.RESULT_SUCCESS;
   }
}
