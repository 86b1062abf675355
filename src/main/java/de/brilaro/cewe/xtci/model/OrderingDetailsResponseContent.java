/*
 * Maps the content body of an ordering details response, where each offer list sits in its own
 * wrapper element. equalsInImportantAspects compares two such bodies by the ids of countries,
 * languages, currencies and groups, each list in order, plus the service resources. It uses the
 * helper idsOf, which turns any of those lists into a list of id strings. Delivery types, payment
 * and shipment methods, credit cards, online transfer methods and order sources play no part in
 * that comparison.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

/**
 * Body of an ordering details response: what the keyaccount offers (countries, languages, currencies, shipping groups, payment and shipment methods, service links).
 */
@Root(name = "content")
public class OrderingDetailsResponseContent implements Serializable
{
   @Element(name = "countries")
   private Countries countries;

   @Element(name = "languages")
   private Languages languages;

   @Element(name = "currencies")
   private Currencies currencies;

   @Element(name = "groups")
   private Groups groups;

   @Element(name = "delivery_types")
   private DeliveryTypes deliveryTypes;

   @Element(name = "paymethods")
   private PayMethods payMethods;

   @Element(name = "credit_cards")
   private CreditCards creditCards;

   @Element(name = "online_transfer_methods")
   private OnlineTransferMethods onlineTransferMethods;

   @Element(name = "shipment_methods")
   private ShipmentMethods shipmentMethods;

   @Element(name = "order_sources")
   private OrderSources orderSources;

   @Element(name = "service_api_resources")
   private ServiceApiResources serviceApiResources;

   public Countries getCountries()
   {
      return countries;
   }

   public void setCountries(Countries countries)
   {
      this.countries = countries;
   }

   public Languages getLanguages()
   {
      return languages;
   }

   public void setLanguages(Languages languages)
   {
      this.languages = languages;
   }

   public Currencies getCurrencies()
   {
      return currencies;
   }

   public void setCurrencies(Currencies currencies)
   {
      this.currencies = currencies;
   }

   public Groups getGroups()
   {
      return groups;
   }

   public void setGroups(Groups groups)
   {
      this.groups = groups;
   }

   public DeliveryTypes getDeliveryTypes()
   {
      return deliveryTypes;
   }

   public void setDeliveryTypes(DeliveryTypes deliveryTypes)
   {
      this.deliveryTypes = deliveryTypes;
   }

   public PayMethods getPayMethods()
   {
      return payMethods;
   }

   public void setPayMethods(PayMethods payMethods)
   {
      this.payMethods = payMethods;
   }

   public CreditCards getCreditCards()
   {
      return creditCards;
   }

   public void setCreditCards(CreditCards creditCards)
   {
      this.creditCards = creditCards;
   }

   public OnlineTransferMethods getOnlineTransferMethods()
   {
      return onlineTransferMethods;
   }

   public void setOnlineTransferMethods(OnlineTransferMethods onlineTransferMethods)
   {
      this.onlineTransferMethods = onlineTransferMethods;
   }

   public OrderSources getOrderSources()
   {
      return orderSources;
   }

   public ShipmentMethods getShipmentMethods()
   {
      return shipmentMethods;
   }

   public void setShipmentMethods(ShipmentMethods shipmentMethods)
   {
      this.shipmentMethods = shipmentMethods;
   }

   public ServiceApiResources getServiceApiResources()
   {
      return serviceApiResources;
   }

   public void setServiceApiResources(ServiceApiResources serviceApiResources)
   {
      this.serviceApiResources = serviceApiResources;
   }
   /**
    * True when both offer the same countries, languages, currencies and shipping groups (by id,
    * in order) and the same service resources; these decide what the article data holds, names
    * and payment details do not.
    */
   public boolean equalsInImportantAspects(OrderingDetailsResponseContent other)
   {
      // A null other is never equal; this object may itself hold null wrappers, which count as
      // empty lists.
      if (other == null)
      {
         return false;
      }
      // Each side's wrapper may be null and is passed on as a null list; idsOf treats null and
      // empty alike, so an absent countries element equals an empty one. Ids compare in order:
      // countries x,y against y,x give [x, y] and [y, x] and so false. serviceApiResources goes
      // through its own equals, with null equal to null.
      return idsOf(countries == null ? null : countries.getCountries()).equals(idsOf(other.countries == null ? null : other.countries.getCountries()))
            && idsOf(languages == null ? null : languages.getLanguages()).equals(idsOf(other.languages == null ? null : other.languages.getLanguages()))
            && idsOf(currencies == null ? null : currencies.getCurrencies()).equals(idsOf(other.currencies == null ? null : other.currencies.getCurrencies()))
            && idsOf(groups == null ? null : groups.getGroups()).equals(idsOf(other.groups == null ? null : other.groups.getGroups()))
            && java.util.Objects.equals(serviceApiResources, other.serviceApiResources);
   }

   /**
    * Takes a raw list so one helper serves all four entry types; the result is always a new list,
    * empty for null input.
    */
   private static List<String> idsOf(List<?> entries)
   {
      List<String> ids = new java.util.ArrayList<>();
      if (entries != null)
      {
         for (Object o : entries)
         {
            // Each entry is tested against the four known types in turn; an entry of any other
            // type, or null, adds no id and is dropped silently, so two lists differing only in
            // such entries compare equal.
            if (o instanceof Country)
            {
               ids.add(((Country) o).getId());
            }
            else if (o instanceof Language)
            {
               ids.add(((Language) o).getId());
            }
            else if (o instanceof Currency)
            {
               ids.add(((Currency) o).getId());
            }
            else if (o instanceof Group)
            {
               // Group ids are turned into strings with String.valueOf, so a group id 7 becomes
               // "7" and sits beside the string ids of the other types.
               ids.add(String.valueOf(((Group) o).getId()));
            }
         }
      }
      return ids;
   }
}
