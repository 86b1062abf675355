/*
 * Builds the advertisement content as a vertical layout: a fixed-height header container wrapping
 * one image, then a footer with a centred link text. The link text stays hidden until setLinkText.
 * The header height is the controller height divided by 2.5. Padding and text size are set once in
 * the constructor. The setters only change the image, its padding, the link text and the link's
 * click handling. UIS_OtherAppsAdvertisement calls them after construction.
 */
package de.brilaro.cewe.applib.core.ui.task.ordersuccess;

import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;

public class ViewOtherAppsAdvertisement extends LinearLayout {

    private UIController mController;
    private ViewGroup mHeaderView;
    private ViewImage2 mHeaderViewImageForeground;
    private LinearLayout mFooterView;
    private TextView mLinkToOtherAppView;

    public ViewOtherAppsAdvertisement(UIController uiController) {
        super(uiController.getContext());

        mController = uiController;

        int color = mController.getContext().getResources().getColor(R.color.light_background);
        setBackgroundColor(color);

        float text_size = UIProperties.pt(12,9,8,7);
        // One tenth of the controller height. The link gets half of it on the left, top and right
        // and all of it below. For example, a height of 1000 gives 50 and 100.
        int pad = mController.getHeight() / 10;

        setOrientation(LinearLayout.VERTICAL);

        //View to display the foreground image
        mHeaderView = new ViewGroup(getContext()) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                mHeaderViewImageForeground.layout(l,t,r,b);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                mHeaderViewImageForeground.measure(widthMeasureSpec, heightMeasureSpec);
                setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
            }
        };
        // The image is attached right after this line. Its container's onMeasure and onLayout
        // dereference it, so it must exist before the first measure pass.
        addView(mHeaderView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getHeaderViewHeight()));
        mHeaderViewImageForeground = new ViewImage2(getContext());
        // Scales the image to fit inside the padded header area.
        mHeaderViewImageForeground.setScaleTypeFitInside();
        mHeaderView.addView(mHeaderViewImageForeground);

        //footer with link to other apps
        mFooterView = new LinearLayout(getContext());
        mFooterView.setOrientation(LinearLayout.VERTICAL);
        addView(mFooterView);
        mLinkToOtherAppView = new AppCompatTextView(getContext());
        mLinkToOtherAppView.setGravity(Gravity.CENTER);
        mLinkToOtherAppView.setTextSize(TypedValue.COMPLEX_UNIT_PT, text_size);
        mLinkToOtherAppView.setTextColor(getContext().getResources().getColor(R.color.photodesk_text_color));
        mLinkToOtherAppView.setLinkTextColor(getContext().getResources().getColor(R.color.href));
        mLinkToOtherAppView.setMovementMethod(LinkMovementMethod.getInstance());

        mFooterView.addView(mLinkToOtherAppView);
        int halfPad = pad / 2;
        mLinkToOtherAppView.setPadding(halfPad, halfPad, halfPad, pad);
        // Hidden until setLinkText supplies content.
        mLinkToOtherAppView.setVisibility(GONE);
    }

    public int getHeaderViewHeight() {
        // The result is truncated: 1000 gives 400, and 999 gives 399 (from 399.6).
        return (int) (mController.getHeight() / 2.5f);
    }

    public void setHeaderViewImageForegroundPadding(int left, int top, int right, int bottom) {
        if(mHeaderViewImageForeground != null) {
            mHeaderViewImageForeground.setPadding(left,top,right,bottom);
        }
    }

    public void setHeaderImageForeground(int resId) {
        if(mHeaderViewImageForeground != null) {
            mHeaderViewImageForeground.setImage(resId);
        }
    }

    public void setLinkText(String text) {
        if(mLinkToOtherAppView != null) {
            // Each link range gets an extra URLSpan with the same URL, whose drawing turns
            // underlining off. The cast requires fromHtml to return a Spannable.
            Spannable str = (Spannable) WDYHtml.fromHtml(text, Html.FROM_HTML_MODE_COMPACT, null, new CustomTagHandler());
            for (URLSpan span : str.getSpans(0, str.length(), URLSpan.class)) {
                str.setSpan(new URLSpan(span.getURL()) {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                    }
                }, str.getSpanStart(span), str.getSpanEnd(span), 0);
            }
            mLinkToOtherAppView.setText(str);
            // Shows the link view as soon as it has text.
            mLinkToOtherAppView.setVisibility(VISIBLE);
        }
    }

    public void setLinkClickListener(OnClickListener onClickListener) {
        if(mLinkToOtherAppView != null) {
            // Removing the movement method stops taps from following the URL spans, so the
            // view-level listener handles every tap.
            mLinkToOtherAppView.setMovementMethod(null);
            mLinkToOtherAppView.setOnClickListener(onClickListener);
        }
    }
}
