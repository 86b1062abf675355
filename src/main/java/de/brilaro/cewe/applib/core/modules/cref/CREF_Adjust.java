/*
 * Supplies a CREF taken from the adjust tracker held by AnalyticsAdjust, waiting briefly for it
 * early in the app's life. getCREF reads the application's elapsed time through IApplicationCewe
 * and turns it into the seconds still left in a six-second window. It then checks the tracker
 * once, or polls it up to ten times with a pause of a tenth of the remaining time between checks.
 * It returns null when no tracker appears, and an interrupt check follows each pause so a
 * cancelled caller stops waiting.
 */
package de.brilaro.cewe.applib.core.modules.cref;

import android.content.Context;

import de.brilaro.cewe.applib.core.IApplicationCewe;
import de.brilaro.cewe.applib.core.analytics.AnalyticsAdjust;
import de.brilaro.cewe.xtci.CREF;
import de.brilaro.core.concurrent.Futures;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CREF_Adjust implements CREFProvider
{
    private Logger               mLogger = LoggerFactory.getLogger(getClass());
    private Context              mContext;
    private AnalyticsAdjust      mAdjust;

    /**
     * Time in seconds since app start within which we keep polling for an adjust attribution. Once the app
     * runs longer than this, the tracker is only checked without waiting.
     *
     * @see AnalyticsAdjust#getAdjust()
     */
    private static final long    BROADCAST_WAIT_SECONDS = 6;

    public CREF_Adjust(Context context, AnalyticsAdjust adjust)
    {
        mContext = context;
        mAdjust = adjust;
    }

    public Context getContext()
    {
        return mContext;
    }

    @Override
    public CREF getCREF() throws Exception
    {
        // Integer division drops the milliseconds, so 2500 ms elapsed counts as 2 s.
        long waited = ((IApplicationCewe) getContext().getApplicationContext()).getElapsedTime()/1000;
        // Clamped at zero so an app that has run longer than the window never gets a negative
        // wait; with 2 s elapsed, 6 - 2 leaves 4 s.
        long remaining = Math.max(BROADCAST_WAIT_SECONDS - waited, 0);
        mLogger.info("ensuring at least to wait {}s. App runs already since {}s so I have to wait another {}s",
                BROADCAST_WAIT_SECONDS,
                waited,
                remaining);

        if (remaining == 0)
            {
                final AnalyticsAdjust.AdjustTracker adjustTracker = mAdjust.getAdjust();
                if (adjustTracker != null)
                    {
                        return adjustTracker.getCREF();
                    }
            }

        mLogger.warn("checking adjust");
        for (int i = 0; i < 10; i++)
            {
                final AnalyticsAdjust.AdjustTracker adjustTracker = mAdjust.getAdjust();
                if (adjustTracker != null)
                    {
                        return adjustTracker.getCREF();
                    }

                mLogger.warn("waiting for adjust...");
                // The ten pauses of remaining/10 seconds spread the wait over what is left of the
                // window: 4 s left gives 400 ms per pause. With remaining at zero the ten checks
                // run back to back.
                Thread.sleep((remaining * 1000) / 10);
                Futures.checkInterrupt();
            }
        return null;
    }
}
