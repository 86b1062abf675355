/*
 * Sets up the single-page editor for photoscreen projects, which use the plain project document
 * type. The base class supplies the bars, the fixed-page navigation and the cart step. This class
 * adds the Photoscreen price-list category and an engine controller over a PhotoscreenEditor.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import android.os.Bundle;
import android.view.View;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPhotoscreen;
import de.brilaro.cewe.photoscreen.PhotoscreenEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

/**
 * Editor for photoscreens (a photo on canvas): their one page.
 */
public class UIS_EditorPhotoscreen extends UIS_EditorSinglePage<ProjectDocument, PrjEngineCtrlPhotoscreen> {

    public UIS_EditorPhotoscreen(UIController controller, String userCtx, CWProject<ProjectDocument> project,
                                 boolean showHelpInfo, View... viewUnderlying) throws SwitchingException {
        super(controller, userCtx, project, showHelpInfo, ArticleCategory.Photoscreen, viewUnderlying);
    }

    /**
     * Going back to the editor: the controller finds this constructor by its parameter types.
     */
    public UIS_EditorPhotoscreen(UIController controller, Bundle savedInstanceState) throws SwitchingException {
        // Restoring passes no underlying views and turns the help info off, then follows the same
        // path as a fresh start.
        this(controller, "going back", getSavedProject(controller, savedInstanceState), false);
    }

    @Override
    protected PrjEngineCtrlPhotoscreen createPrjEngineCtrl(UIController uiController) {
        // Each call wraps the project's document in a new PhotoscreenEditor.
        return new PrjEngineCtrlPhotoscreen(uiController, getImageController(), getProject(),
                new PhotoscreenEditor(getProjectData()));
    }
}
