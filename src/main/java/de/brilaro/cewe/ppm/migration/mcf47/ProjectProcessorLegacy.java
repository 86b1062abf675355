package de.brilaro.cewe.ppm.migration.mcf47;

import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.projectmanager.ProjectProcessor;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
import java.util.List;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Path;

/**
 * Base of the imports of projects of the legacy (MCF 4.7) format: finds the project's files and
 * reads its project.xml.
 */
public abstract class ProjectProcessorLegacy implements ProjectProcessor<None>
{
   private final CWResourcesFactory mResources;

   protected ProjectProcessorLegacy(CWResourcesFactory resources)
   {
      mResources = resources;
   }

   public CWResourcesFactory getCWResources()
   {
      return mResources;
   }

   /**
    * The first child of the folder whose name ends with the suffix.
    *
    * @throws IOException when the folder cannot be listed or has no such child
    */
   protected Path getFirstChildEndsWith(DataSourceTransaction tx, Path folder, String suffix) throws IOException
   {
      Result<List<DTO>, DSErr> list = DS.list(tx, folder);
      if (list.hasErr())
      {
         throw new IOException("cannot list " + folder + ": " + list.getErr());
      }
      for (DTO child : list.get())
      {
         Path p = child.get(DTPath.class).get();
         if (p.getLastSegment().endsWith(suffix))
         {
            return p;
         }
      }
      throw new IOException("no file *" + suffix + " in " + folder);
   }

   /**
    * Reads the project description (project.xml).
    */
   protected LegacyPhotoProject parseLegacyProjectXML(DataSourceTransaction tx, Path file) throws IOException
   {
      Result<LegacyPhotoProject, DSErr> res = DS.read(tx, file, in -> {
         try
         {
            return Result.ok(new XMLUnmarshaller().unmarshal(XMLHelper.load(in).getDocumentElement(), LegacyPhotoProject.class));
         }
         catch (Exception e)
         {
            throw new IOException(e);
         }
      });
      if (res.hasErr())
      {
         throw new IOException("cannot read " + file + ": " + res.getErr());
      }
      return res.get();
   }

   /**
    * The project's properties; a project without any gets an empty set.
    */
   protected Properties getProperties(LegacyPhotoProject project)
   {
      if (project.getProperties() == null)
      {
         project.setProperties(new Properties());
      }
      return project.getProperties();
   }

   /**
    * The project description of a legacy project, element "project".
    */
   @Root(name = "project")
   public static class LegacyPhotoProject
   {
      @Element
      private Properties properties;

      @Element(name = "calendar")
      private LegacyPropertiesCalendar propertiesCalendar;

      public Properties getProperties()
      {
         return properties;
      }

      public void setProperties(Properties properties)
      {
         this.properties = properties;
      }

      public LegacyPropertiesCalendar getPropertiesCalendar()
      {
         return propertiesCalendar;
      }

      public void setPropertiesCalendar(LegacyPropertiesCalendar propertiesCalendar)
      {
         this.propertiesCalendar = propertiesCalendar;
      }
   }

   /**
    * The calendar settings of a legacy project: its properties and its month backgrounds.
    */
   @Root(name = "calendar")
   public static class LegacyPropertiesCalendar
   {
      @Element
      private Properties properties;

      @Element(name = "background")
      private LegacyCalendarBackground calendarBackground;

      public Properties getProperties()
      {
         return properties;
      }

      public void setProperties(Properties properties)
      {
         this.properties = properties;
      }

      public LegacyCalendarBackground getCalendarBackground()
      {
         return calendarBackground;
      }

      public void setCalendarBackground(LegacyCalendarBackground calendarBackground)
      {
         this.calendarBackground = calendarBackground;
      }
   }

   /**
    * The background colours of a legacy calendar: property key = month (0 = cover), value =
    * colour.
    */
   @Root(name = "background")
   public static class LegacyCalendarBackground
   {
      @Element
      private Properties properties;

      public Properties getProperties()
      {
         return properties;
      }

      public void setProperties(Properties properties)
      {
         this.properties = properties;
      }
   }
}
