/*
 * Gives an icon for three of the online assets' design features: multicolour, initial text and
 * test status. Any other feature returns null, so the caller gets no description for it.
 */
package de.brilaro.cewe.applib_book.ui.task.assistent;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.task.assistent.IFeatureDescriptionProvider;
import de.brilaro.ds.onlineassets.FeaturesOnlineAssets;

/**
 * The icons of the design features in the photo book's design chooser.
 */
public class PhotobookFeatureDescriptionProvider implements IFeatureDescriptionProvider {
    @Override
    public FeatureDescription getFeatureDescription(FeaturesOnlineAssets feature) {
        switch (feature) {
            case MULTICOLOR:
                return new FeatureDescription(R.drawable.ic_format_color_fill_white_48dp);
            case INITIAL_TEXT:
                return new FeatureDescription(R.drawable.icon_content_keyboard);
            case TEST_STATUS:
                return new FeatureDescription(R.drawable.ic_build_white_48dp);
            default:
                return null;
        }
    }
}
