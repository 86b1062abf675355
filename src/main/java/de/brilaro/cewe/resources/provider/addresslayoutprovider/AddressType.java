package de.brilaro.cewe.resources.provider.addresslayoutprovider;

/**
 * What an address form edits: the private billing address, which also holds the customer's
 * e-mail.
 */
public enum AddressType
{
   BILLING_PRIVATE_MAIL,
   /** The shipping address of a mail order. */
   SHIPPING_PRIVATE_MAIL
}
