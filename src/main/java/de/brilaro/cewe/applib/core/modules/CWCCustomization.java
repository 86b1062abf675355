/*
 * Declares the keys, defaults and types of the customization settings and reads and writes them as
 * entries of a shared TypedMap. Each accessor fetches its entry by key. The boolean getters pass
 * the same fallback that the field declares as its default. The campaign reference and its type
 * are stored as text and turned back into a CREF or a CREF_Type when read. The keyaccount group
 * that callers get is the override when one is set, else the build's own value.
 */
package de.brilaro.cewe.applib.core.modules;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.applib.core.modules.cref.CREF_Type;
import de.brilaro.cewe.xtci.CREF;
import de.brilaro.core.collections.TypedMap;

/**
 * The settings of the build's customization: its keyaccount group, the campaign that brought the
 * user, and how the screens behave.
 */
public class CWCCustomization extends AbsCWConfigAbstraction {
    /**
     * Each key is the name the value is stored under in the configuration map, so renaming a key
     * no longer finds values stored under the old name.
     */
    public static final String KEYACCOUNT_GROUP          = "CUSTOMIZATION_KEYACCOUNT_GROUP";
    public static final String OVERRIDE_KEYACCOUNT_GROUP = "CUSTOMIZATION_OVERRIDE_KEYACCOUNT_GROUP";
    public static final String UTM_KEYACCOUNT            = "CUSTOMIZATION_UTM_KEYACCOUNT";
    public static final String CREF_VALUE                = "CUSTOMIZATION_CREF";
    public static final String CREF_TYPE                 = "CUSTOMIZATION_CREF_TYPE";
    public static final String TELEKOM_DEVICE            = "CUSTOMIZATION_TELEKOM_DEVICE";
    public static final String FANCY_STORYBOARD          = "CUSTOMIZATION_FANCY_STORYBOARD";
    public static final String TEST_VERSION_CHECK        = "CUSTOMIZATION_TEST_VERSION_CHECK";
    public static final String FULFILLMENT_PREVIEW       = "CUSTOMIZATION_FULFILLMENT_PREVIEW";
    public static final String SCREEN_ROTATABLE          = "CUSTOMIZATION_SCREEN_ROTATABLE";
    public static final String LOCKED_ORIENTATION        = "CUSTOMIZATION_LOCKED_ORIENTATION";
    public static final String FIXED_HORIZONTAL          = "CUSTOMIZATION_FIXED_HORIZONTAL";
    public static final String FIXED_VERTICAL            = "CUSTOMIZATION_FIXED_VERTICAL";
    public static final String DEBUG_OMNITURE_FILTER     = "CUSTOMIZATION_DEBUG_OMNITURE_FILTER";

    public CWCCustomization(TypedMap configuration) {
        super(configuration);
    }

    /**
     * Each Field gives the key, the default as text, the type and a description. The five string,
     * int and enum keys have no default, and the nine booleans default to the text "true" or
     * "false".
     */
    @Override
    protected Field[] getDeclaredFields() {
        return new Field[]{
                new Field(KEYACCOUNT_GROUP, null, String.class, "The keyaccount group of the build's customization."),
                new Field(OVERRIDE_KEYACCOUNT_GROUP, null, String.class, "Replaces the build's keyaccount group (for tests)."),
                new Field(UTM_KEYACCOUNT, null, int.class, "The keyaccount that a campaign reference set up."),
                new Field(CREF_VALUE, null, String.class, "The campaign reference that brought the user."),
                new Field(CREF_TYPE, null, CREF_Type.class, "Where the campaign reference came from."),
                new Field(TELEKOM_DEVICE, "false", boolean.class, "True on a device on which the app came preinstalled."),
                new Field(FANCY_STORYBOARD, "true", boolean.class, "If true, the storyboard of the editors is animated."),
                new Field(TEST_VERSION_CHECK, "false", boolean.class, "If true, the update check asks the test list."),
                new Field(FULFILLMENT_PREVIEW, "true", boolean.class, "If true, the order screen shows a preview of the upload."),
                new Field(SCREEN_ROTATABLE, "true", boolean.class, "If true, the screens follow the device's orientation."),
                new Field(LOCKED_ORIENTATION, "false", boolean.class, "If true, the screens keep the orientation they have."),
                new Field(FIXED_HORIZONTAL, "false", boolean.class, "If true, the screens stay in landscape."),
                new Field(FIXED_VERTICAL, "false", boolean.class, "If true, the screens stay in portrait."),
                new Field(DEBUG_OMNITURE_FILTER, "false", boolean.class, "If true, the tracking filter uses its debug rule file."),};
    }

    @Override
    public String getAbstractionName() {
        return "customization";
    }

    public void setKeyaccountGroupId(String id) {
        getEntry(KEYACCOUNT_GROUP).setValue(id);
    }

    public String getOverrideKeyaccountGroupId() {
        return getEntry(OVERRIDE_KEYACCOUNT_GROUP).getDerivedValue();
    }

    /**
     * @return the keyaccount group in use: the override if one is set, else the build's
     */
    public String getKeyaccountGroup() {
        // An override of only whitespace counts as unset: "  " falls through to the build's group,
        // while " A " is returned untrimmed.
        String override = getOverrideKeyaccountGroupId();
        if (override != null && override.trim().length() > 0) {
            return override;
        }
        return getEntry(KEYACCOUNT_GROUP).getDerivedValue();
    }

    public void setUTMKeyaccount(Integer keyaccount) {
        // Stores the number as decimal text, e.g. 1234 as "1234"; null is passed on as null, not
        // as the text "null".
        getEntry(UTM_KEYACCOUNT).setValue(keyaccount == null ? null : keyaccount.toString());
    }

    public void setCREF(String cref) {
        // Stored as given; the text is parsed only when getCREF reads it.
        getEntry(CREF_VALUE).setValue(cref);
    }

    /**
     * @return the stored campaign reference, or null
     */
    public CREF getCREF() {
        String value = getEntry(CREF_VALUE).getDerivedValue();
        // With no stored value this returns null without calling CREF.fromString.
        return value == null ? null : CREF.fromString(value);
    }

    public void setCREFType(CREF_Type type) {
        // Stores the constant's name, which getCREFType turns back into the constant with valueOf.
        getEntry(CREF_TYPE).setValue(type == null ? null : type.name());
    }

    public CREF_Type getCREFType() {
        String value = getEntry(CREF_TYPE).getDerivedValue();
        // Stored text that matches no CREF_Type constant makes valueOf throw
        // IllegalArgumentException, so renaming a constant breaks values stored under its old
        // name.
        return value == null ? null : CREF_Type.valueOf(value);
    }

    public boolean isTelekomDevice() {
        // The fallback passed here equals the field's declared default; any change to a default
        // has to be made in both places.
        return getEntry(TELEKOM_DEVICE).getBoolean(false);
    }

    public void setTelekomDevice(boolean telekomDevice) {
        getEntry(TELEKOM_DEVICE).setBoolean(telekomDevice);
    }

    public boolean isFancyStoryboardEnabled() {
        return getEntry(FANCY_STORYBOARD).getBoolean(true);
    }

    public void setFancyStoryboardEnabled(boolean enabled) {
        getEntry(FANCY_STORYBOARD).setBoolean(enabled);
    }

    public boolean isUseTestVersionCheck() {
        // Falls back to false, like the declared field, so the normal list is asked unless this is
        // switched on.
        return getEntry(TEST_VERSION_CHECK).getBoolean(false);
    }

    public void setUseTestVersionCheck(boolean test) {
        getEntry(TEST_VERSION_CHECK).setBoolean(test);
    }

    public boolean isFulFillmentPreviewEnabled() {
        return getEntry(FULFILLMENT_PREVIEW).getBoolean(true);
    }

    public void setFulFillmentPreviewEnabled(boolean enabled) {
        getEntry(FULFILLMENT_PREVIEW).setBoolean(enabled);
    }

    public boolean isScreenRotatable() {
        return getEntry(SCREEN_ROTATABLE).getBoolean(true);
    }

    public void setScreenRotatable(boolean rotatable) {
        getEntry(SCREEN_ROTATABLE).setBoolean(rotatable);
    }

    public boolean isLockedOrientation() {
        return getEntry(LOCKED_ORIENTATION).getBoolean(false);
    }

    /**
     * The locked flag is a plain boolean, so locks do not nest: one unlockOrientation undoes any
     * number of lockOrientation calls.
     */
    public void lockOrientation() {
        getEntry(LOCKED_ORIENTATION).setBoolean(true);
    }

    public void unlockOrientation() {
        getEntry(LOCKED_ORIENTATION).setBoolean(false);
    }

    /**
     * Read as stored under its key. Both fixed flags can be true at once, because nothing here
     * makes them exclusive.
     */
    public boolean isFixedHorizontal() {
        return getEntry(FIXED_HORIZONTAL).getBoolean(false);
    }

    public boolean isFixedVertical() {
        return getEntry(FIXED_VERTICAL).getBoolean(false);
    }

    public boolean doDebugOmnitureFilter() {
        // Falls back to false, matching the declared default, so the tracking filter uses its
        // normal rules unless this is set.
        return getEntry(DEBUG_OMNITURE_FILTER).getBoolean(false);
    }

    public void setDebugOmnitureFilter(boolean debug) {
        getEntry(DEBUG_OMNITURE_FILTER).setBoolean(debug);
    }
}
