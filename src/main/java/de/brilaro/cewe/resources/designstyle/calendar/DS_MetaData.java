/*
 * Holds one catalog entry of a calendar design style: its id and name, and the article numbers it
 * is made for. Entries sort by id, and hasArticleId answers whether a given article is among the
 * listed ones.
 */
package de.brilaro.cewe.resources.designstyle.calendar;

import de.brilaro.cewe.xtci.model.InnerElementInt;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

/**
 * Catalog entry of a calendar design style: its id, name and the articles it is made for. Ordered by id.
 */
@Root(name = "style")
public class DS_MetaData implements Serializable, Comparable<DS_MetaData>
{
   @Attribute(name = "id")
   private String id;

   @Attribute(name = "name")
   private String name;

   @ElementList(entry = "article")
   private List<InnerElementInt> articleIds;

   public String getId()
   {
      return id;
   }

   public void setId(String id)
   {
      this.id = id;
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public List<InnerElementInt> getArticleIds()
   {
      return articleIds;
   }

   public void setArticleIds(List<InnerElementInt> articleIds)
   {
      this.articleIds = articleIds;
   }
   /**
    * Scans the list in order and compares each entry's value with ==. A null list gives false, so
    * a style with no article entries matches no article.
    */
   public boolean hasArticleId(int articleId)
   {
      if (articleIds != null)
      {
         for (InnerElementInt a : articleIds)
         {
            if (a.getValue() == articleId)
            {
               return true;
            }
         }
      }
      return false;
   }

   @Override
   public int compareTo(DS_MetaData o)
   {
      // Uses String order on the ids, so "10" sorts before "9". Both ids must be non-null, or this
      // throws NullPointerException.
      return id.compareTo(o.id);
   }
}
