package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print;

import com.brilaro.wdg.Scalar;

/**
 * The construction manual of a print: its format.
 */
public class ConstructionManualPrint
{
   private final Scalar<Scalar.UnitLength> width;
   private final Scalar<Scalar.UnitLength> height;

   /**
    * @param width  in tenths of a millimetre
    * @param height in tenths of a millimetre
    */
   public ConstructionManualPrint(int width, int height)
   {
      this.width = Scalar.UnitLength.length(width, Scalar.UnitLength.TenthsOfAMillimeter);
      this.height = Scalar.UnitLength.length(height, Scalar.UnitLength.TenthsOfAMillimeter);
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
