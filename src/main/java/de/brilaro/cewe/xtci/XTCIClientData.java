/*
 * Holds who talks to the XTCI server: a keyaccount id, locale, input source, client id, name and
 * version, and an optional nested Statistics record. All fields are final and set once in the
 * constructor, so an instance can be shared between calls and threads as it is. createTest builds
 * a fixed instance for checks against the test server. Statistics carries device and installation
 * facts as twenty strings that are stored and read back unchanged.
 */
package de.brilaro.cewe.xtci;

import de.brilaro.cewe.xtci.enums.InputSource;

import java.util.Locale;

/**
 * Who talks to the XTCI server: keyaccount, locale, input source, the client's name and version,
 * and the device statistics sent when a session is created.
 */
public class XTCIClientData
{
   private final int keyaccountId;
   private final Locale locale;
   private final InputSource inputSource;
   private final String clientId;
   private final String clientName;
   private final String clientVersion;
   /**
    * May be null: createTest passes null, and no default is put in its place, so readers of
    * getStatistics must allow for that.
    */
   private final Statistics statistics;

   /**
    * Stores each argument as given, without null or range checks; a null locale or input source is
    * only noticed by whatever later reads it.
    */
   public XTCIClientData(int keyaccountId, Locale locale, InputSource inputSource, String clientId, String clientName,
                         String clientVersion, Statistics statistics)
   {
      this.keyaccountId = keyaccountId;
      this.locale = locale;
      this.inputSource = inputSource;
      this.clientId = clientId;
      this.clientName = clientName;
      this.clientVersion = clientVersion;
      this.statistics = statistics;
   }

   /**
    * A client of the given keyaccount for checks against the test server.
    */
   public static XTCIClientData createTest(XTCIKeyaccount keyaccount)
   {
      // Only the id is taken from the enum, so XTCIKeyaccount.DE_MC gives keyaccountId 1000.
      // Locale, input source, id, name and version "0" are fixed, and statistics is null. A null
      // keyaccount throws NullPointerException at getId.
      return new XTCIClientData(keyaccount.getId(), Locale.GERMANY, InputSource.MOBILE_APP, "test", "test", "0", null);
   }

   public int getKeyaccountId()
   {
      return keyaccountId;
   }

   public Locale getLocale()
   {
      return locale;
   }

   public InputSource getInputSource()
   {
      return inputSource;
   }

   public String getClientId()
   {
      return clientId;
   }

   public String getClientName()
   {
      return clientName;
   }

   public String getClientVersion()
   {
      return clientVersion;
   }

   /**
    * Null for clients made by createTest, or whenever the constructor got null.
    */
   public Statistics getStatistics()
   {
      return statistics;
   }

   /**
    * Device and installation facts, all as text; a value that is unknown is null.
    */
   public static class Statistics
   {
      private final String affiliateId;
      private final String softwareSource;
      private final String distributionChannel;
      private final String device;
      private final String os;
      private final String osVersion;
      private final String osArch;
      private final String clientArch;
      private final String screenResolution;
      private final String cpuName;
      private final String cpuCores;
      private final String cpuSpeed;
      private final String ram;
      private final String freeDiskspace;
      /**
       * Counters and dates are kept as text like every other statistic, so any parsing into
       * numbers or dates is left to the code that reads them.
       */
      private final String startupCounter;
      private final String shutdownCounter;
      private final String installDate;
      private final String lastUpdate;
      private final String screenPoints;
      private final String screenDpi;

      /**
       * All twenty parameters are Strings in the same order as the fields, so the compiler cannot
       * catch two swapped arguments; keep every call site in exactly this order. Each may be null
       * when the value is unknown.
       */
      public Statistics(String affiliateId, String softwareSource, String distributionChannel, String device, String os, String osVersion, String osArch, String clientArch, String screenResolution, String cpuName, String cpuCores, String cpuSpeed, String ram, String freeDiskspace, String startupCounter, String shutdownCounter, String installDate, String lastUpdate, String screenPoints, String screenDpi)
      {
         this.affiliateId = affiliateId;
         this.softwareSource = softwareSource;
         this.distributionChannel = distributionChannel;
         this.device = device;
         this.os = os;
         this.osVersion = osVersion;
         this.osArch = osArch;
         this.clientArch = clientArch;
         this.screenResolution = screenResolution;
         this.cpuName = cpuName;
         this.cpuCores = cpuCores;
         this.cpuSpeed = cpuSpeed;
         this.ram = ram;
         this.freeDiskspace = freeDiskspace;
         this.startupCounter = startupCounter;
         this.shutdownCounter = shutdownCounter;
         this.installDate = installDate;
         this.lastUpdate = lastUpdate;
         this.screenPoints = screenPoints;
         this.screenDpi = screenDpi;
      }

      public String getAffiliateId()
      {
         return affiliateId;
      }

      public String getSoftwareSource()
      {
         return softwareSource;
      }

      public String getDistributionChannel()
      {
         return distributionChannel;
      }

      public String getDevice()
      {
         return device;
      }

      public String getOs()
      {
         return os;
      }

      public String getOsVersion()
      {
         return osVersion;
      }

      public String getOsArch()
      {
         return osArch;
      }

      public String getClientArch()
      {
         return clientArch;
      }

      public String getScreenResolution()
      {
         return screenResolution;
      }

      public String getCpuName()
      {
         return cpuName;
      }

      public String getCpuCores()
      {
         return cpuCores;
      }

      public String getCpuSpeed()
      {
         return cpuSpeed;
      }

      public String getRam()
      {
         return ram;
      }

      public String getFreeDiskspace()
      {
         return freeDiskspace;
      }

      public String getStartupCounter()
      {
         return startupCounter;
      }

      public String getShutdownCounter()
      {
         return shutdownCounter;
      }

      public String getInstallDate()
      {
         return installDate;
      }

      public String getLastUpdate()
      {
         return lastUpdate;
      }

      public String getScreenPoints()
      {
         return screenPoints;
      }

      public String getScreenDpi()
      {
         return screenDpi;
      }
   }
}
