package de.brilaro.android.fileselection;

import java.util.List;

import de.brilaro.android.filepicker.DTOContainer;

import std.None;
import std.concurrent.Task;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * The files the user has chosen in a file picker.
 */
public interface IFileSelection {

    enum SelectionType {
        /**
         * one file at a time: selecting a file deselects the one before
         */
        Single,
        Mutliple
    }

    interface FileSelectionListener {
        void onFilesSelected(IFileSelection selection, List<DTOContainer> files);

        void onFilesDeselected(IFileSelection selection, List<DTOContainer> files);

        void onAllFilesDeselected(IFileSelection selection, List<Id> ids);

        /**
         * The selection is about to change (a file is being resolved).
         */
        void onPredictionChanged(IFileSelection selection);
    }

    /**
     * Adds a file, or the files of a directory; the task ends when their objects were read (a
     * missing file is kept as missing) and gives the files newly selected.
     */
    Task<List<DTOContainer>> select(Id id);

    /**
     * Removes a file, or the selected files of a directory; the task gives the files removed.
     */
    Task<List<DTOContainer>> deselect(Id id);

    void deselectAll();

    /**
     * @return true if the file is selected or being selected
     */
    boolean has(Id id);

    boolean isEmpty();

    /**
     * @return the selected files in the order they were chosen
     */
    List<DTOContainer> getSelection();

    /**
     * @return the ids of the selected files in the order they were chosen (a copy)
     */
    java.util.Set<Id> getSelectedFiles();

    SelectionType getSelectionType();

    void setSelectionType(SelectionType type);

    /**
     * @param filter files it refuses are not selected (null: all files)
     */
    void setFilterMimeType(DTMimeType.MimeType.Filter filter);

    void registerListener(FileSelectionListener listener);

    void unregisterListener(FileSelectionListener listener);

    void destroy();
}
