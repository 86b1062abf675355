/*
 * Checks that UtilBitmap.getRotatedDimension measures an image through a data source pool and
 * keeps the result in a cache VFS. After the image file is deleted, the call with false as its
 * last argument still gives 40 by 20, while the call with true gives an error.
 */
package com.brilaro.wdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilaro.wdg.skia.SkiaGraphics;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.Result;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.VFSUnix;

public class UtilBitmapTest
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void rotatedDimensionIsDecodedOnceThenTakenFromTheCache() throws Exception
   {
      File dir = tmp.newFolder("images");
      File png = new File(dir, "a.png");
      // A 40 by 20 PNG is written without orientation data, so width 40 and height 20 are expected
      // unchanged.
      ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
      // The pool's VFS and the Id both use the name "images", which is how the Id points into the
      // folder.
      DataSourcePool pool = DataSourcePool.create(new VFSUnix("images", dir));
      VFS cache = new VFSUnix("cache", tmp.newFolder("cache"));
      Id id = Id.create("images", "a.png");

      Result<Dimension, DecErr> first = UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), pool, id, cache, false);
      assertEquals(40, first.get().getWidth());
      assertEquals(20, first.get().getHeight());

      // Deleting the file shows that the next result can only come from the cache.
      assertTrue(png.delete());
      assertEquals(40, UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), pool, id, cache, false).get().getWidth());
      assertTrue(UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), pool, id, cache, true).hasErr());
   }
}
