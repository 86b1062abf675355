/*
 * Keeps a multiple selection of children, stored as the ids of their views, and mirrors it onto
 * each view's selected flag. A tap on the child the shared MCSHPressed handler last recorded adds
 * that child to the selection. If the child is already selected, the tap acts according to the
 * click mode. Listeners receive the view, its position and the change. Because views can be
 * rebound to other items, restoreState reapplies the flag from the id set, so the set rather than
 * the views is the source of truth.
 */
package de.brilaro.android.core.ui.mvw.modstate;

import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.mvw.views.ExtendedOnGestureListener;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * This handler simulates the multiselected functionality for all children touched. You can register several listener
 * to listen to the selections, so that you can display e.g. a checkbox that this item is selected or not.
 * A tap on a view is always consumed by this handler.
 *
 */
public class MCSHMultiSelected extends MCSHBasic implements ExtendedOnGestureListener
{
  public interface MCSHSelectedListener
  {
    public void onSelectionChanged(View v, int index, boolean selected);
    public void onClickedSelected(View v, int index);
  }

  /**
   * View ids used as item ids; duplicates collapse into one entry and the iteration order is not
   * defined.
   */
  private HashSet<Integer> mSelectedViewItemIds;
  private MCSHPressed         mPressedHandler;
  private ArrayList<MCSHSelectedListener> mListener;
  /**
   * By default, a repeated tap on a selected child is reported as a click rather than deselecting
   * it.
   */
  private ClickMode           mClickMode = ClickMode.DISPATCH_ON_CLICKED;

  public enum ClickMode
  {
    DISPATCH_ON_CLICKED,
    DESELECT;
  }

  public MCSHMultiSelected(ModularViewGroup mvg,
      MCSHPressed pressedHandler)
  {
    super(mvg);
    mPressedHandler = pressedHandler;
    mSelectedViewItemIds = new HashSet<Integer>();
  }

  @Override
  public void restoreState(View v)
  {
    // Sets the flag in both directions, so a rebound view does not keep the selected look of its
    // previous item.
    if (mSelectedViewItemIds.contains(v.getId()))
      v.setSelected(true);
    else
      v.setSelected(false);
  }

  @Override
  public boolean onSingleTapUp(MotionEvent event)
  {
    return onSingleTapUpOnView(event, mPressedHandler.getLastPressedView());
  }

  @Override
  public boolean onSingleTapUpOnView(MotionEvent event, View viewPressed)
  {
    if (viewPressed != null)
    {
      // For a selected child, DISPATCH_ON_CLICKED keeps the selection and sends onClickedSelected,
      // while DESELECT removes the child and sends onSelectionChanged with false. An unselected
      // child is added with a true notification. In every case the tap is consumed.
      if (mSelectedViewItemIds.contains(viewPressed.getId()))
      {
        if (mClickMode == ClickMode.DISPATCH_ON_CLICKED)
        {
          dispatchOnClickSelected(viewPressed);
        }
        else
        {
          viewPressed.setSelected(false);
          mSelectedViewItemIds.remove(viewPressed.getId());
          dispatchOnSelectionChanged(viewPressed, false);
        }
        return true; // consume the tap
      }
      else
      {
        viewPressed.setSelected(true);
        mSelectedViewItemIds.add(viewPressed.getId());
        dispatchOnSelectionChanged(viewPressed, true);
        return true;
      }
    }

    return false;
  }

  private final void dispatchOnSelectionChanged(View v, boolean selected)
  {
    // The selection state has already changed by this point; if the group knows no position for
    // the id, the change simply goes unreported.
    Integer position = mMVG.getViewPositionByItemId(v.getId());
    if (mListener == null || position == null)
      return;

    for (MCSHSelectedListener l : mListener)
      l.onSelectionChanged(v, position, selected);
  }

  private final void dispatchOnClickSelected(View v)
  {
    Integer position = mMVG.getViewPositionByItemId(v.getId());
    if (mListener == null || position == null)
      return;

    for (MCSHSelectedListener l : mListener)
      l.onClickedSelected(v, position);
  }

  @Override
  public boolean isAllowedToClearAllStates()
  {
    // Signals that selections should survive a general state reset, although clearAllStates below
    // still empties them when it is called.
    return false;
  }

  @Override
  public boolean canTellLastPressedView()
  {
    return false;
  }

  public void registerListner(MCSHSelectedListener l)
  {
    if (mListener == null)
      mListener = new ArrayList<MCSHSelectedListener>();
    mListener.add(l);
  }

  public void unregisterListener(MCSHSelectedListener l)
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

  public boolean selectByItemId(int itemId)
  {
    // Only items whose view the group can currently return can be selected. No listener is
    // notified here, and an id that is already selected still returns true.
    View v = mMVG.getViewByItemId(itemId);
    if (v == null)
      return false;

    if (mSelectedViewItemIds.contains(itemId))
    {
      return true;
    }

    v.setSelected(true);
    mSelectedViewItemIds.add(itemId);

    return true;
  }

  public List<Integer> getSelectedItems()
  {
    // Returns a copy the caller may modify; for example, with ids 7 and 3 selected, the list holds
    // both in the set's iteration order.
    return new ArrayList<Integer>(mSelectedViewItemIds);
  }

  @Override
  public void clearAllStates()
  {
    View v;
    // Views the group no longer returns are skipped, but their ids are still removed from the set.
    for (Integer i : mSelectedViewItemIds)
    {
      v = mMVG.getViewByItemId(i);
      if(v != null)
        v.setSelected(false);
    }
    mSelectedViewItemIds.clear();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    return false;
  }

  public void setClickMode(ClickMode clickMode)
  {
    mClickMode = clickMode;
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
