package de.brilaro.cewe.resources.provider.fontsprovider;

import com.brilaro.wdg.FontStyle;

import de.brilaro.core.jdbc.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Path;

/**
 * The fonts of the product data: the fonts table names each font file of the resource store with
 * its family and style.
 */
public class FontsProvider
{
   private final ConnectionPool pool;

   public FontsProvider(ConnectionPool pool)
   {
      this.pool = pool;
   }

   /**
    * The fonts of the family (case ignored), or all fonts for null.
    */
   public List<FontDefinition> getFontDefinitions(String family) throws SQLException
   {
      List<FontDefinition> result = new ArrayList<>();
      try (Connection c = pool.getConnection();
           PreparedStatement ps = c.prepareStatement(
                 "SELECT family, weight, slant, path FROM fonts WHERE ? IS NULL OR LOWER(family) = LOWER(?) ORDER BY family"))
      {
         ps.setString(1, family);
         ps.setString(2, family);
         try (ResultSet rs = ps.executeQuery())
         {
            while (rs.next())
            {
               FontStyle style = new FontStyle(FontStyle.Weight.getByValue(rs.getInt("weight")), FontStyle.Width.NORMAL_WIDTH,
                                               FontStyle.Slant.getByValue(rs.getInt("slant")));
               result.add(new FontDefinition(rs.getString("family"), style, Path.create(rs.getString("path").split("/"))));
            }
         }
      }
      return result;
   }

   /**
    * A font file of the resource store.
    */
   public static class FontDefinition
   {
      private final String family;
      private final FontStyle style;
      private final Path path;

      public FontDefinition(String family, FontStyle style, Path path)
      {
         this.family = family;
         this.style = style;
         this.path = path;
      }

      public String getFamily()
      {
         return family;
      }

      public FontStyle getStyle()
      {
         return style;
      }

      public Path getPath()
      {
         return path;
      }
   }
}
