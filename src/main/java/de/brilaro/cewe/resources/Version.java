package de.brilaro.cewe.resources;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The product data shipped with the app: the SQL script that the article database is built from
 * (a class path resource beside this class), its MD5 and size. The script is shipped as it is, not
 * zipped.
 */
public final class Version
{
   public static final String DATABASE_FILENAME = "productdata.sql";

   private static byte[] sDatabase;

   private Version()
   {
   }

   /**
    * The zip the database script is packed in; null, as the script is shipped unpacked.
    */
   public static String getZipFilename()
   {
      return null;
   }

   public static String getDatabaseFilename()
   {
      return DATABASE_FILENAME;
   }

   public static String getDatabaseMD5()
   {
      return md5Hex(database());
   }

   public static long getDatabaseSize()
   {
      return database().length;
   }

   /**
    * The zipped size; 0, as the script is not zipped.
    */
   public static long getDatabaseCompressedSize()
   {
      return 0;
   }

   /**
    * Reads a resource beside this class; a missing one throws IOException.
    */
   public static byte[] readResource(String name) throws IOException
   {
      try (InputStream in = Version.class.getResourceAsStream(name))
      {
         if (in == null)
         {
            throw new IOException("product data resource missing: " + name);
         }
         return in.readAllBytes();
      }
   }

   public static String md5Hex(byte[] data)
   {
      try
      {
         StringBuilder sb = new StringBuilder();
         for (byte b : MessageDigest.getInstance("MD5").digest(data))
         {
            sb.append(String.format("%02x", b & 0xff));
         }
         return sb.toString();
      }
      catch (NoSuchAlgorithmException e)
      {
         throw new IllegalStateException(e);
      }
   }

   private static synchronized byte[] database()
   {
      if (sDatabase == null)
      {
         try
         {
            sDatabase = readResource(DATABASE_FILENAME);
         }
         catch (IOException e)
         {
            throw new IllegalStateException(e);
         }
      }
      return sDatabase;
   }
}
