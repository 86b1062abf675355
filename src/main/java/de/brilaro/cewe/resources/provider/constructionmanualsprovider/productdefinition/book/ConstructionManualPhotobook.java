package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.wdyppm.v1.PlaneType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The construction manual of a photo book: the planes of its cover and double pages (in tenths of
 * a millimetre) and how many images its pages take.
 */
public class ConstructionManualPhotobook
{
   private final PPMManual ppmManual;
   private final Design design;
   private int typeId;

   /**
    * @param width        width of a single page (and of a cover side), tenths of a millimetre
    * @param height       height of a single page, tenths of a millimetre
    * @param bleed        bleed around the cut, tenths of a millimetre
    * @param spineBase    width of the spine without pages, tenths of a millimetre
    * @param spinePerPage width each single page adds to the spine, tenths of a millimetre
    */
   public ConstructionManualPhotobook(int width, int height, int bleed, int spineBase, double spinePerPage,
                                      float defaultImages, float maxImages)
   {
      ppmManual = new PPMManual(width, height, bleed, spineBase, spinePerPage);
      design = new Design(new Assistent(new ImagesPerPage(defaultImages, maxImages)));
   }

   /** The product type id of the book (its article id). */
   public int getTypeId()
   {
      return typeId;
   }

   public void setTypeId(int typeId)
   {
      this.typeId = typeId;
   }

   public PPMManual getPPMManual()
   {
      return ppmManual;
   }

   public Design getDesign()
   {
      return design;
   }

   /**
    * The planes of the book. A double page lies as [bleed | left page | right page | bleed], the
    * cover as [bleed | back | spine | front | bleed]; the bleed planes reach to the outer edges.
    * The full planes span the whole spread: bleed, cut, and the safe plane inside the cut by the
    * bleed again.
    */
   public static class PPMManual
   {
      private static final List<PlaneType> COVER = Collections.unmodifiableList(Arrays.asList(
            PlaneType.SinglePageBleed, PlaneType.SinglePageCut, PlaneType.SinglePageSafe,
            PlaneType.LeftPageBleed, PlaneType.LeftPageCut, PlaneType.CoverSpineCut, PlaneType.RightPageCut, PlaneType.RightPageBleed));
      private static final List<PlaneType> DOUBLE_PAGE = Collections.unmodifiableList(Arrays.asList(
            PlaneType.SinglePageBleed, PlaneType.SinglePageCut, PlaneType.SinglePageSafe,
            PlaneType.LeftPageBleed, PlaneType.LeftPageCut, PlaneType.RightPageCut, PlaneType.RightPageBleed));

      private final int width;
      private final int height;
      private final int bleed;
      private final int spineBase;
      private final double spinePerPage;

      PPMManual(int width, int height, int bleed, int spineBase, double spinePerPage)
      {
         this.width = width;
         this.height = height;
         this.bleed = bleed;
         this.spineBase = spineBase;
         this.spinePerPage = spinePerPage;
      }

      public List<PlaneType> getPlaneTypesCover()
      {
         return COVER;
      }

      public List<PlaneType> getPlaneTypesDoublePage()
      {
         return DOUBLE_PAGE;
      }

      /**
       * @param singlePages the number of single pages, which sets the spine's width
       */
      public RectF getBoundsCover(PlaneType type, int singlePages)
      {
         return getBounds(type, (float) (spineBase + spinePerPage * singlePages));
      }

      public RectF getBoundsDoublePage(PlaneType type)
      {
         return getBounds(type, 0);
      }

      private RectF getBounds(PlaneType type, float spine)
      {
         float rightStart = bleed + width + spine;
         switch (type)
         {
            case SinglePageBleed:
               return new RectF(0, 0, rightStart + width + bleed, height + 2 * bleed);
            case SinglePageCut:
               return new RectF(bleed, bleed, rightStart + width, bleed + height);
            case SinglePageSafe:
               return new RectF(2 * bleed, 2 * bleed, rightStart + width - bleed, height);
            case LeftPageBleed:
               return new RectF(0, 0, bleed + width, height + 2 * bleed);
            case LeftPageCut:
               return new RectF(bleed, bleed, bleed + width, bleed + height);
            case CoverSpineCut:
               return new RectF(bleed + width, bleed, rightStart, bleed + height);
            case RightPageCut:
               return new RectF(rightStart, bleed, rightStart + width, bleed + height);
            case RightPageBleed:
               return new RectF(rightStart, 0, rightStart + width + bleed, height + 2 * bleed);
            default:
               throw new IllegalArgumentException("a photo book has no plane " + type);
         }
      }
   }

   public static class Design
   {
      private final Assistent assistent;

      Design(Assistent assistent)
      {
         this.assistent = assistent;
      }

      public Assistent getAssistent()
      {
         return assistent;
      }
   }

   public static class Assistent
   {
      private final ImagesPerPage imagesPerPage;

      Assistent(ImagesPerPage imagesPerPage)
      {
         this.imagesPerPage = imagesPerPage;
      }

      public ImagesPerPage getImagesPerPage()
      {
         return imagesPerPage;
      }
   }

   public static class ImagesPerPage
   {
      private final float defaultImages;
      private final float maxImages;

      ImagesPerPage(float defaultImages, float maxImages)
      {
         this.defaultImages = defaultImages;
         this.maxImages = maxImages;
      }

      public float getDefaultImages()
      {
         return defaultImages;
      }

      public float getMaxImages()
      {
         return maxImages;
      }
   }
}
