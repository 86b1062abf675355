/*
 * Wraps an optional render engine behind the product-preview interface. The field is not assigned
 * in this class, so each method checks it for null. destroy releases the engine once and clears
 * the field, so repeated calls do nothing.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.ICanvas;

import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.lang.ProgressCallback;

public class PPE_Cewe implements IProductPreviewEngine<ICanvas> {
    protected PRE_Cewe mEngineRenderPreview;

    @Override
    public void destroy() {
        if (mEngineRenderPreview != null) {
            mEngineRenderPreview.destroy();
            mEngineRenderPreview = null;
        }
    }

    @Override
    public void render(ICanvas canvas, int width, int height) {
        // Passes a null progress callback.
        render(canvas, width, height, null);
    }

    @Override
    public void render(ICanvas canvas, int width, int height, ProgressCallback<Float> progress) {

    }

    public void setProject(CWProject project) {
        if (mEngineRenderPreview != null) {
            mEngineRenderPreview.setProject(project);
        }
    }
}
