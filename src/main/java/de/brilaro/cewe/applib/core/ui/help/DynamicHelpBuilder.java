package de.brilaro.cewe.applib.core.ui.help;

import android.content.Context;
import android.graphics.RectF;
import android.support.annotation.StringRes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects the pages of an editor's help (a text and the screen rectangle it explains) and builds
 * the help from them.
 */
public class DynamicHelpBuilder {
    private final Context mContext;
    private final List<DynamicHelpPageDefinition> mPages = new ArrayList<>();

    public DynamicHelpBuilder(Context context) {
        mContext = context;
    }

    /**
     * Adds a page that lights up the given rectangle (view coordinates).
     */
    public DynamicHelpBuilder addPageAsRect(@StringRes int helpTextRes, RectF bounds) {
        mPages.add(new DynamicHelpPageDefinition(helpTextRes, new RectF(bounds)));
        return this;
    }

    public IDynamicHelp build() {
        return new DynamicHelp(mContext, mPages, true, true, Collections.emptyList());
    }
}
