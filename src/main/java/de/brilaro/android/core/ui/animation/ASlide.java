/*
 * Moves a view between two integer positions, from and to, with an AnimationAlpha whose alpha
 * value carries the position instead of opacity. open() and close() set the animation's range,
 * start it, and move the state to OPENING or CLOSING. The animation's end listener then completes
 * the state to OPEN or CLOSED and notifies the SlideListener. The current position is read through
 * getPositionOffset. When visibility changing is on, the view is made VISIBLE before opening and
 * GONE only after closing finishes.
 */
package de.brilaro.android.core.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class ASlide {

  public static final int STATE_CLOSED = 0;
  public static final int STATE_OPENING = 1;
  public static final int STATE_OPEN = 2;
  public static final int STATE_CLOSING = 3;
  private final boolean mOpenAtStart;
  private final long DURATION_ANIM_OPENCLOSE = 400;

  private AnimationAlpha mAnimOpenClose;
  /**
   * Defaults to 400 ms and is reapplied to the animation by setDuration.
   */
  private long mDuration = DURATION_ANIM_OPENCLOSE;
  private int mFrom;
  private int mTo;

  private Transformation mTrans = new Transformation();
  private SlideListener mListener;
  private View mView;
  private int mState = STATE_CLOSED;
  private boolean mChangeVisibility = true;
  private boolean mIsLayoutAnimation = true;

  // from ist kleiner als to
  public ASlide(View view, int from, int to, boolean openAtStart) {
    this(view, from, to, openAtStart, true, true);
  }

  public ASlide(View view, int from, int to, boolean openAtStart, boolean changeVisibility) {
    this(view, from, to, openAtStart, changeVisibility, true);
  }

  // from ist kleiner als to
  public ASlide(View view, int from, int to, boolean openAtStart, boolean changeVisibility,
                boolean isLayoutAnimation) {
    mOpenAtStart = openAtStart;
    mView = view;
    mFrom = from;
    mTo = to;
    mChangeVisibility = changeVisibility;
    mIsLayoutAnimation = isLayoutAnimation;
    // A view that starts closed is hidden at once, so it takes no space until open() shows it.
    if ((!mOpenAtStart) && (mChangeVisibility)) {
      mView.setVisibility(View.GONE);
    }
    initAnimation();
    if (openAtStart) {
      mState = STATE_OPEN;
    } else {
      mState = STATE_CLOSED;
    }
  }

  public void setTranslocation(int from, int to) {
    if (mFrom == from && mTo == to) {
      return;
    }
    mFrom = from;
    mTo = to;
    // The fixed range is chosen by the constructor's openAtStart flag, not by the current state.
    if (mOpenAtStart) {
      mAnimOpenClose.set(mTo, mTo);
    } else {
      mAnimOpenClose.set(mFrom, mFrom);
    }
  }

  private void initAnimation() {
    if (mOpenAtStart) {
      // A range of (to, to) makes getPositionOffset report the end position before any open() or
      // close() has run.
      mAnimOpenClose = new AnimationAlpha(mTo, mTo);
    } else {
      mAnimOpenClose = new AnimationAlpha(mFrom, mFrom);
    }
    mAnimOpenClose.setInterpolator(new DecelerateInterpolator());
    mAnimOpenClose.setDuration(mDuration);
    // Fill-after keeps the last value after the animation ends, so getPositionOffset keeps
    // returning the final position.
    mAnimOpenClose.setFillAfter(true);
    // startNow sets the start time, so the fixed initial value can be read at once.
    mAnimOpenClose.startNow();
    mAnimOpenClose.setAnimationListener(new Animation.AnimationListener() {


      @Override
      public void onAnimationStart(Animation animation) {
      }


      @Override
      public void onAnimationRepeat(Animation animation) {
      }


      @Override
      public void onAnimationEnd(Animation animation) {
        // Only the transitional states are completed here; an animation ending in OPEN or CLOSED
        // changes nothing.
        if (mState == STATE_CLOSING) {
          mState = STATE_CLOSED;
          if (mChangeVisibility) {
            mView.setVisibility(View.GONE);
          }
          if (mListener != null) {
            mListener.onClosed();
          }
        } else if (mState == STATE_OPENING) {
          mState = STATE_OPEN;
          if (mListener != null) {
            mListener.onOpened();
          }
        }
      }
    });
  }

  public void setChangeVisibility(boolean change) {
    mChangeVisibility = change;
  }

  public void setDuration(long duration) {
    if (mAnimOpenClose != null) {
      mAnimOpenClose.setDuration(duration);
    }
    mDuration = duration;
  }

  public int getPositionOffset() {
    // Samples the animation at the current animation clock. For example, with from 0 and to 200,
    // an interpolated time of 0.5 gives alpha 100 and a result of 100; fractions are truncated by
    // the int cast.
    mAnimOpenClose.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTrans);
    return (int) mTrans.getAlpha();
  }

  public boolean open() {
    // Returns false without side effects, so repeated calls do not restart the animation.
    if (mState == STATE_OPEN || mState == STATE_OPENING) {
      // aktuell open oder opening
      return false;
    }
    if (mChangeVisibility) {
      // The view must be visible before the animation starts, or nothing would be drawn while it
      // slides.
      mView.setVisibility(View.VISIBLE);
    }
    if (mIsLayoutAnimation)
      mView.requestLayout();
    // The range always starts at mFrom, even when interrupting a close. For example, an open()
    // during closing at offset 150 restarts at 0.
    mAnimOpenClose.set(mFrom, mTo);
    // In layout mode the animation runs unattached and is sampled during layout; otherwise the
    // view drives it.
    if (mIsLayoutAnimation)
      mAnimOpenClose.start();
    else
      mView.startAnimation(mAnimOpenClose);
    mState = STATE_OPENING;
    if (mListener != null) {
      // onOpen fires at the start, and onOpened fires later from the end listener.
      mListener.onOpen();
    }
    return true;
  }

  public boolean close() {
    if (mState == STATE_CLOSED || mState == STATE_CLOSING) {
      // aktuell closed oder closing
      return false;
    }
    // The view stays visible here and is hidden only in the end listener, so the closing slide
    // remains on screen.
    if (mIsLayoutAnimation)
      mView.requestLayout();
    mAnimOpenClose.set(mTo, mFrom);
    mAnimOpenClose.start();
    if (mIsLayoutAnimation)
      mAnimOpenClose.start();
    else
      mView.startAnimation(mAnimOpenClose);
    mState = STATE_CLOSING;
    if (mListener != null) {
      mListener.onClose();
    }
    return true;
  }

  public boolean animHasEnded() {
    return mAnimOpenClose.hasEnded();
  }

  public void openClose() {
    // A closing slide counts as closed, so toggling during a close reverses it into an open.
    if (mState == STATE_CLOSED || mState == STATE_CLOSING) {
      open();
    } else {
      close();
    }
  }

  public boolean isOpenOrOpening() {
    return mState == STATE_OPEN || mState == STATE_OPENING;
  }

  public boolean isCloseOrClosing() {
    return mState == STATE_CLOSED || mState == STATE_CLOSING;
  }

  public int getState() {
    return mState;
  }

  public boolean isOpening() {
    return mState == STATE_OPENING;
  }

  public boolean isClosing() {
    return mState == STATE_CLOSING;
  }

  public interface SlideListener {

    public void onOpen();

    public void onClose();

    public void onOpened();

    public void onClosed();
  }

  public void setSlideListener(SlideListener listener) {
    mListener = listener;
  }
}
