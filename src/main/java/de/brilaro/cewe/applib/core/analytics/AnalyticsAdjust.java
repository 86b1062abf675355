package de.brilaro.cewe.applib.core.analytics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.brilaro.cewe.xtci.CREF;
import de.brilaro.core.app.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.LoggerFactory;

/**
 * The analytics with the install attribution: which campaign the installation came from. The
 * attribution service keeps what it knows about this device (its fingerprint) in a folder of the
 * app's files; the attribution is read from there.
 */
public class AnalyticsAdjust extends AnalyticsOmniture {
    static final String STATE_FOLDER     = "adjust";
    static final String ATTRIBUTION_FILE = "attribution";
    static final String KEY_CLICK_LABEL  = "click_label";

    /**
     * The attribution of the installation.
     */
    public static final class AdjustTracker {
        private final String mClickLabel;

        AdjustTracker(String clickLabel) {
            mClickLabel = clickLabel;
        }

        /**
         * @return the campaign reference that the click label of the campaign link carries, or null
         * without a label
         * @throws IllegalArgumentException if the label is no campaign reference
         */
        public CREF getCREF() {
            return mClickLabel == null ? null : CREF.fromString(mClickLabel);
        }
    }

    private final File mStateFolder;

    /**
     * @param build released builds report to production, the others to the sandbox
     */
    public AnalyticsAdjust(Context context, Build build) {
        super(build.getTarget() == Build.Target.RELEASE ? "production" : "sandbox");
        mStateFolder = getStateFolder(context);
    }

    private static File getStateFolder(Context context) {
        return new File(context.getFilesDir(), STATE_FOLDER);
    }

    /**
     * @return the attribution of the installation, or null as long as none arrived
     */
    public AdjustTracker getAdjust() {
        File file = new File(mStateFolder, ATTRIBUTION_FILE);
        if (!file.exists()) {
            return null;
        }
        Properties attribution = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            attribution.load(in);
        } catch (IOException e) {
            LoggerFactory.getLogger(AnalyticsAdjust.class).warn("attribution not read from {}", file, e);
            return null;
        }
        return new AdjustTracker(attribution.getProperty(KEY_CLICK_LABEL));
    }

    /**
     * Forgets all that the attribution service knows about this device, the attribution included.
     */
    public static void removeFingerPrint(Context context) {
        File folder = getStateFolder(context);
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.delete()) {
                    LoggerFactory.getLogger(AnalyticsAdjust.class).warn("could not delete {}", f);
                }
            }
        }
        if (folder.exists() && !folder.delete()) {
            LoggerFactory.getLogger(AnalyticsAdjust.class).warn("could not delete {}", folder);
        }
    }

    /**
     * Opens the store page of the app in the store app, or in the browser if there is no store app.
     */
    public static void adjustOpenPlaystore(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(storeIntent(context, "market://details?id=" + packageName));
        } catch (ActivityNotFoundException e) {
            context.startActivity(storeIntent(context, "https://play.google.com/store/apps/details?id=" + packageName));
        }
    }

    private static Intent storeIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
