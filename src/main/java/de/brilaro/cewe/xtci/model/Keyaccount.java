/*
 * Maps a "keyaccount" element's attributes onto fields with plain getters and setters: an int id,
 * two descriptive strings, and three logo URLs. Each logo URL is paired with a Date of its last
 * change. All three dates use the same pattern with an ISO 8601 zone offset, so each parses into
 * an absolute instant.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.Date;

/**
 * A keyaccount (the shop an order is placed with) and its logos.
 */
@Root(name = "keyaccount")
public class Keyaccount implements Serializable
{
   /**
    * An int, so a keyaccount whose id was never set reads as 0.
    */
   @Attribute(name = "id")
   private int id;

   @Attribute(name = "short_name")
   private String shortName;

   @Attribute(name = "ad_description")
   private String adDescription;

   @Attribute(name = "landscape_logo_url")
   private String landscapeLogoURL;

   /**
    * Uses the same pattern as the server timestamp of GenericKeyaccountsResponse; the XXX part
    * accepts offsets such as +02:00 or Z.
    */
   @Attribute(name = "landscape_logo_url_last_changed", datePattern = "yyyy-MM-dd'T'HH:mm:ssXXX")
   private Date landscapeLogoUrlLastChanged;

   @Attribute(name = "square_logo_url")
   private String squareLogoURL;

   /**
    * Each logo URL carries its own date, so one logo's date says nothing about the other two.
    */
   @Attribute(name = "square_logo_url_last_changed", datePattern = "yyyy-MM-dd'T'HH:mm:ssXXX")
   private Date squareLogoUrlLastChanged;

   @Attribute(name = "menubar_logo_url")
   private String menubarLogoUrl;

   @Attribute(name = "menubar_logo_url_last_changed", datePattern = "yyyy-MM-dd'T'HH:mm:ssXXX")
   private Date menubarLogoUrlLastChanged;

   public int getId()
   {
      return id;
   }

   public void setId(int id)
   {
      this.id = id;
   }

   public String getShortName()
   {
      return shortName;
   }

   public void setShortName(String shortName)
   {
      this.shortName = shortName;
   }

   public String getAdDescription()
   {
      return adDescription;
   }

   public void setAdDescription(String adDescription)
   {
      this.adDescription = adDescription;
   }

   /**
    * The accessor names follow the fields: URL in capitals for the landscape and square logos, Url
    * for the menubar logo.
    */
   public String getLandscapeLogoURL()
   {
      return landscapeLogoURL;
   }

   public void setLandscapeLogoURL(String landscapeLogoURL)
   {
      this.landscapeLogoURL = landscapeLogoURL;
   }

   /**
    * Returns the stored Date itself; since Date is mutable, a caller that changes it changes this
    * object.
    */
   public Date getLandscapeLogoUrlLastChanged()
   {
      return landscapeLogoUrlLastChanged;
   }

   /**
    * Stores the given Date without copying it, so later changes to that Date show here.
    */
   public void setLandscapeLogoUrlLastChanged(Date landscapeLogoUrlLastChanged)
   {
      this.landscapeLogoUrlLastChanged = landscapeLogoUrlLastChanged;
   }

   public String getSquareLogoURL()
   {
      return squareLogoURL;
   }

   public void setSquareLogoURL(String squareLogoURL)
   {
      this.squareLogoURL = squareLogoURL;
   }

   public Date getSquareLogoUrlLastChanged()
   {
      return squareLogoUrlLastChanged;
   }

   public void setSquareLogoUrlLastChanged(Date squareLogoUrlLastChanged)
   {
      this.squareLogoUrlLastChanged = squareLogoUrlLastChanged;
   }

   public String getMenubarLogoUrl()
   {
      return menubarLogoUrl;
   }

   public void setMenubarLogoUrl(String menubarLogoUrl)
   {
      this.menubarLogoUrl = menubarLogoUrl;
   }

   public Date getMenubarLogoUrlLastChanged()
   {
      return menubarLogoUrlLastChanged;
   }

   public void setMenubarLogoUrlLastChanged(Date menubarLogoUrlLastChanged)
   {
      this.menubarLogoUrlLastChanged = menubarLogoUrlLastChanged;
   }
}
