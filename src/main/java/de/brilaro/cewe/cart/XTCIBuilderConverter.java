/*
 * Assembles an OrderFamilyCalculationRequest from a cart in one pass. Each order's project is
 * loaded from the workspace and expanded into positions by the project's own converter. The
 * optional settings are then copied from a CEWECartProperties view of the cart's map. The article
 * provider supplies the key account, the shipping group and the fallback currency. Nothing is
 * cached between calls, so each call reloads the projects and rereads the settings.
 */
package de.brilaro.cewe.cart;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.model.CouponCampaign;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.cewe.xtci.model.Currency;
import de.brilaro.cewe.xtci.model.DeliveryType;
import de.brilaro.cewe.xtci.model.Group;
import de.brilaro.cewe.xtci.model.InnerElementInt;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.InputSource;
import de.brilaro.cewe.xtci.model.Location;
import de.brilaro.cewe.xtci.model.OrderDeclarationShipmentMethod;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.PayMethod;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.Order;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the XTCI calculation request of a cart: the positions of every order's project (numbered
 * through the whole cart, each carrying its cart {@link Order}) and the cart's settings from
 * {@link CEWECartProperties}.
 */
public class XTCIBuilderConverter
{
   private final CWWorkspace workspace;
   private final CWResources resources;

   public XTCIBuilderConverter(CWWorkspace workspace, CWResources resources)
   {
      this.workspace = workspace;
      this.resources = resources;
   }

   public OrderFamilyCalculationRequest createOrdercalculations(Cart cart) throws IOException, EntityNotFoundException
   {
      // A fresh view on the cart's map; each getter used below parses its entry again whenever it
      // is called.
      CEWECartProperties properties = new CEWECartProperties(cart.getProperties());
      OrderFamilyCalculationRequest request = new OrderFamilyCalculationRequest();
      request.setKeyaccId(new InnerElementInt(resources.getArticleProvider().getKeyaccount()));

      List<OrderPosition> positions = new ArrayList<>();
      for (Order order : cart.getOrders())
      {
         CWProject<?> project = UtilCheck.unwrap(workspace.load(order.getContentId()));
         // The converter numbers positions from 1 within each project, so they are rebuilt below
         // with numbers that run through the whole cart.
         for (OrderPosition p : project.createXTCIConverter().convert(project, order.getCount()))
         {
            // For example, orders with two articles and one article get converter numbers 1, 2 and
            // 1, which become 1, 2 and 3 here. Parts are copied only when the converter set them.
            OrderPosition position = new OrderPosition(positions.size() + 1, p.getArtId(), p.getQuantity(),
                  p.getParts() == null ? null : p.getParts().getParts());
            // The cart order travels with each position; the fulfillment processor casts it back
            // to Order to learn which project's upload a position belongs to.
            position.setWdyOrderPayload(order);
            positions.add(position);
         }
      }
      request.setOrderPositions(positions);
      // An empty cart leaves the group unset. Otherwise the group is taken from the first
      // position's article only, whatever groups later articles belong to.
      if (!positions.isEmpty())
      {
         Group group = new Group();
         group.setId(resources.getArticleProvider().getShippingGroupOfArticle(positions.get(0).getArtId()));
         request.setGroup(group);
      }

      // Each optional setting is copied only when it is set, so an unset one leaves its request
      // field untouched instead of carrying a null id.
      if (properties.getInputSource() != null)
      {
         InputSource source = new InputSource();
         source.setId(properties.getInputSource().getId());
         request.setInputSource(source);
      }
      if (properties.getDeliveryType() != null)
      {
         DeliveryType type = new DeliveryType();
         type.setId(properties.getDeliveryType().getId());
         request.setDeliveryType(type);
      }
      if (properties.getPaymentMethod() != null)
      {
         PayMethod method = new PayMethod();
         method.setId(properties.getPaymentMethod().getId());
         request.setPayMethod(method);
      }
      if (properties.getShipmentMethod() != null)
      {
         OrderDeclarationShipmentMethod method = new OrderDeclarationShipmentMethod();
         method.setId(properties.getShipmentMethod().getId());
         request.setShipmentMethod(method);
      }
      if (properties.getPointOfSalesLocationId() != null)
      {
         Location location = new Location();
         // The numeric location id is sent as text, so location 1234 becomes "1234".
         location.setId(new InnerElementString(String.valueOf(properties.getPointOfSalesLocationId())));
         request.setLocation(location);
      }
      Currency currency = new Currency();
      // The cart's currency takes priority and the article provider's is the fallback; either way
      // the id sent is the enum constant's name.
      currency.setId((properties.getCurrency() != null ? properties.getCurrency() : resources.getArticleProvider().getCurrency()).name());
      request.setCurrency(currency);
      // Set even when null, which means the order goes to the billing address.
      request.setShippingAddress(properties.getShippingAddress());

      List<CouponCampaign> campaigns = new ArrayList<>();
      // getCouponData returns null rather than an empty list when no coupons are stored, hence the
      // check; the list is read twice, and each read parses its XML.
      if (properties.getCouponData() != null)
      {
         for (CouponData coupon : properties.getCouponData())
         {
            campaigns.add(coupon.getCampaign());
         }
      }
      // Coupons, transfer models and discount types are always set, as empty lists when the cart
      // has none.
      request.setCouponCampaign(campaigns);

      List<InnerElementInt> transferModels = new ArrayList<>();
      for (TransferModel model : properties.getTransferModels())
      {
         transferModels.add(new InnerElementInt(model.getId()));
      }
      request.setTransferModels(transferModels);
      List<InnerElementString> discountTypes = new ArrayList<>();
      for (DiscountType type : properties.getDiscountTypes())
      {
         // Discount types are sent by their string ids, whereas transfer models above go by
         // integer ids wrapped in InnerElementInt.
         discountTypes.add(new InnerElementString(type.getId()));
      }
      request.setDiscountTypes(discountTypes);
      return request;
   }
}
