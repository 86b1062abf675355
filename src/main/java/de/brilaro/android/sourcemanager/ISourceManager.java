package de.brilaro.android.sourcemanager;

import android.view.View;

import java.util.List;

import std.Err;
import std.None;
import std.Optional;
import std.concurrent.Task;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * Knows the sources of pictures the user can choose from (camera roll, albums, files, online
 * services) and their data sources, and finds the way to fix an error in reading one of their
 * objects.
 */
public interface ISourceManager {

    DataSourcePool getDataSourcePool();

    void addSource(ISource source);

    void removeSourceBySourceId(String sourceId);

    List<ISource> getSources();

    Optional<ISource> getSourceBySourceId(String sourceId);

    /**
     * @return the source whose data source has the id
     */
    Optional<ISource> guessSourceByDataSourceId(String dataSourceId);

    /**
     * @return the ids of the data sources of all sources
     */
    List<String> getDataSourceIds();

    Task<IErrorHandler> getErrHandler(ContextProvider cp, Id id, Throwable error);

    Task<IErrorHandler> getErrHandler(ContextProvider cp, Id id, Throwable error, ErrHandlerSettings settings);

    void notifyOnLoginStatusChanged(String sourceId, boolean loggedIn);

    /**
     * Tells that reading an object works again.
     */
    void notifyOnErrFixed(Id id, DTO dto, Err err);

    OnLoginStatusChangedListener registerOnLoginStatusChangedListener(OnLoginStatusChangedListener listener);

    OnErrFixedListener registerOnDSErrFixed(OnErrFixedListener listener);

    void unregisterListener(Object listener);

    interface OnLoginStatusChangedListener {
        void onLoginStatusChanged(ISource source, boolean loggedIn);
    }

    interface OnErrFixedListener {
        void onErrFixed(Id id, DTO dto, Err err);
    }

    /**
     * The place that shows the settings view of a source.
     */
    interface SettingsOwner {
        void closeSettings();

        /**
         * Shows a busy indicator instead of the settings.
         */
        void enabledLoading(boolean overlapped);

        boolean isLoadingEnabled();

        void disableLoading();
    }

    /**
     * A source of pictures.
     */
    interface ISource {
        String getId();

        int getResIdName();

        int getResIdIcon();

        DataSource getDataSource();

        /**
         * @return a view to change the settings of this source, or null
         */
        View getSettingsView(ContextProvider contextProvider, SettingsOwner settingsOwner);

        Task<None> login(ContextProvider contextProvider);

        Task<None> logout(ContextProvider contextProvider);

        Task<Boolean> isOnline(AuthCacheProvider authCacheProvider);

        Optional<Boolean> isOnlineLastKnown();

        Id getRootDirectory();

        void setFilterMimeType(DTMimeType.MimeType.Filter filter);

        Optional<DTMimeType.MimeType.Filter> getFilterMimeType();

        Task<None> reactivateExpiredAccount(ContextProvider contextProvider, Err err);

        boolean isIconForbiddenToBeColored();

        boolean isVisible();

        /**
         * @return the place of the source in lists (smaller first)
         */
        int getPreferredLocation();

        boolean hasMetaDataAPI();

        /**
         * @return true for sources behind a network service
         */
        boolean isOnlineSource();
    }
}
