/*
 * Content view of a snackbar: a message text aligned left and an action text aligned right, inside
 * a padded, colored frame sized from dimension resources. onMeasure gives the action its width
 * first and the message what remains, so a long message wraps instead of overlapping the action.
 * The constructor that takes a frame view records the owning frame that dismiss relies on.
 */
package de.brilaro.cewe.applib.core.utils.snackbar;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.widget.FrameLayout;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;

public class SnackbarContentLayout extends FrameLayout {
	/**
	 * Set only by the frame-view constructor. dismiss requires it.
	 */
	UtilSnackbar.SnackbarFrameView mFrame;
	HtmlTextView mText;
	HtmlTextView mActionButton;
	int mMaxWidth;
	/**
	 * Lower bound on the width that onMeasure reports when the width spec is not EXACTLY.
	 */
	int mMinWidth;
	int mMinClickSize;

	public SnackbarContentLayout(@NonNull Context context) {
		super(context);
		mMaxWidth = (int) context.getResources().getDimension(R.dimen.snackbarMaxWidth);
		mMinWidth = (int) context.getResources().getDimension(R.dimen.snackbarMinWidth);
		int defPad = (int) context.getResources().getDimension(R.dimen.defaultPadding);
		setPadding(defPad, defPad, defPad, defPad);
		mMinClickSize = (int) context.getResources().getDimension(R.dimen.snackbarActionMinSize);
		setBackgroundColor(context.getResources().getColor(R.color.snackbarBackgroundColor));

		mText = new HtmlTextView(context);
		FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		textParams.gravity = Gravity.LEFT;
		addView(mText, textParams);
		mText.setTextColor(getContext().getResources().getColor(R.color.snackbarTextColor));
		// The minimum height keeps a short message as tall as the action's touch target, so both
		// line up vertically.
		mText.setMinimumHeight(mMinClickSize);
		mText.setGravity(Gravity.CENTER_VERTICAL);

		mActionButton = new HtmlTextView(context);
		FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		btnParams.gravity = Gravity.RIGHT;
		addView(mActionButton, btnParams);
		mActionButton.setTextColor(getContext().getResources().getColor(R.color.snackbarActionColor));
		mActionButton.setMinimumHeight(mMinClickSize);
		// The minimum size in both directions gives even a one-character action a tappable area.
		mActionButton.setMinimumWidth(mMinClickSize);
		mActionButton.setGravity(Gravity.CENTER);
	}

	public SnackbarContentLayout(UtilSnackbar.SnackbarFrameView snackbarFrameView){
		this(snackbarFrameView.getContext());
		mFrame = snackbarFrameView;
		ViewCompat.setElevation(this, getContext().getResources().getDimension(R.dimen.snackbarElevation));
	}

	public void dismiss(){
		mFrame.dismiss();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width left for the children once horizontal padding is removed.
		int width = MeasureSpec.getSize(widthMeasureSpec)-getPaddingLeft()-getPaddingRight();
		mActionButton.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), heightMeasureSpec);
		// The message gets the remaining width. For example, with 600 available and an action
		// measuring 150, the text is measured AT_MOST 450.
		mText.measure(MeasureSpec.makeMeasureSpec(width-mActionButton.getMeasuredWidth(), MeasureSpec.AT_MOST), heightMeasureSpec);
		// Height is the padding plus the taller child. A two-line message therefore sets the
		// height even when the action is a single line.
		int height = getPaddingTop()+getPaddingBottom()+Math.max(mActionButton.getMeasuredHeight(), mText.getMeasuredHeight());
		// An EXACTLY spec is used as given. Otherwise the width is padding plus both children,
		// raised to mMinWidth. For example, padding 16+16 with an action of 100 and text of 200
		// gives 332, or mMinWidth if that is larger.
		setMeasuredDimension(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY?MeasureSpec.getSize(widthMeasureSpec):Math.max(mMinWidth,getPaddingLeft()+getPaddingRight()+mActionButton.getMeasuredWidth()+mText.getMeasuredWidth()), height);
	}

	public void setText(CharSequence text) {
		mText.setText(text);
	}

	public void setAction(CharSequence text, OnClickListener l){
		mActionButton.setText(text);
		mActionButton.setOnClickListener(l);
	}

	public void setAction(@StringRes int text, OnClickListener l){
		// Resolves the resource to a string and delegates, so both overloads behave the same.
		setAction(getContext().getResources().getString(text), l);
	}

}
