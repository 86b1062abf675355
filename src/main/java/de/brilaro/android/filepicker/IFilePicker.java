/*
 * Declares what a file picker offers its host: a view, loading and leaving locations, the shared
 * file selection, display settings and listeners for clicks, long presses, double clicks, location
 * changes and file presence. LocationSettings describes where a picker shows. Its constructors
 * turn any null Optional into none, so its getters never return null, and settings without a
 * directory stand for the list of sources.
 */
package de.brilaro.android.filepicker;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.List;

import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ISourceManager;

import std.None;
import std.Optional;
import std.concurrent.Task;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * A file picker: first the sources (camera roll, albums, ...), then the folders and files of the
 * chosen source; the user selects files into {@link #getSelection()}.
 */
public interface IFilePicker {

    /**
     * What starts a selection.
     */
    enum SelectionStartMode {
        NONE,
        SINGLE_CLICK,
        LONG_PRESS
    }

    /**
     * The flattened sources view calls this with a null source and no id.
     */
    interface OnChangeIdListener {
        /**
         * @param id the shown folder, none while the sources are shown
         */
        void onHasChangedId(ISourceManager.ISource source, Optional<Id> id);
    }

    interface OnChangeLocNameListener {
        /**
         * Gets none when the location has no name to show, as in the flattened sources view.
         */
        void onHasChangedLocName(Optional<String> locName);
    }

    interface OnHasFilesChangedListener {
        /**
         * Tells whether the shown location has entries, such as folder rows in the flattened view.
         */
        void onHasFilesChanged(boolean hasFiles);
    }

    interface OnClickListener {
        /**
         * @return true if the click was handled
         */
        boolean onHasClickedFile(ISourceManager.ISource source, DTO dto, View view);
    }

    interface OnDoubleClickListener {
        void onDoubleClick(ISourceManager.ISource source, DTO dto, View view);
    }

    interface OnLongPressListener {
        void onHasLongPressed(ISourceManager.ISource source, DTO dto, View view);

        /**
         * Follows onHasLongPressed when the finger is lifted after the long press.
         */
        void onUpAfterLongPress(ISourceManager.ISource source, DTO dto, View view);
    }

    /**
     * Where a picker shows: a source, a folder of it (none: the sources list) and the first file
     * in sight.
     */
    class LocationSettings {
        private final String mSourceId;
        /**
         * Never null after construction; none means the picker shows the list of sources.
         */
        private final Optional<Id> mDirectory;
        private final Optional<Id> mFirstVisibleFile;
        private final Optional<Boolean> mSetAsRoot;

        /**
         * @param setAsRoot the folder is the top the user can go up to
         */
        public LocationSettings(String sourceId, Optional<Id> directory, Optional<Id> firstVisibleFile, Optional<Boolean> setAsRoot) {
            mSourceId = sourceId;
            // Mapping null to none keeps isSourcesLocation and the getters free of null checks.
            mDirectory = directory == null ? Optional.none() : directory;
            mFirstVisibleFile = firstVisibleFile == null ? Optional.none() : firstVisibleFile;
            mSetAsRoot = setAsRoot == null ? Optional.none() : setAsRoot;
        }

        public LocationSettings(String sourceId, Id directory, Id firstVisibleFile, Optional<Boolean> setAsRoot) {
            // Wraps both ids with Optional.some and keeps setAsRoot as given.
            this(sourceId, Optional.some(directory), Optional.some(firstVisibleFile), setAsRoot);
        }

        public LocationSettings(String sourceId, Id directory, Id firstVisibleFile, boolean setAsRoot) {
            this(sourceId, Optional.some(directory), Optional.some(firstVisibleFile), Optional.some(setAsRoot));
        }

        /**
         * Reads the source's id with source.getId().
         */
        public LocationSettings(ISourceManager.ISource source, Id directory, Id firstVisibleFile, Boolean setAsRoot) {
            this(source.getId(), Optional.some(directory), Optional.some(firstVisibleFile), Optional.some(setAsRoot));
        }

        public String getSourceId() {
            return mSourceId;
        }

        public Optional<Id> getDirectory() {
            return mDirectory;
        }

        public Optional<Id> getFirstVisibleFile() {
            return mFirstVisibleFile;
        }

        public Optional<Boolean> isSetAsRoot() {
            return mSetAsRoot;
        }

        /**
         * @return true if the picker shows the list of sources
         */
        public boolean isSourcesLocation() {
            // Example: settings with directory none give true, and any present folder id gives
            // false.
            return !mDirectory.isPresent();
        }
    }

    View getView();

    void load(LocationSettings settings);

    Optional<LocationSettings> getLocationSettings();

    Optional<Id> getCurrentLocation();

    Task<None> goUp();

    boolean canGoUp();

    boolean isWorkInProgress();

    IFileSelection getSelection();

    Task<List<DTOContainer>> selectAllInCurrentLocation();

    Task<List<DTOContainer>> deselectAllInCurrentLocation();

    void deselectAll();

    boolean currentLocationHasFiles();

    void setSelectionStartMode(SelectionStartMode selectionStartMode);

    void setGrayoutOfflineSources(boolean grayOut);

    boolean isGrayoutOfflineSources();

    MVW_BasicScrollList getScrollListForDnD();

    void setContentPadding(int left, int top, int right, int bottom);

    void setFilterMimeType(DTMimeType.MimeType.Filter filter);

    void setLoadingColor(int color);

    void setLoadingDrawable(Drawable drawable);

    void setLoadingAlpha(float alpha);

    void useSourcePrefixForLocName(boolean enable);

    OnChangeIdListener registerOnChangeIdListener(OnChangeIdListener listener);

    boolean unregisterOnChangeIdListener(OnChangeIdListener listener);

    OnLongPressListener registerOnLongPressListener(OnLongPressListener listener);

    boolean unregisterOnLongPressListener(OnLongPressListener listener);

    OnDoubleClickListener registerOnDoubleClickListener(OnDoubleClickListener listener);

    boolean unregisterOnDoubleClickListener(OnDoubleClickListener listener);

    OnChangeLocNameListener registerOnChangeLocNameListener(OnChangeLocNameListener listener);

    boolean unregisterOnChangeLocNameListener(OnChangeLocNameListener listener);

    OnClickListener registerOnClickListener(OnClickListener listener);

    boolean unregisterOnClickListener(OnClickListener listener);

    OnHasFilesChangedListener registerOnHasFilesChangedListener(OnHasFilesChangedListener listener);

    boolean unregisterListener(OnHasFilesChangedListener listener);

    void notifyDataSetInvalidated();

    void notifyDataSetChanged();

    void destroy();
}
