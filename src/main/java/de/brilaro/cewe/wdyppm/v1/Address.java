/*
 * Holds the parts of a postal address as plain mutable strings, one getter and setter each, with
 * no checks or formatting, so every part starts as null and may stay so.
 */
package de.brilaro.cewe.wdyppm.v1;

/**
 * A postal address shown by an address area.
 */
public class Address
{
   private String mFirstname;
   private String mLastname;
   private String mStreet;
   private String mZip;
   private String mCity;
   private String mCityPart;
   private String mStateProvince;
   private String mCountry;
   /**
    * Set separately from the country name: neither setter fills in the other, so code that needs
    * both must set both.
    */
   private String mIsoCountry;

   public String getFirstname()
   {
      return mFirstname;
   }

   public void setFirstname(String firstname)
   {
      mFirstname = firstname;
   }

   public String getLastname()
   {
      return mLastname;
   }

   public void setLastname(String lastname)
   {
      mLastname = lastname;
   }

   public String getStreet()
   {
      return mStreet;
   }

   public void setStreet(String street)
   {
      mStreet = street;
   }

   public String getZip()
   {
      return mZip;
   }

   public void setZip(String zip)
   {
      mZip = zip;
   }

   public String getCity()
   {
      return mCity;
   }

   public void setCity(String city)
   {
      mCity = city;
   }

   public String getCityPart()
   {
      return mCityPart;
   }

   public void setCityPart(String cityPart)
   {
      mCityPart = cityPart;
   }

   public String getStateProvince()
   {
      return mStateProvince;
   }

   public void setStateProvince(String stateProvince)
   {
      mStateProvince = stateProvince;
   }

   public String getCountry()
   {
      return mCountry;
   }

   public void setCountry(String country)
   {
      mCountry = country;
   }

   public String getIsoCountry()
   {
      return mIsoCountry;
   }

   public void setIsoCountry(String isoCountry)
   {
      mIsoCountry = isoCountry;
   }
}
