/*
 * Turns a cart of project-based orders into priced order data by asking a remote ordering service,
 * and checks each order against its stored project before it is priced. The scrub steps load the
 * order's project from the workspace and either run a full calculation or check its article ids
 * against the resource provider. createCartWithParts and createCartWithCalculation both start from
 * the request that XTCIBuilderConverter builds for the whole cart. The first only groups the
 * request's positions per Order; the second sends the request and folds the response into
 * per-group costs, coupons, shipping dates and cart totals. Delivery types, payments and
 * shipping-address rules are derived from the service's ordering details, the cart properties and
 * the model kind of each project in the cart.
 */
package de.brilaro.cewe.cart;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.CouponSum;
import de.brilaro.cewe.xtci.model.CreditCard;
import de.brilaro.cewe.xtci.model.CreditCards;
import de.brilaro.cewe.xtci.model.OnlineTransferMethod;
import de.brilaro.cewe.xtci.model.OnlineTransferMethods;
import de.brilaro.cewe.xtci.model.OrderCalculationShippingTime;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationResponse;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationResponseOrder;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.cewe.xtci.model.OrderSource;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.PayMethod;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;
import de.brilaro.shoppingcart.AbstractCartManager;
import de.brilaro.shoppingcart.ArticlePaidFromCredit;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderparts;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.CartScrubResult;
import de.brilaro.shoppingcart.Cost;
import de.brilaro.shoppingcart.CostAggregated;
import de.brilaro.shoppingcart.CostNetGross;
import de.brilaro.shoppingcart.CostType;
import de.brilaro.shoppingcart.Coupon;
import de.brilaro.shoppingcart.Order;
import de.brilaro.shoppingcart.OrderPart;
import de.brilaro.shoppingcart.OrderPartCalculation;
import de.brilaro.shoppingcart.OrderWithParts;
import de.brilaro.shoppingcart.OrderWithPartsCalculation;
import de.brilaro.shoppingcart.ShippingGroupCosts;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DSErr;

/**
 * Cart manager whose AbstractCartManager hooks are backed by the project workspace, the article
 * resources and the ordering service held in the fields below; all three are used across
 * scrubbing, conversion and payment lookup.
 */
@Deprecated
public class XTCICartManager extends AbstractCartManager {

   private CWWorkspace         mProjectWorkspace;
   private CWResources         mCWResources;
   private XTCIService         mXTCIService;
   /**
    * When true, scrubForCalculation checks an order by running the full priced calculation through
    * the service; when false (the default) it only checks the order's part ids against the local
    * article provider.
    */
   private boolean             mPerfectScrubForCalculation = false;

   /**
    * Project model kind that blocks bill payment, cash on delivery and a separate shipping address
    * whenever any project in the cart has it.
    */
   private static final String XTCI_POSTCARD_MANAGER_ID    = "cwpostcard";

   /**
    * Only stores the collaborators; nothing is loaded or checked here, so later calls fail if any
    * of them is null.
    */
   public XTCICartManager(Cart cart, CWWorkspace worksapce, CWResources cworesources, XTCIService xtciService) {
      super(cart);
      mProjectWorkspace = worksapce;
      mCWResources = cworesources;
      mXTCIService = xtciService;
   }

   /**
    * Switches scrubForCalculation between the service-backed check and the local article-id check;
    * it takes effect on the next scrub call.
    */
   public void setPerfectScrubForCalculation(boolean perfectScrubForCalculation) {
      mPerfectScrubForCalculation = perfectScrubForCalculation;
   }

   /*
    * (non-Javadoc)
    * @see
    * de.brilaro.shoppingcart.AbstractCartManager#scrubForCalculation(de.brilaro.shoppingcart.Order)
    */
   @Override
   protected CartScrubResult scrubForCalculation(Order order) {
      // A new Cart built from the current one is emptied of orders and given only this order, so
      // the conversion below sees just the order being checked.
      Cart scrubCart = new Cart(super.getCart());
      scrubCart.getOrders().clear();
      scrubCart.getOrders().add(order);
      CEWECartProperties cwProps = new CEWECartProperties(scrubCart.getProperties());
      // check if project is valid
      String projectName = null;
      try {
         // The order's content id names its project in the workspace; a load error is inspected
         // before the result is unwrapped.
         Result<CWProject, DSErr> result = mProjectWorkspace.load(order.getContentId());
         if (result.hasErr()) {
            DSErr err = result.getErr();
            // Only a ResourceNotFound error counts as a removed project; any other error goes on
            // to UtilCheck.unwrap.
            if (err.getType() == DSErr.DSErrType.ResourceNotFound) {
               LoggerFactory.getLogger(getClass()).warn("the project is missing " + order);
               return new CartScrubResult(order, CartScrubResult.CartProjectState.ProjectRemoved,
                     new String[] { projectName });
            }
         }

         CWProject project = UtilCheck.unwrap(result);
         projectName = project.getDisplayName();
         
         // A project that loads but has no model is treated like an unreadable one: the
         // IOException sends it to the ProjectDamaged result below.
         if (!project.getModel().isPresent()) {
            throw new IOException("nothing loaded");
         }
      } catch (IOException e1) {
         LoggerFactory.getLogger(getClass()).warn("not able to scrubForCalculation " + order, e1);
         return new CartScrubResult(order, CartScrubResult.CartProjectState.ProjectDamaged, projectName);
      }

      try {
         // In this mode the service calculation itself is the check, so any exception from pricing
         // the one-order cart yields ArticleMissing.
         if (mPerfectScrubForCalculation) {
            createCartWithCalculation(scrubCart);
         } else {
            CartOrderparts baseCalculation = createCartWithParts(scrubCart);

            // any missing articles or addons?
            for (OrderWithParts oparts : baseCalculation.getOrders()) {

               for (OrderPart op : oparts.getParts()) {
                  // Part content ids hold numeric article ids; a non-numeric id throws
                  // NumberFormatException, which the catch below also reports as ArticleMissing.
                  int articleOrOption = Integer.parseInt(op.getContentId());
                  // A part passes if its id is known either as an article or as an addon; the
                  // first unknown id ends the check for the whole order.
                  if (!mCWResources.getArticleProvider().hasArticle(articleOrOption)
                        && !mCWResources.getArticleProvider().hasAddon(articleOrOption)) {
                     throw new RuntimeException("the project " + order.getContentId() + " refers to the missing article or addon "
                           + articleOrOption);
                  }
               }


            }
         }
      } catch (Exception e) {
         LoggerFactory.getLogger(getClass()).warn("not able to scrubForCalculation " + order, e);
         return new CartScrubResult(order, CartScrubResult.CartProjectState.ArticleMissing, projectName);
      }
      // A null result means neither the project check nor the article check found a problem.
      return null;
   }

   @Override
   protected void scrub(Order order) throws ValidationException {
      try {
         // The project is loaded, checked and repaired in one pass; a load failure lands in the
         // generic catch below.
         CWProject project = UtilCheck.unwrap(mProjectWorkspace.load(order.getContentId()));
         // Issues left after repair fail the order. Any other exception in this block is wrapped in
         // a ValidationException.
         List<Issue> scrub = project.repair(project.check(null, null));
         if (scrub.size() > 0) {
            throw new ProjectManagerValidationException(order, scrub);
         }
      } catch (ValidationException e) {
         throw e;
      } catch (Exception e) {
         throw new ValidationException("not able to scrub", e, order);
      }
   }

   @Override
   protected CartOrderparts createCartWithParts(Cart cart) throws ConversionException {
      // The converter builds one request covering every order of the given cart; each position
      // carries its source Order as its payload.
      XTCIBuilderConverter util = new XTCIBuilderConverter(mProjectWorkspace, mCWResources);
      OrderFamilyCalculationRequest request;
      try {
         request = util.createOrdercalculations(cart);
         HashMap<Order, List<OrderPart>> map = new HashMap<Order, List<OrderPart>>();
         for (OrderPosition declaration : request.getOrderPositions()) {
            // Positions are grouped by their payload Order in a HashMap, so the Order's equals and
            // hashCode decide which positions share a list.
            List<OrderPart> list = map.get(declaration.getWdyOrderPayload());
            if (list == null) {
               list = new ArrayList<OrderPart>();
               map.put((Order) declaration.getWdyOrderPayload(), list);
            }
            // The main position becomes one OrderPart holding the article id as a string and a
            // fresh id from getNextId, and its sub-parts follow it in the same list; for example,
            // article 100 with quantity 2 and sub-parts 7 and 9 adds three parts 100, 7 and 9.
            list.add(new OrderPart(getNextId(), declaration.getArtId().toString(), declaration.getQuantity()
                  .intValue()));
            if (declaration.getParts() != null && declaration.getParts().getParts() != null) {
               for (OrderPositionPart part : declaration.getParts().getParts()) {
                  list.add(new OrderPart(getNextId(), part.getArtId().toString(), part.getQuantity().intValue()));
               }
            }
         }
         // The entries come out in HashMap order, so the resulting order list need not follow the
         // cart's order sequence.
         List<OrderWithParts> lorders = new ArrayList<OrderWithParts>();
         for (Map.Entry<Order, List<OrderPart>> entry : map.entrySet()) {
            lorders.add(new OrderWithParts(entry.getKey(), entry.getValue()));
         }
         return new CartOrderparts(lorders, cart.getProperties(), cart);
      } catch (Exception e) {
         // Every failure, runtime ones included, leaves this method as a ConversionException.
         throw new ConversionException(e);
      }

   }

   /**
    * Lists the delivery types that the ordering details allow for the cart's input source, then
    * drops each type for which some calculated part has no base price. For example, with
    * MAIL_ORDER and POINT_OF_SALES allowed and article 5 priced only for mail order,
    * POINT_OF_SALES is removed.
    */
   public List<DeliveryType> getAllowedDeliveryTypes(CartOrderpartsCalculations calculations) throws XTCIException,
         XTCIServiceException {
      List<DeliveryType> ret = new ArrayList<DeliveryType>();
      OrderingDetailsResponse orderingDetails = mXTCIService.getOrderingDetails();

      CEWECartProperties cwProps = new CEWECartProperties(this.getCart().getProperties());
      // The cart properties must hold an input source, since getId is called on it without a null
      // check.
      int inputSourceId = (cwProps.getInputSource().getId());

      int orderSourcesCount = orderingDetails.getContent().getOrderSources().getOrderSources().size();
      for (int i = 0; i < orderSourcesCount; i++) {
         OrderSource o = orderingDetails.getContent().getOrderSources().getOrderSources().get(i);
         // Each order source with a matching input source adds its delivery type; two matching
         // sources with the same type add it twice.
         if (o.getInputSource() == inputSourceId) {
            ret.add(DeliveryType.fromId(o.getDeliveryType()));
         }
      }

      // drop delivery types for which any article of the cart can not be ordered
      Iterator<DeliveryType> rets = ret.iterator();
      // The labelled continue moves straight to the next delivery type after a removal, so
      // rets.remove is never called twice for one element, which would throw
      // IllegalStateException.
      outer: while (rets.hasNext()) {
         DeliveryType r = rets.next();
         for (OrderWithPartsCalculation owp : calculations.getOrders()) {
            for (OrderPartCalculation opc : owp.getParts()) {
               int articleId = Integer.parseInt(opc.getContentId());
               // With panicErrorFail set, an article unknown to the provider throws a
               // RuntimeException that escapes this method, while an EntityNotFoundException is
               // swallowed and leaves the type in the list.
               try {
                  if (!articleCanBeOrdered(articleId, inputSourceId, r.getId(), true)) {
                     rets.remove();
                     continue outer;
                  }
               } catch (EntityNotFoundException enf) {
                  // ignored
               }
            }
         }
      }

      return ret;
   }

   /**
    * An article is orderable for an input source and delivery type only if one of its base prices
    * names exactly that pair; a null article throws when panicErrorFail is set and otherwise
    * returns false.
    */
   private boolean articleCanBeOrdered(int articleId, int inputSourceId, int deliveryTypeId, boolean panicErrorFail)
         throws EntityNotFoundException {
      Article art = mCWResources.getArticleProvider().getArticleById(articleId);
      if (panicErrorFail && art == null) {
         throw new RuntimeException("article is unkown, you repaired the cart? " + articleId);
      }
      if (art == null) {
         return false;
      }
      for (int i = 0, n = art.getBasePrices().getPrices().size(); i < n; i++) {
         Price p = art.getBasePrices().getPrices().get(i);
         if (p.getInputSource() == inputSourceId && p.getDeliveryType() == deliveryTypeId) {
            return true;
         }
      }
      return false;
   }

   /**
    * Uses this manager's service, cart and workspace for the static lookup below.
    */
   public List<Payment> getAllowedPayments() throws XTCIException, XTCIServiceException {
      return getAllowedPayments(mXTCIService, getCart(), mProjectWorkspace);
   }

   /**
    * Builds the payments offered for the cart's input source and delivery type: the order source's
    * permitted pay method ids filter the service's pay methods, and each pay method that survives
    * is expanded into zero or more Payment values.
    */
   public static List<Payment> getAllowedPayments(XTCIService xtcii, Cart mCart, CWWorkspace workspace)
         throws XTCIException, XTCIServiceException {
      OrderingDetailsResponse orderingDetails = xtcii.getOrderingDetails();
      CEWECartProperties cwProps = new CEWECartProperties(mCart.getProperties());
      // The user may be null; createPaymentsForPaymethod then offers bill and direct withdrawal
      // without the defaulting-user check.
      UserResponse user = xtcii.getUser();


      DeliveryType deliveryType = cwProps.getDeliveryType();
      List<PayMethod> payMethods = orderingDetails.getContent().getPayMethods().getPaymethods();
      // Both properties must be set; these checks come before the order source lookup, which needs
      // the input source id.
      if (cwProps.getInputSource() == null) {
         throw new IllegalArgumentException("the cw cart property 'inputSource' must not be null");
      }
      if (cwProps.getDeliveryType() == null) {
         throw new IllegalArgumentException("the cw cart property 'deliveryType' must not be null");
      }
      // The order source is looked up by the pair (input source id, delivery type id) and may be
      // null.
      OrderSource orderSource = orderingDetails.getContent().getOrderSources()
            .get(cwProps.getInputSource().getId(), deliveryType.getId());

      if (payMethods == null) {
         throw new IllegalStateException("could not get paymethods from my orderingdetails, this is a fatal error");
      }

      // Ids of the pay methods the order source permits; an empty array later means no restriction
      // at all.
      int[] orderSourcesAllowedPaymentAsIds;

      List<Payment> ret = new ArrayList<XTCICartManager.Payment>();
      // For point of sales without any permitted pay methods, the first pay method with id 0 is
      // returned on its own and the general loop is skipped. If the ordering details hold no such
      // method, control continues with an empty permitted list, so every pay method is allowed.
      if (deliveryType == DeliveryType.POINT_OF_SALES) {
         // For point of sales a missing order source counts like one without permitted pay
         // methods.
         if (orderSource == null || orderSource.getPermittedPayMethods() == null
               || orderSource.getPermittedPayMethods().size() == 0) {
            // without permitted paymethods only payment at store is offered for point of sales
            for (PayMethod paymentMethod : payMethods) {
               if (paymentMethod.getId() == 0) {
                  List<Payment> payments = createPaymentsForPaymethod(paymentMethod, orderingDetails, user, mCart,
                        workspace);
                  ret.addAll(payments);
                  return ret;
               }
            }
         }
         if (orderSource != null) {
            orderSourcesAllowedPaymentAsIds = orderSource.getPermittedPayMethodsAsArray();
         } else {
            orderSourcesAllowedPaymentAsIds = null;
         }
      } else if (deliveryType == DeliveryType.MAIL_ORDER) {
         if (orderSource != null) {
            orderSourcesAllowedPaymentAsIds = orderSource.getPermittedPayMethodsAsArray();
         } else {
            orderSourcesAllowedPaymentAsIds = null;
         }
      } else {
         // Any delivery type other than POINT_OF_SALES and MAIL_ORDER is rejected here, after the
         // order source lookup.
         throw new IllegalArgumentException(
               "the given deliveryType is not supported (only mailorder and pos is allowed): " + deliveryType);
      }

      // Normalised to an empty array so the length test below works for a missing order source as
      // well.
      if (orderSourcesAllowedPaymentAsIds == null) {
         orderSourcesAllowedPaymentAsIds = new int[] {};
      }

      for (int i = 0, n = payMethods.size(); i < n; i++) {
         PayMethod paymentmethod = payMethods.get(i);
         // Pay method id 0 is skipped for mail order even when the order source permits it.
         if (deliveryType == DeliveryType.MAIL_ORDER && paymentmethod.getId() == 0) {
            // atstore with MailOrder is not supported!
            continue;
         }
         boolean allowed = false;
         // With no permitted ids every pay method passes; otherwise only those whose id is in the
         // array.
         if (orderSourcesAllowedPaymentAsIds.length == 0) {
            allowed = true;
         } else if (Arrays.contains(orderSourcesAllowedPaymentAsIds, paymentmethod.getId())) {
            allowed = true;
         }

         if (allowed) {
            // One pay method can yield several payments, such as one per credit card.
            List<Payment> payments = createPaymentsForPaymethod(paymentmethod, orderingDetails, user, mCart, workspace);
            ret.addAll(payments);
         }
      }
      return ret;
   }

   /**
    * Maps one pay method id to the payments it offers; unknown ids, missing card or transfer lists
    * and blocked cases all return a new empty list.
    */
   private static List<Payment> createPaymentsForPaymethod(PayMethod paymentmethod, OrderingDetailsResponse orderingDetails, UserResponse user, Cart mCart, CWWorkspace workspace) {
      switch (paymentmethod.getId()) {
         case 3: // bill
            // Bill with a known user is offered only if the user is not flagged as defaulting and
            // no project in the cart has the postcard kind; with no user it is always offered.
            if (user != null) {
               if (!user.getContent().getDefaultingUser().isValue() &&
                     !cartContainsArticleWhichForbidsPaymethodBill(mCart, workspace)) {
                  return Arrays.asList(new Payment(PaymentMethod.BILL, null, null));
               }
            } else {
               return Arrays.asList(new Payment(PaymentMethod.BILL, null, null));
            }
            break;
         case 8: // cash on delivery is not offered if the cart contains a postcard
            // Each order's project is loaded in turn; a project that fails to load is logged and
            // skipped, so it never blocks cash on delivery.
            boolean cartContainsPostcard = false;
            for (int i = 0; i < mCart.getOrders().size(); i++) {
               Order order = mCart.getOrders().get(i);
               try {
                  CWProject cwProject = UtilCheck.unwrap(workspace.load(order.getContentId()));
                  if (cwProject.getProjectModelKind().equals(XTCI_POSTCARD_MANAGER_ID)) {
                     cartContainsPostcard = true;
                     break;
                  }
               } catch (IOException e) {
                  LoggerFactory.getLogger(XTCICartManager.class).warn("failed to check " + order.getContentId() + ": ", e);
               }
            }
            if (!cartContainsPostcard) {
               return Arrays.asList(new Payment(PaymentMethod.CASH_ON_DELIVERY, null, null));
            }
            break;
         case 30:
            return Arrays.asList(new Payment(PaymentMethod.MOBILE_PAY, null, null));
         case 14:
            return Arrays.asList(new Payment(PaymentMethod.PAYPAL, null, null));
         case 16:
            return Arrays.asList(new Payment(PaymentMethod.PAYU, null, null));
         case 17:
            return Arrays.asList(new Payment(PaymentMethod.TRUSTLY, null, null));
         case 18:
            return Arrays.asList(new Payment(PaymentMethod.SOFORTUEBERWEISUNG, null, null));
         case 19:
            return Arrays.asList(new Payment(PaymentMethod.BRAZILIANCHECKCARD, null, null));
         case 24:
            return Arrays.asList(new Payment(PaymentMethod.PAYDIREKT, null, null));
         // One CREDIT_CARD payment per card in the ordering details; for example, two cards give
         // two payments that differ only in creditCard.
         case 1: // one payment for each credit card
            CreditCards ccs = orderingDetails.getContent().getCreditCards();
            if (ccs == null) {
               break;
            }
            List<CreditCard> cards = ccs.getCreditCards();
            if (cards == null) {
               break;
            }
            ArrayList<Payment> ret = new ArrayList<XTCICartManager.Payment>();
            for (int i = 0, n = cards.size(); i < n; i++) {
               de.brilaro.cewe.xtci.enums.CreditCard cc = createCreditCard(cards.get(i));
               ret.add(new Payment(PaymentMethod.CREDIT_CARD, cc, null));
            }
            return ret;
         // One ONLINE_TRANSFER payment per transfer method listed in the ordering details, each
         // carrying the method mapped through fromId.
         case 9: // one payment for each online transfer method
            OnlineTransferMethods onlineTransferses = orderingDetails.getContent().getOnlineTransferMethods();
            if (onlineTransferses == null) {
               break;
            }
            List<OnlineTransferMethod> onlineTransfers = onlineTransferses.getOnlineTransferMethods();
            if (onlineTransfers == null) {
               break;
            }

            ArrayList<Payment> pret = new ArrayList<XTCICartManager.Payment>();
            for (int i = 0, n = onlineTransfers.size(); i < n; i++) {
               de.brilaro.cewe.xtci.enums.OnlineTransferMethod cc = createOnlineTransferMethod(onlineTransfers.get(i));
               pret.add(new Payment(PaymentMethod.ONLINE_TRANSFER, null, cc));
            }
            return pret;

         // Direct withdrawal is offered without condition unless the pay method is blockable and a
         // user is known; in that case it is offered only to a user not flagged as defaulting.
         case 2:
            // direct withdrawal, not for defaulting users if the method is blockable
            if (paymentmethod.getBlockable() && user != null) {
               if (!user.getContent().getDefaultingUser().isValue()) {
                  return Arrays.asList(new Payment(PaymentMethod.DEBIT_NOTE, null, null));
               }
            } else {
               return Arrays.asList(new Payment(PaymentMethod.DEBIT_NOTE, null, null));
            }
            break;
         case 0:
            return Arrays.asList(new Payment(PaymentMethod.PAYMENT_AT_STORE, null, null));
         default:
            // ignore this id
      }

      // Every break above lands here, so callers always get a list and never null.
      return new ArrayList<Payment>(0);
   }

   /**
    * Returns true as soon as any order's project has the postcard model kind; projects that fail
    * to load are logged and count as non-matching, and an empty cart gives false.
    */
   private static boolean cartContainsArticleWhichForbidsPaymethodBill(Cart mCart, CWWorkspace workspace) {
      for (int i = 0; i < mCart.getOrders().size(); i++) {
         Order order = mCart.getOrders().get(i);
         try {
            CWProject cwProject = UtilCheck.unwrap(workspace.load(order.getContentId()));
            if (cwProject.getProjectModelKind().equals(XTCI_POSTCARD_MANAGER_ID)) {
               return true;
            }
         } catch (IOException e) {
            LoggerFactory.getLogger(XTCICartManager.class).warn("failed to check " + order.getContentId() + ": ", e);
         }
      }
      return false;
   }

   /**
    * Maps the service's card entry to the card enum by id.
    */
   private static de.brilaro.cewe.xtci.enums.CreditCard createCreditCard(CreditCard creditcard) {
      return de.brilaro.cewe.xtci.enums.CreditCard.fromId(creditcard.getId());
   }

   /**
    * Maps the service's transfer entry to the transfer enum by id.
    */
   private static de.brilaro.cewe.xtci.enums.OnlineTransferMethod createOnlineTransferMethod(
         OnlineTransferMethod paymentmethod) {
      return de.brilaro.cewe.xtci.enums.OnlineTransferMethod.fromId(paymentmethod.getId());
   }

   @Override
   protected CartOrderpartsCalculations createCartWithCalculation(Cart cart) throws ConversionException {
      // One request for the whole cart is priced by a single service call; the request is still
      // needed afterwards to map each priced position back to its Order.
      XTCIBuilderConverter util = new XTCIBuilderConverter(mProjectWorkspace, mCWResources);
      OrderFamilyCalculationRequest request;
      try {
         request = util.createOrdercalculations(cart);
         OrderFamilyCalculationResponse response = mXTCIService.calculateOrder(request);

         // orderIdToGroupIdMapping, shippingDateByGroupId and shippingGroupCostsByGroup are keyed
         // by the group id as a string, while couponsByGroup uses the integer group id.
         Map<String, String> orderIdToGroupIdMapping = new HashMap<String, String>();
         Map<String, String> shippingDateByGroupId = new HashMap<String, String>(); // values may be null
         Map<String, ShippingGroupCosts> shippingGroupCostsByGroup = new HashMap<String, ShippingGroupCosts>();
         Map<Integer, List<Coupon>> couponsByGroup = new HashMap<Integer, List<Coupon>>();
         long total = response.getContent().getTotalBillSum().getValue();
         long productCosts = response.getContent().getTotalProductsSum().getValue();
         // A missing total coupon sum counts as no discount.
         long totalDiscount = (response.getContent().getTotalCouponSum() == null) ? 0 : response.getContent()
               .getTotalCouponSum().getValue();
         int totalQuantity = response.getContent().getTotalProductsQuantity().getValue();

         for (OrderFamilyCalculationResponseOrder order : response.getContent().getOrders()) {
            if (order.getShippingTimes() != null && order.getShippingTimes().getShippingTimes() != null) {
               for (OrderCalculationShippingTime shippingtime : order.getShippingTimes().getShippingTimes()) {
                  Date minShipping = null;
                  Date maxShipping = null;
                  // Only entries whose express value is 0 are parsed; for any other entry both
                  // dates stay null and the group's shipping text becomes null.
                  if (shippingtime.getExpress() == 0) {
                     // The pattern has no time zone, so the text is read in the default time zone;
                     // a parse failure is logged and leaves one or both dates null.
                     SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                     try {
                        minShipping = format.parse(shippingtime.getMinTime());
                        maxShipping = format.parse(shippingtime.getMaxTime());
                     } catch (ParseException pe) {
                        LoggerFactory.getLogger(getClass()).error("Failed to parse Shipping-Time!");
                     }
                  }
                  // else the shipping time is unknown
                  if (shippingDateByGroupId.get("" + order.getGroupId().getValue()) == null) {
                     shippingDateByGroupId.put("" + order.getGroupId().getValue(), getFormattedShippingTimes(minShipping, maxShipping));
                  }
               }
            }
         }
         // One currency and one VAT share from the article provider apply to every cost built
         // below.
         CurrencyCode currency = mCWResources.getArticleProvider().getCurrency();
         double vatShare = mCWResources.getArticleProvider().getVATShare();
         List<ArticlePaidFromCredit> articlesPaidFromCredit = new ArrayList<ArticlePaidFromCredit>();
         List<CostAggregated> totalCostAggregated = new ArrayList<CostAggregated>();
         // gather orderpositions
         Map<Order, List<OrderPartCalculation>> positions = new HashMap<Order, List<OrderPartCalculation>>();

         int idCounter = 0;
         long shippingCostAggregated = 0;
         for (OrderFamilyCalculationResponseOrder orderCalc : response.getContent().getOrders()) {
            {
               // Coupons
               if (orderCalc.getCouponSum() != null) {
                  // Coupons are collected per group id, with each value taken as a gross amount.
                  for (CouponSum coupon : orderCalc.getCouponSum()) {
                     // groupId
                     if (couponsByGroup.get(orderCalc.getGroupId().getValue()) == null) {
                        couponsByGroup.put(orderCalc.getGroupId().getValue(), new ArrayList<Coupon>());
                     }
                     Coupon paylibsCoupon = new Coupon(coupon.getCode(), CostNetGross.costOfGross(Money.moneyOf(currency,
                           coupon.getValue()), vatShare));
                     couponsByGroup.get(orderCalc.getGroupId().getValue()).add(paylibsCoupon);
                  }
               }
            }
            for (int i = 0; i < orderCalc.getOrderpositions().size(); i++) {
               OrderPosition orderCalcPosition = orderCalc.getOrderpositions().get(i);
               // A position whose total differs from its unit price is recorded as partly paid
               // from credit: quantity minus total divided by price, with integer division. For
               // example, quantity 3, price 500 and total 1000 give 3 - 2 = 1 credited unit; a
               // price of 0 throws ArithmeticException, which ends as a ConversionException.
               if (orderCalcPosition.getPrice().longValue() != orderCalcPosition.getTotalPrice().longValue()) {
                  int quantityCredit = (int) (orderCalcPosition.getQuantity().intValue() - orderCalcPosition
                        .getTotalPrice().intValue()
                        / orderCalcPosition.getPrice().longValue());
                  ArticlePaidFromCredit credit = new ArticlePaidFromCredit();
                  credit.setQuantity(quantityCredit);
                  credit.setNormalPrice(orderCalcPosition.getPrice());
                  credit.setArticleId(orderCalcPosition.getArtId());
                  articlesPaidFromCredit.add(credit);
               }

               // group calculations by right order
               OrderPosition orderPosDeclaration = null;
               // The declaration with the same pos value is found by a full scan; if several
               // match, the last one is used.
               for (OrderPosition declaration : request.getOrderPositions()) {
                  if (declaration.getPos().equals(orderCalcPosition.getPos())) {
                     orderPosDeclaration = declaration;
                  }
               }
               if (orderPosDeclaration == null) {
                  throw new RuntimeException("orderPosDeclaration is null. This should not happen.");
               }

               // The first position seen for an Order creates its part list, records its group and
               // builds the group's shipping, fee, tax and total costs from this response order.
               List<OrderPartCalculation> partCostCalculations = positions.get(orderPosDeclaration
                     .getWdyOrderPayload());
               if (partCostCalculations == null) {
                  partCostCalculations = new ArrayList<OrderPartCalculation>();

                  positions.put((Order) orderPosDeclaration.getWdyOrderPayload(), partCostCalculations);
                  orderIdToGroupIdMapping.put(((Order) orderPosDeclaration.getWdyOrderPayload()).getContentId(), ""
                        + orderCalc.getGroupId().getValue());
                  // add shipping, payments 'n tax'
                  List<CostAggregated> costs = new ArrayList<CostAggregated>();

                  // SHIPPING is the transfer price plus the shipment method fee, which is also
                  // reported on its own; for example, transfer 490 and fee 100 give SHIPPING 590
                  // and SHIPMENT_FEE 100.
                  long shipping = orderCalc.getTransfer().getPrice().intValue();
                  long shipmentFee = 0;
                  long payment = 0;
                  long tax = 0;
                  long provinceTax = 0;
                  long sum = orderCalc.getBillSum().getValue();
                  if (orderCalc.getShipmentMethodFee() != null) {
                     shipping += orderCalc.getShipmentMethodFee().getPrice().intValue();
                     shipmentFee += orderCalc.getShipmentMethodFee().getPrice().intValue();
                  }
                  if (orderCalc.getPaymethodFee() != null) {
                     payment += orderCalc.getPaymethodFee().getPrice().intValue();
                  }
                  if (orderCalc.getSalesTax() != null) {
                     tax += orderCalc.getSalesTax().getValue();
                  }
                  if (orderCalc.getProvincialSalesTax() != null) {
                     provinceTax += orderCalc.getProvincialSalesTax().getValue();
                  }

                  costs.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currency, shipmentFee), vatShare),
                        CostType.SHIPMENT_FEE));
                  costs.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currency, payment), vatShare),
                        CostType.PAYMENT_FEE));

                  costs.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currency, shipping), vatShare),
                        CostType.SHIPPING));
                  // Both tax amounts are built with a VAT share of 0, unlike the other costs.
                  costs.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currency, tax), 0),
                        CostType.SALES_TAX));
                  costs.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currency, provinceTax), 0),
                        CostType.PROVINCIAL_SALES_TAX));
                  costs.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currency, sum), vatShare),
                        CostType.TOTAL));
                  ShippingGroupCosts shippingGroupCosts = null;

                  // Shipping is added to the cart-wide sum only the first time a group is seen, so
                  // a group shared by several Orders counts its shipping once, while the costs
                  // object stored for the group is replaced by the latest one.
                  if (shippingGroupCostsByGroup.get("" + orderCalc.getGroupId().getValue()) == null) {
                     shippingCostAggregated += shipping;
                  }
                  shippingGroupCosts = new ShippingGroupCosts(costs, mCWResources.getArticleProvider().getCurrency());

                  shippingGroupCostsByGroup.put("" + orderCalc.getGroupId().getValue(), shippingGroupCosts);

               }
               // Part ids here come from a local counter starting at 0, not from getNextId, so
               // they are unique only within this calculation.
               OrderPart part = new OrderPart(idCounter++, orderPosDeclaration.getArtId().toString(),
                     orderPosDeclaration.getQuantity());
               {
                  Money price = Money.moneyOf(mCWResources.getArticleProvider().getCurrency(), orderCalcPosition
                        .getPrice()
                        .intValue());
                  Cost orderpartCost;
                  // The provider setting decides whether the position price is read as gross or as
                  // net.
                  if (mCWResources.getArticleProvider().pricesIncludesVAT()) {
                     orderpartCost = CostNetGross.costOfGross(price, mCWResources.getArticleProvider().getVATShare());
                  } else {
                     orderpartCost = CostNetGross.costOfNet(price, mCWResources.getArticleProvider().getVATShare());
                  }
                  // The has-parts flag is set only when the declaration has a parts list and the
                  // priced position has at least one part; the priced position's parts must be
                  // non-null whenever the declaration has them.
                  partCostCalculations.add(new OrderPartCalculation(part, orderpartCost, orderPosDeclaration.getParts() != null && orderPosDeclaration.getParts().getParts() != null && orderCalcPosition
                        .getParts().getParts().size() > 0));
               }
               // sub parts
               {
                  // Sub-part prices come from the priced position, but they are only read when the
                  // declaration also has parts.
                  if (orderPosDeclaration.getParts() != null && orderPosDeclaration.getParts().getParts() != null) {
                     for (OrderPositionPart spart : orderCalcPosition.getParts().getParts()) {
                        Money price = Money.moneyOf(mCWResources.getArticleProvider().getCurrency(), spart.getPrice()
                              .intValue());
                        Cost orderpartCost;
                        if (mCWResources.getArticleProvider().pricesIncludesVAT()) {
                           orderpartCost = CostNetGross.costOfGross(price, mCWResources.getArticleProvider()
                                 .getVATShare());
                        } else {
                           orderpartCost = CostNetGross.costOfNet(price, mCWResources.getArticleProvider().getVATShare());
                        }

                        OrderPart spart2 = new OrderPart(idCounter++, spart.getArtId().toString(), spart
                              .getQuantity());
                        // Part List
                        partCostCalculations.add(new OrderPartCalculation(spart2, orderpartCost));
                     }
                  }
               }
            }

         }

         // As in createCartWithParts, the HashMap decides the order of the resulting orders.
         List<OrderWithPartsCalculation> orders = new ArrayList<OrderWithPartsCalculation>();
         for (Map.Entry<Order, List<OrderPartCalculation>> entry : positions.entrySet()) {
            // Every order receives the same list of credit-paid articles, gathered over all orders
            // of the response.
            orders.add(new OrderWithPartsCalculation(entry.getKey(), entry.getValue(), articlesPaidFromCredit));
         }

         {
            totalCostAggregated.add(new CostAggregated(CostNetGross
                  .costOfGross(Money.moneyOf(currency, total), vatShare), CostType.TOTAL));
            totalCostAggregated.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currency,
                  shippingCostAggregated), vatShare), CostType.SHIPPING));
            // The total discount is stored as a negative REFUND_COUPON amount; for example, a
            // coupon sum of 300 becomes -300.
            totalCostAggregated.add(new CostAggregated(CostNetGross.costOfGross(
                  Money.moneyOf(currency, -totalDiscount), vatShare), CostType.REFUND_COUPON));
            totalCostAggregated.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currency,
                  productCosts), vatShare), CostType.PRODUCT_SUM));

         }
         // Passes the per-order parts together with the group maps and the totals gathered above;
         // totalQuantity comes straight from the response.
         CartOrderpartsCalculations calculations = new CartOrderpartsCalculations(orders, cart.getProperties(),
               totalCostAggregated, cart, shippingDateByGroupId, orderIdToGroupIdMapping, shippingGroupCostsByGroup, couponsByGroup, totalQuantity);
         return calculations;
      } catch (Exception e) {
         // Any failure during conversion, the service call or folding the response is wrapped in a
         // ConversionException.
         throw new ConversionException(e);
      }
   }

   /**
    * Formats the shipping window in the default locale date style: null when both dates are
    * missing, a single date when both format to the same text, and otherwise "min - max", where a
    * missing side stays empty, as in "3 Jan 2020 - ".
    */
   private String getFormattedShippingTimes(Date minShipping, Date maxShipping) {
      String min = "";
      String max = "";

      if (minShipping == null && maxShipping == null) {
         return null;
      }
      if (minShipping != null) {
         min = SimpleDateFormat.getDateInstance().format(minShipping);
      }
      if (maxShipping != null) {
         max = SimpleDateFormat.getDateInstance().format(maxShipping);
      }

      if (min.equals(max)) {
         return min;
      } else {
         return min + " - " + max;
      }
   }

   /**
    * Immutable payment choice: a method plus, for card payments, the card and, for transfer
    * payments, the transfer method; the other two fields are null.
    */
   public static final class Payment {
      private final PaymentMethod                       method;

      private final de.brilaro.cewe.xtci.enums.CreditCard         creditCard;

      private final de.brilaro.cewe.xtci.enums.OnlineTransferMethod onlineTransferMethod;

      public Payment(PaymentMethod method, de.brilaro.cewe.xtci.enums.CreditCard creditCard, de.brilaro.cewe.xtci.enums.OnlineTransferMethod onlineTransferMethod) {
         this.method = method;
         this.creditCard = creditCard;
         this.onlineTransferMethod = onlineTransferMethod;
      }

      public PaymentMethod getMethod() {
         return method;
      }

      public de.brilaro.cewe.xtci.enums.CreditCard getCreditCard() {
         return creditCard;
      }

      /**
       * Equality and the hash use only method and creditCard; both are enums, so they are compared
       * by identity.
       */
      @Override
      public boolean equals(Object o) {
         if (this == o) return true;
         if (o == null || getClass() != o.getClass()) return false;

         Payment payment = (Payment) o;

         if (creditCard != payment.creditCard) return false;
         if (method != payment.method) return false;

         return true;
      }

      @Override
      public int hashCode() {
         int result = method != null ? method.hashCode() : 0;
         result = 31 * result + (creditCard != null ? creditCard.hashCode() : 0);
         return result;
      }
   }

   /**
    * Rebuilds the cart properties from TypedMap.copy: the input source comes from the service's
    * client data, and currency, discount types and transfer models come from the article provider.
    * The cart receives the new map only after every setter has succeeded; an
    * EntityNotFoundException is rethrown unchecked.
    */
   @Override
   public void resetProperties() {
      TypedMap newProperty = TypedMap.copy(getCart().getProperties());

      CEWECartProperties cwCartProperties = new CEWECartProperties(newProperty);

      try {
         cwCartProperties.setInputSource(mXTCIService.getClientData().getInputSource());

         cwCartProperties.setCurrency(mCWResources.getArticleProvider().getCurrency());
         cwCartProperties.setDiscountTypes(mCWResources.getArticleProvider().getDiscountTypes());
         cwCartProperties.setTransferModels(mCWResources.getArticleProvider().getTransferModels());

         getCart().setProperties(newProperty);
      } catch (EntityNotFoundException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Orders are removed from the given cart, but resetProperties always acts on this manager's own
    * cart.
    */
   @Override
   protected void clearAndReset(Cart ic) {
      ic.getOrders().clear();
      resetProperties();
   }

   /**
    * The payment rule is checked first: bill and cash on delivery forbid a shipping address, each
    * with its own explanation code. Otherwise a cart holding a postcard-kind project forbids it,
    * and in every other case, a null method included, it is allowed.
    */
   public ShippingAddressMetaInfo getShippingAddressInfo(PaymentMethod method) {

      ShippingAddressMetaInfo info = new ShippingAddressMetaInfo();

      if (paymentForbidsShippingAddress(method)) {
         info.shippingAddressAllowed = false;
         if (method == PaymentMethod.BILL) {
            info.shippingAddressNotSetExplanation = ShippingAddressMetaInfo.BILL_NOT_ALLOWS_SHIPPINGADDRESS;
         } else if (method == PaymentMethod.CASH_ON_DELIVERY) {
            info.shippingAddressNotSetExplanation = ShippingAddressMetaInfo.ONDELIVERY_NOT_ALLOWS_SHIPPINGADDRESS;
         }
      } else if (cartContainsArticleWhichForbidsShippingAddress()) {
         info.shippingAddressAllowed = false;
         info.shippingAddressNotSetExplanation = ShippingAddressMetaInfo.POSTCARD_CANNOT_HAVE_SHIPPINGADDRESS;
      } else {
         info.shippingAddressAllowed = true;
         info.shippingAddressNotSetExplanation = ShippingAddressMetaInfo.SHIPPINGADDRESS_AVAILABLE;
      }
      return info;
   }

   @Deprecated
   public ShippingAddressMetaInfo getShippingAddressInfo(CartOrderpartsCalculations calculation) {

      CEWECartProperties cwProperties = new CEWECartProperties(getCart().getProperties());

      PaymentMethod paymentMethod = cwProperties.getPaymentMethod();

      return getShippingAddressInfo(paymentMethod, calculation);
   }

   @Deprecated
   public ShippingAddressMetaInfo getShippingAddressInfo(PaymentMethod method, CartOrderpartsCalculations calculation) {

      ShippingAddressMetaInfo info = new ShippingAddressMetaInfo();

      int total = calculation.getCost(CostType.TOTAL).getGross().intValue();

      if ((method == null) && (total != 0)) {
         throw new RuntimeException("payment may not be null but have cart value");
      }

      if (paymentForbidsShippingAddress(method)) {
         info.shippingAddressAllowed = false;
         if (method == PaymentMethod.BILL) {
            info.shippingAddressNotSetExplanation = ShippingAddressMetaInfo.BILL_NOT_ALLOWS_SHIPPINGADDRESS;
         } else if (method == PaymentMethod.CASH_ON_DELIVERY) {
            info.shippingAddressNotSetExplanation = ShippingAddressMetaInfo.ONDELIVERY_NOT_ALLOWS_SHIPPINGADDRESS;
         }
      } else if (cartContainsArticleWhichForbidsShippingAddress()) {
         info.shippingAddressAllowed = false;
         info.shippingAddressNotSetExplanation = ShippingAddressMetaInfo.POSTCARD_CANNOT_HAVE_SHIPPINGADDRESS;
      } else {
         info.shippingAddressAllowed = true;
         info.shippingAddressNotSetExplanation = ShippingAddressMetaInfo.SHIPPINGADDRESS_AVAILABLE;
      }
      return info;
   }

   /**
    * A null method forbids nothing.
    */
   private static boolean paymentForbidsShippingAddress(PaymentMethod method) {
      return (method != null) && ((method == PaymentMethod.BILL) || (method == PaymentMethod.CASH_ON_DELIVERY));
   }

   /**
    * Uses the same postcard-kind test that blocks bill payment.
    */
   private boolean cartContainsArticleWhichForbidsShippingAddress() {
      return cartContainsArticleWhichForbidsPaymethodBill(getCart(), mProjectWorkspace);
   }

   /**
    * Result holder; the explanation is one of the four codes below, and it stays 0, which matches
    * none of them, until a setter or the methods above assign it.
    */
   public static class ShippingAddressMetaInfo {
      public static final int BILL_NOT_ALLOWS_SHIPPINGADDRESS       = 1;
      public static final int POSTCARD_CANNOT_HAVE_SHIPPINGADDRESS  = 2;
      public static final int SHIPPINGADDRESS_AVAILABLE             = 3;
      public static final int ONDELIVERY_NOT_ALLOWS_SHIPPINGADDRESS = 4;

      private int             shippingAddressNotSetExplanation;
      private boolean         shippingAddressAllowed;

      public boolean isShippingAddressAllowed() {
         return shippingAddressAllowed;
      }

      public void setShippingAddressAllowed(boolean allowsShippingAddress) {
         this.shippingAddressAllowed = allowsShippingAddress;
      }

      public int getShippingAddressNotSetExplanation() {
         return shippingAddressNotSetExplanation;
      }

      public void setShippingAddressNotSetExplanation(int shippingAddressNotSetExplanation) {
         this.shippingAddressNotSetExplanation = shippingAddressNotSetExplanation;
      }
   }

   /**
    * Validation failure that carries the issues left after a project repair; the message-and-cause
    * constructor leaves the list empty instead of null.
    */
   public static  class ProjectManagerValidationException extends ValidationException {
      private static final long serialVersionUID = 951273017203763201L;
      private List<Issue>       scrubResult;

      public ProjectManagerValidationException(Order order, List<Issue> scrubResult) {
         super(order);
         this.scrubResult = scrubResult;
      }

      public ProjectManagerValidationException(String msg, Throwable cause, Order order) {
         super(msg, cause, order);
         scrubResult = new ArrayList<Issue>(0);
      }

      /**
       * The issues found for the failed {@link Order}
       * 
       * @return
       */
      public List<Issue> getReason() {
         return scrubResult;
      }
   }

   /**
    * Plain holder for one order line's article, price, quantity and discount data.
    */
   private static class RepairedOrderData {
      int    articleId;
      int    price;
      int    quantity;
      String discountType;
      int    discountLevel;



      /**
       * Joins the fields with "x" in the order article, price, discount type, discount level and
       * quantity; a null discount type prints as "null".
       */
      @Override
      public String toString() {
         return articleId + "x" + price + "x" + discountType + "x" + discountLevel + "x" + quantity;
      }
   }

}
