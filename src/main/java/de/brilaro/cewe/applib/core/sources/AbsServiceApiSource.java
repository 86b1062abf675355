package de.brilaro.cewe.applib.core.sources;

import android.content.Context;
import android.view.View;

import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.android.sourcemanager.BaseViewSettings;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.cewe.xtci.model.ServiceApiResource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import std.None;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSLogout;

/**
 * A picture source of an online service that the product data announces (a
 * {@link ServiceApiResource}) and that is signed in to by OAuth 2.0: logging in takes up the
 * sign-in kept from before, else signs in anew and keeps the sign-in.
 */
public abstract class AbsServiceApiSource<DS extends DataSource> extends BaseSource<DS> {
    protected final Context            mContext;
    protected final ServiceApiResource mServiceApiResource;

    protected AbsServiceApiSource(Context context, ServiceApiResource serviceApiResource, String dataSourceId, int name, int icon) {
        super(dataSourceId, name, icon);
        mContext = context;
        mServiceApiResource = serviceApiResource;
    }

    /**
     * The OAuth client of the service as the product data describes it.
     */
    protected DSAuthenticationOAuth2.Client createClient() throws MalformedURLException {
        return new DSAuthenticationOAuth2.Client(DSAuthenticationOAuth2.AuthorizationFlow.Token, mServiceApiResource.getApiKey(),
                mServiceApiResource.getApiSecret(), new URL(mServiceApiResource.getSpecialUri()), getClientExtra());
    }

    /**
     * Further settings of the OAuth client (none by default).
     */
    protected Map<String, String> getClientExtra() {
        return new TreeMap<>();
    }

    /**
     * Logging in and out, as in the settings of the other online sources.
     */
    @Override
    public View getSettingsView(ContextProvider contextProvider, ISourceManager.SettingsOwner settingsOwner) {
        return new BaseViewSettings(contextProvider, this, settingsOwner);
    }

    @Override
    protected Task<None> loginInternal(final ContextProvider contextProvider) {
        return Task.create(Exec.inBackground(), () -> getDataSource().execute(DataSource.IsolationLevel.None,
                t -> t.getAbstraction(DSAuthenticationOAuth2.class).ifOk(oauth -> {
                    DSAuthenticationOAuth2.Token token = contextProvider.getAuthCache() == null ? null
                            : contextProvider.getAuthCache().getAuthenticationOAuth2(getDataSource());
                    try {
                        DSAuthenticationOAuth2.Client client = createClient();
                        if (token == null) {
                            // signs in: the sign-in page ends on the redirect address, which gives the token
                            Result<DSAuthenticationOAuth2.Token, DSErr> signedIn = oauth.oauthFinish(client, oauth.oauthStart(client));
                            if (!signedIn.isOk()) {
                                return Result.err(signedIn.getErr());
                            }
                            token = signedIn.get();
                            if (contextProvider.getAuthCache() != null) {
                                contextProvider.getAuthCache().putAuthenticationOAuth2(getDataSource(), token);
                            }
                        }
                        return oauth.oauthUpdateAuthentication(client, token, false);
                    } catch (MalformedURLException e) {
                        return Result.err(DSErr.auto(e));
                    }
                })));
    }

    @Override
    protected Task<None> logoutInternal(ContextProvider contextProvider) {
        Common.onSourceLogout(contextProvider, getDataSource());
        return Task.create(getDataSource().execute(DataSource.IsolationLevel.None,
                t -> t.getAbstraction(DSLogout.class).ifOk(DSLogout::logout)).logErr());
    }

    @Override
    public boolean isOnlineSource() {
        return true;
    }

    @Override
    public boolean hasMetaDataAPI() {
        return false;
    }
}
