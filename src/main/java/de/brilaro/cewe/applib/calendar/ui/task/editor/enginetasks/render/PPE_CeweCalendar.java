package de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.ICanvas;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.calendar.ProjectDocumentCalendar;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.core.lang.ProgressCallback;

import java.util.List;

/**
 * The preview of a calendar project: its first page (the cover where there is one), scaled into
 * the requested size.
 */
public class PPE_CeweCalendar extends PPE_Cewe {
    private CWProject<ProjectDocumentCalendar> mProject;

    public PPE_CeweCalendar(PRE_Cewe engineRender, CWProject<ProjectDocumentCalendar> project) {
        mEngineRenderPreview = engineRender;
        mProject = project;
    }

    @Override
    public void setProject(CWProject project) {
        mProject = project;
        super.setProject(project);
    }

    @Override
    public void render(ICanvas canvas, int width, int height, ProgressCallback<Float> progress) {
        if (mEngineRenderPreview == null || !mProject.getModel().isPresent()) {
            return;
        }
        List<Group> groups = mProject.getModel().get().getGroups();
        if (groups.isEmpty()) {
            return;
        }
        mEngineRenderPreview.drawGroupPreview(canvas, groups.get(0).getId(), width, height, progress);
    }
}
