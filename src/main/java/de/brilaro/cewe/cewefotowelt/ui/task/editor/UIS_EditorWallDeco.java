/*
 * Opens the single-page editor for a wall decoration project. Both constructors end in the parent
 * single-page editor with the WallDecoQuadradic article category. The override below supplies the
 * engine controller, which edits the project data through a WallDecoEditor.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import android.os.Bundle;
import android.view.View;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlWallDeco;
import de.brilaro.cewe.poster.ProjectDocumentWallDeco;
import de.brilaro.cewe.poster.WallDecoEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;

/**
 * Editor for wall decorations (acrylic glass, aluminium, hard foam, self-adhesive prints): their
 * one page.
 */
public class UIS_EditorWallDeco extends UIS_EditorSinglePage<ProjectDocumentWallDeco, PrjEngineCtrlWallDeco> {

    public UIS_EditorWallDeco(UIController controller, String userCtx, CWProject<ProjectDocumentWallDeco> project,
                              boolean showHelpInfo, View... viewUnderlying) throws SwitchingException {
        // The article category is fixed here rather than read from the project.
        super(controller, userCtx, project, showHelpInfo, ArticleCategory.WallDecoQuadradic, viewUnderlying);
    }

    /**
     * Going back to the editor: the controller finds this constructor by its parameter types.
     */
    public UIS_EditorWallDeco(UIController controller, Bundle savedInstanceState) throws SwitchingException {
        // The project comes from the saved state. The user context is the fixed text "going back",
        // help info is off and no underlying views are passed.
        this(controller, "going back", getSavedProject(controller, savedInstanceState), false);
    }

    @Override
    protected PrjEngineCtrlWallDeco createPrjEngineCtrl(UIController uiController) {
        // Each call wraps the current project data in a new WallDecoEditor, and the controller
        // edits the document through it.
        return new PrjEngineCtrlWallDeco(uiController, getImageController(), getProject(),
                new WallDecoEditor(getProjectData()));
    }
}
