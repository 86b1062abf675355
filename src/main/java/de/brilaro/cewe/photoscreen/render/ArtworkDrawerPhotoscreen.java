package de.brilaro.cewe.photoscreen.render;

import com.brilaro.wdg.IGraphics;

import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.resources.CWResources;

import java.util.Arrays;
import java.util.List;

/**
 * The artwork of a photoscreen: a sheet of the target size whose edge strips of the fold width
 * wrap around the frame.
 */
public class ArtworkDrawerPhotoscreen extends ArtworkDrawer
{
   private final float mTargetWidth;
   private final float mTargetHeight;
   private final List<FoldingRectPosition> mFoldingRects;

   public ArtworkDrawerPhotoscreen(IGraphics graphics, CWResources resources, float devicePixelDensity, float targetWidth,
                                   float targetHeight, float foldWidth)
   {
      super(graphics, resources, devicePixelDensity);
      mTargetWidth = targetWidth;
      mTargetHeight = targetHeight;
      mFoldingRects = Arrays.asList(new FoldingRectPosition(0, 0, foldWidth, targetHeight),
                                    new FoldingRectPosition(targetWidth - foldWidth, 0, targetWidth, targetHeight),
                                    new FoldingRectPosition(0, 0, targetWidth, foldWidth),
                                    new FoldingRectPosition(0, targetHeight - foldWidth, targetWidth, targetHeight));
   }

   public float getTargetWidth()
   {
      return mTargetWidth;
   }

   public float getTargetHeight()
   {
      return mTargetHeight;
   }

   /**
    * The left, right, top and bottom strips that fold around the frame.
    */
   public List<FoldingRectPosition> getFoldingRectPositions()
   {
      return mFoldingRects;
   }
}
