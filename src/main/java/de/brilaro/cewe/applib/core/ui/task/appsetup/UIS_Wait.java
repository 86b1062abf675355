package de.brilaro.cewe.applib.core.ui.task.appsetup;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMFinish;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;

import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.Services;

/**
 * Shown while the app's modules are set up: the setup's progress ({@link SetupProgress}) and a
 * note to wait. If asked to, it goes on to the start screen as soon as the modules are ready.
 */
public class UIS_Wait extends AbsUIS<UIController<?>, WDYActivity> implements SetupProgress.Listener {
    private final ViewSetupProgress mContent;

    /**
     * Waits for the modules and then shows the start screen.
     */
    public UIS_Wait(UIController<?> controller) throws SwitchingException {
        this(controller, true);
    }

    /**
     * @param goToStart true to show the start screen once the modules are ready; false if the
     *                  caller decides what comes next
     */
    public UIS_Wait(UIController<?> controller, boolean goToStart) throws SwitchingException {
        super(controller, UIS_Wait.class.getName());
        mContent = new ViewSetupProgress(getContext(), R.string.setup_wait);
        addView(mContent);

        SetupProgress.addListener(this);
        if (goToStart) {
            Services.runOnce(controller, ServiceDSL.ifExport(CWMFinish.class, ServiceContainer.ServiceStatus.Running),
                    () -> main.run(() -> ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Forward, controller)));
        }
    }

    @Override
    public void onSetupProgress(float progress, boolean running) {
        mContent.setProgress(progress, SetupProgress.isIndeterminate());
        mContent.setProgressVisible(running);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mContent.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        mContent.layout(0, t, mController.getWidth(), mController.getHeight());
    }

    @Override
    protected void release() {
        SetupProgress.removeListener(this);
        super.release();
    }
}
