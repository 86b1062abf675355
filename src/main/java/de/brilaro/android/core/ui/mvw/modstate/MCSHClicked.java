/*
 * Turns a single tap into a click on the child that the shared MCSHPressed handler last recorded.
 * It reports that child and its position in the ModularViewGroup to every registered listener. The
 * pressed handler must already have processed the touch, because the tapped view comes from it
 * rather than from the event coordinates. The only state kept is the last clicked view. The
 * remaining gesture callbacks do nothing and return false, leaving those events to other handlers.
 */
package de.brilaro.android.core.ui.mvw.modstate;

import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.mvw.views.ExtendedOnGestureListener;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;

import java.util.ArrayList;

/**
 * This handler simulates the click event for all children touched. You can register several listener
 * to listen to the click event, that a special view is clicked.
 * 
 */
public class MCSHClicked extends MCSHBasic implements ExtendedOnGestureListener
{
  /**
   * Callback for a click; index is the child's position, which the view group resolves from the
   * view id.
   */
  public interface MCSHClickedListener
  {
    public void onClicked(View v, int index);
  }

  private View              mLastClickedView;
  private MCSHPressed       mPressedHandler;
  private ArrayList<MCSHClickedListener> mListener;

  public MCSHClicked(ModularViewGroup mvg,
      MCSHPressed pressedHandler)
  {
    super(mvg);
    mPressedHandler = pressedHandler;
  }

  @Override
  public boolean onSingleTapUp(MotionEvent event)
  {
    // The target comes from the pressed handler's last pressed view, which stays set after the
    // press is released, so a tap still reaches the child pressed at ACTION_DOWN.
    return onSingleTapUpOnView(event,
        mPressedHandler.getLastPressedView());
  }

  @Override
  public boolean onSingleTapUpOnView(MotionEvent event, View viewPressed)
  {
    // An absent or disabled view leaves the tap unconsumed, and mLastClickedView keeps its earlier
    // value.
    if (viewPressed != null && viewPressed.isEnabled())
    {
      mLastClickedView = viewPressed;
      dispatchOnClicked(mLastClickedView);
      return true;
    }
    return false;
  }

  public View getLastClickedView()
  {
    return mLastClickedView;
  }

  private final void dispatchOnClicked(View v)
  {
    if (mListener == null)
      return;

    // The view id serves as the item id; for example, a view with id 42 maps to whatever position
    // the group holds for item 42.
    Integer index = mMVG.getViewPositionByItemId(v.getId());

    // views without a known position are not reported
    if (index != null)
    {
      for (MCSHClickedListener l : mListener)
        l.onClicked(v, index);
    }
  }

  @Override
  public void restoreState(View v)
  {
    // doesn't matter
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

  /**
   * Creates the list lazily; registering the same listener twice makes it fire twice per click.
   */
  public void registerListner(MCSHClickedListener l)
  {
    if (mListener == null)
      mListener = new ArrayList<MCSHClickedListener>();
    mListener.add(l);
  }

  public void unregisterListener(MCSHClickedListener l)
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
    return false;
  }
  
  @Override
  public void clearAllStates()
  {
    mLastClickedView = null;
  }

  @Override
  public void onLongPress(MotionEvent e)
  {
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2,
      float distanceX, float distanceY)
  {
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
