package de.brilaro.cewe.resources;

/**
 * The categories an article belongs to (product kind, format, paper and print process); the id is
 * the categoryId of the product data's article_categories table.
 */
public enum ArticleCategory
{
   Photobook(1),
   PureBook(2),
   Calendar(3),
   AdventCalendar(4),
   Card(5),
   CardXL(6),
   GreetingCard(7),
   EventCard(8),
   EventCardXL(9),
   SquareCard(10),
   LongFold(11),
   ShortFold(12),
   Unfold(13),
   Postcards(14),
   Photoprint(15),
   PrintCreative(16),
   InstantPrint(17),
   NormalPrint(18),
   GlossyPrint(19),
   FotoPaperPrint(20),
   WithBorder(21),
   QualityPremium(22),
   QualityStandard(23),
   P9er(24),
   P10er(25),
   P11er(26),
   P13er(27),
   P20x60(28),
   P20x80(29),
   P20x100(30),
   P30x90(31),
   Landscape(32),
   Portrait(33),
   Quadratic(34),
   Photoscreen(35),
   Photoscreen1to2(36),
   Photoscreen2to3(37),
   Photoscreen3to4(38),
   PhotoscreenQuadratic(39),
   PhotoscreenPanorama(40),
   PhotoscreenSpecial(41),
   PH_SCREEN20x60(42),
   PH_SCREEN20x80(43),
   PH_SCREEN30x90(44),
   Poster(45),
   Poster2to3(46),
   PosterQuadratic(47),
   PosterPanorama(48),
   WallDeco1to2(49),
   WallDeco2to3(50),
   WallDeco3to4(51),
   WallDecoQuadradic(52),
   WallDeco20x60(53),
   WallDeco20x80(54),
   WallDeco30x90(55),
   C9er(56),
   C10er(57),
   C11er(58),
   C13er(59),
   C15er(60),
   C20er(61),
   MaterialAcrylGlass(62),
   MaterialHardFoam(63),
   MaterialAluDibond(64),
   MaterialSelfAdhesive(65);

   private final int id;

   ArticleCategory(int id)
   {
      this.id = id;
   }

   public int getId()
   {
      return id;
   }

   public String getName()
   {
      return name();
   }

   /**
    * The category with this id; an unknown id throws IllegalArgumentException.
    */
   public static ArticleCategory fromId(int id)
   {
      for (ArticleCategory c : values())
      {
         if (c.id == id)
         {
            return c;
         }
      }
      throw new IllegalArgumentException("unknown article category id " + id);
   }

   /**
    * The category of this name (case ignored), or null.
    */
   public static ArticleCategory fromStringId(String name)
   {
      for (ArticleCategory c : values())
      {
         if (c.name().equalsIgnoreCase(name))
         {
            return c;
         }
      }
      return null;
   }

   /**
    * Wall decoration materials (photo screens, posters, the other wall decos and the print materials
    * such as acrylic glass); they come with wall holders.
    */
   public static boolean isMaterialCategory(ArticleCategory c)
   {
      return c == Photoscreen || c == Poster || c.name().startsWith("WallDeco") || c.name().startsWith("Material");
   }

   /**
    * The paper and print processes of photo prints.
    */
   public static boolean isPaperAndPrintCategory(ArticleCategory c)
   {
      return c == NormalPrint || c == GlossyPrint || c == FotoPaperPrint;
   }

   /**
    * The print qualities of photo prints (premium, standard).
    */
   public static boolean isPrintQuality(ArticleCategory c)
   {
      return c == QualityPremium || c == QualityStandard;
   }

   /**
    * The print height classes of photo prints (9, 10, 11 and 13 cm).
    */
   public static boolean isPrintHeight(ArticleCategory c)
   {
      return getPrintHeightInMM(c) > 0;
   }

   /**
    * The print height in mm of a print height class, 0 for any other category.
    */
   public static int getPrintHeightInMM(ArticleCategory c)
   {
      switch (c)
      {
         case P9er:
            return 90;
         case P10er:
            return 100;
         case P11er:
            return 110;
         case P13er:
            return 130;
         default:
            return 0;
      }
   }
}
