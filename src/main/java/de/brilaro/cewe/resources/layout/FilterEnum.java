package de.brilaro.cewe.resources.layout;

/**
 * The properties layouts are filtered by; the id indexes a layout's meta values (see LayoutMeta)
 * and is the field column of the product data's layouts_filter table.
 */
public enum FilterEnum
{
   Theme(0, "theme"), Type(1, "type"), Orientation(2, "orientation"), Subcategory(3, "subcategory"),
   Product(4, "product"), IntendedAlignment(5, "intendedAlignment"), Style(6, "style"), Ratio(7, "ratio"),
   ImageAreas(8, "imageAreas"), HasClipartAreas(9, "hasClipartAreas"), TextAreas(10, "textAreas"),
   ArticleCategory(11, "articleCategory"), PageType(12, "pageType");

   private final int id;
   private final String name;

   FilterEnum(int id, String name)
   {
      this.id = id;
      this.name = name;
   }

   public int getId()
   {
      return id;
   }

   public String getName()
   {
      return name;
   }

   /**
    * The number of filter kinds; ids run from 0 to enumCount() - 1.
    */
   public static int enumCount()
   {
      return values().length;
   }
}
