/*
 * Offline screen with a reload control that the dialog drives. startReloading plays a
 * shrink-rotate animation and disables the button. stopReloading re-enables the button at once and
 * clears the animation 500 ms later.
 */
package de.brilaro.cewe.applib.print.ui.task.store_picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.print.R;

public class ViewInstantPrintOffline
	extends FrameLayout
{
	private ImageView mButtonReload;
	private View      mReloadFrame;

	public ViewInstantPrintOffline(Context context)
	{
		super(context);

		LayoutInflater.from(getContext())
					  .inflate(R.layout.instant_print_no_internet_error, this);

		mButtonReload = (ImageView) findViewById(R.id.button_reload);
		mReloadFrame = findViewById(R.id.reload_frame);
	}

	public void setReloadClickListener(View.OnClickListener listener)
	{
		mReloadFrame.setOnClickListener(listener);
		// A null listener hides the reload frame; any listener makes it visible.
		mReloadFrame.setVisibility(listener == null ? GONE : VISIBLE);
	}

	public void startReloading()
	{
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.shrink_rotate);
		mButtonReload.startAnimation(anim);
		mButtonReload.setEnabled(false);
	}

	public void stopReloading()
	{
		// The animation keeps running for 500 ms after the button is already enabled again.
		main.runDelayed(mButtonReload::clearAnimation, 500L);
		mButtonReload.setEnabled(true);
	}
}
