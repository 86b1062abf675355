/*
 * Preview engine for posters with no behaviour of its own; all preview work is inherited from
 * PPE_CeweFirstGroup and typed by the project's document type D.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_CeweFirstGroup;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.poster.PosterEditor;

/**
 * The preview of a poster: its page, scaled into the requested size.
 */
public class PPE_CewePoster<D extends ProjectDocument> extends PPE_CeweFirstGroup<D> {
    public PPE_CewePoster(UIController<?> controller, PRE_Cewe engineRender, CWProject<D> project, PosterEditor modelEditor) {
        // Only the render engine and the project reach the base class, which builds the preview
        // from them.
        super(engineRender, project);
    }
}
