package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Recommendation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.RecommendationType;

/**
 * Recommends showing that the checkout is set up wrongly; the description says what is wrong.
 */
public class MisconfigurationRecommendation extends Recommendation
{
   private final String description;

   public MisconfigurationRecommendation(RecommendationType type, String description)
   {
      super(type);
      this.description = description;
   }

   public String getDescription()
   {
      return description;
   }
}
