package de.brilaro.cewe.applib.card.ui.task.editor.pricelist_new.view_creator;

import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewCreatorAllCategories;

/**
 * The price list of the cards: all card categories in one price table.
 */
public class ViewCreatorCards extends ViewCreatorAllCategories {
}
