package de.brilaro.cewe.resources;

/**
 * The papers of articles; the name is the type column of the product data's article_papers table,
 * the wdy id the paper id that the editor's documents use.
 */
public enum ArticlePaper
{
   BookPrintMatt("book_print_matt"), BookPrintGlossy("book_print_glossy"), BookPrintPremiumMatt("book_print_premium_matt"),
   BookPhotopaperMatt("book_photopaper_matt"), BookPhotopaperGlossy("book_photopaper_glossy"),
   CalendarPhotopaperGlossy("calendar_photopaper_glossy"),
   PPremiumMatt("p_premium_matt"), PPremiumGlossy("p_premium_glossy"), PPremiumPerlmut("p_premium_perlmut"),
   PSilkRaster("p_silk_raster"), PFineArtMatt("p_fineart_matt");

   private final String wdyId;

   ArticlePaper(String wdyId)
   {
      this.wdyId = wdyId;
   }

   public String getWdyId()
   {
      return wdyId;
   }

   /**
    * The paper of this name, or null.
    */
   public static ArticlePaper fromString(String name)
   {
      for (ArticlePaper p : values())
      {
         if (p.name().equals(name))
         {
            return p;
         }
      }
      return null;
   }

   /**
    * The paper with this wdy id, or null.
    */
   public static ArticlePaper fromWdyId(String wdyId)
   {
      for (ArticlePaper p : values())
      {
         if (p.wdyId.equals(wdyId))
         {
            return p;
         }
      }
      return null;
   }
}
