package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import java.util.List;

/**
 * Recommends a change that concerns calculated orders of the cart, named by their calculation
 * hashes (e.g. the orders a transfer coupon applies to).
 */
public class OrderCalculationRecommendation extends Recommendation
{
   private final List<Integer> orderCalculationHashes;

   public OrderCalculationRecommendation(RecommendationType type, List<Integer> orderCalculationHashes)
   {
      super(type);
      this.orderCalculationHashes = orderCalculationHashes;
   }

   public List<Integer> getOrderCalculationHashes()
   {
      return orderCalculationHashes;
   }
}
