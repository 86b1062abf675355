package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar.SelectionStateCalendar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.SelectionStateCards;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.SelectionStatePhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.more.SelectionStateMore;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.InstantPrintPage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.SelectionStatePhotos;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.postcard.SelectionStatePostcard;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.SelectionStateWallArt;

import std.Function;

/**
 * The products that the start screen lets the user choose step by step, each with the start
 * screen page it belongs to and how its choosing begins.
 */
public enum Product {
    PHOTO(PageType.FOTO, R.string.fotos, SelectionStatePhotos::new),
    PHOTOBOOK(PageType.BOOK, R.string.startscreen_page_book, SelectionStatePhotobook::new),
    CARDS(PageType.GREETING_CARDS, R.string.startscreen_page_greeting_cards, SelectionStateCards::new),
    CALENDAR(PageType.CALENDAR, R.string.startscreen_page_calendar, SelectionStateCalendar::new),
    WALL_ART(PageType.WALL_ART, R.string.startscreen_page_wall_art, SelectionStateWallArt::new),
    POSTCARD(PageType.POSTCARD, R.string.startscreen_page_postcard, SelectionStatePostcard::new),
    CASES(PageType.CASES, R.string.startscreen_page_cases, name -> new SelectionStateMore(PageType.CASES, null)),
    GIFT(PageType.GIFT, R.string.startscreen_page_gift, name -> new SelectionStateMore(PageType.GIFT, null)),
    INSTANTPRINT(PageType.INSTANTPRINT, R.string.startscreen_page_instantprint, name -> null, InstantPrintPage::create);

    private final PageType                          mPageType;
    private final int                               mTitleRes;
    /**
     * Makes the first selection state; gets the name of the product that the start screen shows
     * on its first page ("" if none).
     */
    private final Function<ISelectionState, String> mFirstState;
    /**
     * Makes the state of the product's page where that needs the start screen; null where the
     * first state is the page.
     */
    private final Function<ISelectionState, ViewContext> mPageState;

    Product(PageType pageType, int titleRes, Function<ISelectionState, String> firstState) {
        this(pageType, titleRes, firstState, null);
    }

    Product(PageType pageType, int titleRes, Function<ISelectionState, String> firstState, Function<ISelectionState, ViewContext> pageState) {
        mPageType = pageType;
        mTitleRes = titleRes;
        mFirstState = firstState;
        mPageState = pageState;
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
        return mPageState != null ? mPageState.apply(ctx) : createFirstState();
    }

    /**
     * @return the state in which choosing this product begins, or null if its page needs the start
     * screen (see {@link #createSelectionState})
     */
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
