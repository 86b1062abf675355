package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar.SelectionStateCalendar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.SelectionStateCards;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.SelectionStatePhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.SelectionStatePhotos;

import std.Function;

/**
 * The products that the start screen lets the user choose step by step, each with the start
 * screen page it belongs to and how its choosing begins.
 */
public enum Product {
    PHOTO(PageType.FOTO, R.string.fotos, SelectionStatePhotos::new),
    PHOTOBOOK(PageType.BOOK, R.string.startscreen_page_book, SelectionStatePhotobook::new),
    CARDS(PageType.GREETING_CARDS, R.string.startscreen_page_greeting_cards, SelectionStateCards::new),
    CALENDAR(PageType.CALENDAR, R.string.startscreen_page_calendar, SelectionStateCalendar::new);

    private final PageType                          mPageType;
    private final int                               mTitleRes;
    /**
     * Makes the first selection state; gets the name of the product that the start screen shows
     * on its first page ("" if none).
     */
    private final Function<ISelectionState, String> mFirstState;

    Product(PageType pageType, int titleRes, Function<ISelectionState, String> firstState) {
        mPageType = pageType;
        mTitleRes = titleRes;
        mFirstState = firstState;
    }

    public PageType getPageType() {
        return mPageType;
    }

    public String getTitle(ViewContext ctx) {
        return ctx.getContext().getString(mTitleRes);
    }

    /**
     * @return the state in which choosing this product begins
     */
    public ISelectionState createSelectionState(ViewContext ctx) {
        return createFirstState();
    }

    public ISelectionState createFirstState() {
        return mFirstState.apply("");
    }

    /**
     * @return the product of this name (ignoring case), or null
     */
    public static Product fromName(String name) {
        for (Product product : values()) {
            if (product.name().equalsIgnoreCase(name)) {
                return product;
            }
        }
        return null;
    }

    /**
     * @return the product shown on this start screen page, or null
     */
    public static Product fromPageType(PageType pageType) {
        for (Product product : values()) {
            if (product.mPageType == pageType) {
                return product;
            }
        }
        return null;
    }
}
