package de.brilaro.cewe.applib.core.ui.task.locfinder;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.DTStoreLocation;
import de.brilaro.cewe.xtci.model.StoreLocation;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;

/**
 * The store chosen for a project (kept in the project's index entry).
 */
public final class UtilStoreLocation {
    private UtilStoreLocation() {
    }

    /**
     * @return null if the project has no store (or its entry cannot be read)
     */
    public static StoreLocation getStoreLocation(CWProject<?> project) {
        if (project == null) {
            return null;
        }
        Result<DTO, DSErr> entry = project.getData().execute(DataSource.IsolationLevel.None, t -> CWProjectIndex.readEntry(t, project.getId()));
        return entry.isOk() ? entry.get().get(DTStoreLocation.class, null) : null;
    }
}
