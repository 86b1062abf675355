/*
 * Answers per-article questions about print formats from two product data tables. Each method
 * borrows a connection from the pool, runs one parameterised query by article id, and maps the
 * first row into a print manual, a photo book manual or a yellow density. Connection, statement
 * and result set are all closed before the method returns. A missing row and a SQL failure both
 * surface as EntityNotFoundException, the second with the SQLException as its cause, so callers
 * handle a single exception type.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider;

import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print.ConstructionManualPrint;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.jdbc.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the construction manuals of the articles from the product data: the format of each
 * article (table construction_manuals, lengths in tenths of a millimetre, the yellow density in
 * DPI) and the book data of the photo books (table construction_manuals_book).
 */
public class ConstructionManualsProvider
{
   /**
    * Every query takes its own connection from this pool and closes it at the end of its try
    * block; no connection is kept between calls.
    */
   private final ConnectionPool pool;

   public ConstructionManualsProvider(ConnectionPool pool)
   {
      this.pool = pool;
   }

   public ConstructionManualPrint getConstructionManualPrint(int articleId) throws EntityNotFoundException
   {
      // Try-with-resources closes the result set, statement and connection in reverse order,
      // including when the not-found exception is thrown inside.
      try (Connection c = pool.getConnection();
           PreparedStatement ps = c.prepareStatement("SELECT width, height, bleed FROM construction_manuals WHERE articleId=?"))
      {
         ps.setInt(1, articleId);
         try (ResultSet rs = ps.executeQuery())
         {
            // Only the first row is read. An article without a row is reported with the same
            // exception type as a database failure; the two cases differ only in message and
            // cause.
            if (!rs.next())
            {
               throw new EntityNotFoundException("no construction manual for article " + articleId);
            }
            return new ConstructionManualPrint(rs.getInt("width"), rs.getInt("height"), rs.getInt("bleed"));
         }
      }
      catch (SQLException e)
      {
         throw new EntityNotFoundException("construction manual of article " + articleId, e);
      }
   }

   public ConstructionManualPhotobook getConstructionManualPhotobook(int articleId) throws EntityNotFoundException
   {
      try (Connection c = pool.getConnection();
           PreparedStatement ps = c.prepareStatement("SELECT m.width, m.height, m.bleed, b.spineBase, b.spinePerPage, b.defaultImages, b.maxImages"
                 + " FROM construction_manuals m JOIN construction_manuals_book b ON b.articleId=m.articleId WHERE m.articleId=?"))
      {
         ps.setInt(1, articleId);
         try (ResultSet rs = ps.executeQuery())
         {
            if (!rs.next())
            {
               throw new EntityNotFoundException("no photo book construction manual for article " + articleId);
            }
            // Columns are read by name, spinePerPage as a double and the two image counts as
            // floats; JDBC's getInt, getDouble and getFloat return 0 for a SQL NULL.
            ConstructionManualPhotobook manual = new ConstructionManualPhotobook(rs.getInt("width"), rs.getInt("height"), rs.getInt("bleed"),
                  rs.getInt("spineBase"), rs.getDouble("spinePerPage"), rs.getFloat("defaultImages"), rs.getFloat("maxImages"));
            // Only the photo book manual gets the article id as its type id;
            // getConstructionManualPrint sets none.
            manual.setTypeId(articleId);
            return manual;
         }
      }
      catch (SQLException e)
      {
         throw new EntityNotFoundException("construction manual of article " + articleId, e);
      }
   }

   /**
    * The density below which an image of the article prints in low quality.
    */
   public Scalar<Scalar.UnitDensity> getYellowDensity(int articleId) throws EntityNotFoundException
   {
      try (Connection c = pool.getConnection();
           PreparedStatement ps = c.prepareStatement("SELECT yellowDensity FROM construction_manuals WHERE articleId=?"))
      {
         ps.setInt(1, articleId);
         try (ResultSet rs = ps.executeQuery())
         {
            if (!rs.next())
            {
               throw new EntityNotFoundException("no construction manual for article " + articleId);
            }
            // The stored integer is taken as dots per inch, so a yellowDensity of 150 gives a
            // density of 150 DPI, and a NULL column gives 0 DPI.
            return Scalar.UnitDensity.density(rs.getInt("yellowDensity"), Scalar.UnitDensity.DotsPerInch);
         }
      }
      catch (SQLException e)
      {
         throw new EntityNotFoundException("construction manual of article " + articleId, e);
      }
   }
}
