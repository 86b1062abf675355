/*
 * Builds a vertical tile with an image above four text rows: title, subtitle, price and an info
 * link. Each row starts hidden. show makes a row visible only for non-empty text, and
 * setInfoAction only when an action is given. Every setter posts its change through main.run, so
 * tiles can be filled from forked threads, as the photo format tile does for its price.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.cewefotowelt.R;

/**
 * The tile of one article choice on the start screen: image, title, subtitle, price and an info
 * link. The setters may be called from any thread; they change the views on the main thread.
 */
public class ViewTileArticle extends LinearLayout {
    private final ImageView mImage;
    private final TextView  mTitle;
    private final TextView  mSubtitle;
    private final TextView  mPrice;
    private final TextView  mInfo;

    public ViewTileArticle(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // The same padding is used on all four sides.
        int padding = getResources().getDimensionPixelSize(R.dimen.startscreen_entry_padding);
        setPadding(padding, padding, padding, padding);
        setBackgroundResource(R.drawable.startscreen_entry_background);

        mImage = new ImageView(context);
        // With full width and wrapped height, adjustViewBounds lets the image height follow the
        // picture's aspect ratio.
        mImage.setAdjustViewBounds(true);
        mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mImage, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Only the title gets a size resource; 0 keeps the default text size for the other rows.
        mTitle = addText(context, R.dimen.startscreen_entry_text_size);
        mSubtitle = addText(context, 0);
        mPrice = addText(context, 0);
        mInfo = addText(context, 0);
        // The link text is set once here; setInfoAction only changes its listener and visibility.
        mInfo.setText(R.string.st_tile_title_pip);
        mInfo.setTextColor(getResources().getColor(R.color.startscreen_entry_text));
        mInfo.setVisibility(GONE);
    }

    /**
     * Rows are appended in call order, which fixes their top-to-bottom order below the image.
     */
    private TextView addText(Context context, int sizeRes) {
        TextView text = new TextView(context);
        if (sizeRes != 0) {
            // getDimension already returns pixels, so the size is set in px to avoid scaling it a
            // second time.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(sizeRes));
        }
        // Hidden rows take no space until text arrives.
        text.setVisibility(GONE);
        addView(text, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return text;
    }

    private static void show(TextView view, CharSequence text) {
        main.run(() -> {
            view.setText(text);
            // Both null and an empty string hide the row; for example, setPrice("") removes the
            // price line.
            view.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
        });
    }

    public void setImage(int imageRes) {
        main.run(() -> mImage.setImageResource(imageRes));
    }

    public void setTitle(String title) {
        show(mTitle, title);
    }

    public void setSubtitle(String subtitle) {
        show(mSubtitle, subtitle);
    }

    public void setPrice(String price) {
        show(mPrice, price);
    }

    /**
     * Shows the info link; clicking it runs the action.
     */
    public void setInfoAction(Runnable action) {
        main.run(() -> {
            // A null action removes the listener and hides the link again.
            mInfo.setOnClickListener(action == null ? null : (View v) -> action.run());
            mInfo.setVisibility(action == null ? GONE : VISIBLE);
        });
    }
}
