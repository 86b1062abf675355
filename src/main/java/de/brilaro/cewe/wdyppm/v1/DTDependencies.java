/*
 * Wraps a set of content dependencies as an immutable data-transfer value: setValue returns a new
 * wrapper instead of changing this one. CWDependencies is the read view, holding ids per kind plus
 * a format version. CCWDependencies collects ids into insertion-ordered sets that drop duplicates
 * and nulls. Type picks one kind's ids to test whether a given id is among them.
 */
package de.brilaro.cewe.wdyppm.v1;

import java.util.LinkedHashSet;
import java.util.Set;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The downloadable content a project or design style depends on (fonts, cliparts, backgrounds,
 * layout collections, design styles, designs), as a field of the project's entry.
 */
public class DTDependencies extends ImmutableDataTransfer<DTDependencies.CWDependencies>
{
   public DTDependencies(CWDependencies value)
   {
      super(value);
   }

   @Override
   public DTDependencies setValue(CWDependencies value)
   {
      // This instance stays unchanged; callers must keep the returned wrapper.
      return new DTDependencies(value);
   }

   /**
    * The ids of each kind of content.
    */
   public interface CWDependencies
   {
      String[] getFonts();

      String[] getCliparts();

      String[] getBackgrounds();

      String[] getLayoutCollections();

      String[] getDesignStyles();

      String[] getDesigns();

      /**
       * Format version of the entry; entries of an older version are gathered anew.
       */
      int getVersion();
   }

   /**
    * Dependencies that are collected; each id is kept once per kind, in the order added.
    */
   public static class CCWDependencies implements CWDependencies
   {
      /** Version of the entries collected by this app. */
      public static final int VERSION = 1;

      /**
       * LinkedHashSet keeps each id at its first position; adding it again changes neither order
       * nor content.
       */
      private final Set<String> fonts = new LinkedHashSet<>();
      private final Set<String> cliparts = new LinkedHashSet<>();
      private final Set<String> backgrounds = new LinkedHashSet<>();
      private final Set<String> layoutCollections = new LinkedHashSet<>();
      private final Set<String> designStyles = new LinkedHashSet<>();
      private final Set<String> designs = new LinkedHashSet<>();
      /**
       * A new collection starts at VERSION, and so does a copy built from other dependencies,
       * because add copies only the ids.
       */
      private int version = VERSION;

      public CCWDependencies()
      {
      }

      public CCWDependencies(CWDependencies other)
      {
         add(other);
      }

      /**
       * Adds all ids of the other dependencies; null adds nothing.
       */
      public void add(CWDependencies other)
      {
         // Each kind goes into its own set, so an id named both as a font and as a clipart is kept
         // in both.
         if (other != null)
         {
            addFonts(other.getFonts());
            addCliparts(other.getCliparts());
            addBackgrounds(other.getBackgrounds());
            addLayoutCollections(other.getLayoutCollections());
            addDesignStyles(other.getDesignStyles());
            addDesigns(other.getDesigns());
         }
      }

      private static void addAll(Set<String> set, String... ids)
      {
         // A null array and null entries are skipped; for example, addFonts("a", null, "a") leaves
         // the fonts set holding only "a".
         if (ids != null)
         {
            for (String id : ids)
            {
               if (id != null)
               {
                  set.add(id);
               }
            }
         }
      }

      public void addFonts(String... ids)
      {
         addAll(fonts, ids);
      }

      public void addCliparts(String... ids)
      {
         addAll(cliparts, ids);
      }

      public void addBackgrounds(String... ids)
      {
         addAll(backgrounds, ids);
      }

      public void addLayoutCollections(String... ids)
      {
         addAll(layoutCollections, ids);
      }

      public void addDesignStyles(String... ids)
      {
         addAll(designStyles, ids);
      }

      public void addDesigns(String... ids)
      {
         addAll(designs, ids);
      }

      @Override
      public String[] getFonts()
      {
         // Each getter returns a new array, so changing it does not touch the collected set; an
         // empty set gives an empty array, never null.
         return fonts.toArray(new String[0]);
      }

      @Override
      public String[] getCliparts()
      {
         return cliparts.toArray(new String[0]);
      }

      @Override
      public String[] getBackgrounds()
      {
         return backgrounds.toArray(new String[0]);
      }

      @Override
      public String[] getLayoutCollections()
      {
         return layoutCollections.toArray(new String[0]);
      }

      @Override
      public String[] getDesignStyles()
      {
         return designStyles.toArray(new String[0]);
      }

      @Override
      public String[] getDesigns()
      {
         return designs.toArray(new String[0]);
      }

      @Override
      public int getVersion()
      {
         return version;
      }

      public void setVersion(int version)
      {
         // No range is checked; any int is kept.
         this.version = version;
      }
   }

   /**
    * The kinds of content.
    */
   public enum Type
   {
      DT_FONT, DT_CLIPART, DT_BACKGROUND, DT_LAYOUT_COLLECTION, DT_DESIGNSTYLE, DT_DESIGN;

      /**
       * True when the dependencies name the id among their content of this kind.
       */
      public boolean contain(CWDependencies dependencies, String id)
      {
         String[] ids;
         switch (this)
         {
            case DT_FONT:
               ids = dependencies.getFonts();
               break;
            case DT_CLIPART:
               ids = dependencies.getCliparts();
               break;
            case DT_BACKGROUND:
               ids = dependencies.getBackgrounds();
               break;
            case DT_LAYOUT_COLLECTION:
               ids = dependencies.getLayoutCollections();
               break;
            case DT_DESIGNSTYLE:
               ids = dependencies.getDesignStyles();
               break;
            // The default branch serves DT_DESIGN.
            default:
               ids = dependencies.getDesigns();
               break;
         }
         // A linear, case-sensitive scan with equals. CCWDependencies never holds null entries, so
         // a null id there simply gives false.
         for (String s : ids)
         {
            if (s.equals(id))
            {
               return true;
            }
         }
         return false;
      }
   }
}
