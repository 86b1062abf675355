package de.brilaro.cewe.render;

import com.brilaro.datasource.androidresource.DataSourceAndroidRes;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.UtilCanvas;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.log.Log;

import std.Result;
import std.datasource.DataSource;

/**
 * The artwork of a plain sheet: white paper below the content; above it, a veil over what is
 * cut off and drop shadows around the sheet. The shadow images come from the app's drawables.
 */
public class ArtworkDrawer implements IArtworkDrawer
{
   private static final int PAPER_COLOR = 0xffffffff;
   private static final int CUT_VEIL_COLOR = 0x99ffffff;
   private static final float FAR = 1e6f;

   private static volatile DataSource sAppResources;

   protected final IGraphics mGraphics;
   protected final CWResources mResources;
   protected final float mDevicePixelDensity;

   protected IBitmap mBmpShadowLeft_Center;
   protected IBitmap mBmpShadowRight_Center;
   protected IBitmap mBmpShadowTop_Center;
   protected IBitmap mBmpShadowBottom_Center;

   protected GroupId mProjectGroup;
   protected int mProjectRotation;

   private final UtilCanvas.Tileable mShadowTiles = new UtilCanvas.Tileable();
   private IPaint mPaperPaint;
   private IPaint mVeilPaint;

   public ArtworkDrawer(IGraphics graphics, CWResources resources, float devicePixelDensity)
   {
      mGraphics = graphics;
      mResources = resources;
      mDevicePixelDensity = devicePixelDensity;
      mBmpShadowLeft_Center = decode("prj_shadow_left.png");
      mBmpShadowRight_Center = decode("prj_shadow_right.png");
      mBmpShadowTop_Center = decode("prj_shadow_top.png");
      mBmpShadowBottom_Center = decode("prj_shadow_bottom.png");
   }

   /**
    * The app's drawables, where the artwork images are read from.
    */
   public static void setAppResources(DataSourceAndroidRes resources)
   {
      sAppResources = resources;
   }

   /**
    * Reads an image of the app's drawables by its file name. Without the app's resources, or
    * when the image is missing, the result is a transparent pixel, so that nothing is drawn.
    */
   protected IBitmap decode(String fileName)
   {
      DataSource res = sAppResources;
      if (res != null)
      {
         String name = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
         Result<IBitmap, ?> bmp = UtilBitmap.decodeBitmap(mGraphics, res, DataSourceAndroidRes.createId("drawable", name),
                                                          Scale.none());
         if (bmp.isOk())
         {
            return bmp.get();
         }
         Log.e(getClass(), "artwork image missing: " + fileName);
      }
      return mGraphics.createBitmap(1, 1);
   }

   @Override
   public void setProjectGroup(GroupId groupId, int rotation)
   {
      mProjectGroup = groupId;
      mProjectRotation = rotation;
   }

   @Override
   public int getPaddingLeft()
   {
      return mBmpShadowLeft_Center.getWidth();
   }

   @Override
   public int getPaddingRight()
   {
      return mBmpShadowRight_Center.getWidth();
   }

   @Override
   public int getPaddingTop()
   {
      return mBmpShadowTop_Center.getHeight();
   }

   @Override
   public int getPaddingBottom()
   {
      return mBmpShadowBottom_Center.getHeight();
   }

   @Override
   public void drawBackground(ICanvas canvas, RectF sizeRangeRect, RectF clipRect, float offsetX, float offsetY,
                              float zoomFactorX, float zoomFactorY)
   {
      if (mPaperPaint == null)
      {
         mPaperPaint = mGraphics.createPaint();
         mPaperPaint.setColor(PAPER_COLOR);
      }
      canvas.drawRect(sizeRangeRect, mPaperPaint);
   }

   @Override
   public void drawForeground(ICanvas canvas, RectF sizeRangeRect, RectF clipRect, float offsetX, float offsetY,
                              float zoomFactorX, float zoomFactorY)
   {
      drawClipping(canvas, clipRect, offsetX, offsetY, zoomFactorX, zoomFactorY);
      drawShadows(canvas, 0, 0, (int) clipRect.left, (int) clipRect.top, (int) clipRect.right, (int) clipRect.bottom);
   }

   /**
    * Veils everything outside the cut rectangle, which the product will not show.
    */
   protected void drawClipping(ICanvas canvas, RectF clipRect, float offsetX, float offsetY, float zoomFactorX,
                               float zoomFactorY)
   {
      if (mVeilPaint == null)
      {
         mVeilPaint = mGraphics.createPaint();
         mVeilPaint.setColor(CUT_VEIL_COLOR);
      }
      canvas.drawRect(-FAR, -FAR, FAR, clipRect.top, mVeilPaint);
      canvas.drawRect(-FAR, clipRect.bottom, FAR, FAR, mVeilPaint);
      canvas.drawRect(-FAR, clipRect.top, clipRect.left, clipRect.bottom, mVeilPaint);
      canvas.drawRect(clipRect.right, clipRect.top, FAR, clipRect.bottom, mVeilPaint);
   }

   /**
    * Draws the shadows around the sheet (left, top, right, bottom in pixels), which juts out
    * extraLeft and extraRight pixels to the sides (e.g. by the page edges of a book).
    */
   protected void drawShadows(ICanvas canvas, int extraLeft, int extraRight, int left, int top, int right, int bottom)
   {
      int l = left - extraLeft;
      int r = right + extraRight;
      mShadowTiles.stretchHorStretchVer(mBmpShadowLeft_Center, canvas, l - mBmpShadowLeft_Center.getWidth(), top, l, bottom, null);
      mShadowTiles.stretchHorStretchVer(mBmpShadowRight_Center, canvas, r, top, r + mBmpShadowRight_Center.getWidth(), bottom, null);
      mShadowTiles.stretchHorStretchVer(mBmpShadowTop_Center, canvas, l, top - mBmpShadowTop_Center.getHeight(), r, top, null);
      mShadowTiles.stretchHorStretchVer(mBmpShadowBottom_Center, canvas, l, bottom, r, bottom + mBmpShadowBottom_Center.getHeight(), null);
   }
}
