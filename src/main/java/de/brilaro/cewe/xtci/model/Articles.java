/*
 * Holds the article entries of an articles element as the serializer maps them; the list is stored
 * and returned as it is, without a copy.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

@Root(name = "articles")
public class Articles implements Serializable
{
   @ElementList(entry = "article")
   private List<Article> articles;

   public List<Article> getArticles()
   {
      return articles;
   }

   public void setArticles(List<Article> articles)
   {
      this.articles = articles;
   }
}
