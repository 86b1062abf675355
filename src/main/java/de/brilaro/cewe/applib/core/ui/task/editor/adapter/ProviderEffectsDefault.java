/*
 * Supplies the effect bar with three effects, each a string key paired with a string resource for
 * its label. Arrays.asList builds a new fixed-size list on each call, so entries cannot be added
 * or removed.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import de.brilaro.cewe.applib.core.R;

import java.util.Arrays;
import java.util.List;

/**
 * All effects of the effect bar.
 */
public class ProviderEffectsDefault implements AdapterEffects.EffectsProvider {
    @Override
    public List<AdapterEffects.Effect> getEffects() {
        return Arrays.asList(
                new AdapterEffects.Effect("grayscale", R.string.pb_effect_grayscale),
                new AdapterEffects.Effect("sepia", R.string.pb_effect_sepia),
                new AdapterEffects.Effect("filmstrip", R.string.pb_effect_filmstrip));
    }
}
