package de.brilaro.cewe.resources;

import de.brilaro.core.jdbc.ConnectionPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Reads the background colours offered in the editors from the background_colors table of the
 * product data.
 */
public class BackgroundProvider
{
   private final ConnectionPool pool;

   public BackgroundProvider(ConnectionPool pool)
   {
      this.pool = pool;
   }

   /**
    * The plain background colours as opaque ARGB, in their listed order; none when the table
    * cannot be read.
    */
   public List<Integer> getMultiColorBackgrounds()
   {
      List<Integer> colors = new ArrayList<>();
      try (Connection c = pool.getConnection();
           Statement st = c.createStatement();
           ResultSet rs = st.executeQuery("SELECT rgb FROM background_colors ORDER BY position"))
      {
         while (rs.next())
         {
            colors.add(0xFF000000 | Integer.parseInt(rs.getString("rgb").substring(1), 16));
         }
      }
      catch (SQLException e)
      {
         LoggerFactory.getLogger(BackgroundProvider.class).error("cannot read the background colours", e);
      }
      return colors;
   }
}
