package de.brilaro.cewe.applib.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import de.brilaro.cewe.xtci.CREF;

import org.slf4j.LoggerFactory;

/**
 * Receives the store's install referrer (the campaign that brought the user) and keeps it for the
 * app's setup ({@link CREFStore}).
 */
public class ReferralReceiver extends BroadcastReceiver {
    public static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    public static final String EXTRA_REFERRER          = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_INSTALL_REFERRER.equals(intent.getAction())) {
            return;
        }
        String referrer = intent.getStringExtra(EXTRA_REFERRER);
        LoggerFactory.getLogger(ReferralReceiver.class).info("install referrer: {}", referrer);
        if (referrer != null) {
            new CREFStore(context).setReferrer(referrer);
        }
    }

    /**
     * The referrer that arrived, kept in the app's private preferences.
     */
    public static class CREFStore {
        private static final String PREFS        = "referral";
        private static final String KEY_REFERRER = "referrer";

        private final SharedPreferences mPrefs;

        public CREFStore(Context context) {
            mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }

        void setReferrer(String referrer) {
            mPrefs.edit().putString(KEY_REFERRER, referrer).apply();
        }

        /**
         * @return the campaign reference of the referrer, or null if none arrived
         */
        public CREF getCREF() {
            String referrer = mPrefs.getString(KEY_REFERRER, null);
            return referrer == null ? null : CREF.fromString(referrer);
        }

        public void clearCREF() {
            mPrefs.edit().remove(KEY_REFERRER).apply();
        }
    }
}
