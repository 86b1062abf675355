package de.brilaro.cewe.applib.core.ui.task.assistent;

import de.brilaro.ds.onlineassets.FeaturesOnlineAssets;

/**
 * Tells how the assistant shows a feature of a design (e.g. by an icon).
 */
public interface IFeatureDescriptionProvider {
    /**
     * @return null if the feature is not shown
     */
    FeatureDescription getFeatureDescription(FeaturesOnlineAssets feature);

    class FeatureDescription {
        public final int iconRes;

        public FeatureDescription(int iconRes) {
            this.iconRes = iconRes;
        }
    }
}
