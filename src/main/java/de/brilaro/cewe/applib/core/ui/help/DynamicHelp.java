package de.brilaro.cewe.applib.core.ui.help;

import android.content.Context;
import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * Help pages shown one at a time over the screen, with buttons to page through them.
 */
public class DynamicHelp implements IDynamicHelp {

    /**
     * What the help views show: the active page and where it stands among the pages.
     */
    public interface DynamicHelpPageInfoProvider {

        /**
         * @return the pages whose areas are lit up now
         */
        List<DynamicHelpPageDefinition> getNextPageInfos();

        DynamicHelpPageDefinition getPageInfo();

        boolean isPreviousButtonPresent();

        boolean isNextButtonPresent();

        int getNumberOfPages();

        int getActivePageNr();
    }

    /**
     * The pages and which of them is active; pages must not be empty.
     */
    static class Pages implements DynamicHelpPageInfoProvider {
        private final List<DynamicHelpPageDefinition> mPages;
        private int mActivePage;

        Pages(List<DynamicHelpPageDefinition> pages) {
            mPages = pages;
        }

        /**
         * A page out of range is moved to the nearest one.
         */
        void setActivePage(int page) {
            mActivePage = Math.max(0, Math.min(page, mPages.size() - 1));
        }

        @Override
        public List<DynamicHelpPageDefinition> getNextPageInfos() {
            return Collections.singletonList(getPageInfo());
        }

        @Override
        public DynamicHelpPageDefinition getPageInfo() {
            return mPages.get(mActivePage);
        }

        @Override
        public boolean isPreviousButtonPresent() {
            return mActivePage > 0;
        }

        @Override
        public boolean isNextButtonPresent() {
            return mActivePage < mPages.size() - 1;
        }

        @Override
        public int getNumberOfPages() {
            return mPages.size();
        }

        @Override
        public int getActivePageNr() {
            return mActivePage;
        }
    }

    private final Pages mPages;
    private final DynamicHelpView mView;

    public DynamicHelp(Context context, List<DynamicHelpPageDefinition> pages, boolean drawArrow, boolean showInfoView, List<View> extraViews) {
        mPages = new Pages(pages);
        mView = new DynamicHelpView(context, mPages, drawArrow, showInfoView, extraViews);
        mView.setButtonNextListener(v -> setActivePage(mPages.getActivePageNr() + 1));
        mView.setButtonPreviousListener(v -> setActivePage(mPages.getActivePageNr() - 1));
    }

    public void setOnDismissListener(OnHelpDismissListener listener) {
        mView.setOnDismissListener(listener);
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public int getActivePage() {
        return mPages.getActivePageNr();
    }

    @Override
    public void setActivePage(int page) {
        mPages.setActivePage(page);
        mView.update();
    }
}
