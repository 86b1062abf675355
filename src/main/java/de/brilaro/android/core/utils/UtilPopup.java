/*
 * Shows a view in a full-screen, transparent popup, placed relative to a point on an anchor view,
 * and dismisses it on any touch-down outside that view. anchorGravity picks the point on the
 * anchor's screen rectangle, and contentAnchorGravity picks which edge or centre of the content
 * sits on that point. An anonymous ViewGroup holds the content: onMeasure limits its size to the
 * room between the point and the container edges, and onLayout converts the point from screen to
 * local coordinates. Both the window's touch interceptor and the group's onInterceptTouchEvent run
 * the same outside-tap test.
 */
package de.brilaro.android.core.utils;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class UtilPopup {
   public static PopupWindow showCancelablePopup(View anchor, int anchorGravity, final View content,
                                                 final int contentAnchorGravity) {
      final PopupWindow popupWindow = new PopupWindow(anchor.getContext());
      final int anchorPoint[] = new int[2];
      anchor.getLocationOnScreen(anchorPoint);
      
      // With no horizontal gravity bits the point stays at the anchor's left edge.
      switch (anchorGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
         case Gravity.LEFT:
         case Gravity.START:
            break;
         case Gravity.CENTER_HORIZONTAL:
            anchorPoint[0] += anchor.getWidth() / 2;
            break;
         case Gravity.END:
         case Gravity.RIGHT:
            anchorPoint[0] += anchor.getWidth();
            
      }
      // Unlike the horizontal case, no vertical gravity, or BOTTOM, places the point at the
      // anchor's bottom edge.
      switch (anchorGravity & Gravity.VERTICAL_GRAVITY_MASK) {
         case Gravity.TOP:
            break;
         case Gravity.CENTER:
         case Gravity.CENTER_VERTICAL:
            anchorPoint[1] += anchor.getHeight() / 2;
            break;
         default:
            anchorPoint[1] += anchor.getHeight();
            break;
      }
      // Together with the MATCH_PARENT size below, every touch reaches this window, so outside
      // taps are detected here rather than by the framework.
      popupWindow.setOutsideTouchable(false);
      popupWindow.setTouchInterceptor(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
               Rect rect = new Rect();
               // The hit rect is in the container's coordinates, which match the event coordinates
               // because the container fills the popup.
               content.getHitRect(rect);
               if (!rect.contains((int) event.getX(), (int) event.getY())) {
                  popupWindow.dismiss();
                  return true;
               }
            }
            return false;
         }
      });
      
      ViewGroup vg = new ViewGroup(anchor.getContext()) {
         void computeChildXY(View child, int[] result) {
            
            result[0] = anchorPoint[0];
            result[1] = anchorPoint[1];
            
            // Example: point x=500, content width 200 with CENTER_HORIZONTAL gives left 400; RIGHT
            // gives 300. With no vertical gravity the content's top sits on the point.
            switch (contentAnchorGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
               case Gravity.LEFT:
               case Gravity.START:
                  break;
               case Gravity.CENTER_HORIZONTAL:
                  result[0] -= child.getMeasuredWidth() / 2;
                  break;
               case Gravity.END:
               case Gravity.RIGHT:
                  result[0] -= child.getMeasuredWidth();
                  
            }
            switch (contentAnchorGravity & Gravity.VERTICAL_GRAVITY_MASK) {
               case Gravity.TOP:
                  break;
               case Gravity.CENTER:
               case Gravity.CENTER_VERTICAL:
                  result[1] -= child.getMeasuredHeight() / 2;
                  break;
               case Gravity.BOTTOM:
                  result[1] -= child.getMeasuredHeight();
                  break;
            }
         }
         
         // Space between the anchor point and the container edges on the side the content grows
         // towards. Margins are ordered left, top, right, bottom. Example: pw=1080, point x=120:
         // RIGHT gives 120, default gives 960, and CENTER_HORIZONTAL gives 2 * min(120, 960)=240
         // so both halves fit.
         void computeChildMaxSize(View child, int result[], int pw, int ph, int[] margins) {
            
            switch (contentAnchorGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
               case Gravity.END:
               case Gravity.RIGHT:
                  result[0] = anchorPoint[0] - margins[0];
                  break;
               case Gravity.CENTER_HORIZONTAL:
                  result[0] = 2 * Math.min(anchorPoint[0] - margins[0], pw - anchorPoint[0] - margins[2]);
                  break;
               default:
                  result[0] = pw - anchorPoint[0] - margins[2];
                  break;
               
            }
            switch (contentAnchorGravity & Gravity.VERTICAL_GRAVITY_MASK) {
               case Gravity.BOTTOM:
                  result[1] = anchorPoint[1] - margins[1];
                  break;
               case Gravity.CENTER:
               case Gravity.CENTER_VERTICAL:
                  result[1] = 2 * Math.min(anchorPoint[1] - margins[1], ph - anchorPoint[1] - margins[3]);
                  
                  break;
               default:
                  result[1] = ph - anchorPoint[1] - margins[3];
                  break;
            }
         }
         
         protected int computeChildMeasureSpec(int childSize, int spec) {
            switch (childSize) {
               case ViewGroup.LayoutParams.WRAP_CONTENT:
                  // WRAP_CONTENT may use up to the computed room, MATCH_PARENT takes all of it,
                  // and an explicit size is used exactly, even if larger than the room.
                  return MeasureSpec.makeMeasureSpec(spec, MeasureSpec.AT_MOST);
               case ViewGroup.LayoutParams.MATCH_PARENT:
                  return MeasureSpec.makeMeasureSpec(spec, MeasureSpec.EXACTLY);
               default:
                  return MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY);
            }
         }
         
         @Override
         protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The inherited measurement sizes the container itself, and its measured size serves
            // below as the available width and height.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            for (int i = 0; i < getChildCount(); i++) {
               
               View child = getChildAt(0);
               ViewGroup.LayoutParams cativeLayoutParams = child.getLayoutParams();
               if (cativeLayoutParams == null) {
                  // Content without layout params is treated as MATCH_PARENT, filling all room on
                  // the chosen side of the point.
                  cativeLayoutParams = new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
               }
               
               int avail[] = new int[2];
               // All margins stay zero, so the room reaches the container edges.
               int margins[] = new int[4];
               
               computeChildMaxSize(child, avail,
                     getMeasuredWidth(), getMeasuredHeight(), margins);
               
               child.measure(
                     computeChildMeasureSpec(cativeLayoutParams.width, avail[0]),
                     computeChildMeasureSpec(cativeLayoutParams.height, avail[1])
               );
            }
         }
         
         @Override
         protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int location[] = new int[2];
            getLocationOnScreen(location);
            
            // Subtracting the container's screen position and its own offset turns the
            // screen-space point into child coordinates. Example: point (300, 500), container at
            // screen (0, 63) with l=t=0 gives a child top-left of (300, 437).
            int left = l + location[0];
            int xOffsetLocation = location[0];
            int top = t + location[1];
            int yOffsetLocation = location[1];
            
            for (int i = 0; i < getChildCount(); i++) {
               View child = getChildAt(i);
               int pos[] = new int[2];
               
               ViewGroup.LayoutParams cativeLayoutParams = child.getLayoutParams();
               if (cativeLayoutParams == null) {
                  cativeLayoutParams = new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
               }
               
               computeChildXY(child, pos);
               
               int cl = pos[0] - left;
               int ct = pos[1] - top;
               int cr = cl + child.getMeasuredWidth();
               int cb = ct + child.getMeasuredHeight();
               
               child.layout(cl, ct, cr, cb);
            }
         }
         
         @Override
         protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Detaching the content lets the same view be added to another parent after the popup
            // is dismissed; a view that still has a parent cannot be added elsewhere.
            removeAllViews();
         }
         
         @Override
         public boolean onInterceptTouchEvent(MotionEvent event) {
            // Only the first touch-down counts; touches inside the content are passed on
            // unchanged.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
               Rect rect = new Rect();
               content.getHitRect(rect);
               if (!rect.contains((int) event.getX(), (int) event.getY())) {
                  popupWindow.dismiss();
                  return true;
               }
            }
            
            return false;
         }
      };
      
      vg.addView(content);
      popupWindow.setContentView(vg);
      popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
      // No background drawable, so the full-screen popup stays transparent around the content.
      popupWindow.setBackgroundDrawable(null);
      
      popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
      popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
      // Gravity 0 at offset (0, 0) puts the full-screen window at the origin, matching the screen
      // coordinates used for the anchor point.
      popupWindow.showAtLocation(anchor, 0, 0, 0);
      return popupWindow;
   }
}
