/*
 * Sets up the single-page editor for poster projects on the shared base class. The base supplies
 * the creative-print bars, the fixed-page navigation and the move to the cart once the check
 * succeeds. This class adds the Poster price-list category and an engine controller over a
 * PosterEditor.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import android.os.Bundle;
import android.view.View;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPoster;
import de.brilaro.cewe.poster.PosterEditor;
import de.brilaro.cewe.poster.ProjectDocumentPoster;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;

/**
 * Editor for posters: their one page.
 */
public class UIS_EditorPoster extends UIS_EditorSinglePage<ProjectDocumentPoster, PrjEngineCtrlPoster> {

    public UIS_EditorPoster(UIController controller, String userCtx, CWProject<ProjectDocumentPoster> project,
                            boolean showHelpInfo, View... viewUnderlying) throws SwitchingException {
        super(controller, userCtx, project, showHelpInfo, ArticleCategory.Poster, viewUnderlying);
    }

    /**
     * Going back to the editor: the controller finds this constructor by its parameter types.
     */
    public UIS_EditorPoster(UIController controller, Bundle savedInstanceState) throws SwitchingException {
        // Restoring reads the project back from the saved state, passes no underlying views and
        // keeps the help info off.
        this(controller, "going back", getSavedProject(controller, savedInstanceState), false);
    }

    @Override
    protected PrjEngineCtrlPoster createPrjEngineCtrl(UIController uiController) {
        return new PrjEngineCtrlPoster(uiController, getImageController(), getProject(),
                new PosterEditor(getProjectData()));
    }
}
