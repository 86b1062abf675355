package de.brilaro.cewe.applib.core.ui.task.workspace;

import std.datasource.DTO;

/**
 * One row of the project list: the entry (a project on the device, one only in the photo cloud,
 * or a placeholder row) and how the row is shown.
 */
public class ViewModel {

    public enum ViewModelMode {
        /** a tap opens the project */
        NORMAL,
        /** rows are selected for an action on several projects */
        MULTISELECT
    }

    private final DTO mDTO;
    private ViewModelMode mViewMode;

    public ViewModel(DTO dto, ViewModelMode viewMode) {
        mDTO = dto;
        mViewMode = viewMode;
    }

    public DTO getDTO() {
        return mDTO;
    }

    public ViewModelMode getViewMode() {
        return mViewMode;
    }

    public void setViewMode(ViewModelMode viewMode) {
        mViewMode = viewMode;
    }
}
