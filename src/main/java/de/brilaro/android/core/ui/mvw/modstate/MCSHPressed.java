/*
 * Tracks the child under the finger from ACTION_DOWN and sets its pressed flag. The flag is
 * cleared again on ACTION_UP, ACTION_CANCEL or a move beyond the touch slop. Besides the currently
 * pressed view, it keeps the last pressed view and the item ids of both. The last pressed view
 * survives the release, and this is what the click, double-click, long-press and selection
 * handlers read through getLastPressedView. Before a view is returned, its current id is compared
 * with the stored id, so a view rebound to another item is dropped instead of reported.
 */
package de.brilaro.android.core.ui.mvw.modstate;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import de.brilaro.android.core.ui.mvw.views.ExtendedOnGestureListener;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;

import std.Panic;

/**
 * This can handle the touch event to simulate a pressed event to a view touched. You can use
 * {@link #getPressedView()} to get the view currently pressed. A move outside of the touch slop
 * releases the pressed state. This cannot handle multitouch up/down events.
 * 
 */
public class MCSHPressed extends MCSHBasic implements ExtendedOnGestureListener
{
  private View              mViewPressed     = null;
  private View              mViewPressedLast = null;
  private Integer           mPressedItemId   = null;
  private Integer           mPressedLastItemId   = null;

  private float             mTouchDownX;
  private float             mTouchDownY;
  private int mTouchScrollSlop;

  /**
   * The group must already have a view group, because the touch slop is read from its context;
   * otherwise construction fails with Panic.
   */
  public MCSHPressed(ModularViewGroup mvg)
  {
    super(mvg);
    if(mvg.getViewGroup() == null)
      throw new Panic("no viewgroup present in "+mvg);
    
    mTouchScrollSlop = ViewConfiguration.get(mvg.getViewGroup().getContext()).getScaledTouchSlop();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    boolean consumed = false;
    int action = event.getAction();

    if (action == MotionEvent.ACTION_DOWN)
    {
      consumed |= pressChildAt((int) event.getX(), (int) event.getY());
      mTouchDownX = event.getX();
      mTouchDownY = event.getY();
    }
    // This is not an else branch, but a DOWN is never UP, CANCEL or MOVE, so it cannot release
    // itself. Any later move beyond the slop releases the press, while the last pressed view stays
    // set.
    if (action == MotionEvent.ACTION_UP
        || action == MotionEvent.ACTION_CANCEL
        || isOutsideScrollSlop(event))
    {
      if(mViewPressed != null)
      {
        mViewPressed.setPressed(false);
        mViewPressed = null;
        mPressedItemId = null;
        consumed = true;
      }
    }
    return consumed;
  }

  private boolean isOutsideScrollSlop(MotionEvent event)
  {
      if (event.getAction() != MotionEvent.ACTION_MOVE) {
          //Not a move
          return false;
      }
      
      // Uses the straight-line distance from the down point. For example, with a slop of 16, a
      // move from (100,100) to (110,112) gives about 15.6 and keeps the press, while a move to
      // (110,115) gives about 18.0 and releases it.
      float deltaX = event.getX() - mTouchDownX;
      float deltaY = event.getY() - mTouchDownY;
      double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);

      return distance > mTouchScrollSlop;
  }

  private boolean pressChildAt(int x, int y)
  {
    if (mViewPressed != null)
    {
      mViewPressed.setPressed(false);
    }
    mViewPressed = null;
    // Both the current and the last view are replaced, so a down that hits no child leaves no last
    // pressed view either.
    mViewPressed = mViewPressedLast = getFirstChildHit(x, y);
    if (mViewPressed != null)
    {
      mViewPressed.setPressed(true);
      mPressedItemId = mPressedLastItemId = mViewPressed.getId();
      return true; // we have touched a view here
    }
    return false;
  }

  public View getPressedView()
  {
    if(mViewPressed == null)
      return null;
    
    // The view's id no longer matches the item it was pressed for, so the reference is dropped.
    if(mViewPressed.getId() != mPressedItemId)
    {
      mViewPressed = null;
      return null;
    }
    return mViewPressed;
  }
  
  @Override
  public View getLastPressedView()
  {
    if(mViewPressedLast == null)
      return null;
    
    if(mViewPressedLast.getId() != mPressedLastItemId)
    {
      // viewgroup has been recycled
      mViewPressedLast = null;
      return null;
    }
    return mViewPressedLast;
  }

  public Integer getPressedItemPosition()
  {
    if (mPressedItemId == null)
      return null;
    // The position is resolved from the stored id rather than from the view, so it does not depend
    // on the view object still being bound to that item.
    return mMVG.getViewPositionByItemId(mPressedItemId);
  }

  @Override
  public void restoreState(View v)
  {
    // Lets a rebound view take the press back when it shows the pressed item again, and unpresses
    // any view showing a different item.
    if (mPressedItemId != null && v.getId() == mPressedItemId)
    {
      v.setPressed(true);
      mViewPressed = v;
    }
    else
    {
      v.setPressed(false);
      if (v == mViewPressed)
        mViewPressed = null;
    }
  }

  @Override
  public boolean isAllowedToClearAllStates()
  {
    return true;
  }

  @Override
  public boolean canTellLastPressedView()
  {
    return true;
  }

  @Override
  public void clearAllStates()
  {
    if (mViewPressed != null)
      mViewPressed.setPressed(false);
    mViewPressed = null;
    mViewPressedLast = null;
    mPressedItemId = null;
    mPressedLastItemId = null;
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
  public void onLongPress(MotionEvent e)
  {
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
      float distanceY)
  {
    return false;
  }

  @Override
  public void onShowPress(MotionEvent e)
  {
  }

  @Override
  public boolean onSingleTapUp(MotionEvent event)
  {
    return false;
  }

  @Override
  public boolean onSingleTapUpOnView(MotionEvent event, View viewPressed)
  {
    return false;
  }

  @Override
  public void destroy()
  {
  }
}
