package de.brilaro.cewe.resources;

import com.brilaro.wdg.IGraphics;

import de.brilaro.cewe.resources.provider.fontsprovider.FontsProvider;

import java.io.IOException;
import java.sql.SQLException;


import std.Result;
import std.datasource.DS;

/**
 * Registers the fonts of the product data with the graphics backends.
 */
public final class CWFonts
{
   private CWFonts()
   {
   }

   /**
    * Registers every font of the product data with each backend.
    */
   public static void setupFonts(CWResources res, IGraphics... graphics) throws IOException
   {
      try
      {
         for (FontsProvider.FontDefinition f : new FontsProvider(res.getConnectionPool()).getFontDefinitions(null))
         {
            for (IGraphics g : graphics)
            {
               addFont(f, res, g);
            }
         }
      }
      catch (SQLException e)
      {
         throw new IOException("cannot read the fonts of the product data", e);
      }
   }

   /**
    * Registers the fonts of one family with both backends; an unknown family throws IOException.
    */
   public static void addFontFamily(CWResources res, String family, IGraphics first, IGraphics second) throws IOException
   {
      try
      {
         java.util.List<FontsProvider.FontDefinition> defs = new FontsProvider(res.getConnectionPool()).getFontDefinitions(family);
         if (defs.isEmpty())
         {
            throw new IOException("font family not in the product data: " + family);
         }
         for (FontsProvider.FontDefinition f : defs)
         {
            addFont(f, res, first);
            addFont(f, res, second);
         }
      }
      catch (SQLException e)
      {
         throw new IOException("cannot read the fonts of the product data", e);
      }
   }

   /**
    * Registers one font with the backend; a font that cannot be read is logged.
    */
   public static void addFont(FontsProvider.FontDefinition f, CWResources res, IGraphics graphics)
   {
      DS.read(res.getResources(), f.getPath(), in -> {
         graphics.getFontManager().importTypeface(in, f.getFamily(), f.getStyle());
         return Result.none();
      }).logErr();
   }
}
