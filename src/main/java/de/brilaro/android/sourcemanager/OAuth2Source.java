/*
 * Logs in, logs out and checks whether an OAuth2 data source is reachable. Each check runs as a
 * Task on mRequestExecutor inside a data-source transaction. Login tries three tokens in order:
 * the subclass's debug token, then the token cached in the caller's auth cache, then a fresh
 * authorization-code login in a web-redirect dialog, whose token is cached. The online check
 * reuses only the debug or cached token and never opens the dialog, then confirms access with a
 * root query. Subclasses supply the OAuth2 client for each flow and may supply a debug token.
 */
package de.brilaro.android.sourcemanager;

import android.content.Context;

import java.net.URL;

import std.Err;
import std.Lang;
import std.None;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.AsyncErr;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;

public abstract class OAuth2Source<DS extends DataSource> extends BaseSource<DS> {
    /**
     * If set to true, the token provided by `getDebugToken` is used for authentication
     * instead of the cached token or a fresh login.
     */
    private boolean mIsDebug;

    public OAuth2Source(String name, int id, int resourceIdName) {
        super(name, id, resourceIdName);
        mIsDebug = false;
    }

    /**
     * Set debug-mode where one has to provide his token for the DS via `getDebugToken`.
     * @param isDebug sets debug-mode if true
     */
    public void setIsDebug(boolean isDebug) {
        this.mIsDebug = isDebug;
    }

    @Override
    public final Task<None> loginInternal(final ContextProvider cp) {
        // The lambda's Result becomes the Task's result, so each early return below ends the login
        // attempt.
        return Task.create(mRequestExecutor, () -> getDataSource().execute(DataSource.IsolationLevel.Default, transaction -> {
            // A data source without the OAuth2 abstraction skips every step and gets the
            // AbstractionNotAvailable error at the end.
            if (transaction.getAbstraction(DSAuthenticationOAuth2.class).isOk()) {
                DSAuthenticationOAuth2 auth = transaction.getAbstraction(DSAuthenticationOAuth2.class).get();

                // if debug, simply use the given debug_token
                if (mIsDebug && getDebugToken().isOk()) {
                    return auth.oauthUpdateAuthentication(getClient(DSAuthenticationOAuth2.AuthorizationFlow.Token), getDebugToken().get(), true).logErr();
                }

                // try using cached token
                DSAuthenticationOAuth2.Token token = null;
                // With no auth cache, the cached-token step is skipped and the fresh token is not
                // stored.
                if (cp.getAuthCache() != null) {
                    token = cp.getAuthCache().getAuthenticationOAuth2(getDataSource());
                }
                if (token != null) {
                    Result result = auth.oauthUpdateAuthentication(getClient(DSAuthenticationOAuth2.AuthorizationFlow.Token), token, true).logErr();
                    if (!result.hasErr()) {
                        return result;
                    }
                    // Only an AuthenticationDenied error removes the cached token, so the next
                    // login won't retry it. Other errors leave the entry in place. In both cases
                    // control goes on to the interactive login below.
                    Lang.matchTrace((Err) result.getErr(), Lang.unmatched(e -> None.NIL),
                            Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, err -> {
                                cp.getAuthCache().putAuthenticationOAuth2(getDataSource(), null);
                                return None.NIL;
                            }));
                } // continuing afterwards and starting a fresh authentication process...

                // authorization-code login, fetch token from succeeding authentication
                Result result = authenticateInternal(cp.getContext(), auth);

                if (result.hasErr()) {
                    return Result.castErr(result);
                }
                // The token is cached before oauthUpdateAuthentication runs, so it stays cached
                // even if that update then fails.
                if (cp.getAuthCache() != null) {
                    cp.getAuthCache().putAuthenticationOAuth2(getDataSource(), (DSAuthenticationOAuth2.Token) result.get());
                }

                // A freshly obtained token is applied with the Code-flow client, while debug and
                // cached tokens use the Token-flow client.
                return auth.oauthUpdateAuthentication(getClient(DSAuthenticationOAuth2.AuthorizationFlow.Code), (DSAuthenticationOAuth2.Token) result.get(), true).logErr();
            }
            return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, "Authentication-Method not implemented!"));
        }));
    }

    /**
     * Blocks on await() until the user finishes the redirect dialog, so it must run off the main
     * thread. The dialog opens the URL from oauthStart and resolves with the URL reached at the
     * Code client's redirect address. oauthFinish then exchanges that URL for a token.
     */
    @NotInMain
    protected Result<DSAuthenticationOAuth2.Token, DSErr> authenticateInternal(Context ctx, DSAuthenticationOAuth2 auth) {
        Result<URL, AsyncErr> result = DialogWebRedirection.show(
                ctx,
                auth.oauthStart(getClient(DSAuthenticationOAuth2.AuthorizationFlow.Code)),
                getClient(DSAuthenticationOAuth2.AuthorizationFlow.Code).getRedirectURL().toString(),
                true).await();

        // Dialog failures, such as cancellation, are wrapped as a channel I/O DSErr so callers see
        // a single error type.
        if (result.hasErr()) return Result.err(DSErr.channelIoErr(result.getErr()));

        return auth.oauthFinish(getClient(DSAuthenticationOAuth2.AuthorizationFlow.Code), result.get()).logErr();
    }

    @Override
    public Task<None> logoutInternal(final ContextProvider cp) {
        // The cache entry is cleared before logout is called, so a failing logout still forgets
        // the token.
        return Task.create(mRequestExecutor, () -> getDataSource().execute(DataSource.IsolationLevel.Default, transaction -> {
            if (cp.getAuthCache() != null) { // clean auth from cache
                cp.getAuthCache().putAuthenticationOAuth2(getDataSource(), null);
            }
            return transaction.getAbstraction(DSLogout.class).assertOk().get().logout();
        })).assertOk();
    }

    /**
     * Resolves to false, never to an error, when authentication or the probe query fails. Without
     * a debug token or a cached token it reaches the not-implemented error and so returns false.
     */
    @Override
    public Task<Boolean> isOnlineInternal(AuthCacheProvider cp) {
        return Task.create(mRequestExecutor, () -> {
            if (getDataSource().execute(DataSource.IsolationLevel.Default, transaction -> {
                if (transaction.getAbstraction(DSAuthenticationOAuth2.class).isOk()) {
                    DSAuthenticationOAuth2 auth = transaction.getAbstraction(DSAuthenticationOAuth2.class).get();

                    // if debug, simply use the given debug_token
                    if (mIsDebug && getDebugToken().isOk()) {
                        return auth.oauthUpdateAuthentication(getClient(DSAuthenticationOAuth2.AuthorizationFlow.Token), getDebugToken().get(), true);
                    }

                    DSAuthenticationOAuth2.Token token = null;
                    if (cp.getAuthCache() != null) {
                        token = cp.getAuthCache().getAuthenticationOAuth2(getDataSource());
                    }
                    if (token != null) {
                        Result result = auth.oauthUpdateAuthentication(getClient(DSAuthenticationOAuth2.AuthorizationFlow.Token), token, true);
                        if (result.hasErr()) {
                            Lang.matchTrace((Err) result.getErr(), Lang.unmatched(e -> None.NIL),
                                    Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, err -> {
                                        cp.getAuthCache().putAuthenticationOAuth2(getDataSource(), null);
                                        return None.NIL;
                                    }));
                        }
                        // The stale-token handling matches login, but here the error is returned
                        // instead of starting an interactive login.
                        return result;
                    }
                }
                return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, "Authentication-Method not implemented!"));
            }).isOk()) { // we are authenticated

                // A second transaction lists the root's children, projecting only ids and
                // discarding every row. Success means the authenticated source actually answers
                // queries.
                if (std.datasource.DS.executeTransaction(getDataSource(), DataSource.IsolationLevel.Default, transaction -> {
                    DSQuery.Query roots = Queries.getMaster(QueryByFilterIdChildren.class)
                            .create(DSQuery.ProjectionBuilder.select(DTId.class), Id.createEmpty(getDataSource().getId()));

                    return std.datasource.DS.query(getDataSource(), roots, root -> Result.none());
                }).isOk()) {
                    return Result.ok(true);
                } else {
                    return Result.ok(false);
                }

            } // we are not authenticated
            return Result.ok(false);
        });
    }

    @Override
    public boolean isOnlineSource() {
        return true;
    }

    /**
     * The default has no debug token, so setIsDebug(true) has no effect unless a subclass
     * overrides this.
     */
    protected Result<DSAuthenticationOAuth2.Token, DSErr> getDebugToken() {
        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
    }

    /**
     * Called several times per login; authenticateInternal alone calls it three times with the
     * Code flow, so implementations should return a consistent client.
     */
    protected abstract DSAuthenticationOAuth2.Client getClient(DSAuthenticationOAuth2.AuthorizationFlow flow);
}
