/*
 * Holds one snapshot of the checkout: the cart settings, the payments and shipment methods the
 * server offers, a billing address the cart can take over, the recommendations and the orders with
 * their parts. The constructor copies the sets and wraps the order map, so the getters hand out
 * read-only collections. The has…Available methods search the offered payments one by one. The
 * static addPaymentRecommendations checks the settings' payment choice against the offered
 * payments and adds the needed changes to a recommendation set that the caller then passes to the
 * constructor.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.model.ShipmentMethod;
import de.brilaro.cewe.xtci.model.Address;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the checkout knows about the cart at one moment: its settings, what the server offers
 * (payments, shipment methods, billing address), the orders with their parts, and what the user
 * still has to do (recommendations).
 */
public class CartState
{
   private final CEWECartProperties         mSettings;
   private final Set<Payment>               mAvailablePayments;
   private final Set<ShipmentMethod>        mAvailableShipmentMethods;
   private final Address                    mAvailableBillingAddress;
   private final Set<Recommendation>        mRecommendations;
   private final Map<Long, List<OrderPart>> mOrders;

   public CartState(CEWECartProperties settings, Set<Payment> availablePayments,
                    Set<ShipmentMethod> availableShipmentMethods, Address availableBillingAddress,
                    Set<Recommendation> recommendations, Map<Long, List<OrderPart>> orders)
   {
      mSettings = settings;
      // Each set is copied into a LinkedHashSet, which keeps the caller's order and drops entries
      // that are equal; for payments that means the same method, card and transfer method.
      mAvailablePayments = Collections.unmodifiableSet(new LinkedHashSet<>(availablePayments));
      mAvailableShipmentMethods = Collections.unmodifiableSet(new LinkedHashSet<>(availableShipmentMethods));
      mAvailableBillingAddress = availableBillingAddress;
      mRecommendations = Collections.unmodifiableSet(new LinkedHashSet<>(recommendations));
      // Only wrapped, not copied: the map is a read-only view of the caller's map, so changes the
      // caller makes later still show here.
      mOrders = Collections.unmodifiableMap(orders);
   }

   public CEWECartProperties getSettings()
   {
      return mSettings;
   }

   public Set<Payment> getAvailablePayments()
   {
      return mAvailablePayments;
   }

   public Set<ShipmentMethod> getAvailableShipmentMethods()
   {
      return mAvailableShipmentMethods;
   }

   /**
    * The user's billing address when one exists that the cart does not use yet, else null.
    */
   public Address getAvailableBillingAddress()
   {
      return mAvailableBillingAddress;
   }

   public Set<Recommendation> getRecommendations()
   {
      return mRecommendations;
   }

   public Set<RecommendationType> getRecommendationTypes()
   {
      // A new set on each call; several recommendations of the same type give the type once.
      Set<RecommendationType> types = EnumSet.noneOf(RecommendationType.class);
      for (Recommendation r : mRecommendations)
      {
         types.add(r.getRecommendationType());
      }
      return types;
   }

   /**
    * The parts of each order, keyed by the order id.
    */
   public Map<Long, List<OrderPart>> getOrders()
   {
      return mOrders;
   }

   public boolean hasPaymentMethodAvailable(PaymentMethod method)
   {
      for (Payment p : mAvailablePayments)
      {
         if (p.getMethod() == method)
         {
            return true;
         }
      }
      return false;
   }

   /**
    * A card counts only on a credit card payment; a card on another method does not match.
    */
   public boolean hasCreditCardAvailable(CreditCard card)
   {
      for (Payment p : mAvailablePayments)
      {
         if (p.getMethod() == PaymentMethod.CREDIT_CARD && p.getCreditCard() == card)
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Unlike the card check, the payment method is not compared, so passing null matches any
    * payment that has no transfer method.
    */
   public boolean hasOnlineTransferMethodAvailable(OnlineTransferMethod method)
   {
      for (Payment p : mAvailablePayments)
      {
         if (p.getOnlineTransferMethod() == method)
         {
            return true;
         }
      }
      return false;
   }

   /**
    * A payment must be one of the offered ones; a card payment needs its card and an online
    * transfer its transfer method.
    */
   public static void addPaymentRecommendations(CEWECartProperties settings, Set<Payment> offered,
                                                Set<Recommendation> recommendations)
   {
      PaymentMethod method = settings.getPaymentMethod();
      boolean methodOffered = false;
      // Visits every offered payment; methodOffered ends true if any of them has the chosen
      // method.
      for (Payment p : offered)
      {
         methodOffered |= p.getMethod() == method;
      }
      // At most one of these three is added: e.g. a chosen CREDIT_CARD that is offered but has no
      // card gives SET_CREDIT_CARD, while a chosen method the server does not offer gives only
      // SET_PAYMENT even if its card is missing.
      if (method == null || !methodOffered)
      {
         recommendations.add(new Recommendation(RecommendationType.SET_PAYMENT));
      }
      else if (method == PaymentMethod.CREDIT_CARD && settings.getCreditCardType() == null)
      {
         recommendations.add(new Recommendation(RecommendationType.SET_CREDIT_CARD));
      }
      else if (method == PaymentMethod.ONLINE_TRANSFER && settings.getOnlineTransferMethod() == null)
      {
         recommendations.add(new Recommendation(RecommendationType.SET_ONLINE_TRANSFER_METHOD));
      }
      // Independent of the choices above: a card or transfer method left over from another payment
      // method is also marked for removal, e.g. ONLINE_TRANSFER with a stored card adds
      // REMOVE_CREDIT_CARD.
      if (method != PaymentMethod.CREDIT_CARD && settings.getCreditCardType() != null)
      {
         recommendations.add(new Recommendation(RecommendationType.REMOVE_CREDIT_CARD));
      }
      if (method != PaymentMethod.ONLINE_TRANSFER && settings.getOnlineTransferMethod() != null)
      {
         recommendations.add(new Recommendation(RecommendationType.REMOVE_ONLINE_TRANSFER_METHOD));
      }
   }
}
