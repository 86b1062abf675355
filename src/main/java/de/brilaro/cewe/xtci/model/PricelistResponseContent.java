/*
 * Maps the price list body: articles, add-ons, transfers, payment method fees and shipment method
 * fees, each as its own wrapper element with a getter and setter. The fee wrappers hold lists
 * whose entries name a method by a string id and carry base prices. Nothing here links them to the
 * methods of the ordering details.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;

/**
 * Body of a price list response.
 */
@Root(name = "content")
public class PricelistResponseContent implements Serializable
{
   @Element(name = "articles")
   private Articles articles;

   @Element(name = "addons")
   private AddOns addOns;

   @Element(name = "transfers")
   private Transfers transfers;

   @Element(name = "paymethod_fees")
   private PaymethodFees paymethodFees;

   /**
    * The shipment method fees have the same shape as the payment method fees, keyed by shipment
    * method id.
    */
   @Element(name = "shipment_method_fees")
   private ShipmentMethodFees shipmentMethodFees;

   public Articles getArticles()
   {
      return articles;
   }

   public void setArticles(Articles articles)
   {
      this.articles = articles;
   }

   public AddOns getAddOns()
   {
      return addOns;
   }

   public void setAddOns(AddOns addOns)
   {
      this.addOns = addOns;
   }

   public Transfers getTransfers()
   {
      return transfers;
   }

   public void setTransfers(Transfers transfers)
   {
      this.transfers = transfers;
   }

   public PaymethodFees getPaymethodFees()
   {
      return paymethodFees;
   }

   public void setPaymethodFees(PaymethodFees paymethodFees)
   {
      this.paymethodFees = paymethodFees;
   }

   public ShipmentMethodFees getShipmentMethodFees()
   {
      return shipmentMethodFees;
   }

   public void setShipmentMethodFees(ShipmentMethodFees shipmentMethodFees)
   {
      this.shipmentMethodFees = shipmentMethodFees;
   }
}
