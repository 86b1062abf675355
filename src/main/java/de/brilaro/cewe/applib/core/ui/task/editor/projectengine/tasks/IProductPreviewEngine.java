package de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.lang.ProgressCallback;

/**
 * Renders a preview of the whole product (e.g. the poster on a wall).
 */
public interface IProductPreviewEngine<Canvas> {

    void setProject(CWProject<?> project);

    void render(Canvas canvas, int width, int height);

    void render(Canvas canvas, int width, int height, ProgressCallback<Float> progress);

    void destroy();
}
