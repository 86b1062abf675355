/*
 * Full-screen overlay that blocks touches with a translucent dark layer and shows a white spinner
 * with text and progress on top. showWait brings both layers to the front and makes them visible;
 * hideWait hides them. setProgressAlpha fades only the spinner, which WaitingDialog uses so that
 * stacked dialogs show a single spinner.
 */
package de.brilaro.android.core.ui.dialogs;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import de.brilaro.android.core.R;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.core.log.Log;

public class WaitingView extends FrameLayout {
	private ViewPleaseWait mViewPleaseWait;
	private View mWaitFadeLayer;
	protected Animator mPleaseWaitAlphaAnimator;
	
	public WaitingView(@NonNull Context context) {
		super(context);
		
		init();
	}

	@SuppressLint("ClickableViewAccessibility")
	private void init() {
		mWaitFadeLayer = new View(getContext());
		// Semi-transparent black, drawn over the underlying screen.
		mWaitFadeLayer.setBackgroundColor(0x66000000);
		mWaitFadeLayer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(getClass(),"## hey, clicked on gray stuff");
				
			}
		});
		// Returning true consumes every touch, so none reach the views beneath the overlay.
		mWaitFadeLayer.setOnTouchListener((v, event) -> {
			return true;
		});
		addView(mWaitFadeLayer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mWaitFadeLayer.setVisibility(GONE);
		

		mViewPleaseWait = new ViewPleaseWait(getContext(), getContext().getResources().getColor(R.color.white));
		addView(mViewPleaseWait);
		
		// The spinner also consumes touches, so touches on it do not pass through.
		mViewPleaseWait.setOnTouchListener((v, event) -> {return true;});
		
		
		mViewPleaseWait.setVisibility(View.GONE);
	}

	public void showWait() {
		
		mWaitFadeLayer.bringToFront();
		mWaitFadeLayer.setVisibility(View.VISIBLE);

		mViewPleaseWait.bringToFront();
		mViewPleaseWait.setVisibility(View.VISIBLE);
		// Clears any fade left over from hideWait, so the spinner appears at once.
		mViewPleaseWait.clearAnimation();


		this.bringToFront();
		
	}

	public void hideWait() {

		mWaitFadeLayer.setVisibility(View.GONE);
		mViewPleaseWait.setVisibility(View.GONE);
		
		Animation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(200);
		mViewPleaseWait.startAnimation(anim);
	}
		
	
	/**
	 * Cancels any running fade first, so the new 500 ms fade starts from the current alpha instead
	 * of competing with the old animation.
	 */
	public void setProgressAlpha(float alpha) {
		main.runNow(() -> {
			if(mPleaseWaitAlphaAnimator != null)
				mPleaseWaitAlphaAnimator.cancel();
			mPleaseWaitAlphaAnimator = ObjectAnimator.ofFloat(mViewPleaseWait, "alpha", mViewPleaseWait.getAlpha(), alpha);
			mPleaseWaitAlphaAnimator.setDuration(500);
			mPleaseWaitAlphaAnimator.start();
		});
	}
		
	
	public void setProgress(float progress) {
		mViewPleaseWait.setProgress(progress);
	}

	public void setText(CharSequence text) {
		mViewPleaseWait.setText(text);
	}
}
