package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;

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
