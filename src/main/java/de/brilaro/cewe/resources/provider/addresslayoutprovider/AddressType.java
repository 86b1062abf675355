package de.brilaro.cewe.resources.provider.addresslayoutprovider;

/**
 * What an address form edits, and the address layout it is laid out by: the private billing
 * address, which also holds the customer's e-mail.
 */
public enum AddressType
{
   BILLING_PRIVATE_MAIL(AddressLayoutProvider.LayoutType.BILLING_PRIVATE),
   /** The shipping address of a mail order. */
   SHIPPING_PRIVATE_MAIL(AddressLayoutProvider.LayoutType.DELIVERY);

   private final AddressLayoutProvider.LayoutType layoutType;

   AddressType(AddressLayoutProvider.LayoutType layoutType)
   {
      this.layoutType = layoutType;
   }

   public AddressLayoutProvider.LayoutType getLayoutType()
   {
      return layoutType;
   }
}
