/*
 * Extends the html area with an optional postal address and a placeholder flag. set, write and
 * read first let the superclass handle the html part, then deal with an address element. The flag
 * follows the address: setAddress clears the flag for a non-null value and sets it for null.
 */
package de.brilaro.cewe.wdyppm.v1;

import org.w3c.dom.Element;

/**
 * An html area that shows a postal address; until the user sets one it shows a placeholder.
 */
public class AreaHtmlWithAddress extends AreaHtml
{
   private Address mAddress;
   /**
    * True until an address is set; setAddress(null) turns it back on.
    */
   private boolean mPlaceholderAddress = true;

   public AreaHtmlWithAddress(Area area)
   {
      super(area);
   }

   public Address getAddress()
   {
      return mAddress;
   }

   /**
    * Sets the address the user entered; the area then no longer shows a placeholder.
    */
   public void setAddress(Address value)
   {
      mAddress = value;
      mPlaceholderAddress = value == null;
   }

   public boolean isPlaceholderAddress()
   {
      return mPlaceholderAddress;
   }

   @Override
   public boolean isEmpty()
   {
      // Empty only when the html text is blank and no address is set, so an address alone keeps
      // the area in use.
      return super.isEmpty() && mAddress == null;
   }

   @Override
   protected void set(AreaBase other)
   {
      super.set(other);
      AreaHtmlWithAddress o = (AreaHtmlWithAddress) other;
      mAddress = o.mAddress;
      mPlaceholderAddress = o.mPlaceholderAddress;
   }

   @Override
   protected void write(Element area)
   {
      super.write(area);
      Element e = addChild(area, "address");
      // The flag is always written, so the element exists even without an address, and read can
      // restore the flag alone.
      e.setAttribute("placeholder", Boolean.toString(mPlaceholderAddress));
      if (mAddress != null)
      {
         XmlForm.setString(e, "firstname", mAddress.getFirstname());
         XmlForm.setString(e, "lastname", mAddress.getLastname());
         XmlForm.setString(e, "street", mAddress.getStreet());
         XmlForm.setString(e, "zip", mAddress.getZip());
         XmlForm.setString(e, "city", mAddress.getCity());
         XmlForm.setString(e, "cityPart", mAddress.getCityPart());
         XmlForm.setString(e, "stateProvince", mAddress.getStateProvince());
         XmlForm.setString(e, "country", mAddress.getCountry());
         XmlForm.setString(e, "isoCountry", mAddress.getIsoCountry());
      }
   }

   @Override
   protected void read(Element area)
   {
      super.read(area);
      Element e = child(area, "address");
      if (e != null)
      {
         mPlaceholderAddress = Boolean.parseBoolean(e.getAttribute("placeholder"));
         // The placeholder flag is one attribute, so more than one attribute means address fields
         // were written and a new Address is built. With only the flag present, mAddress keeps its
         // previous value.
         if (e.getAttributes().getLength() > 1)
         {
            mAddress = new Address();
            mAddress.setFirstname(XmlForm.getString(e, "firstname"));
            mAddress.setLastname(XmlForm.getString(e, "lastname"));
            mAddress.setStreet(XmlForm.getString(e, "street"));
            mAddress.setZip(XmlForm.getString(e, "zip"));
            mAddress.setCity(XmlForm.getString(e, "city"));
            mAddress.setCityPart(XmlForm.getString(e, "cityPart"));
            mAddress.setStateProvince(XmlForm.getString(e, "stateProvince"));
            mAddress.setCountry(XmlForm.getString(e, "country"));
            mAddress.setIsoCountry(XmlForm.getString(e, "isoCountry"));
         }
      }
   }
}
