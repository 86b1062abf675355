/*
 * Reads and writes a cart's settings as strings in a TypedMap that the caller passes in. The
 * wrapper holds no state of its own, so two instances on the same map see each other's changes.
 * Enum settings are stored by their ids: integers through setInt and getInt, discount types as
 * string ids, and the currency by its constant name. Id lists are joined with commas and read back
 * through split. The shipping address and coupons are marshalled by writeList into an XML list and
 * read back by readList. Getters read and convert the map entry again on every call.
 */
package de.brilaro.cewe.cart;

import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The app's view on the properties of a cart (delivery, payment, shipping address, coupons and
 * what the prices are based on), kept in the cart's {@link TypedMap}; setters write through to it,
 * null clears a value. Enums are kept by their XTCI ids, address and coupons as XML.
 */
public class CEWECartProperties
{
   /**
    * These keys find values already stored in a cart's map, so changing one leaves earlier stored
    * values unreachable.
    */
   private static final String PAYMENT_METHOD = "CART_PAYMENT_METHOD";
   private static final String CREDIT_CARD_TYPE = "CART_CREDIT_CARD_TYPE";
   private static final String ONLINE_TRANSFER_METHOD = "CART_ONLINE_TRANSFER_METHOD";
   private static final String SHIPPING_ADDRESS = "CART_SHIPPING_ADDRESS";
   private static final String BILLING_ADDRESS_ID = "CART_BILLING_ADDRESS_ID";
   private static final String DELIVERY_TYPE = "CART_DELIVERY_TYPE";
   private static final String INPUT_SOURCE = "CART_INPUT_SOURCE";
   private static final String POINT_OF_SALES_LOCATION_ID = "CART_POINT_OF_SALES_LOCATION_ID";
   private static final String SHIPMENT_METHOD = "CART_SHIPMENT_METHOD";
   private static final String SHIPMENT_METHOD_USER_ID = "CART_SHIPMENT_METHOD_USER_ID";
   private static final String SHIPMENT_METHOD_MOBILE_PHONE = "CART_SHIPMENT_METHOD_MOBILE_PHONE";
   private static final String SHIPMENT_METHOD_PICKUP_POINT_ID = "CART_SHIPMENT_METHOD_PICKUP_POINT_ID";
   private static final String COUPON_DATA = "CART_COUPON_DATA";
   private static final String CURRENCY = "CART_CURRENCY";
   private static final String DISCOUNT_TYPES = "CART_DISCOUNT_TYPES";
   private static final String TRANSFER_MODELS = "CART_TRANSFER_MODELS";
   private static final String ORDERS_APPLICABLE_FOR_TRANSFER_COUPON = "CART_ORDERS_APPLICABLE_FOR_TRANSFER_COUPON";

   /**
    * This is the caller's own map, not a copy, so every setter changes the cart's properties
    * directly.
    */
   private final TypedMap properties;

   public CEWECartProperties(TypedMap properties)
   {
      this.properties = properties;
   }

   public TypedMap getProperties()
   {
      return properties;
   }

   public PaymentMethod getPaymentMethod()
   {
      // A null id, as for a cleared setting, maps to null instead of being passed to fromId; the
      // other enum getters follow the same pattern.
      Integer id = getInt(PAYMENT_METHOD);
      return id == null ? null : PaymentMethod.fromId(id);
   }

   public void setPaymentMethod(PaymentMethod method)
   {
      // Stored through setInt as the method's integer id in decimal text.
      setInt(PAYMENT_METHOD, method == null ? null : method.getId());
   }

   public CreditCard getCreditCardType()
   {
      Integer id = getInt(CREDIT_CARD_TYPE);
      return id == null ? null : CreditCard.fromId(id);
   }

   public void setCreditCardType(CreditCard card)
   {
      setInt(CREDIT_CARD_TYPE, card == null ? null : card.getId());
   }

   public OnlineTransferMethod getOnlineTransferMethod()
   {
      Integer id = getInt(ONLINE_TRANSFER_METHOD);
      return id == null ? null : OnlineTransferMethod.fromId(id);
   }

   public void setOnlineTransferMethod(OnlineTransferMethod method)
   {
      setInt(ONLINE_TRANSFER_METHOD, method == null ? null : method.getId());
   }

   public DeliveryType getDeliveryType()
   {
      Integer id = getInt(DELIVERY_TYPE);
      return id == null ? null : DeliveryType.fromId(id);
   }

   public void setDeliveryType(DeliveryType type)
   {
      setInt(DELIVERY_TYPE, type == null ? null : type.getId());
   }

   public InputSource getInputSource()
   {
      Integer id = getInt(INPUT_SOURCE);
      return id == null ? null : InputSource.fromId(id);
   }

   public void setInputSource(InputSource source)
   {
      setInt(INPUT_SOURCE, source == null ? null : source.getId());
   }

   /**
    * The store the order is picked up at (delivery to a point of sales), or null.
    */
   public Integer getPointOfSalesLocationId()
   {
      return getInt(POINT_OF_SALES_LOCATION_ID);
   }

   public void setPointOfSalesLocationId(Integer locationId)
   {
      setInt(POINT_OF_SALES_LOCATION_ID, locationId);
   }

   public ShipmentMethod getShipmentMethod()
   {
      Integer id = getInt(SHIPMENT_METHOD);
      return id == null ? null : ShipmentMethod.fromId(id);
   }

   public void setShipmentMethod(ShipmentMethod method)
   {
      setInt(SHIPMENT_METHOD, method == null ? null : method.getId());
   }

   public String getShipmentMethodUserId()
   {
      // Kept as plain text with no conversion; the mobile phone and pickup point strings below
      // work the same way.
      return properties.getEntry(SHIPMENT_METHOD_USER_ID).getValue();
   }

   public void setShipmentMethodUserId(String userId)
   {
      properties.put(SHIPMENT_METHOD_USER_ID, userId);
   }

   public String getShipmentMethodMobilePhone()
   {
      return properties.getEntry(SHIPMENT_METHOD_MOBILE_PHONE).getValue();
   }

   public void setShipmentMethodMobilePhone(String mobilePhone)
   {
      properties.put(SHIPMENT_METHOD_MOBILE_PHONE, mobilePhone);
   }

   public String getShipmentMethodPickupPointId()
   {
      return properties.getEntry(SHIPMENT_METHOD_PICKUP_POINT_ID).getValue();
   }

   public void setShipmentMethodPickupPointId(String pickupPointId)
   {
      properties.put(SHIPMENT_METHOD_PICKUP_POINT_ID, pickupPointId);
   }

   /**
    * The id of the user's billing address that the order uses, or null while none is chosen.
    */
   public Long getBillingAddress()
   {
      String value = properties.getEntry(BILLING_ADDRESS_ID).getValue();
      // An empty stored string counts as no address, just like null; other text goes to
      // Long.valueOf, so "12" gives 12 and "x" throws NumberFormatException.
      return value == null || value.isEmpty() ? null : Long.valueOf(value);
   }

   public void setBillingAddress(Long addressId)
   {
      // Stored as decimal text, so getBillingAddress can parse it back with Long.valueOf.
      properties.put(BILLING_ADDRESS_ID, addressId == null ? null : String.valueOf(addressId));
   }

   /**
    * A different shipping address, or null when the order goes to the billing address.
    */
   public Address getShippingAddress()
   {
      // The address is stored as a one-item XML list so it can share readList and writeList with
      // the coupons; if more items were stored, only the first is used.
      List<Address> list = readList(SHIPPING_ADDRESS, Address.class);
      return list == null || list.isEmpty() ? null : list.get(0);
   }

   public void setShippingAddress(Address address)
   {
      // A null address reaches writeList as null, which removes the key instead of writing an
      // empty list.
      writeList(SHIPPING_ADDRESS, address == null ? null : java.util.Collections.singletonList(address));
   }

   /**
    * The coupons entered for the cart, or null when there are none.
    */
   public ArrayList<CouponData> getCouponData()
   {
      // The result is null when nothing is stored. Because setCouponData never stores an empty
      // list, callers see null rather than an empty list, and each call parses the XML again.
      return readList(COUPON_DATA, CouponData.class);
   }

   public void setCouponData(List<CouponData> coupons)
   {
      // An empty list is turned into null so the key is removed, which keeps getCouponData
      // returning null for "no coupons".
      writeList(COUPON_DATA, coupons == null || coupons.isEmpty() ? null : coupons);
   }

   public CurrencyCode getCurrency()
   {
      String code = properties.getEntry(CURRENCY).getValue();
      // The value was written as the constant's name (see setCurrency) and is looked up here with
      // getByCode.
      return code == null ? null : CurrencyCode.getByCode(code);
   }

   public void setCurrency(CurrencyCode currency)
   {
      properties.put(CURRENCY, currency == null ? null : currency.name());
   }

   public List<DiscountType> getDiscountTypes()
   {
      List<DiscountType> result = new ArrayList<>();
      // split drops blank pieces, so a missing entry and one with no ids both give an empty list;
      // ids for which fromId returns null are skipped rather than failing the read.
      for (String id : split(DISCOUNT_TYPES))
      {
         DiscountType t = DiscountType.fromId(id);
         if (t != null)
         {
            result.add(t);
         }
      }
      return result;
   }

   public void setDiscountTypes(List<DiscountType> types)
   {
      List<String> ids = new ArrayList<>();
      // A null list is walked as an empty one only to build the ids; the put below still stores
      // null for it, which differs from an empty list.
      for (DiscountType t : types == null ? new ArrayList<DiscountType>() : types)
      {
         ids.add(t.getId());
      }
      properties.put(DISCOUNT_TYPES, types == null ? null : String.join(",", ids));
   }

   public List<TransferModel> getTransferModels()
   {
      List<TransferModel> result = new ArrayList<>();
      for (String id : split(TRANSFER_MODELS))
      {
         // Integer.parseInt throws NumberFormatException for a piece that is not a whole number,
         // so one malformed id fails the whole read instead of being skipped.
         TransferModel t = TransferModel.fromId(Integer.parseInt(id));
         if (t != null)
         {
            result.add(t);
         }
      }
      return result;
   }

   public void setTransferModels(List<TransferModel> models)
   {
      List<String> ids = new ArrayList<>();
      for (TransferModel t : models == null ? new ArrayList<TransferModel>() : models)
      {
         ids.add(String.valueOf(t.getId()));
      }
      properties.put(TRANSFER_MODELS, models == null ? null : String.join(",", ids));
   }

   /**
    * The coupon validation hashes of the orders that a transfer coupon applies to, or null (all).
    */
   public List<Integer> getOrdersApplicableForTransferCoupon()
   {
      // Only a null entry gives null. A list stored empty has a non-null value, so it reads back
      // as an empty list, not null.
      if (properties.getEntry(ORDERS_APPLICABLE_FOR_TRANSFER_COUPON).getValue() == null)
      {
         return null;
      }
      List<Integer> result = new ArrayList<>();
      for (String hash : split(ORDERS_APPLICABLE_FOR_TRANSFER_COUPON))
      {
         // Unlike the enum lists, there is no filter here: every piece must parse as an int.
         result.add(Integer.parseInt(hash));
      }
      return result;
   }

   public void setOrdersApplicableForTransferCoupon(List<Integer> orderHashes)
   {
      List<String> hashes = new ArrayList<>();
      for (Integer h : orderHashes == null ? new ArrayList<Integer>() : orderHashes)
      {
         hashes.add(String.valueOf(h));
      }
      // Joined as decimal text, so [17, -4] is stored as "17,-4"; split trims spaces when reading
      // it back.
      properties.put(ORDERS_APPLICABLE_FOR_TRANSFER_COUPON, orderHashes == null ? null : String.join(",", hashes));
   }

   /**
    * Splits the entry at commas, trims each piece and drops blank ones, so " 3, ,5" gives ["3",
    * "5"]. A null entry gives an empty list, never null.
    */
   private List<String> split(String key)
   {
      String v = properties.getEntry(key).getValue();
      List<String> result = new ArrayList<>();
      if (v != null)
      {
         for (String s : v.split(","))
         {
            if (!s.trim().isEmpty())
            {
               result.add(s.trim());
            }
         }
      }
      return result;
   }

   private Integer getInt(String key)
   {
      return properties.getEntry(key).getInteger();
   }

   private void setInt(String key, Integer value)
   {
      // Integers are kept as decimal strings; null is passed through to put unchanged.
      properties.put(key, value == null ? null : String.valueOf(value));
   }

   private <T> ArrayList<T> readList(String key, Class<T> type)
   {
      // A missing entry returns null rather than an empty list, and getShippingAddress and
      // getCouponData pass that on.
      String xml = properties.getEntry(key).getValue();
      if (xml == null)
      {
         return null;
      }
      try
      {
         ArrayList<T> result = new ArrayList<>();
         Element root = XMLHelper.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
         // Only element children of the root are unmarshalled, so text nodes between items are
         // skipped; their names are not checked, so any child element counts as an item.
         for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
         {
            if (n instanceof Element)
            {
               result.add(new XMLUnmarshaller().unmarshal((Element) n, type));
            }
         }
         return result;
      }
      catch (Exception e)
      {
         // Any parse or unmarshal failure becomes an unchecked exception naming the key, so the
         // getters declare no checked exceptions.
         throw new IllegalStateException("cart property " + key + " unreadable", e);
      }
   }

   private void writeList(String key, List<?> values)
   {
      if (values == null)
      {
         // Null removes the entry instead of storing an empty list, so readList later returns null
         // for it.
         properties.remove(key);
         return;
      }
      try
      {
         Document d = XMLHelper.createDocument("list");
         for (Object v : values)
         {
            // Each value gets its own item element, appended under the list root before the
            // marshaller fills it.
            Element e = d.createElement("item");
            d.getDocumentElement().appendChild(e);
            new XMLMarshaller().marshal(e, v);
         }
         // The whole document is stored as one XML string under the key, replacing any earlier
         // list.
         properties.put(key, XMLHelper.transform(d));
      }
      catch (Exception e)
      {
         // Marshalling failures surface as IllegalStateException naming the key, as in readList.
         throw new IllegalStateException("cart property " + key + " unwritable", e);
      }
   }
}
