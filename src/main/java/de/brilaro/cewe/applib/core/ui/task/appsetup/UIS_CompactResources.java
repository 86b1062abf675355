/*
 * Shows a progress view and compacts the resource store of the CWMResources module on a forked
 * task, forwarding each progress fraction to the view. The completion signal is sent in a finally
 * block, so the setup step ends after success and after failure alike.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.modules.ResourcesWizCompacter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.concurrent.Forked;

import org.slf4j.LoggerFactory;

import std.concurrent.Progress;

/**
 * Shown while the store of the downloaded resources is compacted at start; ends the step
 * whether the compaction worked or not.
 */
public class UIS_CompactResources extends AbsUISAppSetup<UIController<?>, WDYActivity> {

    public UIS_CompactResources(UIController<?> controller) throws SwitchingException {
        super(controller, false, true);
        ViewSetupProgress view = new ViewSetupProgress(getContext(), R.string.setup_compact_resources);
        setContentView(view);
        // Looked up on the constructing thread, before the fork.
        CWMResources resources = controller.getCEWE().getModule(CWMResources.class);
        Forked.fork(() -> {
            try {
                ResourcesWizCompacter.compact(resources.getFactory().getResources(), new Progress.AbsProgress<Float>() {
                    @Override
                    protected void onProgressPublished(Float progress) {
                        // Runs on the worker task. False shows a determinate share.
                        view.setProgress(progress, false);
                    }
                });
            } catch (Exception e) {
                // Catches every Exception, checked ones included, and only logs it.
                LoggerFactory.getLogger(UIS_CompactResources.class).error("the compaction of the resources failed", e);
            } finally {
                // Runs after a thrown exception too, so a failed compaction still ends the step.
                ResourcesWizCompacter.signalCompletion(controller);
            }
        });
    }
}
