// Stand-in for Google Places (play-services-places is not served here): the country a query is limited to.
package com.google.android.gms.location.places;

public final class AutocompleteFilter
{
   private final String mCountry;

   private AutocompleteFilter(String country)
   {
      mCountry = country;
   }

   public static final class Builder
   {
      private String mCountry;

      public Builder setCountry(String country)
      {
         mCountry = country;
         return this;
      }

      public AutocompleteFilter build()
      {
         return new AutocompleteFilter(mCountry);
      }
   }
}
