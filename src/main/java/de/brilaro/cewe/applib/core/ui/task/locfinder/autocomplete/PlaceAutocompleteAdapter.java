/*
 * Feeds an autocomplete dropdown with place predictions. When the framework runs the filter on its
 * worker thread, performFiltering calls getAutocomplete, which blocks on the Places API for up to
 * sixty seconds, copies each prediction out of the result buffer and releases the buffer.
 * publishResults then swaps in the new list that getCount, getItem and getView read on the UI
 * thread. An empty result leaves mResultList as it was and only invalidates the data set.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Suggests places for the text typed into the search field, asked from the Places API within the
 * given bounds and filter. The lookup runs on the filter's worker thread.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable
{
    /**
     * One span instance shared by all adapters; getFullText applies it to the parts of a
     * prediction that match the typed text.
     */
    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);
    /**
     * Upper bound for the blocking await in getAutocomplete.
     */
    private static final int TIMEOUT_SECONDS = 60;

    /**
     * Must be connected when the filter runs, or getAutocomplete returns an empty list without
     * asking.
     */
    private final GoogleApiClient mGoogleApiClient;
    @Nullable
    private final LatLngBounds mBounds;
    private final AutocompleteFilter mPlaceFilter;
    /**
     * Replaced as a whole in publishResults, never changed in place; it starts empty, so getCount
     * is 0 before the first lookup.
     */
    private List<AutocompletePrediction> mResultList = new ArrayList<>();

    public PlaceAutocompleteAdapter(Context context, GoogleApiClient googleApiClient,
                                    @Nullable LatLngBounds bounds, AutocompleteFilter filter)
    {
        // The layout and text id serve only to inflate rows in getView; the ArrayAdapter's own
        // item storage stays empty because getCount and getItem are overridden.
        super(context, android.R.layout.simple_expandable_list_item_1, android.R.id.text1);
        mGoogleApiClient = googleApiClient;
        mBounds = bounds;
        mPlaceFilter = filter;
    }

    @Override
    public int getCount()
    {
        return mResultList.size();
    }

    @Override
    public AutocompletePrediction getItem(int position)
    {
        return mResultList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The superclass inflates or reuses the row and fills it with the item's plain text, which
        // the next lines overwrite with styled text.
        View row = super.getView(position, convertView, parent);
        TextView text = row.findViewById(android.R.id.text1);
        text.setText(getItem(position).getFullText(STYLE_BOLD));
        return row;
    }

    @Override
    public Filter getFilter()
    {
        return new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults results = new FilterResults();
                // This runs on the filter's worker thread, so the blocking lookup is allowed here;
                // a null constraint gives an empty result without a request.
                List<AutocompletePrediction> found = constraint == null ? new ArrayList<>() : getAutocomplete(constraint);
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // Only a non-empty result replaces the list.
                if (results != null && results.count > 0)
                {
                    mResultList = (List<AutocompletePrediction>) results.values;
                    notifyDataSetChanged();
                }
                else
                {
                    // Tells the view the data is no longer valid, which hides the dropdown;
                    // mResultList keeps its old entries.
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue)
            {
                if (resultValue instanceof AutocompletePrediction)
                {
                    // This is the text put into the field when a prediction is picked; a null
                    // style gives it without bold spans.
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                }
                return super.convertResultToString(resultValue);
            }
        };
    }

    /**
     * Blocks until the Places API answered; an unsuccessful answer gives an empty list.
     */
    private List<AutocompletePrediction> getAutocomplete(CharSequence constraint)
    {
        // Both early returns hand back this empty list.
        List<AutocompletePrediction> list = new ArrayList<>();
        if (!mGoogleApiClient.isConnected())
        {
            LoggerFactory.getLogger(getClass()).warn("Places API client not connected for autocomplete");
            return list;
        }
        AutocompletePredictionBuffer buffer = Places.GeoDataApi
                .getAutocompletePredictions(mGoogleApiClient, constraint.toString(), mBounds, mPlaceFilter)
                .await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        // The finally block releases the buffer whether the status was a success or not.
        try
        {
            Status status = buffer.getStatus();
            if (!status.isSuccess())
            {
                LoggerFactory.getLogger(getClass()).warn("autocomplete failed: {}", status);
                return list;
            }
            for (int i = 0; i < buffer.getCount(); i++)
            {
                // freeze copies the prediction out of the buffer so it stays usable after release.
                list.add(buffer.get(i).freeze());
            }
        }
        finally
        {
            buffer.release();
        }
        return list;
    }
}
