package de.brilaro.cewe.resources.dlp;

import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum;
import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction.PreviewOrientation;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import std.Err;
import std.None;
import std.Result;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * Downloadable content (fonts, cliparts, backgrounds, layout collections, designs): content the
 * projects use that is not part of the installation. Each get/ensure call gives a task that ends
 * once the content is present locally, or with an error.
 */
public interface DLCManager
{
   enum DLCType
   {
      FONT(DTDependencies.Type.DT_FONT), CLIPART(DTDependencies.Type.DT_CLIPART), BACKGROUND(DTDependencies.Type.DT_BACKGROUND),
      LAYOUT_COLLECTION(DTDependencies.Type.DT_LAYOUT_COLLECTION), DESIGN(DTDependencies.Type.DT_DESIGN),
      DESIGN_STYLE(DTDependencies.Type.DT_DESIGNSTYLE);

      private final DTDependencies.Type depType;

      DLCType(DTDependencies.Type depType)
      {
         this.depType = depType;
      }

      /**
       * The kind of dependency this content is.
       */
      public DTDependencies.Type getDepType()
      {
         return depType;
      }
   }

   /**
    * The content of the type that every project may need; empty when it cannot be determined.
    */
   List<String> getDefault(DLCType type);

   /**
    * All content of the type that is available; empty when it cannot be determined.
    */
   List<String> getAvailable(DLCType type);

   Task<String> ensureFont(String family);

   /**
    * Makes sure the card design is on the device, downloading it from the client's design element
    * server when it is not.
    */
   Task<String> ensureDesign(de.brilaro.ds.onlineassets.CWClient client, String id);

   /**
    * The id under which the content lists the font family (the family names of designs may
    * differ in case); an error when the content has no such font.
    */
   Result<String, Err> getFontNameForDownload(String family);

   /**
    * The id of the clipart's content folder in the resource store; an error when it is not present.
    */
   Task<std.datasource.abstractions.dao.Id> getClipart(String id);

   Task<String> getBackground(String id);

   /**
    * Returns once the layout collection is present locally.
    */
   void getLayoutCollection(String id) throws DLCManagerException, InterruptedException;

   boolean isClipartPresentLocally(String id);

   boolean isFontPresentLocally(String id);

   boolean isBackgroundPresentLocally(String id);

   boolean isLayoutCollectionPresentLocally(String id);

   /**
    * The default content of every kind.
    */
   DTDependencies.CWDependencies getDefaultDependencies();

   /**
    * The design style; one that is not present locally throws, with "ResourceNotFound" in the message.
    */
   DesignStyleV2 getDesignStyle(String id) throws DLCManagerException;

   /**
    * Returns once the previews of the design style are present locally.
    */
   void ensureDesignStylePreviews(String id) throws DLCManagerException, InterruptedException;

   /**
    * The meta data of every design style present locally.
    */
   DesignStyleMeta[] getAllLocallyPresentDesignStyles() throws DLCManagerException;

   Result<None, DSErr> removeFont(String id);

   Result<None, DSErr> removeClipart(String id);

   Result<None, DSErr> removeBackground(String id);

   Result<None, DSErr> removeLayoutCollection(String id);

   Result<None, DSErr> removeDesignStyle(String id);

   Result<None, DSErr> removeDesign(String id);

   /**
    * What is known about a design style without reading the style itself: its name, what it
    * needs, its previews and the articles it is for.
    */
   interface DesignStyleMeta
   {
      String getDesignElementId();

      String getName();

      String getDescription();

      String getColor();

      Map<PreviewOrientation, List<Id>> getStylePreviews();

      void setStylePreviews(Map<PreviewOrientation, List<Id>> stylePreviews);

      List<Integer> getSupportedArticles();

      boolean isVisible();

      long getScore();

      String[] getLayoutCollections(OrientationEnum orientation);

      String[] getFonts();

      String[] getBackgrounds();

      String[] getCliparts();

      String[] getPassepartouts();

      void write(OutputStream os) throws IOException;

      boolean isCompletelyDownloadedWithDependencies(DLCManager manager);

      DTDependencies.CWDependencies getDependencies();
   }

   /**
    * Content that is not available.
    */
   class DLCManagerException extends Exception
   {
      public DLCManagerException(String message)
      {
         super(message);
      }

      public DLCManagerException(Throwable cause)
      {
         super(cause);
      }
   }
}
