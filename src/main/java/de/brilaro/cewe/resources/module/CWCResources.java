/*
 * Declares the resources section of the app configuration as three typed entries, each with a
 * default and a help text, and reads them back by their public keys through the base class's
 * getEntry.
 */
package de.brilaro.cewe.resources.module;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.core.collections.TypedMap;

/**
 * The resources part of the app configuration: how the article database is opened.
 */
public class CWCResources extends AbsCWConfigAbstraction
{
   public static final String H2_FILESYSTEM = "RESOURCES_H2_FILESYSTEM";
   public static final String H2_TWEAKS = "RESOURCES_H2_TWEAKS";
   public static final String PREFETCH = "RESOURCES_PREFETCH";

   public CWCResources(TypedMap configuration)
   {
      super(configuration);
   }

   @Override
   protected Field[] getDeclaredFields()
   {
      // Each Field gives the key, the default as a string, the value type and the help text. The
      // file system defaults to the enum name FILE, the tweaks have no default, and prefetch
      // defaults to the string false.
      return new Field[]{
            new Field(H2_FILESYSTEM, CWResourcesFactory.H2Filesystem.FILE.name(), CWResourcesFactory.H2Filesystem.class, "The H2 file system the article database is opened with (FILE, NIO, NIO_MAPPED)."),
            new Field(H2_TWEAKS, null, String.class, "Settings appended to the H2 url of the article database, e.g. LOCK_TIMEOUT=30000; several are separated by ';'."),
            new Field(PREFETCH, Boolean.toString(false), boolean.class, "Whether the article categories are read into memory when the resources module is created."),};
   }

   @Override
   public String getAbstractionName()
   {
      return "resources";
   }

   /**
    * An unknown configured value gives FILE.
    */
   public CWResourcesFactory.H2Filesystem getH2Filesystem()
   {
      String value = getEntry(H2_FILESYSTEM).getDerivedValue();
      // Matching is exact and case sensitive against the enum names, so a configured nio, an empty
      // string or null all fall through to FILE below.
      for (CWResourcesFactory.H2Filesystem fs : CWResourcesFactory.H2Filesystem.values())
      {
         if (fs.name().equals(value))
         {
            return fs;
         }
      }
      return CWResourcesFactory.H2Filesystem.FILE;
   }

   public String getH2Tweaks()
   {
      return getEntry(H2_TWEAKS).getDerivedValue();
   }

   public void setH2Tweaks(String tweaks)
   {
      getEntry(H2_TWEAKS).setValue(tweaks);
   }

   public boolean isPrefetch()
   {
      return getEntry(PREFETCH).getBoolean(false);
   }
}
