package de.brilaro.ds.onlineassets;

/**
 * The tags of a design element that name its features.
 */
public enum FeaturesOnlineAssets {
    /**
     * the design comes in several colours
     */
    MULTICOLOR("multicolor"),
    /**
     * the design brings text fields filled with a first text
     */
    INITIAL_TEXT("initial_text"),
    /**
     * the design is not yet released (it has a status)
     */
    TEST_STATUS("test_status");

    private final String mValue;

    FeaturesOnlineAssets(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
