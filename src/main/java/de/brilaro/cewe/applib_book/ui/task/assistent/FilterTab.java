package de.brilaro.cewe.applib_book.ui.task.assistent;

/**
 * A tab of the design chooser: its text, its colours and the tag filter it sends with requests.
 */
public class FilterTab {
    private final String mDescription;
    private final int mTextColor;
    private final int mBackgroundColor;
    private final String mFilterTagForRequest;

    /**
     * @param filterTagForRequest e.g. {"COLOR":"blue"}; null for no filter
     */
    public FilterTab(String description, int textColor, int backgroundColor, String filterTagForRequest) {
        mDescription = description;
        mTextColor = textColor;
        mBackgroundColor = backgroundColor;
        mFilterTagForRequest = filterTagForRequest;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public String getFilterTagForRequest() {
        return mFilterTagForRequest;
    }
}
