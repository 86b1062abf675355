package de.brilaro.cewe.resources.provider.designsprovider;

import de.brilaro.core.jdbc.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Reads the card designs of an article from the product data (tables designs and design_fonts).
 * The designs' content comes as downloadable content.
 */
public class DesignsProvider
{
   /**
    * A design and the font families its texts use.
    */
   public static class DesignDefinition
   {
      private final String id;
      private final List<String> requiredFonts;

      public DesignDefinition(String id, List<String> requiredFonts)
      {
         this.id = id;
         this.requiredFonts = Collections.unmodifiableList(requiredFonts);
      }

      public String getId()
      {
         return id;
      }

      public List<String> getRequiredFonts()
      {
         return requiredFonts;
      }
   }

   private final ConnectionPool pool;

   public DesignsProvider(ConnectionPool pool)
   {
      this.pool = pool;
   }

   /**
    * The designs of the article in their listed order; none when the tables cannot be read.
    */
   public List<DesignDefinition> getDesigns(int articleId)
   {
      Map<String, List<String>> fonts = new LinkedHashMap<>();
      try (Connection c = pool.getConnection();
           PreparedStatement ps = c.prepareStatement("SELECT d.id, f.family FROM designs d LEFT JOIN design_fonts f ON f.designId=d.id"
                 + " WHERE d.articleId=? ORDER BY d.position, f.family"))
      {
         ps.setInt(1, articleId);
         try (ResultSet rs = ps.executeQuery())
         {
            while (rs.next())
            {
               List<String> families = fonts.computeIfAbsent(rs.getString("id"), k -> new ArrayList<>());
               if (rs.getString("family") != null)
               {
                  families.add(rs.getString("family"));
               }
            }
         }
      }
      catch (SQLException e)
      {
         LoggerFactory.getLogger(DesignsProvider.class).error("cannot read the designs of article " + articleId, e);
         fonts.clear();
      }
      List<DesignDefinition> designs = new ArrayList<>();
      for (Map.Entry<String, List<String>> e : fonts.entrySet())
      {
         designs.add(new DesignDefinition(e.getKey(), e.getValue()));
      }
      return designs;
   }
}
