/*
 * Holds the filter values of a layout template as nine lists of string elements. The reflection
 * serializer fills these lists from the filter element, and writes them back to it, through the
 * ElementList annotations. Template carries one Filter under its filter child. Each entry name is
 * the same string as the name of the matching FilterEnum constant. FilterEnum's imageAreas,
 * hasClipartAreas, textAreas and articleCategory have no list here.
 */
package de.brilaro.cewe.resources.layout;

import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

/**
 * The values a layout is filtered by (see FilterEnum).
 */
@Root(name = "filter")
public class Filter implements Serializable
{
   /**
    * Each list takes every repeated child element named by its entry, here theme, as one
    * InnerElementString.
    */
   @ElementList(entry = "theme")
   private List<InnerElementString> themes;

   @ElementList(entry = "type")
   private List<InnerElementString> types;

   @ElementList(entry = "orientation")
   private List<InnerElementString> orientations;

   /**
    * The entry is subcategory in lower case, matching FilterEnum.Subcategory's name, though the
    * field is spelled subCategories.
    */
   @ElementList(entry = "subcategory")
   private List<InnerElementString> subCategories;

   @ElementList(entry = "product")
   private List<InnerElementString> products;

   @ElementList(entry = "intendedAlignment")
   private List<InnerElementString> intendedAlignments;

   @ElementList(entry = "style")
   private List<InnerElementString> styles;

   @ElementList(entry = "ratio")
   private List<InnerElementString> ratios;

   @ElementList(entry = "pageType")
   private List<InnerElementString> pageTypes;

   /**
    * Getters hand out the stored list itself and setters keep the caller's list, so changes made
    * through either reference change this Filter.
    */
   public List<InnerElementString> getThemes()
   {
      return themes;
   }

   public void setThemes(List<InnerElementString> themes)
   {
      this.themes = themes;
   }

   public List<InnerElementString> getTypes()
   {
      return types;
   }

   public void setTypes(List<InnerElementString> types)
   {
      this.types = types;
   }

   public List<InnerElementString> getOrientations()
   {
      return orientations;
   }

   public void setOrientations(List<InnerElementString> orientations)
   {
      this.orientations = orientations;
   }

   public List<InnerElementString> getSubCategories()
   {
      return subCategories;
   }

   public void setSubCategories(List<InnerElementString> subCategories)
   {
      this.subCategories = subCategories;
   }

   public List<InnerElementString> getProducts()
   {
      return products;
   }

   public void setProducts(List<InnerElementString> products)
   {
      this.products = products;
   }

   public List<InnerElementString> getIntendedAlignments()
   {
      return intendedAlignments;
   }

   public void setIntendedAlignments(List<InnerElementString> intendedAlignments)
   {
      this.intendedAlignments = intendedAlignments;
   }

   public List<InnerElementString> getStyles()
   {
      return styles;
   }

   public void setStyles(List<InnerElementString> styles)
   {
      this.styles = styles;
   }

   public List<InnerElementString> getRatios()
   {
      return ratios;
   }

   public void setRatios(List<InnerElementString> ratios)
   {
      this.ratios = ratios;
   }

   public List<InnerElementString> getPageTypes()
   {
      return pageTypes;
   }

   public void setPageTypes(List<InnerElementString> pageTypes)
   {
      this.pageTypes = pageTypes;
   }
}
