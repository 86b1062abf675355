/*
 * Checks API credentials by building a client from the configuration and attempting an account
 * login with them. The result is either ok(true) after a successful login or the mapped login
 * error.
 */
package de.brilaro.ds.cmp;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.Client;
import de.brilaro.cewe.cmp2.account.session.CMPLoginWithPassword;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.cewe.cmp2.compat.CompatSession;

import java.util.Map;

import std.Err;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSApiDataValidation;

public class DatasourceCeweMyPhotosApiDataValidation implements DSApiDataValidation {
    @Override
    public Result<Boolean, DSErr> checkApiData(String apiKey, String accessKey, Map<String, String> cfg) {

        // This writes into the caller's map, so the key stays in cfg after the check. A null key
        // leaves any existing entry in place.
        if (apiKey != null) {
            cfg.put("AUTH_API_KEY", apiKey);
        }

        Result<Client, DSErr> cRes = DataSourceCeweMyPhotos.createClient(cfg);
        if (cRes.hasErr()) {
            return Result.err(cRes.getErr());
        }
        Client client = cRes.get();
        // The API object must have the client set before the session call can be made.
        API api = new API(client.getApiAccessKey(),client.getVersion().toString());
        api.setClient(client);

        // validates the API data by logging in with a fixed account
        CMPLoginWithPassword accountData = new CMPLoginWithPassword("user@mail.example", client.getDeviceName(), "PASSWORD_PLACEHOLDER", true);
        Result<CMPSession, Err> res = api.account.session.post(accountData);
        if (res.isOk()) {
            api.setSession(res.get());
        } else {
            // CompatSession maps the login error to a DSErr, and castErr retypes it to a Boolean
            // result. A failed check therefore returns an error and never returns ok(false).
            return Result.castErr(CompatSession.mapErr(res));
        }
        return Result.ok(true);

    }
}
