/*
 * Draws a project's preview by handing its first group to the render engine's group preview at the
 * requested size; setProject can swap the project that is used later.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.ICanvas;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.ProgressCallback;

import java.util.List;

/**
 * The preview of a product by its first page (poster, wall decoration, advent calendar, calendar): its first
 * group, scaled into the requested size.
 */
public class PPE_CeweFirstGroup<D extends ProjectDocument> extends PPE_Cewe {
    private CWProject<D> mProject;

    public PPE_CeweFirstGroup(PRE_Cewe engineRender, CWProject<D> project) {
        mEngineRenderPreview = engineRender;
        mProject = project;
    }

    @Override
    public void setProject(CWProject project) {
        // Keeps this typed reference in step with the one given to the base class.
        mProject = project;
        super.setProject(project);
    }

    @Override
    public void render(ICanvas canvas, int width, int height, ProgressCallback<Float> progress) {
        // Draws nothing when there is no engine or the project's model is not loaded.
        if (mEngineRenderPreview == null || !mProject.getModel().isPresent()) {
            return;
        }
        List<Group> groups = mProject.getModel().get().getGroups();
        // A project with no groups draws nothing.
        if (!groups.isEmpty()) {
            mEngineRenderPreview.drawGroupPreview(canvas, groups.get(0).getId(), width, height, progress);
        }
    }
}
