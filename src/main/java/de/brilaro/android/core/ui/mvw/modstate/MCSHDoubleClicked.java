/*
 * Detects a double tap on one child of the view group by combining the platform's double-tap
 * callback with the view recorded by the shared MCSHPressed handler. onTouchEvent must see each
 * ACTION_UP so it can remember which child was under the finger. onDoubleTap then fires only if
 * the pressed handler still reports that same child. A match is forwarded to the registered
 * listeners with the child's position.
 */
package de.brilaro.android.core.ui.mvw.modstate;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class MCSHDoubleClicked implements ModularChildrenStateHandler, GestureDetector.OnDoubleTapListener
{
  private MCSHPressed                    mPressedHandler;
  private View                           mLastActionUpEventView;
  private View                           mLastDoubleClickedView;
  private ArrayList<MCSHDoubleClickedListener> mListener;

  public interface MCSHDoubleClickedListener
  {
    public void onDoubleClicked(View v, int index);
  }

  public MCSHDoubleClicked(
      MCSHPressed pressedHandler)
  {
    mPressedHandler = pressedHandler;
  }

  @Override
  public boolean onSingleTapConfirmed(MotionEvent event)
  {
    return false;
  }

  @Override
  public boolean onDoubleTap(MotionEvent event)
  {
    // The views are compared by reference, so the double tap counts only when the last pressed
    // view is the very object saved at the preceding ACTION_UP; taps on two different children do
    // not match.
    View viewPressed = mPressedHandler
        .getLastPressedView();
    if (viewPressed != null
        && viewPressed == mLastActionUpEventView)
    {
      mLastDoubleClickedView = viewPressed;
      dispatchOnDoubleClicked(mLastDoubleClickedView);
      return true;
    }
    return false;
  }

  public View getLastDoubleClickedView()
  {
    return mLastDoubleClickedView;
  }

  private final void dispatchOnDoubleClicked(View v)
  {
    if (mListener == null)
      return;

    // The position comes from the pressed handler's view group, because this handler is built
    // without one of its own; an unknown id produces no callback.
    Integer position = mPressedHandler.mMVG
        .getViewPositionByItemId(v.getId());
    if (position == null)
      return;

    for (MCSHDoubleClickedListener l : mListener)
      l.onDoubleClicked(
          v,
          position);
  }

  @Override
  public boolean onDoubleTapEvent(MotionEvent event)
  {
    return false;
  }

  @Override
  public boolean isAllowedToClearAllStates()
  {
    return true;
  }

  public void registerListner(MCSHDoubleClickedListener l)
  {
    if (mListener == null)
      mListener = new ArrayList<MCSHDoubleClickedListener>();
    mListener.add(l);
  }

  /**
   * Returns a new list holding the same listener objects, so changing it does not alter the
   * registrations.
   */
  public ArrayList<MCSHDoubleClickedListener> copyListener()
  {
	  ArrayList<MCSHDoubleClickedListener> returnValue = new ArrayList<MCSHDoubleClickedListener>();
	  
	  if (mListener != null)
	  {
		  for (MCSHDoubleClickedListener listener : mListener)
		  {
			  returnValue.add(listener);
		  }
	  }
	  
	  return returnValue;
  }
  
  public void unregisterListener(MCSHDoubleClickedListener l)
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
  public boolean onTouchEvent(MotionEvent event)
  {
    // Consumes every ACTION_UP that arrives while a last pressed view exists, after saving that
    // view for the next onDoubleTap check.
    if (event.getAction() == MotionEvent.ACTION_UP)
    {
      View viewPressed = mPressedHandler
          .getLastPressedView();
      if (viewPressed != null)
      {
        mLastActionUpEventView = viewPressed;
        return true;
      }
    }
    return false;
  }
  
  /**
   * Resets both saved views; clearAllStates below leaves them untouched.
   */
  public void clear()
  {
	  mLastDoubleClickedView = null;
	  mLastActionUpEventView = null;
  }

  @Override
  public void restoreState(View v)
  {
  }

  @Override
  public void clearAllStates()
  {
  }

  @Override
  public void destroy()
  {
  }
}
