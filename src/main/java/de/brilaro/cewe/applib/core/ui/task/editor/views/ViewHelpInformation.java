/*
 * Shows a tilted arrow image with a help text under it, placed at fixed offsets from the top-left
 * corner and faded in or out. The constructor creates both children and caps the text width by
 * screen orientation. onMeasure gives the arrow a fixed size and gives the text the room left
 * after the arrow's offsets. onLayout places the text below the arrow and pulls it left when it
 * would cross the right edge.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.FittingTextView;
import de.brilaro.cewe.applib.core.R;

public class ViewHelpInformation extends ViewGroup {
	private ImageView mIvArrow;
	private FittingTextView mTvHelp;

	public ViewHelpInformation(final Context context) {
		super(context);

		int mBorder = UIProperties.GetPadding();
		this.setPadding(mBorder, mBorder, mBorder, mBorder);

		int mSampleTextWidth;

		// In landscape the text may take a third of the screen width, in portrait the full width;
		// e.g. a 1920x1080 screen gives 640 px.
		DisplayMetrics m = context.getResources().getDisplayMetrics();
		// orientation is landscape
		if (m.widthPixels >= m.heightPixels) {
			mSampleTextWidth = m.widthPixels / 3;

		} else {
			mSampleTextWidth = m.widthPixels;

		}

		int MAX_TEXTSIZE_FONTSIZE = 17;

		if (!UIProperties.IsScreenSmarphone()) {
			MAX_TEXTSIZE_FONTSIZE = 20;
		}

		mIvArrow = new ImageView(context);
		mIvArrow.setId(333);
		mIvArrow.setImageResource(R.drawable.uis_editor_arrow_informations);
		mIvArrow.setScaleType(ImageView.ScaleType.FIT_XY);
		// The 25x80 dp size is imposed in onMeasure, so FIT_XY stretches the drawable to exactly
		// that box before the -30 degree tilt.
		mIvArrow.setRotation(-30);

		addView(mIvArrow);

		mTvHelp = new FittingTextView(context);
		mTvHelp.setText(R.string.pb_help_informations);
		mTvHelp.setTextSize(MAX_TEXTSIZE_FONTSIZE);
		mTvHelp.setGravity(Gravity.CENTER_VERTICAL);
		mTvHelp.setTextColor(Color.BLACK);
		mTvHelp.setShadowLayer(1.0F, 2.0F, 2.0F, Color.WHITE);

		mTvHelp.setFontSize(UIProperties.pixToDip(context.getResources()
				.getDimension(R.dimen.text_size_footnote)),
				UIProperties.pixToDip(context.getResources().getDimension(
						R.dimen.text_size_small)),
				UIProperties.pixToDip(context.getResources().getDimension(
						R.dimen.text_size_small)));
		// Caps the text at the orientation-dependent width computed above; onMeasure may narrow it
		// further.
		mTvHelp.setMaxWidth(mSampleTextWidth);
		mTvHelp.setEllipsize(null);
		addView(mTvHelp);
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t,
			final int r, final int b) {

		int iMargin = UIProperties.GetMargin();
		int iLeft = 0;
		int iTop = 0;
		// Both shifts must match the 96 dp offsets reserved in onMeasure, otherwise the text is
		// measured for space it is not given.
		final int imageShiftY = UIProperties.dipToPix(96);
		final int imageShiftX = UIProperties.dipToPix(96);
		// draw image
		iTop += imageShiftY;
		iLeft += (imageShiftX * 2);

		mIvArrow.layout(iLeft, iTop, iLeft + mIvArrow.getMeasuredWidth(), iTop
				+ mIvArrow.getMeasuredHeight());

		iTop += mIvArrow.getMeasuredHeight() + iMargin;
		int tempLeft = iLeft;

		// right side is beyond window limit? -> shift to left side
		int tempRight = iLeft + mTvHelp.getMeasuredWidth();
		// If the text would end past the right margin, it is moved left so its right edge sits one
		// margin inside; e.g. width 1000, margin 10, left 288 and text 800 give a right edge of
		// 1088 > 990, so the left edge becomes 190.
		if (tempRight > getMeasuredWidth() - iMargin) {
			tempLeft = getMeasuredWidth() - iMargin
					- mTvHelp.getMeasuredWidth();
		}

		mTvHelp.layout(tempLeft, iTop, tempLeft + mTvHelp.getMeasuredWidth(), iTop
				+ mTvHelp.getMeasuredHeight());

	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// imageview
		int conIvWidth = MeasureSpec.makeMeasureSpec(
				UIProperties.dipToPix(25),
				MeasureSpec.EXACTLY);

		int conIvHeight = MeasureSpec.makeMeasureSpec(
				UIProperties.dipToPix(80),
				MeasureSpec.EXACTLY);
		// The arrow gets exactly 25x80 dp, whatever the parent offers.
		mIvArrow.measure(conIvWidth, conIvHeight);
		int height = UIProperties.dipToPix(96);
		int width = UIProperties.dipToPix(96);

		// The text may use the width left after twice the 96 dp shift and the height left below
		// the shift, margin and arrow, both passed as AT_MOST limits.
		int tempWidth = MeasureSpec.getSize(widthMeasureSpec) - (width * 2 + 0);
		int tempHeight = UIProperties.GetMargin() + height + 0
				+ mIvArrow.getMeasuredHeight();

		// textbox
		int conMdWidth = MeasureSpec.makeMeasureSpec(tempWidth,
				MeasureSpec.AT_MOST);

		int conMdHeight = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(
				heightMeasureSpec) - tempHeight,
				MeasureSpec.AT_MOST);
		mTvHelp.measure(conMdWidth, conMdHeight);
	}

	public void hide() {
		// not visible -> nothing to see here
		if (getVisibility() != View.VISIBLE || getVisibility() == View.GONE) {
			return;
		}

		setVisibility(View.GONE);

		AlphaAnimation anim = new AlphaAnimation(1.0F, 0.0F);
		anim.setDuration(UIProperties.GetAnimationDuration());
		anim.setInterpolator(UIProperties.GetAnimationInterpolator());
		startAnimation(anim);
	}

	public void show() {
		// already visible -> nothing to see here
		if (getVisibility() == View.VISIBLE) {
			return;
		}

		setVisibility(View.VISIBLE);

		AlphaAnimation anim = new AlphaAnimation(0.0F, 1.0F);
		anim.setDuration(UIProperties.GetAnimationDuration());
		anim.setInterpolator(UIProperties.GetAnimationInterpolator());
		startAnimation(anim);

	}

}
