/*
 * Supplies a CREF that ReferralReceiver.CREFStore holds from the Play Store referral broadcast,
 * waiting for it only during the app's first six seconds. getCREF converts AbsApplicationCewe's
 * elapsed time into the seconds left in that window; once none are left it returns whatever the
 * store holds, which may be null. Otherwise it polls one store instance up to ten times, with a
 * pause of a tenth of the remaining time and an interruption check between polls. When a CREF
 * turns up it logs the keyaccount and the elapsed seconds.
 */
package de.brilaro.cewe.applib.core.modules.cref;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ReferralReceiver;
import de.brilaro.cewe.xtci.CREF;
import de.brilaro.core.concurrent.Futures;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CREF_PlaystoreBroadcast implements CREFProvider
{
    private Logger                  mLogger = LoggerFactory.getLogger(getClass());
    private AbsApplicationCewe      mContext;

    /**
     * We do not know when the play store broadcast is delivered. It might be even completely absent. So we only
     * poll for it until the app has been running for this many seconds.
     */
    private static final long     BROADCAST_WAIT_SECONDS = 6;

    public CREF_PlaystoreBroadcast(Context context)
    {
        // The application context must be an AbsApplicationCewe, otherwise this cast throws
        // ClassCastException.
        mContext = (AbsApplicationCewe) context.getApplicationContext();
    }

    public Context getContext()
    {
        return mContext;
    }

    @Override
    public CREF getCREF() throws Exception
    {
        // For example, 1800 ms elapsed becomes 1 s after integer division, leaving 5 s, so each of
        // the ten pauses lasts 500 ms.
        long remaining = Math.max(BROADCAST_WAIT_SECONDS - mContext.getElapsedTime()/1000, 0);
        // The elapsed time is logged in milliseconds, while the wait values are in seconds.
        mLogger.info("ensuring at least to wait {}s. App runs already since {}ms so I have to wait another {}s",
                BROADCAST_WAIT_SECONDS,
                mContext.getElapsedTime(),
                remaining);

        if (remaining == 0)
            {
                return new ReferralReceiver.CREFStore(getContext()).getCREF();
            }

        mLogger.warn("checking playstore");
        final ReferralReceiver.CREFStore store = new ReferralReceiver.CREFStore(getContext());
        for (int i = 0; i < 10; i++)
            {
                final CREF cref = store.getCREF();
                if (cref != null)
                    {
                        int ka = cref.getKeyaccount();
                        long sec = mContext.getElapsedTime() / 1000;
                        mLogger.info("got campaign information. Keyaccount is {} found in {} seconds.", ka, sec);
                        return cref;
                    }

                mLogger.warn("waiting for broadcast...");
                Thread.sleep((remaining * 1000) / 10);
                Futures.checkInterrupt();
            }
        return null;
    }
}
