package de.brilaro.cewe.resources;

/**
 * The cover kinds of books and calendars; the name, lower case, is the type column of the product
 * data's article_covers table.
 */
public enum ArticleCover
{
   Hardcover, Softcover, Leather, Linen, Spiral;

   public String getName()
   {
      return name();
   }

   /**
    * The cover of this type (case ignored), or null.
    */
   public static ArticleCover fromStringId(String type)
   {
      for (ArticleCover c : values())
      {
         if (c.name().equalsIgnoreCase(type))
         {
            return c;
         }
      }
      return null;
   }
}
