/*
 * Shows a full-screen, reference-counted waiting dialog over the current UI, with optional text
 * and progress, and cancels work when the user dismisses it early. The dialog is shown when its
 * count goes from 0 to 1, then faded out and dismissed when the count returns to 0. A dismiss
 * while references remain counts as a cancellation and runs the forwarded cancel action. A static
 * stack of visible instances keeps only the topmost spinner visible. forRunnable and
 * forProgressRunnable run the work on a forked thread that releases the dialog's reference when it
 * ends.
 */
package de.brilaro.android.core.ui.dialogs;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;

import de.brilaro.android.core.R;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.SimpleCondition;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

/**
 * This dialog will not allow any events from the background on the underlying ui
 *
 */

public class WaitingDialog implements ProgressWithTextCallback  {
	/**
	 * Dialogs in creation order with the newest last, guarded by synchronizing on the list itself.
	 */
	protected static ArrayList<WaitingDialog> sVisibleInstances = new ArrayList<>();
	
	private Context mContext;
	private WaitingView mWaitingView;
	private android.app.Dialog mDialog;
	/**
	 * Number of current holders; the constructor takes the first reference.
	 */
	private AtomicInteger mRefCount = new AtomicInteger();
	/**
	 * Set once when the final dismiss handling runs, so the dismiss action and the stack removal
	 * happen at most once.
	 */
	private AtomicBoolean mWasDismissed = new AtomicBoolean();
	private boolean mInterrupted;
	private Runnable mOnDismiss;
	private Runnable mOnCancel;
	
	public WaitingDialog(Context context,boolean cancelable,Thread thread) {
		this(context,cancelable, context.getText(R.string.please_wait), thread);
	}
	
	/**
	 * addRef shows mDialog, so it relies on buildDialog having created the dialog first.
	 */
	public WaitingDialog(Context context,boolean cancelable,CharSequence text, Thread thread) {
		mContext = context;
		
		main.runNow(() -> buildDialog(cancelable,text));
		
		addRef();
		
		forwardCancellation(thread);
	}
	
	
	/**
	 * When the theme defines a fullscreen dialog style (a non-zero resource id), the view and
	 * dialog use that style through a wrapped context; otherwise they use the original context
	 * with a no-title-bar theme.
	 */
	protected void buildDialog(boolean cancelable, CharSequence text) {
		TypedArray array = mContext.getTheme().obtainStyledAttributes(R.styleable.wdyThemeWithFullscreenDialogStyle);
		int fsStyle = array.getResourceId(R.styleable.wdyThemeWithFullscreenDialogStyle_wdyFullscreenDialogStyle, 0);
		Context context;
		if(fsStyle == 0)
			context = mContext;
		else {
			context = new ContextThemeWrapper(mContext, fsStyle);
		}
		array.recycle();

		mWaitingView = new WaitingView(context);

		// Null or empty text leaves the waiting view's own default text.
		if(text != null && text.length() != 0)
			mWaitingView.setText(text);
		UIProperties.GetPadding();
		
		int theme = fsStyle == 0 ? android.R.style.Theme_NoTitleBar : fsStyle;
		mDialog = new android.app.Dialog(context, theme);
		
		mDialog.setCancelable(cancelable);
		
		mDialog.setContentView(mWaitingView);
		
		
		// Every dismissal, whether by the user or by release, goes through onDismiss, which
		// decides between cancel and final cleanup.
		mDialog.setOnDismissListener(this::onDismiss);
		
		
		if(mDialog.getWindow() != null) {
			// Transparent window background, so only the waiting view's fade layer darkens the
			// screen.
			mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(android.R.color.transparent)));
		}
		mWaitingView.showWait();

		ObjectAnimator animator = ObjectAnimator.ofFloat(mWaitingView, "alpha", 0.0f, 0.25f, 0.5f, 1.0f);
		animator.setDuration(750);
		animator.start();

		// Registering this dialog as the top of the stack fades out the spinner of the previous
		// top.
		addDialogInstance(this);
	}
	
	
	public void interrupt() {
		mInterrupted = true;
	}
	
	
	public boolean isInterrupted() {
		return mInterrupted;
	}
	
	
	public interface ProgressRunnable {
		public void run(ProgressWithTextCallback callback);
	}
	
	
	
	public void setText(CharSequence text) {
		main.runNow(() -> mWaitingView.setText(text));
	}
	
	
	
	public void notifyProgress(Float progress) {
		main.runNow(() -> mWaitingView.setProgress(progress));
	}
	
	
	/**
	 * If the dialog has already finished (no references and dismissed), the action runs at once
	 * instead of being stored, so a late registration is still notified.
	 */
	public void setOnDismiss(Runnable onDismiss) {
		if(mRefCount.get() == 0 && mWasDismissed.get() && onDismiss != null) {
			onDismiss.run();
		}
		else {
			mOnDismiss = onDismiss;
		}
	}
	
	
	/**
	 * A null thread clears any earlier cancel action.
	 */
	public void forwardCancellation(final Thread thread) {
		if(thread != null)
			mOnCancel = () -> thread.interrupt();
		else {
			mOnCancel = null;
		}
	}

	public void forwardCancellation(final Runnable onCancel) {
		mOnCancel = onCancel;
	}
	
	
	@SuppressWarnings("static-access")
	protected void onDismiss(DialogInterface dialog) {
		if(mRefCount.get() > 0) {
			if(mOnCancel != null)
				mOnCancel.run();
		}
		else if(mWasDismissed.compareAndSet(false, true)) {
			if(mOnDismiss != null) 
				mOnDismiss.run();
			removeDialogInstance(WaitingDialog.this);
		}
	}
	

	/**
	 * Only the 0-to-1 transition shows the dialog; for example, a second addRef moves the count to
	 * 2 and shows nothing new.
	 */
	public void addRef() {
		if(mRefCount.incrementAndGet() == 1) {
			
			
			main.runNow(() -> mDialog.show());
		}
		
	}
	
	
	@SuppressWarnings("static-access")
	public void release() {
		if(mRefCount.decrementAndGet() == 0) {
			main.runNow(() -> {
				ObjectAnimator animator = ObjectAnimator.ofFloat(mWaitingView, "alpha", mWaitingView.getAlpha(), 0.0f);
				animator.setDuration(500);
				animator.start();

				main.runDelayed(510, () -> {
					if(mDialog.isShowing())
						mDialog.dismiss();
					else
						onDismiss(mDialog);
				});
			});
		}
		
	}


	/**
	 * Only VISIBLE fades the spinner in; any other value fades it out.
	 */
	protected void setWaitingViewVisibility(final int visibility) {
		main.runNow(() -> {
			if(visibility == mWaitingView.VISIBLE) {
				mWaitingView.setProgressAlpha(1.0f);
			}
			else {
				mWaitingView.setProgressAlpha(0.0f);
			}
		});
	}


	/**
	 * top is taken before adding, so it indexes the previous last dialog; with an empty list it is
	 * -1 and nothing is hidden.
	 */
	protected static void addDialogInstance(WaitingDialog dialog) {
		synchronized (sVisibleInstances) {
			int top = sVisibleInstances.size() - 1;
			sVisibleInstances.add(dialog);

			if(top >= 0) {
				sVisibleInstances.get(top).setWaitingViewVisibility(View.INVISIBLE);
			}
		}
	}


	/**
	 * Only when the removed dialog was on top and others remain does the new top, the former index
	 * top-1, fade back in. For example, removing index 2 of three shows index 1; removing from the
	 * middle changes no visibility.
	 */
	protected static void removeDialogInstance(WaitingDialog dialog) {
		synchronized (sVisibleInstances) {
			int index = sVisibleInstances.indexOf(dialog);
			int top = sVisibleInstances.size() - 1;
			sVisibleInstances.remove(index);

			if(index == top && sVisibleInstances.size() > 0) {
				sVisibleInstances.get(top - 1).setWaitingViewVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * Wraps a plain runnable, ignoring the progress callback.
	 */
	public static Thread forRunnable(Context context, boolean cancelable,
									 @Nullable final CharSequence text, final Runnable runnable) {
		return forProgressRunnable(context, cancelable, text, callback -> runnable.run());
	}

	/**
	 * Creates the dialog without a cancel target, then forks the work. The forked thread installs
	 * itself as the cancel target when cancelable and then signals. The caller waits for that
	 * signal, so cancellation is wired before this returns, and the finally releases the reference
	 * even if the work throws.
	 */
	public static Thread forProgressRunnable(Context context, boolean cancelable,
									 @Nullable final CharSequence text, final ProgressRunnable runnable) {
		final WaitingDialog dlg = new WaitingDialog(context, cancelable, text,
				null);
		final SimpleCondition condition = new SimpleCondition();
		Thread thread = Forked.fork(() -> {
			if(cancelable) {
				dlg.forwardCancellation(Thread.currentThread());
			}
			condition.signal();
			try {
				runnable.run(dlg);
			} finally {
				dlg.release();
			}
		});

		try {
			condition.await();
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the thread is still returned.
			Thread.currentThread().interrupt();
		}
		return thread;
	}
}
