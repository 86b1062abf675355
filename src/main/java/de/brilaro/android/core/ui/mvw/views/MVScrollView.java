/*
 * Scrolls a single child view, placing it at the padding corner and leaving the scroll motion to a
 * touch detector that drives a Dynamics object. onMeasure measures the child without a size limit
 * along the scroll axis and at the available size across it, then measures it again when a minimum
 * size asks for more room. onLayout passes the scroll limits for the current mode to the dynamics,
 * and onDraw keeps asking for new frames while the detector is still computing an offset. init,
 * called from each constructor, creates the dynamics before the detector, and setLayoutMode can
 * replace the detector later.
 */
package de.brilaro.android.core.ui.mvw.views;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.physics.Dynamics;
import de.brilaro.android.core.ui.physics.ITouchDetector;
import de.brilaro.android.core.ui.physics.SimpleDynamics;
import de.brilaro.android.core.ui.physics.TouchDetector;
import de.brilaro.core.log.Log;

/**
 * Scroll container for a single child. A minimum width/height set via setMinimumWidth/setMinimumHeight enlarges the
 * child inside onMeasure, limited to the available size.
 *
 * If you have no specified minwidth/minheight onMeasure will use just the measured ones of the child
 */
public class MVScrollView extends ViewGroup implements ITouchDetector.TouchListener
{


   /**
    * Gets every touch event from onTouchEvent and is also used by stop, snapTo, offsetDynamics and
    * onDraw.
    */
   private ITouchDetector mTouchDetector;
   public static final int LAYOUTMODE_VERTICAL = 0;
   public static final int LAYOUTMODE_HORIZONTAL = 1;
   public static final int LAYOUTMODE_VERTICAL_AND_HORIZONTAL = 2;
   private Dynamics mDynamics;
   /**
    * Default mode. It is already set when init runs, so the first detector created is the vertical
    * one.
    */
   private int mLayoutMode = LAYOUTMODE_VERTICAL;
   /**
    * Stays null until setMinimumWidth is called. While it is null, onMeasure never enlarges the
    * child's width.
    */
   private Integer mMinWidth;
   private Integer mMinHeight;
   /**
    * Top and bottom shift the vertical scroll limits in onLayout. Left and right are only stored
    * and returned by their getters.
    */
   private int mScrollPaddingTop;
   private int mScrollPaddingBottom;
   private int mScrollPaddingLeft;
   private int mScrollPaddingRight;


   public MVScrollView(Context context)
   {
      super(context);
      // init runs after super so that getContext() is available to createDynamics.
      init();
   }

   public MVScrollView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      init();
   }

   public MVScrollView(Context context, AttributeSet attrs, int defStyleAttr)
   {
      super(context, attrs, defStyleAttr);
      init();
   }

   /**
    * Does not call super, so the value only selects one of the LAYOUTMODE_ constants. It takes
    * effect at the next measure and layout. The touch detector is made again for the vertical and
    * horizontal modes once the dynamics exists.
    */
   @Override
   public void setLayoutMode(int layoutMode)
   {
      mLayoutMode = layoutMode;
      ITouchDetector detector = mDynamics != null ? createTouchDetector() : null;
      // In LAYOUTMODE_VERTICAL_AND_HORIZONTAL, createTouchDetector returns null, so the previous
      // detector stays in use.
      if (detector != null)
      {
         detector.setDynamics(mDynamics);
         detector.setScrollAlways(true);
         mTouchDetector = detector;
      }
   }

   public void init()
   {
      // A ViewGroup skips onDraw by default. onDraw drives the scroll animation here, so drawing
      // must be turned on.
      setWillNotDraw(false);
      // The dynamics has to exist before the detector so that it can be handed to the detector.
      mDynamics = createDynamics();
      mTouchDetector = createTouchDetector();

      mTouchDetector.setDynamics(mDynamics);
      mTouchDetector.setScrollAlways(true);
   }


   public void offsetDynamics(int o)
   {
      Log.d(getClass(), "### offset dyn: " + o);
      mTouchDetector.offsetDynamics(o);

   }


   /**
    * The child is always placed at the padding origin at its measured size. Only the limits for
    * scrolling are computed here.
    */
   protected void onLayout(boolean changed, int pl, int pt, int pr, int pb)
   {
      // With no child, the dynamics keeps the limits from the previous layout.
      if (getChildCount() < 1) return;
      View v = getChildAt(0);

      v.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + v.getMeasuredWidth(), getPaddingTop() + v.getMeasuredHeight());

      switch (mLayoutMode)
      {
         case LAYOUTMODE_VERTICAL:
            // Example: height 800, child 2000, top scroll padding 20, bottom 50 gives min -1250
            // and max 20. With a child of 500, the sum is 250, so min() gives 20, min equals max,
            // and nothing can scroll.
            mDynamics.setMinPosition(Math.min(-v.getMeasuredHeight() + getHeight() - mScrollPaddingBottom, this.mScrollPaddingTop));
            mDynamics.setMaxPosition(this.mScrollPaddingTop);
            break;
         case LAYOUTMODE_HORIZONTAL:
            //now we can calculate the min and max positions for x
            mDynamics.setMinPosition(getMinScrollPosition(v));
            // Example: width 1000 and child 3000 give min -2500 and max 500 with the default
            // getters, so either edge of the child can reach the middle of the view.
            mDynamics.setMaxPosition(getMaxScrollPosition(v));


            break;
         // LAYOUTMODE_VERTICAL_AND_HORIZONTAL leaves the dynamics limits unchanged.
         default:
            break;
      }

   }

   /**
    * Gives the minimum scroll position. It must be true, that: minpos <= maxpos
    */
   protected int getMinScrollPosition(View v)
   {
      // Overridable. By default the child's right edge can move to the horizontal center of this
      // view.
      return getMeasuredWidth() / 2 - v.getMeasuredWidth();
   }

   /**
    * Gives the maximum scroll position. It must be true, that: maxpos >= minpos
    */
   protected int getMaxScrollPosition(View v)
   {
      return getMeasuredWidth() / 2;
   }

   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      // With no child, the size comes from the inherited measuring.
      if (getChildCount() < 1)
      {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         return;
      }

      int width = View.MeasureSpec.getSize(widthMeasureSpec);
      int height = View.MeasureSpec.getSize(heightMeasureSpec);

      int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
      int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

      // In LAYOUTMODE_VERTICAL_AND_HORIZONTAL both specs stay 0, which is size 0 in UNSPECIFIED
      // mode, so the child is measured without limits on either axis.
      int widthSpec = 0, heightSpec = 0;

      switch (mLayoutMode)
      {
         case LAYOUTMODE_VERTICAL:
            /* make always all width and undeclared height */
            switch (widthMode)
            {
               case View.MeasureSpec.AT_MOST:
                  widthSpec = View.MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), View.MeasureSpec.AT_MOST);
                  break;
               case View.MeasureSpec.EXACTLY:
                  widthSpec = View.MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), View.MeasureSpec.EXACTLY);
                  break;
               default:
                  widthSpec = View.MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), View.MeasureSpec.UNSPECIFIED);
                  break;
            }
            // UNSPECIFIED lets the child be taller than this view. The size passed along is only a
            // hint.
            heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED);
            break;
         case LAYOUTMODE_HORIZONTAL:
            switch (heightMode)
            {
               case View.MeasureSpec.AT_MOST:
                  heightSpec = View.MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), View.MeasureSpec.AT_MOST);
                  break;
               case View.MeasureSpec.EXACTLY:
                  heightSpec = View.MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), View.MeasureSpec.EXACTLY);
                  break;
               default:
                  heightSpec = View.MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), View.MeasureSpec.UNSPECIFIED);
                  break;
            }
            // Same as the vertical case, but here the width is left open for horizontal scrolling.
            widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.UNSPECIFIED);
            break;
      }

      View vChild = getChildAt(0);
      vChild.measure(widthSpec, heightSpec);


      Integer chW = null;
      Integer chH = null;
      if (mMinWidth != null)
      {
         // The minimum is capped to the space inside the padding. Example: min 600, width 500,
         // padding 20 and 20 gives 460. A child measured at 300 is then remeasured at exactly 460,
         // while one at 480 keeps its size.
         chW = Math.min(mMinWidth, width - getPaddingLeft() - getPaddingRight());
         if (chW > vChild.getMeasuredWidth())
         {
            widthSpec = View.MeasureSpec.makeMeasureSpec(chW, View.MeasureSpec.EXACTLY);

         }
         else
         {
            chW = null;
         }
      }
      if (mMinHeight != null)
      {
         chH = Math.min(mMinHeight, height - getPaddingTop() - getPaddingBottom());
         if (chH > vChild.getMeasuredHeight())
         {
            heightSpec = View.MeasureSpec.makeMeasureSpec(chH, View.MeasureSpec.EXACTLY);

         }
         else
         {
            chH = null;
         }
      }

      // The child is measured a second time only when an axis grows. An axis that does not grow
      // keeps its first spec.
      if ((chW != null) || (chH != null))
      {
         vChild.measure(widthSpec, heightSpec);
      }

      /* has it to fill all? then we have the full size, otherwise the size of the content */
      switch (widthMode)
      {
         case View.MeasureSpec.AT_MOST:
            // Example: AT_MOST 1000 with a child of 300 and 40 of padding gives 340.
            width = Math.min(width, vChild.getMeasuredWidth() + getPaddingLeft() + getPaddingRight());
            break;
         case View.MeasureSpec.EXACTLY:
            break;
         default:
            width = vChild.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
            break;

      }
      /* has it to fill all? then we have the full size, otherwise the size of the content */
      switch (heightMode)
      {
         case View.MeasureSpec.AT_MOST:
            height = Math.min(height, vChild.getMeasuredHeight() + getPaddingTop() + getPaddingBottom());
            break;
         case View.MeasureSpec.EXACTLY:
            break;
         default:
            height = vChild.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            break;

      }


      setMeasuredDimension(width, height);
   }


   /**
    * The detector's result decides whether the event counts as consumed.
    */
   public boolean onTouchEvent(MotionEvent event)
   {
      return mTouchDetector.onTouch(this, event);

   }


   /**
    * The detector's callbacks do nothing here. Subclasses can override them to react to gestures.
    */
   @Override
   public void TD_onFling(float velocityX, float velocityY)
   {

   }

   @Override
   public void TD_onImmediateTouch(float x, float y)
   {

   }

   @Override
   public void TD_onLateTouch(float x, float y)
   {

   }

   @Override
   public void TD_upAt(int x, int y)
   {

   }

   @Override
   public void TD_downAt(int x, int y)
   {

   }

   @Override
   public boolean TD_longClickAt(int x, int y)
   {
      // Returning false reports the long click as not handled.
      return false;
   }

   @Override
   public void TD_onIdle()
   {

   }

   @Override
   public void TD_clickAt(int x, int y)
   {

   }


   /**
    * Runs from init during construction, so a subclass override sees its own fields still
    * uninitialized. Any other mode yields null.
    */
   protected ITouchDetector createTouchDetector()
   {
      TouchDetector detector = null;
      switch (mLayoutMode)
      {
         case LAYOUTMODE_VERTICAL:
            detector = new TouchDetector(this, this, TouchDetector.VERTICAL);
            break;
         case LAYOUTMODE_HORIZONTAL:
            detector = new TouchDetector(this, this, TouchDetector.HORIZONTAL);
            break;
      }

      return detector;
   }

   protected Dynamics createDynamics()
   {
      // Called once from init. A subclass can return a different Dynamics.
      return new SimpleDynamics(getContext(), 5f);
   }

   /**
    * The values are read only in the next onLayout. Nothing here triggers a new layout.
    */
   public void setScrollPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom)
   {

      mScrollPaddingLeft = paddingLeft;
      mScrollPaddingTop = paddingTop;
      mScrollPaddingRight = paddingRight;
      mScrollPaddingBottom = paddingBottom;

   }

   public void stop()
   {
      mTouchDetector.stop();
   }

   public void snapTo(int x, int y)
   {
      snapTo(x, y, true);
   }

   /**
    * Only the coordinate along the scroll axis is used. In LAYOUTMODE_VERTICAL_AND_HORIZONTAL,
    * nothing happens beyond the optional stop.
    */
   public void snapTo(int x, int y, boolean stopBefore)
   {
      if (stopBefore) stop();
      switch (mLayoutMode)
      {
         case LAYOUTMODE_VERTICAL:
            mTouchDetector.snapTo(y);
            break;
         case LAYOUTMODE_HORIZONTAL:
            mTouchDetector.snapTo(x);
            break;
      }
   }


   protected void onDraw(Canvas canvas)
   {
      super.onDraw(canvas);
      // A true result means the scroll is still moving, so another frame is requested.
      // postInvalidateOnAnimation ties the redraw to the display frame on API 16 and later.
      if (mTouchDetector.computeScrollOffset())
      {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
         {
            postInvalidateOnAnimation();
         }
         else
         {
            invalidate();
         }
      }
   }

   public int getScrollPaddingTop()
   {
      return mScrollPaddingTop;
   }

   public int getScrollPaddingBottom()
   {
      return mScrollPaddingBottom;
   }

   public int getScrollPaddingLeft()
   {
      return mScrollPaddingLeft;
   }

   public int getScrollPaddingRight()
   {
      return mScrollPaddingRight;
   }

   @Override
   public void setMinimumWidth(int minpixels)
   {
      super.setMinimumWidth(minpixels);
      // Stored so onMeasure can enlarge the child. Once set, it cannot be cleared back to null.
      mMinWidth = minpixels;
   }

   @Override
   public void setMinimumHeight(int minpixels)
   {
      super.setMinimumHeight(minpixels);
      mMinHeight = minpixels;
   }
}
