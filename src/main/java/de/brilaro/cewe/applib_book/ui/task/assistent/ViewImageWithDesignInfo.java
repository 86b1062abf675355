/*
 * Overlays a row of small feature icons on the bottom-left corner of the bitmap drawn by the base
 * image view. The constructor asks the feature description provider once each for the multicolor,
 * initial-text and test-status features, and an icon can later be shown only if its feature had a
 * description. Callers toggle icons with the three setters, while the async image setters hide the
 * whole row until onSetImage reveals it again. onMeasure sizes each icon to a sixth of the offered
 * width, and onLayout pins the row to the bitmap's target rectangle after the base layout has run.
 */
package de.brilaro.cewe.applib_book.ui.task.assistent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.assistent.IFeatureDescriptionProvider;
import de.brilaro.ds.onlineassets.FeaturesOnlineAssets;

import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * Decorator for {@link ViewImage2} that shows a multicolor icon, a variable numbers icon and a test icon
 * in the bottom left corner of the image if indicated to do so.
 */
public class ViewImageWithDesignInfo extends ViewImage2 {
    /**
     * Gets its image only when the provider describes the multicolor feature; the flag below
     * records this so setMulticolor never shows an icon without an image.
     */
    private ViewImage2 iconMulticolor;
    private boolean featureMulticolorIsPresent = false;
    private ViewImage2 iconVariableNumbers;
    private boolean featureVariableNumbersIsPresent = false;
    private ImageView iconTest;
    /**
     * Horizontal row that holds every icon; it is created during field initialisation, then
     * configured and attached in the constructor.
     */
    private LinearLayout iconsLayout = new LinearLayout(getContext());

    public ViewImageWithDesignInfo(Context context, IFeatureDescriptionProvider featureDescriptionProvider) {
        super(context);

        iconsLayout.setOrientation(LinearLayout.HORIZONTAL);
        int padding = (int) getContext().getResources().getDimension(R.dimen.defaultPadding);
        // The row's right padding and each icon's left padding of the same size give equal gaps
        // before, between and after the icons.
        iconsLayout.setPadding(0, 0, padding, 0);
        // Added as a direct child, but its final position is set explicitly in onLayout.
        addView(iconsLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        iconMulticolor = new ViewImage2(getContext());
        iconMulticolor.setPadding(padding, 0, 0, 0);
        IFeatureDescriptionProvider.FeatureDescription featureMulticolorDescription = featureDescriptionProvider.getFeatureDescription(FeaturesOnlineAssets.MULTICOLOR);
        if (featureMulticolorDescription != null) {
            iconMulticolor.setImage(featureMulticolorDescription.iconRes);
            featureMulticolorIsPresent = true;
        }
        // Starts hidden even when the feature exists, so only setMulticolor(true) makes it
        // visible.
        iconMulticolor.setVisibility(View.GONE);
        iconsLayout.addView(iconMulticolor, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        iconVariableNumbers = new ViewImage2(getContext());
        iconVariableNumbers.setPadding(padding, 0, 0, 0);
        IFeatureDescriptionProvider.FeatureDescription featureVariableNumberesDescription = featureDescriptionProvider.getFeatureDescription(FeaturesOnlineAssets.INITIAL_TEXT);
        if (featureVariableNumberesDescription != null) {
            iconVariableNumbers.setImage(featureVariableNumberesDescription.iconRes);
            featureVariableNumbersIsPresent = true;
        }
        iconVariableNumbers.setVisibility(View.GONE);
        iconsLayout.addView(iconVariableNumbers, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The test icon is created only when the provider describes the test-status feature, so
        // iconTest stays null otherwise and later uses check for null.
        IFeatureDescriptionProvider.FeatureDescription testFeatureDescription = featureDescriptionProvider.getFeatureDescription(FeaturesOnlineAssets.TEST_STATUS);
        if (testFeatureDescription != null) {
            // This view is passed only so the inflated icon gets matching layout params; with
            // attachToRoot false it is added to the row below instead.
            iconTest = (ImageView) LayoutInflater.from(getContext()).inflate(de.brilaro.cewe.applib.book.R.layout.online_assets_test_icon, this, false);
            iconsLayout.addView(iconTest, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            iconTest.setVisibility(View.GONE);
            iconTest.setPadding(padding, 0, 0, 0);

        }

        // Turning off clipping lets the icon row and its padded icons draw into this view's
        // padding and past their own bounds.
        setClipChildren(false);
        setClipToPadding(false);
    }

    @Override
    protected void onSetImage(ViewImage2 view, Bitmap data) {
        // Shows the row hidden by the async setters once a bitmap arrives; requestLayout
        // afterwards makes onLayout reposition the row against the new bitmap target rectangle.
        iconsLayout.setVisibility(View.VISIBLE);
        super.onSetImage(view, data);
        requestLayout();
    }

    @Override
    public boolean setImageAsync(DataSourcePool dsp, Id id) {
        // The row is hidden only when the base class accepted the request, so icons do not sit
        // over an image still loading; on false the visibility is left unchanged.
        if (super.setImageAsync(dsp, id)) {
            iconsLayout.setVisibility(View.INVISIBLE);
            return true;
        }
        return false;
    }

    @Override
    public boolean setImageAsync(DataSourcePool dsp, DTO dto) {
        if (super.setImageAsync(dsp, dto)) {
            iconsLayout.setVisibility(View.INVISIBLE);
            return true;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the width offered by the current measure spec. For example, a view 600 px wide
        // gets 100 px icons.
        int iconSize = MeasureSpec.getSize(widthMeasureSpec) / 6;


        // Acts as a flag rather than a count: it becomes 1 if any icon is VISIBLE. Null entries,
        // such as iconTest without the test feature, are skipped.
        int visibleIcons=0;
        View[] views = new View[]{iconMulticolor, iconTest, iconVariableNumbers};
        for(View view : views) {
            if (view != null) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // The icons' layout params are changed in place, so the row's measure pass below
                // sees square icons of iconSize.
                view.getLayoutParams().width = iconSize;
                layoutParams.height = iconSize;
                if (view.getVisibility()==View.VISIBLE) {
                    visibleIcons=1;
                }
            }
        }
        // With no visible icon the row loses its right padding as well, so it takes no room at
        // all.
        if(visibleIcons==0) {
            iconsLayout.setPadding(0, 0, 0, 0);
        } else {
            int padding = (int) getContext().getResources().getDimension(R.dimen.defaultPadding);
            iconsLayout.setPadding(0, 0, padding, 0);
        }
        // The row may be at most as wide as this view and exactly iconSize tall, for example 100
        // px high in a 600 px wide view.
        iconsLayout.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Read after super.onLayout so the rectangle matches the current layout. For a rectangle
        // with left 20 and bottom 500 and a row measured 230 by 100, the row is placed at 20,400
        // to 250,500.
        Rect targetRect = getBitmapTargetRect();
        int leftPos = targetRect.left;
        int topPos = targetRect.bottom;
        iconsLayout.layout(leftPos, topPos - iconsLayout.getMeasuredHeight(), leftPos + iconsLayout.getMeasuredWidth(), topPos);
    }

    /**
     * The icon shows only when requested and its feature is present; otherwise GONE, so it takes
     * no space in the row.
     */
    public void setMulticolor(boolean show) {
        if (show && featureMulticolorIsPresent) {
            iconMulticolor.setVisibility(View.VISIBLE);
        } else {
            iconMulticolor.setVisibility(View.GONE);
        }
    }

    public void setVariableNumbers(boolean show) {
        if (show && featureVariableNumbersIsPresent) {
            iconVariableNumbers.setVisibility(View.VISIBLE);
        } else {
            iconVariableNumbers.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when the test feature had no description.
     */
    public void setIsTest(boolean show) {
        if (iconTest != null) {
            if (show) {
                iconTest.setVisibility(View.VISIBLE);
            } else {
                iconTest.setVisibility(View.GONE);
            }
        }
    }
}
