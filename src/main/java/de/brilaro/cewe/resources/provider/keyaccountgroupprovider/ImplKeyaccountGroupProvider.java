/*
 * Answers keyaccount group lookups with SQL on one JDBC connection passed in by the caller. Each
 * lookup prepares a statement and binds the group. For a single entry it also binds the locale's
 * country and language, then hands the statement to read, which turns each row into an Entry. Any
 * SQLException is rethrown as EntityNotFoundException naming the group, so a failing database and
 * a bad query look the same to callers.
 */
package de.brilaro.cewe.resources.provider.keyaccountgroupprovider;

import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the keyaccount groups from the keyaccount_groups table of the product data.
 */
public class ImplKeyaccountGroupProvider implements KeyaccountGroupProvider
{
   /**
    * Used but not closed here: each lookup closes its statement, and the connection stays open for
    * its owner to close.
    */
   private final Connection connection;

   public ImplKeyaccountGroupProvider(Connection connection)
   {
      this.connection = connection;
   }

   @Override
   public Entry getEntry(String group, Locale locale) throws EntityNotFoundException
   {
      try (PreparedStatement ps = connection.prepareStatement(
            "SELECT country, language, keyaccount, generic FROM keyaccount_groups WHERE groupName=? AND country=? AND language=?"))
      {
         ps.setString(1, group);
         ps.setString(2, locale.getCountry());
         ps.setString(3, locale.getLanguage());
         List<Entry> entries = read(group, ps);
         // The query sets no order, so when several rows share group, country and language,
         // whichever row comes first wins; no row gives null rather than an exception.
         return entries.isEmpty() ? null : entries.get(0);
      }
      catch (SQLException e)
      {
         throw new EntityNotFoundException("keyaccount group " + group, e);
      }
   }

   @Override
   public List<Entry> getEntries(String group) throws EntityNotFoundException
   {
      try (PreparedStatement ps = connection.prepareStatement(
            "SELECT country, language, keyaccount, generic FROM keyaccount_groups WHERE groupName=? ORDER BY country, language"))
      {
         ps.setString(1, group);
         return read(group, ps);
      }
      catch (SQLException e)
      {
         throw new EntityNotFoundException("keyaccount group " + group, e);
      }
   }

   private static List<Entry> read(String group, PreparedStatement ps) throws SQLException
   {
      List<Entry> entries = new ArrayList<>();
      try (ResultSet rs = ps.executeQuery())
      {
         while (rs.next())
         {
            // Locale takes language first and country second, so a row with country "DE" and
            // language "de" gives the locale de_DE.
            entries.add(new Entry(group, new Locale(rs.getString("language"), rs.getString("country")), rs.getInt("keyaccount"), rs.getBoolean("generic")));
         }
      }
      return entries;
   }
}
