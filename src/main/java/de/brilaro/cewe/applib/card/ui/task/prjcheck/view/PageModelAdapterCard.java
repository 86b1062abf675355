package de.brilaro.cewe.applib.card.ui.task.prjcheck.view;

import android.content.Context;

import de.brilaro.cewe.applib.card.R;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.PageModel;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.PageModelAdapter;
import de.brilaro.cewe.card.CardEditor;
import de.brilaro.cewe.project.CWProject;

import java.util.ArrayList;
import java.util.List;

/**
 * The sides of a card with findings, named by card and side. Sides the card's article does not
 * print (the inside of a simplex card) are left out: nothing of them reaches the paper.
 */
public class PageModelAdapterCard extends PageModelAdapter {
    private static final int[] SIDE_NAMES = {
            R.string.prjcheck_card_outside_front, R.string.prjcheck_card_inside_front,
            R.string.prjcheck_card_inside_back, R.string.prjcheck_card_outside_back};

    public PageModelAdapterCard(Context context, CWProject project, List<PageModel> pageModels, CardEditor cardEditor) {
        super(context, project, printedSides(pageModels, cardEditor));
    }

    static List<PageModel> printedSides(List<PageModel> pageModels, CardEditor cardEditor) {
        List<PageModel> printed = new ArrayList<>();
        for (PageModel page : pageModels) {
            if (cardEditor.isRealGroup(page.getGroupId())) {
                printed.add(page);
            }
        }
        return printed;
    }

    @Override
    protected String getPageTitle(PageModel page) {
        int number = page.getGroupId().getLogicalPageNumber();
        return mContext.getString(SIDE_NAMES[number % 4], number / 4 + 1);
    }
}
