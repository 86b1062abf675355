package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

/**
 * Recommends a change of one order of the cart (e.g. removing an article that can't be ordered).
 */
public class OrderRecommendation extends Recommendation
{
   private final long orderId;

   public OrderRecommendation(RecommendationType type, long orderId)
   {
      super(type);
      this.orderId = orderId;
   }

   /**
    * @return the id of the cart's order the change is about
    */
   public long getOrderId()
   {
      return orderId;
   }
}
