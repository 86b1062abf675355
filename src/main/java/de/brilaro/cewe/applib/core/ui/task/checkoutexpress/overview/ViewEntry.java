/*
 * Builds one row of the checkout overview. The row is a padded relative layout with a light
 * background, holding a vertical column. The column's first child is a link-coloured label,
 * followed by an optional title at index 1 and an optional subtext appended at the end. Clickable
 * rows also get a dimmed edit icon pinned to the top right corner. Title and subtext can be
 * replaced later, and every change ends in setTypeMargin, which keeps the label's bottom margin
 * matched to whether any text below it is visible.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

public class ViewEntry extends RelativeLayout {
	private TextView mTitle;
	private TextView mSubText;
	/**
	 * Vertical column that holds the label, the title and the subtext; the create methods insert
	 * into it by position.
	 */
	protected ViewGroup mContent;
	/**
	 * Label at index 0 of mContent; only its bottom margin changes after construction.
	 */
	protected View mType;

    public ViewEntry(Context context, boolean titleVisible, int imageIcon, String imageText, String title, String subText) {
        // Plain rows: no grey subtext and no edit icon.
        this(context,titleVisible,imageIcon,imageText,title,subText,false,false);
    }

	public ViewEntry(Context context, boolean titleVisible, int imageIcon, String imageText, String title, String subText, boolean mSubTextGrey, boolean isClickable) {
		super(context);
		setBackgroundColor(context.getResources().getColor(R.color.light_background));
		int m = UIProperties.GetMargin();
		// Tablets get double horizontal padding, while top and bottom keep the single margin.
		int mSides = UIProperties.IsScreenTablet() ? UIProperties.GetMargin()*2 : UIProperties.GetMargin();
		setPadding(mSides,m,mSides,m);

		// Clickable rows show an edit icon at 45% opacity, capped at 24dp square, in the top right
		// corner.
		if (isClickable) {
			ImageView ivOpenHoverDice = new ImageView(context);
			ivOpenHoverDice.setId(24125);
			ivOpenHoverDice.setMaxHeight(UIProperties.dipToPix(24));
			ivOpenHoverDice.setMaxWidth(UIProperties.dipToPix(24));
			ivOpenHoverDice.setAlpha(0.45f);
			ivOpenHoverDice.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ico_common_edit));
			ivOpenHoverDice.setAdjustViewBounds(true);
			LayoutParams lpImageView = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpImageView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lpImageView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			addView(ivOpenHoverDice, lpImageView);
		}
		
		final LinearLayout contentTextWrapper = new LinearLayout(getContext());
		mContent = contentTextWrapper;
		contentTextWrapper.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams lpcontent = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpcontent.addRule(ALIGN_PARENT_LEFT);
		addView(contentTextWrapper, lpcontent);
		{

			TextView text;
			text = new TextView(getContext());
			mType = text;
			text.setText(imageText);
			text.setTextColor(getContext().getResources().getColor(R.color.href));

			LayoutParams lpText = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpText.bottomMargin = UIProperties.GetMargin();
			// Added first so it sits at index 0, which createTitle relies on when it inserts the
			// title at index 1.
			contentTextWrapper.addView(text, lpText);

		}
		if (title!=null){createTitle(title);}
        if (subText!=null) {
            // mSubText is assigned only after createSubText returns, so the setTypeMargin call
            // inside it cannot see the new view yet; the call below settles the margin.
            mSubText = createSubText(subText, mSubTextGrey);
        }
		setTypeMargin();

    }


	
	protected void setTypeMargin() {
        MarginLayoutParams mLayoutTypeText = (MarginLayoutParams) mType.getLayoutParams();
        // Example: a null title becomes a GONE view, and with no subtext the label's margin drops
        // to 0.
        if ((mTitle!=null && mTitle.getVisibility()!=View.GONE) || (mSubText!=null && mSubText.getVisibility()!=View.GONE)){
            mLayoutTypeText.bottomMargin = UIProperties.GetMargin();
        }else{
            mLayoutTypeText.bottomMargin = 0;
        }
        mType.setLayoutParams(mLayoutTypeText);
	}



    protected TextView createTitle(final String pTitle) {
        if (mTitle != null) {
            mContent.removeView(mTitle);
        }
        mTitle = new TextView(getContext());
        mTitle.setText(pTitle);
        LayoutParams lpTitle = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpTitle.bottomMargin = UIProperties.GetMarginMin();
        // Index 1 keeps the title directly under the label even when a subtext was appended
        // earlier.
        mContent.addView(mTitle, 1, lpTitle);
        // A null title still adds a view but hides it, so setTitle(null) clears the row's title
        // line.
        if (pTitle==null) {
            mTitle.setVisibility(View.GONE);
        }
        setTypeMargin();
        return mTitle;
    }

	public void setTitle(final String pTitle) {
		if (mTitle != null){
			mContent.removeView(mTitle);
		}
        mTitle = createTitle(pTitle);
	}

    protected TextView createSubText(final String subtext, boolean greyColor) {
        TextView newSubText = new TextView(getContext());
        newSubText.setText(subtext);
        if (greyColor) {
            newSubText.setTextColor(0xFFAFAFAF);
        }
        // Appended at the end, so the subtext always follows the title.
        mContent.addView(newSubText);
        if (subtext==null) {
            newSubText.setVisibility(View.GONE);
        }
        setTypeMargin();
        return newSubText;
    }

    public void setSubText(final String subtext, boolean greyColor) {
        if (mSubText != null) {
            mContent.removeView(mSubText);
        }
        mSubText = createSubText(subtext, greyColor);
        // Needed again because createSubText ran setTypeMargin before mSubText pointed at the new
        // view.
        setTypeMargin();
    }
}
