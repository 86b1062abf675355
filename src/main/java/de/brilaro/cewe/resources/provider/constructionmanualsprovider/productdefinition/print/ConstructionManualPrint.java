package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print;

import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.wdyppm.v1.PlaneType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The construction manual of a print: its format and the bleed around it.
 */
public class ConstructionManualPrint
{
   private static final List<PlaneType> SINGLE_PAGE = Collections.unmodifiableList(Arrays.asList(
         PlaneType.SinglePageBleed, PlaneType.SinglePageCut, PlaneType.SinglePageSafe));

   private final Scalar<Scalar.UnitLength> width;
   private final Scalar<Scalar.UnitLength> height;
   private final int widthTenths;
   private final int heightTenths;
   private final int bleed;

   /**
    * @param width  in tenths of a millimetre
    * @param height in tenths of a millimetre
    * @param bleed  bleed around the cut, in tenths of a millimetre
    */
   public ConstructionManualPrint(int width, int height, int bleed)
   {
      this.width = Scalar.UnitLength.length(width, Scalar.UnitLength.TenthsOfAMillimeter);
      this.height = Scalar.UnitLength.length(height, Scalar.UnitLength.TenthsOfAMillimeter);
      this.widthTenths = width;
      this.heightTenths = height;
      this.bleed = bleed;
   }

   public List<PlaneType> getPlaneTypes()
   {
      return SINGLE_PAGE;
   }

   /**
    * The planes of a single page of the format (tenths of a millimetre), laid out like a photo
    * book's: the bleed plane from the origin, the cut plane inside it by the bleed, and the safe
    * plane inside the cut by the bleed again (what may be cut off lies within the bleed).
    */
   public RectF getBounds(PlaneType type)
   {
      switch (type)
      {
         case SinglePageBleed:
            return new RectF(0, 0, widthTenths + 2 * bleed, heightTenths + 2 * bleed);
         case SinglePageCut:
            return new RectF(bleed, bleed, bleed + widthTenths, bleed + heightTenths);
         case SinglePageSafe:
            return new RectF(2 * bleed, 2 * bleed, widthTenths, heightTenths);
         default:
            throw new IllegalArgumentException("a single page has no plane " + type);
      }
   }

   public Scalar<Scalar.UnitLength> getWidth()
   {
      return width;
   }

   public Scalar<Scalar.UnitLength> getHeight()
   {
      return height;
   }
}
