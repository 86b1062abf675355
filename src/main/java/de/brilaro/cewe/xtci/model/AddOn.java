/*
 * Holds one addon entry of the price list as the XML serializer maps it: the id, names and product
 * class come from attributes of the addon element, and the base prices, discount prices and linked
 * articles come from child elements.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;

/**
 * An addon (extra option) of the price list, priced like an article and linked to articles.
 */
@Root(name = "addon")
public class AddOn implements Serializable
{
   /**
    * A primitive, so it is 0 until set.
    */
   @Attribute(name = "id")
   private int id;

   @Attribute(name = "name")
   private String name;

   @Attribute(name = "editor_name")
   private String editorName;

   /**
    * Has a getter but no setter, so it keeps only what the serializer writes into it.
    */
   @Attribute(name = "product_class")
   private String productClass;

   @Element(name = "base_prices")
   private PricesContainer basePrices;

   @Element(name = "discount_prices")
   private PricesContainer discountPrices;

   /**
    * Null until set or read; callers should check it before walking the linked articles.
    */
   @Element(name = "linked_articles")
   private LinkedArticles linkedArticles;

   public int getId()
   {
      return id;
   }

   public void setId(int id)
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

   public String getEditorName()
   {
      return editorName;
   }

   public void setEditorName(String editorName)
   {
      this.editorName = editorName;
   }

   /**
    * The price class of the addon as text, e.g. "3" for the design contents of price class 3.
    */
   public String getProductClass()
   {
      return productClass;
   }

   public PricesContainer getBasePrices()
   {
      return basePrices;
   }

   public void setBasePrices(PricesContainer basePrices)
   {
      this.basePrices = basePrices;
   }

   public PricesContainer getDiscountPrices()
   {
      return discountPrices;
   }

   public void setDiscountPrices(PricesContainer discountPrices)
   {
      this.discountPrices = discountPrices;
   }

   public LinkedArticles getLinkedArticles()
   {
      return linkedArticles;
   }

   public void setLinkedArticles(LinkedArticles linkedArticles)
   {
      this.linkedArticles = linkedArticles;
   }
}
