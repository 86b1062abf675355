/*
 * Sets up the single-page editor for postcard projects, whose picture and address sides are the
 * base class's fixed pages that can be neither moved nor removed. This class adds the Postcards
 * price-list category and an engine controller. The base class supplies the bars, the navigation
 * and the cart step.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import android.os.Bundle;
import android.view.View;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPostcard;
import de.brilaro.cewe.project.CWDocumentEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

/**
 * Editor for postcards: the picture side and the address side.
 */
public class UIS_EditorPostcard extends UIS_EditorSinglePage<ProjectDocument, PrjEngineCtrlPostcard> {

    public UIS_EditorPostcard(UIController controller, String userCtx, CWProject<ProjectDocument> project,
                              boolean showHelpInfo, View... viewUnderlying) throws SwitchingException {
        // Postcards is the section the price list opens at, read back through the base class.
        super(controller, userCtx, project, showHelpInfo, ArticleCategory.Postcards, viewUnderlying);
    }

    /**
     * Going back to the editor: the controller finds this constructor by its parameter types.
     */
    public UIS_EditorPostcard(UIController controller, Bundle savedInstanceState) throws SwitchingException {
        this(controller, "going back", getSavedProject(controller, savedInstanceState), false);
    }

    @Override
    protected PrjEngineCtrlPostcard createPrjEngineCtrl(UIController uiController) {
        // Postcards have no product-specific document editor, so the generic CWDocumentEditor
        // wraps the plain document.
        return new PrjEngineCtrlPostcard(uiController, getImageController(), getProject(),
                new CWDocumentEditor<>(getProjectData()));
    }
}
