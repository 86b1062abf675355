package de.brilaro.android.core.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Screen measures and the common look of the user interface.
 * <p>
 * The screen falls into one of four classes by its smallest width: big tablet (&ge; 720dp),
 * tablet (&ge; 600dp), smartphone (&ge; 360dp) and small smartphone. Methods taking one value per
 * class ({@link #dipToPix(float...)}, {@link #pix(int...)}, {@link #pt(float...)}) get them in
 * that order; a class without its own value takes the last one given.
 */
public class UIProperties {
    public static final int SCREEN_TABLET_BIG = 0;
    public static final int SCREEN_TABLET = 1;
    public static final int SCREEN_SMARTPHONE = 2;
    public static final int SCREEN_SMARTPHONE_SMALL = 3;

    private static final int ANIMATION_DURATION = 300;
    private static final Handler sMain = new Handler(Looper.getMainLooper());
    private static volatile UIProperties sInstance;

    private final Context mContext;
    private final ColorStateList mBtnActionTextColor;
    private final Typeface mBtnActionTypeface;

    private UIProperties(Builder builder) {
        mContext = builder.mContext;
        mBtnActionTextColor = builder.mBtnActionTextColor;
        mBtnActionTypeface = builder.mBtnActionTypeface;
    }

    /**
     * Creates the properties and makes them the current ones.
     */
    public static UIProperties create(Builder builder) {
        UIProperties props = new UIProperties(builder);
        sInstance = props;
        return props;
    }

    /**
     * @return the properties made by the last {@link #create(Builder)}, or null
     */
    public static UIProperties getInstance() {
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    public ColorStateList getBtnActionTextColor() {
        return mBtnActionTextColor;
    }

    public Typeface getBtnActionTypeface() {
        return mBtnActionTypeface;
    }

    private static DisplayMetrics metrics() {
        UIProperties p = sInstance;
        return (p != null ? p.mContext.getResources() : Resources.getSystem()).getDisplayMetrics();
    }

    private static Configuration configuration() {
        UIProperties p = sInstance;
        return (p != null ? p.mContext.getResources() : Resources.getSystem()).getConfiguration();
    }

    /**
     * @return one of the SCREEN_* classes
     */
    public static int getScreenClass() {
        int sw = configuration().smallestScreenWidthDp;
        if (sw == Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED) {
            DisplayMetrics m = metrics();
            sw = (int) (Math.min(m.widthPixels, m.heightPixels) / m.density);
        }
        if (sw >= 720) {
            return SCREEN_TABLET_BIG;
        }
        if (sw >= 600) {
            return SCREEN_TABLET;
        }
        if (sw >= 360) {
            return SCREEN_SMARTPHONE;
        }
        return SCREEN_SMARTPHONE_SMALL;
    }

    private static int pickIndex(int count) {
        if (count == 0) {
            throw new IllegalArgumentException("no value given");
        }
        return Math.min(getScreenClass(), count - 1);
    }

    public static boolean IsScreenTabletBig() {
        return getScreenClass() == SCREEN_TABLET_BIG;
    }

    /**
     * @return true for both tablet classes
     */
    public static boolean IsScreenTablet() {
        return getScreenClass() <= SCREEN_TABLET;
    }

    /**
     * @return true for both smartphone classes
     */
    public static boolean IsScreenSmarphone() {
        return getScreenClass() >= SCREEN_SMARTPHONE;
    }

    /**
     * @return the dips of the screen class in whole pixels, rounded
     */
    public static int dipToPix(float... dipsPerScreenClass) {
        return Math.round(dipToSubPix(dipsPerScreenClass[pickIndex(dipsPerScreenClass.length)]));
    }

    public static float dipToSubPix(float dip) {
        return dip * metrics().density;
    }

    public static float pixToDip(float pix) {
        return pix / metrics().density;
    }

    /**
     * @return the value of the screen class, unconverted
     */
    public static int pix(int... valuesPerScreenClass) {
        return valuesPerScreenClass[pickIndex(valuesPerScreenClass.length)];
    }

    /**
     * @return the value of the screen class, unconverted (text sizes in points, weights)
     */
    public static float pt(float... valuesPerScreenClass) {
        return valuesPerScreenClass[pickIndex(valuesPerScreenClass.length)];
    }

    public static int GetPadding() {
        return dipToPix(12f, 10f, 8f, 6f);
    }

    public static int GetMargin() {
        return dipToPix(10f, 8f, 6f, 4f);
    }

    public static int GetMarginMin() {
        return dipToPix(4f, 4f, 3f, 2f);
    }

    /**
     * @return the smallest size of a touchable element
     */
    public static int GetMinSize() {
        return dipToPix(56f, 52f, 48f);
    }

    public static int GetAnimationDuration() {
        return ANIMATION_DURATION;
    }

    public static Interpolator GetAnimationInterpolator() {
        return new DecelerateInterpolator();
    }

    /**
     * Gives the animation the common duration and interpolator.
     */
    public static void SetDefaultSettingsAnimation(Animation anim) {
        anim.setDuration(GetAnimationDuration());
        anim.setInterpolator(GetAnimationInterpolator());
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Runs the code at once on the main thread, else posts it there.
     */
    public static void postIfNeeded(Runnable code) {
        if (isMainThread()) {
            code.run();
        } else {
            sMain.post(code);
        }
    }

    public static String GetDebugScreenSize(Context context) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        Configuration c = context.getResources().getConfiguration();
        String[] names = {"tablet big", "tablet", "smartphone", "smartphone small"};
        return "pixels: " + m.widthPixels + "x" + m.heightPixels
                + "\ndensity: " + m.density + " (" + m.densityDpi + "dpi)"
                + "\nsmallest width: " + c.smallestScreenWidthDp + "dp"
                + "\nclass: " + names[getScreenClass()];
    }

    public static class Builder {
        private final Context mContext;
        private ColorStateList mBtnActionTextColor;
        private Typeface mBtnActionTypeface = Typeface.DEFAULT;

        public Builder(Context context, ColorStateList btnActionTextColor) {
            mContext = context;
            mBtnActionTextColor = btnActionTextColor;
        }

        public Builder setBtnActionTypeface(Typeface typeface) {
            mBtnActionTypeface = typeface;
            return this;
        }

        public Builder setBtnActionTextColor(ColorStateList color) {
            mBtnActionTextColor = color;
            return this;
        }
    }
}
