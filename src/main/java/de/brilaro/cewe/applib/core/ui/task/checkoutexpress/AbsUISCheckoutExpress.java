/*
 * Common base for the checkout screens. It fixes the name passed to AbsUISContent to "checkout"
 * and leaves the controller and activity types to subclasses. Construction can fail with the
 * SwitchingException passed on from AbsUISContent.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUISContent;

/**
 * Base of the checkout screens: one content view that fills the screen.
 */
public abstract class AbsUISCheckoutExpress<UICtrl extends UIController<?>, Act extends AbsActivityCewe<? extends AbsApplicationCewe>>
        extends AbsUISContent<UICtrl, Act> {

    protected AbsUISCheckoutExpress(UICtrl controller) throws SwitchingException {
        super(controller, "checkout");
    }
}
