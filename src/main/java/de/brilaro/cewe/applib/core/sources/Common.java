package de.brilaro.cewe.applib.core.sources;

import android.content.Context;

import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.AuthCache;

import java.util.Collection;

import org.slf4j.LoggerFactory;

import std.None;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.datasource.DataSource;

/**
 * What the picture sources share.
 */
public final class Common {
    private Common() {
    }

    /**
     * Forgets the stored sign-in of the data source, so the next login asks again.
     */
    public static void onSourceLogout(ContextProvider contextProvider, DataSource dataSource) {
        Context context = contextProvider.getContext();
        AuthCache.putAuthenticationServer(context, dataSource, null);
        AuthCache.putAuthenticationAuthDataToken(context, dataSource, null);
        AuthCache.putAuthenticationOAuth2(context, dataSource, null);
    }

    /**
     * Logs in, one after another, to the sources of the data sources that are not online (the
     * user may be asked); unknown data sources are skipped. Not on the main thread.
     */
    public static void bringSourcesOnline(Context context, Collection<String> dataSourceIds) {
        UIController controller = UIController.getInstance(context);
        for (String id : dataSourceIds) {
            Optional<ISourceManager.ISource> source = SourceManager.get().guessSourceByDataSourceId(id);
            if (!source.isPresent()) {
                continue;
            }
            Result<Boolean, AsyncErr> online = source.get().isOnline(controller).await();
            if (online.isOk() && online.get()) {
                continue;
            }
            Result<None, AsyncErr> login = source.get().login(controller).await();
            if (login.hasErr()) {
                LoggerFactory.getLogger(Common.class).warn("cannot bring {} online: {}", id, login.getErr());
            }
        }
    }
}
