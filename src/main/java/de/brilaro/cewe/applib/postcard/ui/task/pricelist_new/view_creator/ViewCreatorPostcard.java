package de.brilaro.cewe.applib.postcard.ui.task.pricelist_new.view_creator;

import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewCreatorAllCategories;

/**
 * The price list of the postcards: one price table.
 */
public class ViewCreatorPostcard extends ViewCreatorAllCategories {
}
