package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.Dimension;

/**
 * Helpers for project documents: page orientations and the matrices that fit an image (in
 * pixels) into an area (in mm). Matrices are row-major 3x3 float arrays.
 */
public final class UtilWDYPPM
{
   private UtilWDYPPM()
   {
   }

   /**
    * A rotation by a multiple of 90 degrees, clockwise.
    */
   public enum Orientation
   {
      DEFAULT(0), ROT_PLUS_90(90), ROT_180(180), ROT_MINUS_90(-90);

      private final int mDegree;

      Orientation(int degree)
      {
         mDegree = degree;
      }

      public int getRotationDegree()
      {
         return mDegree;
      }

      /**
       * The orientation nearest to the angle in degrees (any sign and size).
       */
      public static Orientation getOrientation(float degree)
      {
         int quarter = Math.round(degree / 90f) % 4;
         if (quarter < 0)
         {
            quarter += 4;
         }
         return values()[quarter];
      }

      public static int getRotation(Orientation orientation)
      {
         return orientation.mDegree;
      }

      public static boolean hasRotation(Orientation orientation)
      {
         return orientation != DEFAULT;
      }

      /**
       * True when the orientation turns width into height (90 or 270 degrees).
       */
      public static boolean isWidthHeightSwapped(Orientation orientation)
      {
         return orientation == ROT_PLUS_90 || orientation == ROT_MINUS_90;
      }
   }

   /**
    * Marks an area as part of the product's artwork: the user can neither move, resize, rotate,
    * restack nor remove it.
    */
   public static void setArtwork(Area area)
   {
      Area.MarkerHelper m = area.getMarkerHelper();
      m.setFixedTopLeft(true);
      m.setFixedWidthHeight(true);
      m.setFixedRotation(true);
      m.getRestrictions().put(Markers.AreaRestrictionFlag.FIXED_Z);
      m.setFixedRemovalArea(true);
      m.setFixedRemovalContent(true);
   }

   /**
    * Scales an image of w x h pixels to exactly fill an area of width x height, unless keepRatio,
    * which scales it uniformly to fit inside the area, centred.
    */
   public static float[] scaleMatrix_stretch(float w, float h, float width, float height, boolean keepRatio)
   {
      float sx = width / w;
      float sy = height / h;
      if (keepRatio)
      {
         float s = Math.min(sx, sy);
         return new float[]{s, 0, (width - w * s) / 2, 0, s, (height - h * s) / 2, 0, 0, 1};
      }
      return new float[]{sx, 0, 0, 0, sy, 0, 0, 0, 1};
   }

   /**
    * Scales an image of w x h pixels uniformly so it covers an area of width x height and
    * centres it; the overhang lies outside the area.
    */
   public static float[] scaleMatrix_cropCenter(float w, float h, float width, float height)
   {
      float s = Math.max(width / w, height / h);
      return new float[]{s, 0, (width - w * s) / 2, 0, s, (height - h * s) / 2, 0, 0, 1};
   }

   /**
    * Sets the image matrix of the area so the image (of the given pixel size) covers the area,
    * centred.
    */
   public static void scale_cropCenter(Dimension imageSize, AreaImage area)
   {
      area.setImageMatrix(scaleMatrix_cropCenter(imageSize.getWidth(), imageSize.getHeight(), area.getWidth(),
                                                 area.getHeight()));
   }
}
