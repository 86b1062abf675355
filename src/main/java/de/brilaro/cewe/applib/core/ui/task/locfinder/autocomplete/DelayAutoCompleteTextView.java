package de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatAutoCompleteTextView;

/**
 * Filters only after the user paused typing, so not every key stroke starts a place lookup.
 */
public class DelayAutoCompleteTextView extends AppCompatAutoCompleteTextView
{
    private static final int DEFAULT_AUTOCOMPLETE_DELAY_MS = 750;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mPendingFilter;

    public DelayAutoCompleteTextView(Context context)
    {
        super(context);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode)
    {
        if (mPendingFilter != null)
        {
            mHandler.removeCallbacks(mPendingFilter);
        }
        // The text is copied, the field may change before the delay has passed.
        final CharSequence query = text.toString();
        mPendingFilter = () ->
        {
            mPendingFilter = null;
            DelayAutoCompleteTextView.super.performFiltering(query, keyCode);
        };
        mHandler.postDelayed(mPendingFilter, DEFAULT_AUTOCOMPLETE_DELAY_MS);
    }
}
