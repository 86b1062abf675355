/*
 * Builds the account branch of the endpoint tree: the constructor creates one child endpoint per
 * account area, each with this endpoint as parent and its own single path segment.
 */
package de.brilaro.cewe.cmp2.account;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.account.cmpLocales.CMPLocalesEndpoint;
import de.brilaro.cewe.cmp2.account.session.SessionEndpoint;
import de.brilaro.cewe.cmp2.account.sso.SSOEndpoint;
import de.brilaro.cewe.cmp2.account.user.UserEndpoint;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The customer's account: sessions (login/logout), single sign-on with the order system, user
 * registration and the locales an account can have.
 */
public class AccountEndpoint extends APIEndpoint {
    public final SessionEndpoint session;
    public final SSOEndpoint sso;
    public final UserEndpoint user;
    public final CMPLocalesEndpoint cmpLocales;

    public AccountEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
        super(api, parent, path);
        // Each child is built once here with this as its parent; the fields are final, so every
        // caller shares the same child instances for this endpoint's whole life.
        session = new SessionEndpoint(api, this, "session");
        sso = new SSOEndpoint(api, this, "sso");
        user = new UserEndpoint(api, this, "user");
        cmpLocales = new CMPLocalesEndpoint(api, this, "cmpLocales");
    }
}
