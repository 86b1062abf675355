/*
 * Serves downloadable content from the product database and the resource store. The dlc_content
 * table is the index of what is present, query builds every lookup on it, and the get, present and
 * isPresent methods turn that lookup into a result. Each piece of content lives in a store folder
 * that contentId derives from its type and id. installShipped copies the shipped files into the
 * store and writes each listed style's meta info, which getDesignStyle and the meta info readers
 * later read. Within this class, ensureDesign is the one path that adds a row, and remove deletes
 * the row before the folder.
 */
package de.brilaro.cewe.resources.dlp;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.Version;
import de.brilaro.cewe.resources.designstyle.V2.dlp.UtilDesignStyleDLP;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.cewe.resources.provider.fontsprovider.FontsProvider;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction.PreviewOrientation;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling.UnmarshallingException;

import de.brilaro.cewe.card.designs.Design;
import de.brilaro.ds.onlineassets.CWClient;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssets;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.URLBuilder;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

import std.Err;
import std.None;
import std.Result;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * The content of the product data: what the dlc_content table lists is present in the resource
 * store, under "cw/dlc/&lt;type&gt;/&lt;id&gt;" (a design style as a folder with its style xml and
 * meta.inf); card designs not listed are downloaded from the design element server, other content
 * not listed ends with an error.
 * Fonts are handed to the font bindings when ensured.
 */
public class DLCManagerImpl implements DLCManager
{
   /**
    * Registers fonts of the product data with the app's graphics.
    */
   public interface FontManagerBindings
   {
      /**
       * Throws IOException when the family cannot be registered; ensureFont turns that into an
       * error task.
       */
      void addFontFamily(String target, CWResources res) throws IOException;

      void addFont(FontsProvider.FontDefinition f, CWResources res);
   }

   /**
    * Supplies both the connection pool for the tables and the resource store that holds the
    * content folders.
    */
   private final CWResources resources;
   /**
    * May be null, as in installShipped, when the instance is only used for query; it must be set
    * before ensureFont is called.
    */
   private final FontManagerBindings fonts;

   public DLCManagerImpl(CWResources resources, FontManagerBindings fonts)
   {
      this.resources = resources;
      this.fonts = fonts;
   }

   @Override
   public List<String> getDefault(DLCType type)
   {
      return list(type, true);
   }

   @Override
   public List<String> getAvailable(DLCType type)
   {
      return list(type, false);
   }

   /**
    * A failed lookup is logged and turned into an empty list, so callers of getDefault and
    * getAvailable cannot tell "no content" from "table unreadable".
    */
   private List<String> list(DLCType type, boolean defaultsOnly)
   {
      try
      {
         return query(type, null, defaultsOnly);
      }
      catch (DLCManagerException e)
      {
         LoggerFactory.getLogger(DLCManagerImpl.class).error("cannot read the content {}", type, e);
         return new ArrayList<>();
      }
   }

   @Override
   public Task<String> ensureFont(String family)
   {
      try
      {
         // Registers the family without consulting dlc_content, and the returned task is already
         // complete.
         fonts.addFontFamily(family, resources);
         return Task.create(Result.ok(family));
      }
      catch (IOException e)
      {
         return Task.create(Result.err(new Err<>(DLCType.FONT, "font not available: " + family, e)));
      }
   }

   /**
    * A design not listed yet is fetched from the design element server (the client's own, else the
    * default one): its document ("designElements/&lt;id&gt;/design.ppm") goes into its content folder
    * and it is listed.
    */
   @Override
   public Task<String> ensureDesign(CWClient client, String id)
   {
      // Reads the whole design list on each call; a design already listed is not fetched again.
      if (getAvailable(DLCType.DESIGN).contains(id))
      {
         return Task.create(Result.ok(id));
      }
      String api = client.getAlternateApiLink() != null ? client.getAlternateApiLink() : DataSourceOnlineAssets.getApiURL().get();
      Result<HTTPResponse<String>, HTTPErr> r = HTTPRequestBuilder.getText(new URLBuilder(api + "designElements").addPath(id)
            .addPath(Design.DOCUMENT).addQuery("clientid", client.getClientId()).addQuery("version", client.getVersion())
            .addQuery("language", client.getLanguage()).addQuery("keyaccount", client.getKeyaccount()));
      // Any status other than 200 counts as unavailable. The error text carries the transport
      // error when there is one, otherwise the response itself.
      if (r.hasErr() || r.get().getCode() != HttpURLConnection.HTTP_OK)
      {
         return Task.create(Result.err(new Err<>(DLCType.DESIGN, "design not available: " + id + " " + (r.hasErr() ? r.getErr() : r.get()))));
      }
      // The body text is re-encoded as UTF-8 bytes, whatever charset the response declared.
      byte[] document = r.get().getResponseContent().get().getBytes(StandardCharsets.UTF_8);
      // The document is written before the row is inserted, so a listed design always has its
      // document in its folder.
      Result<None, DSErr> w = DS.write(resources.getResources(), Id.createChild(contentId(DLCType.DESIGN, id), Design.DOCUMENT), out -> {
         out.write(document);
         return Result.none();
      });
      // The values follow the table's column order: type, id, then the default flag. FALSE means
      // the design never appears in getDefault.
      try (Connection c = resources.getConnectionPool().getConnection();
           PreparedStatement ps = c.prepareStatement("INSERT INTO dlc_content VALUES (?, ?, FALSE)"))
      {
         // The write result is checked inside the try, so a failed write is caught below and no
         // row is inserted.
         w.assertOk();
         ps.setString(1, DLCType.DESIGN.name());
         ps.setString(2, id);
         ps.execute();
      }
      catch (Exception e)
      {
         return Task.create(Result.err(new Err<>(DLCType.DESIGN, "cannot keep the design " + id, e)));
      }
      return Task.create(Result.ok(id));
   }

   @Override
   public Result<String, Err> getFontNameForDownload(String family)
   {
      // Exact match first, then a case-insensitive match. For "arial" with the list ["Arial",
      // "ArialBlack"], the loop returns "Arial". Because query orders by id, the first
      // case-insensitive match in id order wins.
      List<String> fonts;
      try
      {
         fonts = query(DLCType.FONT, null, false);
      }
      catch (DLCManagerException e)
      {
         return Result.err(new Err<>(DLCType.FONT, "cannot read the fonts", e));
      }
      if (fonts.contains(family))
      {
         return Result.ok(family);
      }
      for (String id : fonts)
      {
         if (id.equalsIgnoreCase(family))
         {
            return Result.ok(id);
         }
      }
      return Result.err(new Err<>(DLCType.FONT, "font not available: " + family));
   }

   @Override
   public Task<Id> getClipart(String id)
   {
      // Waits on a task that present has already completed. On success it gives the folder id, for
      // example cw/dlc/clipart/<id>, not the plain id.
      Result<String, Err<?>> r = present(DLCType.CLIPART, id).await();
      return Task.create(r.hasErr() ? Result.err(r.getErr()) : Result.ok(contentId(DLCType.CLIPART, id)));
   }

   @Override
   public Task<String> getBackground(String id)
   {
      return present(DLCType.BACKGROUND, id);
   }

   @Override
   public void getLayoutCollection(String id) throws DLCManagerException
   {
      // Only checks the listing and never downloads. A failed lookup surfaces as the
      // DLCManagerException from query.
      if (query(DLCType.LAYOUT_COLLECTION, id, false).isEmpty())
      {
         throw new DLCManagerException("layout collection not available: " + id);
      }
   }

   /**
    * A failed lookup is reported as absent, the same as isPresent.
    */
   @Override
   public boolean isClipartPresentLocally(String id)
   {
      try
      {
         return !query(DLCType.CLIPART, id, false).isEmpty();
      }
      catch (DLCManagerException e)
      {
         return false;
      }
   }

   /**
    * Gives one of three outcomes: ok with the id when listed, an error when not listed, or an
    * error wrapping the failed lookup.
    */
   private Task<String> present(DLCType type, String id)
   {
      try
      {
         if (!query(type, id, false).isEmpty())
         {
            return Task.create(Result.ok(id));
         }
         return Task.create(Result.err(new Err<>(type, "not available: " + id)));
      }
      catch (DLCManagerException e)
      {
         return Task.create(Result.err(new Err<>(type, "cannot look up " + id, e)));
      }
   }

   /**
    * The ids of the type, only the given one when id is not null, only defaults when asked.
    */
   private List<String> query(DLCType type, String id, boolean defaultsOnly) throws DLCManagerException
   {
      // The id is bound twice, so "? IS NULL" lets a null id match every row. "(isDefault OR NOT
      // ?)" keeps all rows when defaultsOnly is false and only default rows when it is true.
      // Ordering by id keeps results stable.
      List<String> ids = new ArrayList<>();
      try (Connection c = resources.getConnectionPool().getConnection();
           PreparedStatement ps = c.prepareStatement(
                 "SELECT id FROM dlc_content WHERE type=? AND (? IS NULL OR id=?) AND (isDefault OR NOT ?) ORDER BY id"))
      {
         // Types are stored as the enum constant's name, for example "LAYOUT_COLLECTION", unlike
         // the lowercase folder names.
         ps.setString(1, type.name());
         ps.setString(2, id);
         ps.setString(3, id);
         ps.setBoolean(4, defaultsOnly);
         try (ResultSet rs = ps.executeQuery())
         {
            while (rs.next())
            {
               ids.add(rs.getString(1));
            }
         }
      }
      catch (SQLException e)
      {
         // Every SQL failure, from connecting through reading rows, surfaces as a
         // DLCManagerException.
         throw new DLCManagerException(e);
      }
      return ids;
   }

   @Override
   public boolean isFontPresentLocally(String id)
   {
      return isPresent(DLCType.FONT, id);
   }

   @Override
   public boolean isBackgroundPresentLocally(String id)
   {
      return isPresent(DLCType.BACKGROUND, id);
   }

   @Override
   public boolean isLayoutCollectionPresentLocally(String id)
   {
      return isPresent(DLCType.LAYOUT_COLLECTION, id);
   }

   /**
    * Any lookup failure counts as not present, so callers never see the exception.
    */
   private boolean isPresent(DLCType type, String id)
   {
      try
      {
         return !query(type, id, false).isEmpty();
      }
      catch (DLCManagerException e)
      {
         return false;
      }
   }

   @Override
   public DTDependencies.CWDependencies getDefaultDependencies()
   {
      // Runs one query per type. A type whose query fails is logged by list and contributes no
      // entries, rather than failing the whole call.
      DTDependencies.CCWDependencies deps = new DTDependencies.CCWDependencies();
      deps.addFonts(getDefault(DLCType.FONT).toArray(new String[0]));
      deps.addCliparts(getDefault(DLCType.CLIPART).toArray(new String[0]));
      deps.addBackgrounds(getDefault(DLCType.BACKGROUND).toArray(new String[0]));
      deps.addLayoutCollections(getDefault(DLCType.LAYOUT_COLLECTION).toArray(new String[0]));
      deps.addDesignStyles(getDefault(DLCType.DESIGN_STYLE).toArray(new String[0]));
      deps.addDesigns(getDefault(DLCType.DESIGN).toArray(new String[0]));
      return deps;
   }

   /**
    * Puts the content that ships with the product data into the resource store: every file that
    * dlc_files lists (the resource "dlc/&lt;type&gt;/&lt;id&gt;/&lt;name&gt;" beside {@link Version}),
    * and the meta info of each design style: made for the articles that design_style_articles
    * lists, its file "preview.png" the preview of every orientation.
    */
   public static void installShipped(CWResources resources) throws IOException
   {
      // Files come first, because parsing a style below reads its style xml from the store.
      try (Connection c = resources.getConnectionPool().getConnection())
      {
         try (PreparedStatement ps = c.prepareStatement("SELECT type, id, name FROM dlc_files ORDER BY type, id, name");
              ResultSet rs = ps.executeQuery())
         {
            while (rs.next())
            {
               // An unknown type name throws IllegalArgumentException, which the catches below do
               // not handle.
               DLCType type = DLCType.valueOf(rs.getString(1));
               String id = rs.getString(2);
               String name = rs.getString(3);
               // The resource path uses the lowercase type, for example
               // "dlc/layout_collection/<id>/<name>", matching the folder name contentId builds.
               byte[] data = Version.readResource("dlc/" + type.name().toLowerCase() + "/" + id + "/" + name);
               Result<None, DSErr> r = DS.write(resources.getResources(), Id.createChild(contentId(type, id), name), out -> {
                  out.write(data);
                  return Result.none();
               });
               // The first failed write stops the install; files written before it stay in the
               // store.
               if (r.hasErr())
               {
                  throw new IOException("cannot install " + name + " of " + id, r.getErr().asException());
               }
            }
         }
         // A throwaway instance with null fonts exists only to reuse query. Styles come from
         // dlc_content, not from dlc_files.
         for (String id : new DLCManagerImpl(resources, null).query(DLCType.DESIGN_STYLE, null, false))
         {
            List<Integer> articles = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT articleId FROM design_style_articles WHERE styleId=? ORDER BY articleId"))
            {
               ps.setString(1, id);
               try (ResultSet rs = ps.executeQuery())
               {
                  while (rs.next())
                  {
                     articles.add(rs.getInt(1));
                  }
               }
            }
            Id dir = contentId(DLCType.DESIGN_STYLE, id);
            Map<PreviewOrientation, List<Id>> previews = new HashMap<>();
            for (PreviewOrientation o : PreviewOrientation.values())
            {
               // Every orientation gets the same single-element list pointing at the style's
               // preview.png.
               previews.put(o, Collections.singletonList(Id.createChild(dir, "preview.png")));
            }
            DesignStyleV2 style = UtilDesignStyleDLP.parseDesignStyleXML(resources.getResources(), dir);
            // Writes the meta info with the articles gathered above, which
            // ensureDesignStylePreviews and getAllLocallyPresentDesignStyles later read.
            UtilDesignStyleDLP.writeMetaInfoFile(resources.getResources(), dir, style, previews, true, articles, 0, null);
         }
      }
      catch (SQLException | DLCManagerException | UnmarshallingException e)
      {
         throw new IOException("cannot install the shipped content", e);
      }
      catch (InterruptedException e)
      {
         // Restores the interrupt flag before converting, so callers still see the interrupt.
         Thread.currentThread().interrupt();
         throw new InterruptedIOException("installing the shipped content");
      }
   }

   private static Id contentId(DLCType type, String id)
   {
      // For FONT and "Arial" this gives cw/dlc/font/Arial; the type name is lowercased as in the
      // shipped resource paths.
      return Id.create("cw", "dlc", type.name().toLowerCase(), id);
   }

   @Override
   public DesignStyleV2 getDesignStyle(String id) throws DLCManagerException
   {
      // The listing is checked first, so a style folder left in the store without a row still
      // gives ResourceNotFound.
      if (query(DLCType.DESIGN_STYLE, id, false).isEmpty())
      {
         throw new DLCManagerException("ResourceNotFound: design style " + id);
      }
      try
      {
         return UtilDesignStyleDLP.parseDesignStyleXML(resources.getResources(), contentId(DLCType.DESIGN_STYLE, id));
      }
      catch (Exception e)
      {
         throw new DLCManagerException(e);
      }
   }

   @Override
   public void ensureDesignStylePreviews(String id) throws DLCManagerException, InterruptedException
   {
      try
      {
         // Only reads the meta info and discards it. It does not check the listing, and any read
         // failure is wrapped.
         UtilDesignStyleDLP.readMetaInfoFile(resources.getResources(), contentId(DLCType.DESIGN_STYLE, id));
      }
      catch (IOException e)
      {
         throw new DLCManagerException(e);
      }
   }

   @Override
   public DesignStyleMeta[] getAllLocallyPresentDesignStyles() throws DLCManagerException
   {
      List<DesignStyleMeta> metas = new ArrayList<>();
      // One unreadable meta info fails the whole call instead of being skipped.
      for (String id : query(DLCType.DESIGN_STYLE, null, false))
      {
         try
         {
            metas.add(UtilDesignStyleDLP.readMetaInfoFile(resources.getResources(), contentId(DLCType.DESIGN_STYLE, id)));
         }
         catch (IOException | InterruptedException e)
         {
            throw new DLCManagerException(e);
         }
      }
      return metas.toArray(new DesignStyleMeta[metas.size()]);
   }

   @Override
   public Result<None, DSErr> removeFont(String id)
   {
      return remove(DLCType.FONT, id);
   }

   @Override
   public Result<None, DSErr> removeClipart(String id)
   {
      return remove(DLCType.CLIPART, id);
   }

   @Override
   public Result<None, DSErr> removeBackground(String id)
   {
      return remove(DLCType.BACKGROUND, id);
   }

   @Override
   public Result<None, DSErr> removeLayoutCollection(String id)
   {
      return remove(DLCType.LAYOUT_COLLECTION, id);
   }

   @Override
   public Result<None, DSErr> removeDesignStyle(String id)
   {
      return remove(DLCType.DESIGN_STYLE, id);
   }

   @Override
   public Result<None, DSErr> removeDesign(String id)
   {
      return remove(DLCType.DESIGN, id);
   }

   /**
    * Drops the content from the list and from the store; content already gone from the store is
    * no error.
    */
   private Result<None, DSErr> remove(DLCType type, String id)
   {
      // The row goes first, and a failed delete returns before the store is touched, so the folder
      // is never removed while the content is still listed.
      try (Connection c = resources.getConnectionPool().getConnection();
           PreparedStatement ps = c.prepareStatement("DELETE FROM dlc_content WHERE type=? AND id=?"))
      {
         ps.setString(1, type.name());
         ps.setString(2, id);
         ps.execute();
      }
      catch (SQLException e)
      {
         return Result.err(DSErr.auto(e));
      }
      Result<None, DSErr> r = DS.delete(resources.getResources(), contentId(type, id));
      // Treating ResourceNotFound as success makes a second remove of the same content return
      // none.
      if (r.hasErr() && r.getErr().getType() == DSErr.DSErrType.ResourceNotFound)
      {
         return Result.none();
      }
      return r;
   }
}
