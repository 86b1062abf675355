package de.brilaro.android.filepicker;

import android.content.Context;

import de.brilaro.android.views.ViewIcosText;
import de.brilaro.android.views.ViewImage2;

/**
 * The tile of a source: its icon and its name.
 */
class ViewSource extends ViewIcosText<ViewImage2> {
    ViewSource(Context context) {
        super(context, 1);
    }

    @Override
    protected ViewImage2 createIco(int number) {
        ViewImage2 ico = new ViewImage2(getContext());
        ico.setScaleTypeFitInside();
        return ico;
    }

    /**
     * Shows every icon as loading.
     */
    void setToLoadingAll() {
        for (int i = 0; i < getIcoCount(); i++) {
            getIco(i).setViewStateToLoading();
        }
    }
}
