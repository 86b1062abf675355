package de.brilaro.ds.onlineassets;

/**
 * The design style features this app can show; the server leaves out designs that need others.
 */
public enum StyleV2SupportedFeatures {
    MULTICOLOR(FeaturesOnlineAssets.MULTICOLOR),
    INITIAL_TEXT(FeaturesOnlineAssets.INITIAL_TEXT);

    private final FeaturesOnlineAssets mFeature;

    StyleV2SupportedFeatures(FeaturesOnlineAssets feature) {
        mFeature = feature;
    }

    /**
     * @return the supported features, comma separated, for the "supportedFeatures" query
     */
    public static String getStyleV2FeatureFilter() {
        StringBuilder sb = new StringBuilder();
        for (StyleV2SupportedFeatures f : values()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(f.mFeature.getValue());
        }
        return sb.toString();
    }
}
