/*
 * Draws an SVG-backed render element scaled to its current width and height. The SVG is read from
 * the project's data-source pool, using the element's file string parsed as an Id, and parsed with
 * AndroidSVG. The parsed SVG and the file string it came from are cached together, so later
 * renders only rebuild the Picture unless the file changes. The render and prepare keys mix in the
 * file string, so a new file gives new keys. Clipped output reuses the pinned bitmap, and swap
 * placement is reshaped for areas with a fixed aspect ratio.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import android.graphics.Canvas;
import android.graphics.Picture;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGExternalFileResolver;
import com.caverock.androidsvg.SVGParseException;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.ppm.PPMRSVG;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.model.RSVG;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.wdg.android.AndroidCanvas;

import java.io.IOException;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

public class RE_Svg extends AbsRenderElementPinned<RSVG>
{

   private CWProject<?> mProject;
   private SVG mSvg;
   private Picture mPicture;
   /**
    * Holds the file string of the SVG now in mSvg; render compares it with the element's current
    * file to detect a change, and shouldDoPrepareAsUpdate compares it too.
    */
   private String mLastFilePath = "";
   private ImageController mImageController;

   private float[] mAnimInnerMatrix;
   private float[] mAnimInnerMatrixPrevElem;

   public RE_Svg(IGraphics w, ImageCache imageCache, RSVG rSVG, ImageController imageController, ImageCache swapImageCache, CWProject<?> project)
   {
      super(w, imageCache, rSVG, swapImageCache, imageController.getDSPool());
      mImageController = imageController;
      mProject = project;
   }

   @SuppressWarnings("deprecation")
   private Canvas fixMeByRefactorAndroidSvgToWDGAPI(ICanvas canvas)
   {
      // The cast throws ClassCastException unless the ICanvas is an AndroidCanvas; AndroidSVG
      // Pictures can only draw onto an android.graphics.Canvas.
      AndroidCanvas c = (AndroidCanvas) canvas;
      return c.getDelegate();
   }

   /**
    * Returns null without drawing when the element has no file. Otherwise it reuses p only while
    * the file is unchanged, reloads the SVG when none is cached or the path differs, then draws
    * with the element's scale and inner matrix and returns the Picture used.
    */
   private Picture render(ICanvas canvas, float scale, Picture p) throws IOException, SVGParseException
   {
      RSVG rsvg = getObject();
      if (rsvg.getFile() == null)
      {
         return null;
      }


      //if file changes just reset the caching values, but not the cache
      String tmp = rsvg.getFile().toString();
      // A changed file discards the caller's Picture so it is rebuilt from the new SVG rather than
      // drawn stale.
      if (!tmp.equals(mLastFilePath))
      {
         p = null;
      }

      //if picture is not set, re-create it
      if (p == null)
      {
         //if svg is not set or file has changed, reload it
         if (mSvg == null || !tmp.equals(mLastFilePath))
         {
            SVG svg;
            final std.Optional<Id> pId = Id.parse(tmp);
            // Any Throwable from parsing becomes an error Result, so read failures and parse
            // failures leave through the same path below.
            final Result<SVG,DSErr> res = DS.read(mProject.getDSPool(), pId.get(), it->
            {
               try
               {
                  return Result.ok(SVG.getFromInputStream(it));
               }
               catch(Throwable t)
               {
                  return Result.err(DSErr.auto(t));
               }
            });
            if (res.hasErr())
            {
               // On failure mSvg and mLastFilePath keep their previous values, so a later call
               // retries the load.
               throw new IOException(res.getErr().asException());
            }
            svg = res.get();

            // The static resolver is registered before the SVG is cached, so every later
            // renderToPicture of this SVG can use it for external references.
            if (RE_Svg.sInjectedResolver != null)
            {
               svg.registerExternalFileResolver(
                        RE_Svg.sInjectedResolver);
            }
            // The path and the SVG are stored under one lock so readers never see a path paired
            // with another file's SVG.
            synchronized (this)
            {
               //save state
               mLastFilePath = tmp;
               mSvg = svg;
            }
         }
         // re-render the SVG picture.
         p = mSvg.renderToPicture();
      }

      //scale is applied separately depending on usage within swap/clip mode
      float xScale = (getWidth() * scale) / mSvg.getDocumentWidth();
      // Maps SVG document units to output pixels, for example width 200, scale 2 and document
      // width 100 give xScale 4.
      float yScale = (getHeight() * scale) / mSvg.getDocumentHeight();

      Canvas c = fixMeByRefactorAndroidSvgToWDGAPI(canvas);
      float[] innerMatrix = new float[9];
      getObject().getInnerMatrix(innerMatrix);
      IMatrix matrix = canvas.getGraphics().createMatrix();
      matrix.setValues(innerMatrix);
      // Scale comes before concat, so the inner matrix acts on points in SVG document units before
      // they are scaled to output size.
      canvas.scale(xScale, yScale);
      canvas.concat(matrix);
      // draw the picture in a scaled canvas
      p.draw(c);
      return p;
   }

   @Override
   protected int getRenderKey()
   {
      // Mixes the file string's hash into the base key with multiplier 37, so swapping the SVG
      // file yields a different render key.
      int hashCode = super.getRenderKey();
      if (!isEmpty())
         hashCode = hashCode * 37 + getObject().getFile().toString().hashCode();
      return hashCode;
   }

   @Override
   protected Integer getPrepareKey(boolean immediate, float scale)
   {
      int hashCode = super.getPrepareKey(immediate, scale);
      hashCode = hashCode * 37;
      if (!isEmpty())
         hashCode = hashCode * 37 + getObject().getFile().toString().hashCode();
      // Adding the scale's bit pattern gives each scale its own prepare key.
      hashCode = hashCode * 37 + Float.floatToIntBits(scale);
      return hashCode;
   }

   @Override
   protected void renderPinned(IBitmap canvas, float scale) throws Exception
   {
      // Starts with no Picture, so each pinned render calls renderToPicture again; only the parsed
      // SVG is reused.
      Picture p = null;
      ICanvas c = mGraphics.createCanvas(canvas);
      p = render(c, scale, p);
   }

   @Override
   protected boolean shouldDoPrepareAsUpdate()
   {
      String attachement = getObject().getFile().toString();
      // A prepare counts as an update only when the current file equals the one already loaded.
      return mLastFilePath != null && mLastFilePath.equals(attachement);
   }

   @Override
   protected boolean isBufferingNeeded()
   {
      return false;
   }

   @Override
   protected void renderHighResSpecific(ICanvas canvas, ResScaleHighRes res) throws Exception
   {
      // Passes mPicture so render reuses it when it is set and the file is unchanged; otherwise
      // render builds a new one.
      Picture p = mPicture;
      render(canvas, res.get(), p);
   }

   @Override
   protected boolean isHighResNeededSpecific(ResScaleHighRes res)
   {
      // For example, width 300, height 200 and res 4 give 1200 by 800, so high-res is needed when
      // the pinned maximum is below 1200.
      int w = (int) (getWidth() * res.get());
      int h = (int) (getHeight() * res.get());

      MaxResPinned mr = getMaxResPinned();
      int maxRes = mr.get();
      return Math.max(w, h) > maxRes;
   }

   @Override
   public float getPreviewAspectRatio()
   {
      return getWidth() / getHeight();
   }

   @Override
   public boolean isRenderBufferTransparent()
   {
      return true;
   }

   @Override
   protected void drawPlaceholderEmpty(ICanvas canvas, float w, float h, float pad)
   {
      // NOTHING TO DO
   }

   @Override
   protected void renderClipped(ICanvas canvas, float scale, int callCount) throws Exception
   {
      float destWidth = getWidth() * scale;
      float destHeight = getHeight() * scale;


      float wFactor = destWidth / mPinnedBmp.getWidth();
      float hFactor = destHeight / mPinnedBmp.getHeight();
      // The smaller factor keeps the whole bitmap inside the target, for example dest 400x200 over
      // an 800x800 bitmap gives 0.5 and 0.25, so 0.25.
      float downScale = Math.min(wFactor, hFactor);

      IPaint p = canvas.getGraphics().createPaint();
      // Restoring in finally keeps the downscale from leaking into later drawing, even when
      // drawBitmap throws.
      canvas.save();
      try
      {
         canvas.scale(downScale, downScale);
         canvas.drawBitmap(mPinnedBmp, 0, 0, p);
      }
      finally
      {
         canvas.restore();
      }
   }

   @Override
   protected void onSetSwapRenderElement(final ISwapElement prevObj)
   {
      super.onSetSwapRenderElement(prevObj);

      // The cast requires the element's object to be a PPMRSVG.
      final PPMRSVG object = (PPMRSVG) getObject();
      // Only fixed-aspect areas replace the swap element; others keep the one set by super.
      if (object.getArea().getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO))
      {
         final RectF dst = new RectF(prevObj.getSwapLeft(), prevObj.getSwapTop(), prevObj.getSwapLeft() + prevObj.getSwapWidth(),
                 prevObj.getSwapTop() + prevObj.getSwapHeight());

         // The getters below read dst after this call, so the swap target takes the object's
         // width-to-height ratio.
         AreaHelper.shrinkToRatio(dst, object.getWidth() / object.getHeight());

         // Position and size come from the reshaped rectangle; alpha, rotation, holder,
         // placeholder flag and inner matrix still come from the previous element.
         mSwapRenderElement = new ISwapElement()
         {

            @Override
            public float getSwapAlpha()
            {
               return prevObj.getSwapAlpha();
            }

            @Override
            public float getSwapLeft()
            {
               return dst.left;
            }

            @Override
            public float getSwapTop()
            {
               return dst.top;
            }

            @Override
            public float getSwapWidth()
            {
               return dst.width();
            }

            @Override
            public float getSwapHeight()
            {
               return dst.height();
            }

            @Override
            public float getSwapRotation()
            {
               return prevObj.getSwapRotation();
            }

            @Override
            public Object getSwapHolder()
            {
               return prevObj.getSwapHolder();
            }

            @Override
            public boolean isSwapPlaceholderEnabled()
            {
               return prevObj.isSwapPlaceholderEnabled();
            }

            @Override
            public float[] getInnerMatrix()
            {
               return prevObj.getInnerMatrix();
            }
         };
      }
   }

   /**
    * To allow to inject a specific {@link com.caverock.androidsvg.SVGExternalFileResolver}
    */
   public static SVGExternalFileResolver sInjectedResolver;

}
