/*
 * Groups the service's system calls under one endpoint node; the constructor builds its redirect
 * child once and exposes it as a final field for callers to chain on.
 */
package de.brilaro.cewe.cmp2.system;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.system.redirect.RedirectEndpoint;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Calls about the service itself.
 */
public class SystemEndpoint extends APIEndpoint {
    public final RedirectEndpoint redirect;

    public SystemEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
        super(api, parent, path);
        // The child gets this node as its parent and "redirect" as its path.
        redirect = new RedirectEndpoint(api, this, "redirect");
    }
}
