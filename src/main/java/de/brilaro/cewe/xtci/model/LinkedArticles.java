/*
 * Reads each "article" child as an IDObject, so an addon names its articles by id only, without
 * the articles' other data.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

/**
 * The articles an addon can be ordered with.
 */
@Root(name = "linked_articles")
public class LinkedArticles implements Serializable
{
   @ElementList(entry = "article")
   private List<IDObject> linkedArticles;

   /**
    * Returns the stored list itself; it is not copied.
    */
   public List<IDObject> getLinkedArticles()
   {
      return linkedArticles;
   }

   public void setLinkedArticles(List<IDObject> linkedArticles)
   {
      this.linkedArticles = linkedArticles;
   }
}
