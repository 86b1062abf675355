package de.brilaro.cewe.cmp2.account.sso;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.account.sso.connect.ConnectEndpoint;
import de.brilaro.cewe.cmp2.account.sso.session.SSOSessionEndpoint;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Single sign-on with the order system: a session token of the order system can be connected to the
 * cloud account (connect) or be used to log in (session).
 */
public class SSOEndpoint extends APIEndpoint {
    public SSOEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
        super(api, parent, path);
    }

    public ConnectEndpoint connect(@Nonnull String token) {
        return new ConnectEndpoint(api, this, "connect", token);
    }

    public SSOSessionEndpoint session(@Nonnull String token) {
        return new SSOSessionEndpoint(api, this, "session", token);
    }
}
