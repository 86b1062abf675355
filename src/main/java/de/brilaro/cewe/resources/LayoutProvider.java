package de.brilaro.cewe.resources;

import de.brilaro.cewe.resources.internal.LayoutRefs;
import de.brilaro.cewe.resources.layout.FilterEnum;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.List;

/**
 * The page layouts (templates) of the shipped product data, selected by filters.
 */
public interface LayoutProvider
{
   int getTemplateCount(List<Filter> filter) throws EntityNotFoundException;

   int getTemplateCountByFilter(List<Filter> filter) throws EntityNotFoundException;

   List<Template> getTemplates(List<Filter> filter) throws EntityNotFoundException;

   List<String> getTemplateIds(List<Filter> filter) throws EntityNotFoundException;

   List<String> getTemplateIdsByFilter(List<Filter> filter, LayoutFilterRef layoutFilterRef) throws EntityNotFoundException;

   List<String> getTemplateIdsByFilter(List<Filter> filter) throws EntityNotFoundException;

   List<Template> getTemplates(List<Filter> filter, LayoutFilterRef layoutFilterRef) throws EntityNotFoundException;

   List<Template> getTemplatesByFilter(List<Filter> filter, LayoutFilterRef layoutFilterRef) throws EntityNotFoundException;

   List<Template> getTemplatesByFilter(List<Filter> filter) throws EntityNotFoundException;

   Template getTemplateById(String id) throws EntityNotFoundException;

   Template getTemplateById(String id, LayoutFilterRef layoutFilterRef) throws EntityNotFoundException;

   List<String> getSubCategories(List<Filter> preFilter) throws EntityNotFoundException;

   List<String> getSubCategories(List<Filter> preFilter, LayoutFilterRef layoutRef) throws EntityNotFoundException;

   List<Integer> getLayoutPhotosPerPageCombinations(List<Filter> preFilter, LayoutFilterRef layoutRef) throws EntityNotFoundException;

   List<Integer> getLayoutPhotosPerPageCombinations(List<Filter> preFilter) throws EntityNotFoundException;

   LayoutFilterRef loadLayoutFilters(String... layoutNames);

   LayoutFilterRef loadLayoutFilters();

   void setLayouts(String tag, LayoutRefs.ILayouts layouts);

   /**
    * A set of loaded layouts that filter queries run on; obtained by loadLayoutFilters.
    */
   interface LayoutFilterRef
   {
      /**
       * Gives the layouts back; the ref must not be used afterwards.
       */
      void drop();
   }

   /**
    * Layouts whose value of the filter's type equals the value (case ignored).
    */
   class Filter
   {
      private final FilterEnum type;
      private final String value;

      public Filter(FilterEnum type, String value)
      {
         this.type = type;
         this.value = value;
      }

      public FilterEnum getType()
      {
         return type;
      }

      public String getValue()
      {
         return value;
      }

      @Override
      public String toString()
      {
         return type + "=" + value;
      }
   }

   /**
    * Layouts whose value of the filter's type equals one of the values.
    */
   class FilterOR extends Filter
   {
      private final String[] values;

      public FilterOR(FilterEnum type, List<String> values)
      {
         super(type, values.isEmpty() ? null : values.get(0));
         this.values = values.toArray(new String[values.size()]);
      }

      public String[] getValues()
      {
         return values;
      }
   }

   /**
    * Layouts whose numeric value of the filter's type lies between min and max (both included).
    */
   class FilterBetween extends Filter
   {
      private final int min;
      private final int max;

      public FilterBetween(FilterEnum type, int min, int max)
      {
         super(type, null);
         this.min = min;
         this.max = max;
      }

      public int getMin()
      {
         return min;
      }

      public int getMax()
      {
         return max;
      }
   }
}
