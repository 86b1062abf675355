package de.brilaro.cewe.applib_book.ui.task.assistent;

import android.content.Context;
import android.view.View;

import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.IFeatureDescriptionProvider;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction.PreviewOrientation;

import std.Optional;
import std.datasource.DTO;

/**
 * How a {@link ViewDesignChooserPB} looks (columns, paddings, header, background) and what a tap
 * on a design does. Paddings that return null keep the chooser's own.
 */
public abstract class DesignChooserPBConfig {
    private final int mDesiredColumnCount;
    private final boolean mShowHeader;

    /**
     * @param desiredColumnCount 1 or 2
     */
    protected DesignChooserPBConfig(int desiredColumnCount, boolean showHeader) {
        mDesiredColumnCount = desiredColumnCount;
        mShowHeader = showHeader;
    }

    public int getDesiredColumnCount() {
        return mDesiredColumnCount;
    }

    public boolean isShowHeader() {
        return mShowHeader;
    }

    public int getDrawableIdBackground() {
        return R.drawable.default_structured_background;
    }

    public Integer getPaddingHorizontal() {
        return null;
    }

    public Integer getPaddingVertical() {
        return null;
    }

    public Integer getPaddingBetweenChildren() {
        return null;
    }

    public View createViewImageWithDesignInfo(Context context, IFeatureDescriptionProvider featureDescriptionProvider) {
        return new ViewImageWithDesignInfoAndName(context, featureDescriptionProvider);
    }

    /**
     * A view laid over the chooser, or null for none.
     */
    public View createExtraView(UIController controller) {
        return null;
    }

    /**
     * The view of {@link #createExtraView}, or null.
     */
    public View getExtraView(UIController controller) {
        return null;
    }

    /**
     * @return true if the extra view used the back press
     */
    public boolean onExtraViewBackButtonPress() {
        return false;
    }

    /**
     * Sets what a tap on the preview of the design does.
     */
    public abstract void setClickListenerForDownload(ViewImage2 viewImage, Optional<DTO> design,
                                                     PreviewOrientation previewOrientation, UIController controller);
}
