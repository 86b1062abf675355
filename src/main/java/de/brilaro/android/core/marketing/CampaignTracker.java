package de.brilaro.android.core.marketing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the marketing campaign the app was installed through, and the source that reported it.
 */
public final class CampaignTracker {
    private static final String PREFS = "campaign_tracker";
    private static final String KEY_CAMPAIGN = "campaign";
    private static final String KEY_SOURCE = "source";

    private CampaignTracker() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Keeps the campaign; a later campaign replaces it.
     */
    public static void setCampaign(Context context, String campaign, String trackerSource) {
        prefs(context).edit().putString(KEY_CAMPAIGN, campaign).putString(KEY_SOURCE, trackerSource).apply();
    }

    /**
     * @return the campaign, or null
     */
    public static String getCampaign(Context context) {
        return prefs(context).getString(KEY_CAMPAIGN, null);
    }

    /**
     * @return the source that reported the campaign, or null
     */
    public static String getCampaignTrackerSource(Context context) {
        return prefs(context).getString(KEY_SOURCE, null);
    }
}
