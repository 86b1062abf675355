package de.brilaro.cewe.render;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * Draws what a product looks like around and above the user's content of a page: paper,
 * shadows, folds and the like. The paddings are the room (in pixels) it needs around the page.
 */
public interface IArtworkDrawer
{
   /**
    * The group shown next and the rotation (degrees) it is shown with.
    */
   void setProjectGroup(GroupId groupId, int rotation);

   int getPaddingLeft();

   int getPaddingRight();

   int getPaddingTop();

   int getPaddingBottom();

   /**
    * Draws below the content.
    *
    * @param sizeRangeRect the page with its bleed
    * @param clipRect      the page as cut
    */
   void drawBackground(ICanvas canvas, RectF sizeRangeRect, RectF clipRect, float offsetX, float offsetY, float zoomFactorX,
                       float zoomFactorY);

   /**
    * Draws above the content; parameters as for drawBackground.
    */
   void drawForeground(ICanvas canvas, RectF sizeRangeRect, RectF clipRect, float offsetX, float offsetY, float zoomFactorX,
                       float zoomFactorY);
}
