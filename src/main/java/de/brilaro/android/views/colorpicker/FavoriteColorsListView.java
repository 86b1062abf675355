/*
 * Shows the colours from a RecentColorController as a vertical scrolling column of 48-dip square
 * swatches and reports a tapped swatch through FavColorListener. Each swatch's view id is its
 * index in mPlaces, which is how a tap is mapped back to its position. A tap or an updateColors
 * call puts a check image on matching swatches. It then tells the listener to hide the
 * current-colour preview when any swatch matches, or to show it otherwise. setUpFavColors must run
 * before setupUI, because setupUI adds the views that setUpFavColors builds.
 */
package de.brilaro.android.views.colorpicker;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.R;

import java.util.ArrayList;
import java.util.List;

public class FavoriteColorsListView extends LinearLayout{

	private Context mContext;
	private LinearLayout mLlMain;
	private ScrollView mFavoriteColorsView;
	/**
	 * Kept in the controller's order; the index equals the view id.
	 */
	private List<ImageView> mPlaces;
	private int mBoxSize;
	/**
	 * Stays -1 until the first tap.
	 */
	private int mSelectedPosition=-1;
	private FavColorListener mListener;
	private RecentColorController mRecentColorController;

	public FavoriteColorsListView(Context context, RecentColorController recentColorController, FavColorListener favListener) {
		super(context);
		mContext = context;
		mBoxSize = UIProperties.dipToPix(48);
		mListener = favListener;
		mRecentColorController = recentColorController;
		setUpFavColors();
		setupUI();
	}

	private void setupUI() {
		mFavoriteColorsView = new ScrollView(mContext);

		mLlMain = new LinearLayout(mContext);
		mLlMain.setOrientation(LinearLayout.VERTICAL);
		mFavoriteColorsView.addView(mLlMain);

		for (ImageView view : mPlaces) {
			mLlMain.addView(view, new LinearLayout.LayoutParams(mBoxSize, mBoxSize));
		}
		addView(mFavoriteColorsView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected void setUpFavColors() {
		mPlaces = new ArrayList<ImageView>();
		// A null controller leaves the list empty, giving an empty scroll view.
		if (mRecentColorController!=null) {
			int i = 0;
			for (int color : mRecentColorController.getRecentColors()) {
				final ImageView favColor = new ImageView(mContext);
				favColor.setBackgroundResource(R.drawable.colorpicker_double_border);
				favColor.setPadding(3, 3, 3, 3);
				// This replaces the border resource with a plain ColorDrawable, which is what
				// updateColors casts the background to.
				favColor.setBackgroundColor(color);
				// Ids run 0, 1, 2 and so on, matching the list index used in onClickColorUpdate.
				favColor.setId(i++);
				favColor.setOnTouchListener(new OnTouchListener() {

					@Override public boolean onTouch (View v, MotionEvent event) {
						switch (event.getAction()) {
							// Consuming DOWN keeps the gesture so that UP arrives; a swatch counts
							// as tapped only on release.
							case MotionEvent.ACTION_DOWN:
								return true;

							case MotionEvent.ACTION_UP:
								onClickColorUpdate(favColor.getId(),color);
								return true;


							default:
								return false;
						}
					}
				});

				mPlaces.add(favColor);
			}
		}
	}
	private void onClickColorUpdate(int id, int color) {
		// The listener gets the colour and index before the check marks change.
		mListener.setColor(color, id);
		mPlaces.get(id).setBackgroundColor(color);
		mSelectedPosition = id;
		boolean match = false;

		// Only the tapped index gets the check, and the id always comes from mPlaces, so match is
		// true and the preview is always made INVISIBLE after a tap.
		for (int i = 0; i < mPlaces.size(); i++) {
			ImageView view = mPlaces.get(i);
			if (i==mSelectedPosition) {
				view.setImageResource(R.drawable.colorpicker_accept);

				match = true;
			}else {
				view.setImageResource(0);
			}
			mPlaces.set(i, view);

		}

		if(mListener!=null)mListener.setCurrentColorViewVisibility(match?View.INVISIBLE:View.VISIBLE);	

	}
	/**
	 * Compares each background exactly, including alpha, so 0xFFFF0000 matches 0xFFFF0000 but not
	 * 0x80FF0000; duplicate colours all get the check.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) public void updateColors(int newcolor){
		boolean match = false;
		for (int i = 0; i < mPlaces.size(); i++) {
			ImageView view = mPlaces.get(i);
			int color = ((ColorDrawable)view.getBackground()).getColor();
			if (color==newcolor) {
				view.setImageResource(R.drawable.colorpicker_accept);

				match = true;
			}else {
				view.setImageResource(0);
			}
			mPlaces.set(i, view);

		}
		if(mListener!=null)mListener.setCurrentColorViewVisibility(match?View.INVISIBLE:View.VISIBLE);	
	}

	public interface FavColorListener {
		void setColor(int color, int idx);

		/**
		 * Receives View.VISIBLE or View.INVISIBLE.
		 */
		void setCurrentColorViewVisibility(int visible);

		int getCurrentColor();
	}

	public int getSelectedPosition() {
		return mSelectedPosition;
	}

}
