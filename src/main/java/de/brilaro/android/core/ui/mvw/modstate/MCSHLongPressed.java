/*
 * Reports a long press on the child that the shared MCSHPressed handler last recorded, then keeps
 * the rest of the gesture for itself. onLongPress sets mHasLongPressed. While the flag is set,
 * taps, scrolls and flings are consumed, so no click or scroll follows the long press.
 * onTouchEvent clears the flag on ACTION_UP or ACTION_CANCEL. At that point it also notifies the
 * listeners that implement the release interface. Listeners receive the view and its position in
 * the view group.
 */
package de.brilaro.android.core.ui.mvw.modstate;

import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.mvw.views.ExtendedOnGestureListener;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;

import java.util.ArrayList;

/**
 * This handler simulates the long press event for a view. You can register several listener
 * to listen to the long press event, that a special view is pressed.
 * 
 */
public class MCSHLongPressed extends MCSHBasic implements ExtendedOnGestureListener
{
  public interface MCSHLongPressedListener
  {
    public void onLongPressed(View v, int index);
  }

  /**
   * Optional extension: only listeners implementing this subtype are told when the finger lifts,
   * or the gesture is cancelled, after a long press.
   */
  public interface MCSHLongPressedAndRelasedListener extends MCSHLongPressedListener
  {
    public void onLongPressRelease(View v, int index);
  }

  /**
   * Holds the last long-pressed view; this class never clears it, including in clearAllStates.
   */
  private View              mLastClickedView;
  private MCSHPressed       mPressedHandler;
  private ArrayList<MCSHLongPressedListener> mListener;
  private boolean           mHasLongPressed;

  public MCSHLongPressed(ModularViewGroup mvg,
      MCSHPressed pressedHandler)
  {
    super(mvg);
    mPressedHandler = pressedHandler;
    mHasLongPressed = false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // Until a long press has happened, every event passes through untouched. Afterwards the ending
    // event is consumed even when there is no view left to report.
    if (mHasLongPressed)
    {
      if (event.getAction() == MotionEvent.ACTION_UP
          || event.getAction() == MotionEvent.ACTION_CANCEL)
      {
        // The view is looked up again at release time. If the pressed handler no longer resolves
        // it, for instance because its id changed, no release callback is sent, but the flag is
        // still reset.
        View vp = mPressedHandler.getLastPressedView();
        if (vp != null)
        {
          dispatchLongPressRelease(vp);
        }
        mHasLongPressed = false;
        return true; // we consumed this event
      }
    }
    return false;
  }

  @Override
  public boolean onSingleTapUp(MotionEvent event)
  {
    if (mHasLongPressed)
    {
      return true; // consume event
    }
    return false;
  }

  @Override
  public boolean onSingleTapUpOnView(MotionEvent event, View viewPressed)
  {
    if (mHasLongPressed)
    {
      return true; // consume event
    }
    return false;
  }

  public View getLastLongPressedView()
  {
    return mLastClickedView;
  }

  private final void dispatchLongPressedClicked(View v)
  {
    if (mListener == null)
      return;

    // The position is looked up from the view id once for each listener.
    for (MCSHLongPressedListener l : mListener)
      l.onLongPressed(v, mMVG.getViewPositionByItemId(v.getId()));
  }

  private final void dispatchLongPressRelease(View v)
  {
    if (mListener == null)
      return;

    for (MCSHLongPressedListener l : mListener)
    {
      // Listeners that only implement the plain long-press interface are skipped here.
      if (l instanceof MCSHLongPressedAndRelasedListener)
      {
        ((MCSHLongPressedAndRelasedListener) l)
            .onLongPressRelease(v, mMVG.getViewPositionByItemId(v.getId()));
      }
    }
  }

  @Override
  public void restoreState(View v)
  {
  }

  @Override
  public boolean isAllowedToClearAllStates()
  {
    return true;
  }

  @Override
  public boolean canTellLastPressedView()
  {
    return false;
  }

  public void registerListner(MCSHLongPressedListener l)
  {
    if (mListener == null)
      mListener = new ArrayList<MCSHLongPressedListener>();
    mListener.add(l);
  }

  public ArrayList<MCSHLongPressedListener> copyListener()
  {
	ArrayList<MCSHLongPressedListener> returnValue = new ArrayList<MCSHLongPressedListener>();
	
	if (mListener != null)
	{
		for (MCSHLongPressedListener listener : mListener)
		  returnValue.add(listener);
	}
	
	return returnValue;
  }
  
  public void unregisterListener(MCSHLongPressedListener l)
  {
    if (mListener == null)
      return;
    mListener.remove(l);
  }

  public void clearListener()
  {
    if (mListener == null)
      return;
    mListener.clear();
  }

  @Override
  public void clearAllStates()
  {
  }

  @Override
  public void onLongPress(MotionEvent e)
  {
    // The flag is set before the view check, so the gesture is captured even when the long press
    // hit no child and nothing is dispatched.
    mHasLongPressed = true;
    View v = mPressedHandler.getLastPressedView();
    if (v != null)
    {
      mLastClickedView = v;
      dispatchLongPressedClicked(v);
    }
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
      float distanceY)
  {
    if (mHasLongPressed)
    {
      return true; // consume scroll
    }
    return false;
  }

  @Override
  public void onShowPress(MotionEvent e)
  {
  }

  @Override
  public boolean onDown(MotionEvent e)
  {
    return false;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
      float velocityY)
  {
    if (mHasLongPressed)
    {
      return true; // consume fling
    }
    return false;
  }

  @Override
  public void destroy()
  {
  }
  
  @Override
  public View getLastPressedView()
  {
    return null;
  }
}
