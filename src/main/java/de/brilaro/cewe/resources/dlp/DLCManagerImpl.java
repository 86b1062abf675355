package de.brilaro.cewe.resources.dlp;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.fontsprovider.FontsProvider;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Result;
import std.concurrent.Task;

/**
 * The content of the product data: what the dlc_content table lists is present in the resource
 * store; there is no server to download more from, so content not listed ends with an error.
 * Fonts are handed to the font bindings when ensured.
 */
public class DLCManagerImpl implements DLCManager
{
   /**
    * Registers fonts of the product data with the app's graphics.
    */
   public interface FontManagerBindings
   {
      void addFontFamily(String target, CWResources res) throws IOException;

      void addFont(FontsProvider.FontDefinition f, CWResources res);
   }

   private final CWResources resources;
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
         fonts.addFontFamily(family, resources);
         return Task.create(Result.ok(family));
      }
      catch (IOException e)
      {
         return Task.create(Result.err(new Err<>(DLCType.FONT, "font not available: " + family, e)));
      }
   }

   @Override
   public Task<String> getClipart(String id)
   {
      return present(DLCType.CLIPART, id);
   }

   @Override
   public Task<String> getBackground(String id)
   {
      return present(DLCType.BACKGROUND, id);
   }

   @Override
   public void getLayoutCollection(String id) throws DLCManagerException
   {
      if (query(DLCType.LAYOUT_COLLECTION, id, false).isEmpty())
      {
         throw new DLCManagerException("layout collection not available: " + id);
      }
   }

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
      List<String> ids = new ArrayList<>();
      try (Connection c = resources.getConnectionPool().getConnection();
           PreparedStatement ps = c.prepareStatement(
                 "SELECT id FROM dlc_content WHERE type=? AND (? IS NULL OR id=?) AND (isDefault OR NOT ?) ORDER BY id"))
      {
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
         throw new DLCManagerException(e);
      }
      return ids;
   }
}
