package de.brilaro.cewe.applib.core.ui.help;

import android.view.View;

/**
 * Help pages that an editor shows over its content, one page at a time.
 */
public interface IDynamicHelp {

    /**
     * @return the view that shows the help pages
     */
    View getView();

    int getActivePage();

    void setActivePage(int page);
}
