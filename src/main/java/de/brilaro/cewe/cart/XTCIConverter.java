package de.brilaro.cewe.cart;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.OrderPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a project into the XTCI order positions that order it: by default one position per article
 * of the project, each ordered count times. Products whose order needs more (e.g. parts) override
 * {@link #convert}.
 */
public class XTCIConverter
{
   /**
    * The positions ordering the project count times, numbered from 1.
    *
    * @throws EntityNotFoundException if the product data lacks an article or add-on of the project
    */
   public List<OrderPosition> convert(CWProject<?> project, int count) throws EntityNotFoundException
   {
      List<OrderPosition> result = new ArrayList<>();
      for (Integer articleId : project.getArticleIds())
      {
         result.add(new OrderPosition(result.size() + 1, articleId, count, null));
      }
      return result;
   }
}
