package de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks;

import com.brilaro.wdg.IMatrix;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

/**
 * What every engine of the project editor (render, touch, edit) is told: the project, the
 * current group, the viewport and the view matrix.
 */
public interface IAbsProjectEngineTask<PrjGrpId> {

    void setProject(CWProject<?> project);

    ProjectDocument getData();

    void setProjectGroupId(PrjGrpId id);

    PrjGrpId getProjectGroupId();

    void setProjectOrientation(UtilWDYPPM.Orientation orientation);

    void setViewPort(int width, int height);

    void setViewMatrix(IMatrix matrix);

    void invalidate();

    void clearSelection();

    /**
     * The bounds of the group changed (e.g. another page size).
     */
    void invalidateBounds();

    /**
     * @return true while the engine needs further frames (e.g. animations)
     */
    boolean needMoreInvalidate();

    void destroy();
}
