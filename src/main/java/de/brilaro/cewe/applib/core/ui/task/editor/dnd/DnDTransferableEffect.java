/*
 * Tags an effect dragged from the effect bar with its own data flavor, so drop handling can tell
 * it apart from other dragged kinds.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.AbsDnDTransferable;
import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterEffects;

/**
 * A dragged effect of the effect bar.
 */
public class DnDTransferableEffect extends AbsDnDTransferable<AdapterEffects.Effect> {
    public static final DataFlavor EFFECT_FLAVOR = new DataFlavor(AdapterEffects.Effect.class, "effect");

    public DnDTransferableEffect() {
        super(EFFECT_FLAVOR);
    }
}
