package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

/**
 * A change the checkout recommends; subclasses carry what the change is about.
 */
public class Recommendation
{
   private final RecommendationType recommendationType;

   public Recommendation(RecommendationType recommendationType)
   {
      this.recommendationType = recommendationType;
   }

   public RecommendationType getRecommendationType()
   {
      return recommendationType;
   }
}
