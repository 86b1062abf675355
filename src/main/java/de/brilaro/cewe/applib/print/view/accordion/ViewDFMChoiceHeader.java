/*
 * A header row for an accordion entry: it inflates its own layout holding an icon, a headline and
 * a top and a bottom separator, then recolours the headline and swaps the icon whenever the
 * accordion reports a selection change. The headline starts in the deselected colour, and stored
 * icon ids take effect on the next selection change.
 */
package de.brilaro.cewe.applib.print.view.accordion;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.brilaro.cewe.applib.print.R;

public class ViewDFMChoiceHeader extends FrameLayout implements ViewAccordion.Selectable
{

    private AppCompatImageView mIcon;
    private TextView mHeadline;
    private View mTopSeperator;
    private View mBottomSeperator;
    private int mSelectedColor;
    private int mDeselectedColor;
    private int mSelectedIconRes;
    private int mDeselectedIconRes;

    public ViewDFMChoiceHeader(@NonNull Context context)
    {
        super(context);
        init();
    }

    public ViewDFMChoiceHeader(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ViewDFMChoiceHeader(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor calls this. The layout is inflated without a root and then added as this
     * frame's only child, so the views found here belong to that inflated tree.
     */
    public void init(){
        mSelectedColor = getContext().getResources().getColor(R.color.black_90percent_opaque);
        mDeselectedColor = getContext().getResources().getColor(R.color.href);

        final View view = LayoutInflater.from(getContext()).inflate(R.layout.dfm_assistant_header, null);
        mIcon = (AppCompatImageView) view.findViewById(R.id.icon);
        mHeadline = (TextView) view.findViewById(R.id.headline);
        mTopSeperator = view.findViewById(R.id.top_seperator);
        mBottomSeperator = view.findViewById(R.id.bottom_seperator);
        this.addView(view);
        // This stays in effect until selectionStateChanged is called, which ViewAccordion does
        // when the entry is added.
        mHeadline.setTextColor(mDeselectedColor);
    }

    public void setTopSeperatorVisibility(int visibility){
        mTopSeperator.setVisibility(visibility);
    }

    public void setBottomSeperatorVisibility(int visibility){
        mBottomSeperator.setVisibility(visibility);
    }

    /**
     * Unlike the deselected icon, this one is shown at once, so the header shows it even before
     * any selection change.
     */
    public void setSelectedIcon(int resId){
        mSelectedIconRes = resId;
        mIcon.setImageResource(mSelectedIconRes);
    }

    /**
     * This is only stored. It appears on the next selectionStateChanged(false).
     */
    public void setDeselectedIconRes(int resId){
        mDeselectedIconRes = resId;
    }

    public void setHeadline(@StringRes int headline){
        mHeadline.setText(headline);
    }

    @Override
    public void selectionStateChanged(boolean selected)
    {
        // Colour and icon are picked from the same flag, so they always reflect the same state.
        int mainColor = selected ? mSelectedColor : mDeselectedColor;
        int iconRes = selected ? mSelectedIconRes : mDeselectedIconRes;

        mHeadline.setTextColor(mainColor);
        mIcon.setImageResource(iconRes);
    }
}
