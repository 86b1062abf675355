package de.brilaro.cewe.applib.card.ui.task.prjcheck.view;

import android.content.Context;
import android.graphics.Bitmap;

import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.PPMRenderer;
import de.brilaro.cewe.card.CardEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * Draws the sides of a card for the check screen. The card's document may be the one the open
 * editor works on; laying out a design holds the document's lock, so a side is drawn under that
 * lock and never half laid out.
 */
public class PPMRendererCard extends PPMRenderer {
    private final CardEditor mCardEditor;

    public PPMRendererCard(Context context, CWProject project, CardEditor cardEditor) {
        super(context, project);
        mCardEditor = cardEditor;
    }

    @Override
    public Bitmap renderGroup(GroupId groupId, int maxWidth, int maxHeight, boolean highRes) throws InterruptedException {
        synchronized (mCardEditor.getDocument()) {
            return super.renderGroup(groupId, maxWidth, maxHeight, highRes);
        }
    }
}
