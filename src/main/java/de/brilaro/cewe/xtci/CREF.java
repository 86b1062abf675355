package de.brilaro.cewe.xtci;

/**
 * A campaign reference: which campaign brought the user (agency, campaign type, channel, creative
 * info), the keyaccount (partner) it is for and the click id. Its text form, as campaign links and
 * install referrers carry it, is the parts joined by '_' in that order, the click id optional:
 * "agency_type_channel_creative_1003_click42".
 */
public final class CREF
{
   private final String agency;
   private final String campaignType;
   private final String channel;
   private final String creativeInfo;
   private final int keyaccount;
   private final String clickId;

   public CREF(String agency, String campaignType, String channel, String creativeInfo, int keyaccount, String clickId)
   {
      this.agency = agency;
      this.campaignType = campaignType;
      this.channel = channel;
      this.creativeInfo = creativeInfo;
      this.keyaccount = keyaccount;
      this.clickId = clickId;
   }

   /**
    * Parses the text form; fewer than five parts or a keyaccount that is no number throw
    * IllegalArgumentException.
    */
   public static CREF fromString(String text)
   {
      if (text == null)
      {
         throw new IllegalArgumentException("no CREF");
      }
      String[] p = text.trim().split("_", 6);
      if (p.length < 5)
      {
         throw new IllegalArgumentException("not a CREF: " + text);
      }
      try
      {
         return new CREF(p[0], p[1], p[2], p[3], Integer.parseInt(p[4]), p.length > 5 ? p[5] : null);
      }
      catch (NumberFormatException e)
      {
         throw new IllegalArgumentException("no keyaccount in CREF: " + text, e);
      }
   }

   public String getAgency()
   {
      return agency;
   }

   public String getCampaignType()
   {
      return campaignType;
   }

   public String getChannel()
   {
      return channel;
   }

   public String getCreativeInfo()
   {
      return creativeInfo;
   }

   public int getKeyaccount()
   {
      return keyaccount;
   }

   public String getClickId()
   {
      return clickId;
   }

   @Override
   public String toString()
   {
      return agency + "_" + campaignType + "_" + channel + "_" + creativeInfo + "_" + keyaccount + (clickId == null ? "" : "_" + clickId);
   }
}
