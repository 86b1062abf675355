package de.brilaro.cewe.xtci;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Where the XTCI order server is reached. The address is a setting: the system property
 * {@value #PROPERTY_SERVER_URL} (default {@value #DEFAULT_SERVER_URL}); live and test server only
 * differ in the flag.
 */
public class XTCIServerData
{
   public static final String PROPERTY_SERVER_URL = "xtci.server.url";
   public static final String DEFAULT_SERVER_URL = "http://localhost:8765/xtci/";

   private final URL url;
   private final boolean live;

   public XTCIServerData(URL url, boolean live)
   {
      this.url = url;
      this.live = live;
   }

   public static XTCIServerData createLive()
   {
      return new XTCIServerData(configuredUrl(), true);
   }

   public static XTCIServerData createTest()
   {
      return new XTCIServerData(configuredUrl(), false);
   }

   /**
    * Parses a stored url; null or an unparsable text gives null.
    */
   public static XTCIServerData fromString(String url, boolean live)
   {
      if (url == null || url.isEmpty())
      {
         return null;
      }
      try
      {
         return new XTCIServerData(new URL(url), live);
      }
      catch (MalformedURLException e)
      {
         return null;
      }
   }

   private static URL configuredUrl()
   {
      String url = System.getProperty(PROPERTY_SERVER_URL, DEFAULT_SERVER_URL);
      try
      {
         return new URL(url.endsWith("/") ? url : url + "/");
      }
      catch (MalformedURLException e)
      {
         throw new IllegalArgumentException(PROPERTY_SERVER_URL + " is no url: " + url, e);
      }
   }

   public URL getUrl()
   {
      return url;
   }

   public boolean isLive()
   {
      return live;
   }

   @Override
   public String toString()
   {
      return url + (live ? " (live)" : " (test)");
   }
}
