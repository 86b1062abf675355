/*
 * Maps XTCI settings onto string entries of the app configuration and builds typed objects from
 * them. getDeclaredFields declares the main keys with their defaults, types and descriptions. The
 * setters write string forms into the entries, and getXTCIServerData and getXTCIClientData read
 * them back, falling back to defaults where values are null. The twenty statistics keys are read
 * and written by index in one shared order, so STATISTICS, the Statistics constructor and the
 * getter list in setXTCIClientStatistics must stay aligned.
 */
package de.brilaro.cewe.xtci;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.i18n.UtilI8N;

import java.util.Date;
import java.util.Locale;

/**
 * The XTCI part of the app configuration: keyaccount, locale, server and what the client tells the
 * server about itself. An empty server url means the configured default server
 * ({@link XTCIServerData#createLive()}).
 */
public class CWCXTCIService extends AbsCWConfigAbstraction
{
   /**
    * These constants are the entry names used both here and in getDeclaredFields; renaming one
    * changes which stored entry is read.
    */
   public static final String XTCI_KEYACCOUNT_ID = "XTCI_KEYACCOUNT_ID";
   public static final String XTCI_LOCALE = "XTCI_LOCALE";
   public static final String XTCI_INPUT_SOURCE = "XTCI_INPUT_SOURCE";
   public static final String XTCI_SERVER_URL = "XTCI_SERVER_URL";
   public static final String XTCI_SERVER_LIVE = "XTCI_SERVER_LIVE";
   public static final String XTCI_CLIENT_ID = "XTCI_CLIENT_ID";
   public static final String XTCI_CLIENT_NAME = "XTCI_CLIENT_NAME";
   public static final String XTCI_CLIENT_VERSION = "XTCI_CLIENT_VERSION";
   public static final String XTCI_SOFTWARE_SOURCE = "XTCI_SOFTWARE_SOURCE";
   public static final String XTCI_INSTALL_DATE = "XTCI_INSTALL_DATE";
   public static final String XTCI_LAST_UPDATE = "XTCI_LAST_UPDATE";
   public static final String XTCI_CAMPAIGN = "XTCI_CAMPAIGN";

   /**
    * The statistics keys, in the order of the {@link XTCIClientData.Statistics} constructor.
    */
   private static final String[] STATISTICS = {"XTCI_STAT_AFFILIATE_ID", "XTCI_STAT_SOFTWARE_SOURCE",
         "XTCI_STAT_DISTRIBUTION_CHANNEL", "XTCI_STAT_DEVICE", "XTCI_STAT_OS", "XTCI_STAT_OS_VERSION",
         "XTCI_STAT_OS_ARCH", "XTCI_STAT_CLIENT_ARCH", "XTCI_STAT_SCREEN_RESOLUTION", "XTCI_STAT_CPU_NAME",
         "XTCI_STAT_CPU_CORES", "XTCI_STAT_CPU_SPEED", "XTCI_STAT_RAM", "XTCI_STAT_FREE_DISKSPACE",
         "XTCI_STAT_STARTUP_COUNTER", "XTCI_STAT_SHUTDOWN_COUNTER", "XTCI_STAT_INSTALL_DATE",
         "XTCI_STAT_LAST_UPDATE", "XTCI_STAT_SCREEN_POINTS", "XTCI_STAT_SCREEN_DPI"};

   public CWCXTCIService(TypedMap configuration)
   {
      super(configuration);
   }

   @Override
   protected Field[] getDeclaredFields()
   {
      // Each Field gives a key, its default as text, its value type and a description. The
      // keyaccount has no default, so getXTCIClientData's getInteger(0) yields 0 until
      // setKeyaccount runs, and the input source defaults to MOBILE_APP's id as text.
      return new Field[]{
            new Field(XTCI_KEYACCOUNT_ID, null, Integer.class, "The keyaccount that orders are placed with; none until the setup chose one."),
            new Field(XTCI_LOCALE, Locale.GERMANY.toString(), Locale.class, "The locale sent to XTCI, e.g. de_DE."),
            new Field(XTCI_INPUT_SOURCE, String.valueOf(InputSource.MOBILE_APP.getId()), Integer.class, "The XTCI input source id of this app."),
            new Field(XTCI_SERVER_URL, null, String.class, "The XTCI server url; empty means the url of the system property " + XTCIServerData.PROPERTY_SERVER_URL + "."),
            new Field(XTCI_SERVER_LIVE, Boolean.toString(true), boolean.class, "Whether the server is the live one."),
            new Field(XTCI_CLIENT_ID, null, String.class, "The client id sent to XTCI."),
            new Field(XTCI_CLIENT_NAME, null, String.class, "The client name sent to XTCI."),
            new Field(XTCI_CLIENT_VERSION, null, String.class, "The client version sent to XTCI."),
            new Field(XTCI_SOFTWARE_SOURCE, null, String.class, "The software source sent to XTCI."),
            new Field(XTCI_INSTALL_DATE, null, Long.class, "When the app was installed (millis)."),
            new Field(XTCI_LAST_UPDATE, null, Long.class, "When the app was last updated (millis)."),
            new Field(XTCI_CAMPAIGN, null, String.class, "The campaign reference the app was installed with."),};
   }

   @Override
   public String getAbstractionName()
   {
      return "xtci";
   }

   public void setKeyaccount(int keyaccount)
   {
      // The keyaccount is stored as decimal text; for example, 1003 becomes "1003", which
      // getInteger reads back.
      getEntry(XTCI_KEYACCOUNT_ID).setValue(String.valueOf(keyaccount));
   }

   public void setClientId(String clientId)
   {
      getEntry(XTCI_CLIENT_ID).setValue(clientId);
   }

   public void setClientId(int clientId)
   {
      // Numeric client ids are stored in the same text form as string ones, so getXTCIClientData
      // returns them as strings.
      setClientId(String.valueOf(clientId));
   }

   public void setClientName(String clientName)
   {
      getEntry(XTCI_CLIENT_NAME).setValue(clientName);
   }

   public void setClientVersion(String clientVersion)
   {
      getEntry(XTCI_CLIENT_VERSION).setValue(clientVersion);
   }

   public void setSoftwareSource(String softwareSource)
   {
      getEntry(XTCI_SOFTWARE_SOURCE).setValue(softwareSource);
   }

   public void setInstallDate(Date date)
   {
      // Dates are stored as epoch milliseconds in text; a null date throws NullPointerException
      // here.
      getEntry(XTCI_INSTALL_DATE).setValue(String.valueOf(date.getTime()));
   }

   public void setLastUpdate(Date date)
   {
      getEntry(XTCI_LAST_UPDATE).setValue(String.valueOf(date.getTime()));
   }

   public void setCampaign(String campaign)
   {
      getEntry(XTCI_CAMPAIGN).setValue(campaign);
   }

   public void setLocale(Locale locale)
   {
      // Locale.toString gives forms such as de_DE, which getXTCIClientData parses back with
      // UtilI8N.
      getEntry(XTCI_LOCALE).setValue(locale.toString());
   }

   public XTCIServerData getXTCIServerData()
   {
      // A missing flag counts as live, which matches the declared default.
      boolean live = getEntry(XTCI_SERVER_LIVE).getBoolean(true);
      XTCIServerData stored = XTCIServerData.fromString(getEntry(XTCI_SERVER_URL).getDerivedValue(), live);
      if (stored != null)
      {
         return stored;
      }
      // When no server can be built from the stored url, the live flag alone chooses between the
      // live and test default servers.
      return live ? XTCIServerData.createLive() : XTCIServerData.createTest();
   }

   public void setXTCIServerData(XTCIServerData server)
   {
      // Both the url and the flag are stored so getXTCIServerData rebuilds the same server;
      // writing only one would pair a url with a stale live flag.
      getEntry(XTCI_SERVER_URL).setValue(server.getUrl().toString());
      getEntry(XTCI_SERVER_LIVE).setBoolean(server.isLive());
   }

   /**
    * The client as configured; a keyaccount that is not set yet reads as 0.
    */
   public XTCIClientData getXTCIClientData()
   {
      // Germany's German locale applies only when the entry reads as null.
      String locale = getEntry(XTCI_LOCALE).getDerivedValue();
      Integer inputSource = getEntry(XTCI_INPUT_SOURCE).getInteger();
      // A null input source, or a null from fromId, falls back to MOBILE_APP below.
      InputSource source = inputSource == null ? null : InputSource.fromId(inputSource);
      return new XTCIClientData(getEntry(XTCI_KEYACCOUNT_ID).getInteger(0),
                                locale == null ? Locale.GERMANY : UtilI8N.getLocaleFromString(locale),
                                source == null ? InputSource.MOBILE_APP : source,
                                getEntry(XTCI_CLIENT_ID).getDerivedValue(),
                                getEntry(XTCI_CLIENT_NAME).getDerivedValue(),
                                getEntry(XTCI_CLIENT_VERSION).getDerivedValue(),
                                getXTCIClientStatistics());
   }

   public XTCIClientData.Statistics getXTCIClientStatistics()
   {
      // v[i] holds the value of STATISTICS[i], so the constructor receives the values in the order
      // the key array lists them.
      String[] v = new String[STATISTICS.length];
      for (int i = 0; i < v.length; i++)
      {
         v[i] = getEntry(STATISTICS[i]).getDerivedValue();
      }
      return new XTCIClientData.Statistics(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11],
                                           v[12], v[13], v[14], v[15], v[16], v[17], v[18], v[19]);
   }

   public void setXTCIClientStatistics(XTCIClientData.Statistics s)
   {
      // This list must follow the order of STATISTICS: index 0 is the affiliate id and index 19
      // the screen DPI. A swap would store values under the wrong keys.
      String[] v = {s.getAffiliateId(), s.getSoftwareSource(), s.getDistributionChannel(), s.getDevice(), s.getOs(),
            s.getOsVersion(), s.getOsArch(), s.getClientArch(), s.getScreenResolution(), s.getCpuName(), s.getCpuCores(),
            s.getCpuSpeed(), s.getRam(), s.getFreeDiskspace(), s.getStartupCounter(), s.getShutdownCounter(),
            s.getInstallDate(), s.getLastUpdate(), s.getScreenPoints(), s.getScreenDpi()};
      for (int i = 0; i < v.length; i++)
      {
         // Writes each value, null included, to the entry at the same index.
         getEntry(STATISTICS[i]).setValue(v[i]);
      }
   }
}
