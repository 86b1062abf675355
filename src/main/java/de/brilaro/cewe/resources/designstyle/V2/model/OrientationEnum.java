package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.ArticleCategory;

/**
 * The page orientations a design style has rules for.
 */
public enum OrientationEnum
{
   PORTRAIT, LANDSCAPE, SQUARE;

   /**
    * The orientation of a format category (Portrait, Landscape, Quadratic), or null for any other.
    */
   public static OrientationEnum fromArticleCategory(ArticleCategory category)
   {
      switch (category)
      {
         case Portrait:
            return PORTRAIT;
         case Landscape:
            return LANDSCAPE;
         case Quadratic:
            return SQUARE;
         default:
            return null;
      }
   }
}
