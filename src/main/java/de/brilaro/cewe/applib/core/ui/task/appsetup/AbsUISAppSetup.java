package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.content.pm.ActivityInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.core.concurrent.FutureManager;

/**
 * Base class for the setup UI states.
 */
public abstract class AbsUISAppSetup<UICtrl extends UIController<?>, Activity extends WDYActivity> extends AbsUIS<UICtrl, Activity> {
    private LayoutFrame mViewContent;

    /**
     * Creates a new AbsUISAppSetup with animations for appearing and disappearing.
     * 
     * @param ctrl UIController instance
     * @throws SwitchingException
     */
    public AbsUISAppSetup(UICtrl ctrl) throws SwitchingException {
        // Animations are enabled for both appearing and disappearing.
        this(ctrl, true, true);
    }

    /**
     * Creates a new AbsUISAppSetup with configurable animations.
     * 
     * @param ctrl UIController instance
     * @param animateAppear true, if animations should be shown when appearing
     * @param animateDisappear true, if animations should be shown when disappearing
     * @throws SwitchingException
     */
    public AbsUISAppSetup(UICtrl ctrl, boolean animateAppear, boolean animateDisappear) throws SwitchingException {
        super(ctrl, "setup");

        // Animations are on unless they are switched off here, right after the base state is
        // built.
        if (!animateAppear) {
            disableSwitchAnimationsAppear();
        }
        if (!animateDisappear) {
            disableSwitchAnimationsDisappear();
        }
        setBackgroundColor(ctrl.getDefaultColorBackground(), false);
        mViewContent = new LayoutFrame(ctrl.getContext());
        mViewContent.setGravity(Gravity.CENTER);
        addView(mViewContent);
        //create our actionbar
        getActionbarConfigurator().setSideMenuWidth(UIProperties.dipToPix(240));
        getActionbarConfigurator().setTitleAppName();
    }


    @Override
    public void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        final int fullwidth = mController.getWidth();
        final int fullheight = mController.getHeight();
        // mViewContent is assigned only after the super constructor returns. Layout and measure
        // callbacks that arrive earlier must therefore skip it.
        if (null != mViewContent) {
            // Only the top offset t is taken from the arguments. The width and bottom edge always
            // come from the controller's full size, whatever l, r and b hold.
            mViewContent.layout(0, t, fullwidth, fullheight);
        }

    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        if (null != mViewContent) {
            mViewContent.measure(widthSpec, heightSpec);
        }
    }


    /**
     * Set the content view.
     * 
     * @param view View
     */
    public void setContentView(View view) {
        // Replaces the current content. The new view always fills the content frame.
        mViewContent.switchView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                false);
    }


    /**
     * Please override and don't forget to call super.release();
     */
    @Override
    protected void release() {
        super.release();
    }

    /**
     * @return the future manager of the controller
     */
    public FutureManager getFutureManager() {
        return mController.getFutureManager();
    }


    @Override
    public int getScreenOrientation() {
        // -1 means there is no partner-specific orientation, and any other value wins over
        // everything below.
        if (getScreenOrientationForSpecialPartners() != -1) {
            return getScreenOrientationForSpecialPartners();
        }
        // Sensor orientations let the device turn 180 degrees within the locked axis. Other lock
        // values and other activity types fall through to the base class.
        if (mController.getActivity() instanceof AbsActivityCewe) {
            if (((AbsActivityCewe)mController.getActivity()).getLockedOrientation() == AbsActivityCewe.LOCKED_ORIENTATION.LANDSCAPE)
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

            else if (((AbsActivityCewe)mController.getActivity()).getLockedOrientation() == AbsActivityCewe.LOCKED_ORIENTATION.PORTRAIT)
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }
        return super.getScreenOrientation();
    }

    private int getScreenOrientationForSpecialPartners() {
        return -1;

    }


    @Override
    protected boolean releasePriorStateChange(Runnable followUp) {
        // Always returns false and never runs followUp.
        return false;
    }

}
