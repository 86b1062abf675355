/*
 * Supplies the project-check view with a card-specific page adapter and renderer that share one
 * cached CardEditor. The editor is borrowed from the open card editor screen on first use, or
 * built from the resource factory and the project's card document. It is rebuilt whenever the
 * project's document is not the one the cached editor holds. Both factory overrides go through
 * getCardEditor, so adapter and renderer receive the same editor while the document stays the
 * same.
 */
package de.brilaro.cewe.applib.card.ui.task.prjcheck.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import de.brilaro.cewe.applib.card.ui.task.editor.UIS_EditorCard;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.PageModel;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.PPMRenderer;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.PageModelAdapter;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.ViewProjectCheck;
import de.brilaro.cewe.card.CardEditor;
import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.project.CWProject;

import java.util.List;

import std.annotations.NotInMain;

public class ViewProjectCheckCard extends ViewProjectCheck {
    /**
     * Null until the first getCardEditor call; afterwards holds the editor handed to both adapter
     * and renderer.
     */
    private CardEditor mCardEditor;

    public ViewProjectCheckCard(Context context) {
        super(context);
    }

    public ViewProjectCheckCard(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewProjectCheckCard(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Reuses the editor of the open card editor screen if possible, otherwise creates
     * a new editor for the project's card document.
     */
    @NotInMain
    protected CardEditor getCardEditor(CWProject project) {
        UIController cewe = UIController.getInstance(getContext());
        // The cast requires the project model to hold a ProjectDocumentCard, otherwise it throws
        // ClassCastException.
        ProjectDocumentCard card = (ProjectDocumentCard) project.getModel().get();
        // The current screen is consulted only while nothing is cached, so a later screen change
        // does not replace an editor that still fits.
        if (mCardEditor == null) {
            if (cewe.getCurrentUIS() instanceof UIS_EditorCard) {
                mCardEditor = ((UIS_EditorCard) cewe.getCurrentUIS()).getCardEditor();
            }
        }
        // Compares by identity, so an editor for any other document object is discarded, for
        // example after the view is shown for a different project.
        if (mCardEditor == null || mCardEditor.getDocument() != card) {
            mCardEditor = new CardEditor(cewe.getCEWE().getModule(CWMResources.class).getFactory(), card);
        }
        return mCardEditor;
    }

    @Override
    protected PageModelAdapter createPageModelAdapter(CWProject project, List<PageModel> pageModels) {
        return new PageModelAdapterCard(getContext(), project, pageModels, getCardEditor(project));
    }

    @Override
    protected PPMRenderer createRenderer(CWProject project) {
        return new PPMRendererCard(getContext(), project, getCardEditor(project));
    }
}
