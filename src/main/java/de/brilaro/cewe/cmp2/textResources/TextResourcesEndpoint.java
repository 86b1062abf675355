/*
 * Parent node for the service's texts: the constructor creates both child endpoints once, each
 * with this node as parent and its own path, and exposes them as final fields.
 */
package de.brilaro.cewe.cmp2.textResources;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.textResources.formattedTexts.FormattedTextsEndpoint;
import de.brilaro.cewe.cmp2.textResources.userConfigTextResources.UserConfigTextResourcesEndpoint;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Texts the service provides: legal texts and the values of the account's settings.
 */
public class TextResourcesEndpoint extends APIEndpoint {
    /**
     * Legal texts, reached under the path "formattedTexts".
     */
    public final FormattedTextsEndpoint formattedTexts;
    /**
     * Values for the account's settings, such as salutations, under "userConfigTextResources".
     */
    public final UserConfigTextResourcesEndpoint userConfigTextResources;

    public TextResourcesEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
        super(api, parent, path);
        formattedTexts = new FormattedTextsEndpoint(api, this, "formattedTexts");
        userConfigTextResources = new UserConfigTextResourcesEndpoint(api, this, "userConfigTextResources");
    }
}
