package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

/**
 * An orderable article of the price list with its shipping group and prices.
 */
@Root(name = "article")
public class Article implements Serializable
{
   @Attribute(name = "id")
   private int id;

   @Attribute(name = "group")
   private int group;

   @Attribute(name = "name")
   private String name;

   @Attribute(name = "editor_name")
   private String editorName;

   @Attribute(name = "page_step")
   private int pageStep;

   @Element(name = "base_prices")
   private PricesContainer basePrices;

   @Element(name = "discount_prices")
   private PricesContainer discountPrices;

   @Element(name = "size")
   private ArticleSize size;

   @Attribute(name = "type")
   private String type;

   @Attribute(name = "cover")
   private String cover;

   @Element(name = "ordertxt_lines")
   private ArticleOrderTxtLines orderTxtLines;

   @Attribute(name = "min_pages")
   private int minPages;

   @Attribute(name = "max_pages")
   private int maxPages;

   @Element(name = "shipping_times")
   private ShippingTimes shippingTimes;

   /**
    * The shipping times of an article, per delivery type.
    */
   @Root(name = "shipping_times")
   public static class ShippingTimes implements Serializable
   {
      @ElementList(entry = "shipping_time")
      private List<ShippingTime> shippingTimes;

      public List<ShippingTime> getShippingTimes()
      {
         return shippingTimes;
      }
   }

   public int getId()
   {
      return id;
   }

   public void setId(int id)
   {
      this.id = id;
   }

   public int getGroup()
   {
      return group;
   }

   public void setGroup(int group)
   {
      this.group = group;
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

   public int getPageStep()
   {
      return pageStep;
   }

   public void setPageStep(int pageStep)
   {
      this.pageStep = pageStep;
   }

   /**
    * The format in millimetres; null when the price list names none.
    */
   public ArticleSize getSize()
   {
      return size;
   }

   /**
    * The article type of the price list (e.g. "10x15ip").
    */
   public String getType()
   {
      return type;
   }

   /**
    * Null when the price list names no order text for the article.
    */
   public ArticleOrderTxtLines getOrderTxtLines()
   {
      return orderTxtLines;
   }

   /**
    * The cover of a book article (e.g. "hardcover"); null for other articles.
    */
   public String getCover()
   {
      return cover;
   }

   public int getMinPages()
   {
      return minPages;
   }

   public int getMaxPages()
   {
      return maxPages;
   }

   /**
    * Null when the price list names no shipping times for the article.
    */
   public ShippingTimes getShippingTimes()
   {
      return shippingTimes;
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
}
