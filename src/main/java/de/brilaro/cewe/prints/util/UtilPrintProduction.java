/*
 * Renders a print into a bitmap at preview or production resolution, writes it to an image file
 * through the file cache, and checks whether the source image is dense enough. Rendering reads the
 * resource's rotated pixel size without decoding. It then builds a production matrix from the
 * print's stored matrix and construction manual size, decodes the resource at a size scaled by
 * that matrix, and draws it into the target size. Production size is the construction manual size
 * in tenths of a millimetre times the article's dots per tenth of a millimetre. Each decoded
 * bitmap is destroyed after use.
 */
package de.brilaro.cewe.prints.util;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.EncErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;
import com.brilaro.wdg.bitmap.StandardBitmapLoader;

import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.annotation.DotsPerTenthsOfAMillimeter;
import de.brilaro.core.annotation.Pixel;
import de.brilaro.core.math.Vec2f;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import std.None;
import std.Result;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

public class UtilPrintProduction {
    public static IMatrix getPrintProductionMatrix(IGraphics graphics, CWResources resources, Print print, Vec2f resourceSize, Vec2f maxSize) {
        IMatrix result = graphics.createMatrix();

        IMatrix constructionManualMap = UtilPrint.getPrintMatrix(graphics, print);
        Vec2f constructionManualMapDimension = UtilPrint.getPrintSizeByConstructionManual(resources, print, resourceSize);
        // The print's stored matrix, sized by the construction manual dimension, is combined into
        // the result before the resource-to-maxSize fit is applied; the order of these two calls
        // shapes the final transform.
        UtilWdgMath.matrixConcatOtherDensity(result, maxSize, constructionManualMap, constructionManualMapDimension);

        UtilWdgMath.matrixFitOutsideCenter(result, resourceSize, maxSize);
        return result;
    }

    /**
     * Determine the rotated print resource dimension without decoding the full bitmap.
     *
     * @return the coded size
     * @throws IOException if the codec is not able to handle the given source
     */
    @Pixel
    public static Vec2f getPrintResourceSize(IGraphics graphics, DataSourcePool pool, Print print) throws IOException {
        Dimension d = UtilBitmap.getRotatedDimension(graphics, pool, print.resource().get(), VFS.getCache(), false).getOrThrow(err -> new IOException(err.asException()));
        return new Vec2f(d.getWidth(), d.getHeight());
    }

    @Pixel
    public static Vec2f getPrintProductionSize(CWResources resources, Print print, Vec2f resourceSize) {
        // [px/100um] * 100um
        float f = getPrintArticleProductionDensity(resources, print);

        // the constr manual contains size in tenths of a millimeter
        Vec2f printSize = UtilPrint.getPrintSizeByConstructionManual(resources, print, resourceSize);
        // Example: a 100x150 mm manual size is 1000x1500 tenths; at 12 dots per mm the density is
        // 1.2, giving 1200x1800 pixels.
        return printSize.mul(f);
    }

    public static IBitmap getPrintResourceBitmap(IGraphics graphics, DataSourcePool pool, Print print, Vec2f resourceSize, float matrixRadius) throws IOException {
        Id resource = print.resource().get();
        // scale the requested bounds by the radius of the transformation matrix
        Vec2f exactSize = resourceSize.mul(matrixRadius);
        // The int casts truncate the requested bounds, and the decoded bitmap can still differ
        // from them, which getPrintBitmap accounts for.
        BitmapLookAndFeel.AdvancedBitmapResult result = BitmapLookAndFeelFactory.fitInside(graphics, (int) exactSize.getX(), (int) exactSize.getY()).execute(
                pool,
                resource,
                StandardBitmapLoader.EXACT
        );

        if (!result.getBitmap().isPresent()) {
            // Only the first decoder error is reported.
            throw new IOException(result.getDecoderError().get(0).asException());
        }

        return result.getBitmap().get();
    }

    private static IBitmap getPrintBitmap(IGraphics graphics, CWResources resources, DataSourcePool pool, Print print, Vec2f rawSize, Vec2f maxSize) throws IOException {
        IMatrix printProductionMatrix = getPrintProductionMatrix(graphics, resources, print, rawSize, maxSize);
        // The length that a unit radius maps to serves as the scale factor for the decode size, so
        // the resource is decoded near the resolution the transform draws it at.
        float matrixRadius = printProductionMatrix.mapRadius(1);

        IBitmap resourceBitmap = getPrintResourceBitmap(graphics, pool, print, rawSize, matrixRadius);
        try {
            // the decoded bitmap may differ from the requested size, so recompute the matrix for its actual size
            Vec2f resourceSize = UtilWdgBitmap.getSize(resourceBitmap);
            IMatrix actualPrintProductionMatrix = getPrintProductionMatrix(graphics, resources, print, resourceSize, maxSize);

            return UtilWdgBitmap.createTransformedBitmap(maxSize, actualPrintProductionMatrix, resourceBitmap);
        } finally {
            // we must always clean up our resources
            resourceBitmap.destroy();
        }
    }


    public static IBitmap getPrintPreviewBitmap(IGraphics graphics, CWResources resources, DataSourcePool pool, Print print, Vec2f maxSize) throws IOException {
        Vec2f resourceSize = getPrintResourceSize(graphics, pool, print);
        // maxSize is replaced by the construction manual size fitted inside it, so the preview
        // follows the print's proportions.
        maxSize = UtilWdgMath.dimFitInside(UtilPrint.getPrintSizeByConstructionManual(resources, print, resourceSize), maxSize);
        return getPrintBitmap(graphics, resources, pool, print, resourceSize, maxSize);
    }

    public static IBitmap getPrintProductionBitmap(IGraphics graphics, CWResources resources, DataSourcePool pool, Print print) throws IOException {
        Vec2f resourceSize = getPrintResourceSize(graphics, pool, print);
        Vec2f maxSize = getPrintProductionSize(resources, print, resourceSize);
        return getPrintBitmap(graphics, resources, pool, print, resourceSize, maxSize);
    }


    private static String getToken(Print print, IGraphics.IImageFormat format, int quality) {
        // The token joins the print descriptor with format and quality, so changing any of them
        // addresses a different cache entry.
        return UtilPrint.getPrintImageDescriptor(print) + format + quality;
    }

    public static boolean hasPrintProductionFileInCache(Print print, IGraphics.IImageFormat format, int quality) {
        return UtilFileCache.hasBlob(getToken(print, format, quality));
    }

    public static void savePrintProductionToFile(IGraphics graphics, CWResources resources, DataSourcePool pool, Print print, File file, IGraphics.IImageFormat format, int quality) throws IOException {
        // On a cache hit the cached file is copied into file and nothing is rendered. On a miss,
        // this lambda renders, encodes and writes file, and UtilFileCache then stores it under the
        // token.
        UtilFileCache.getOrAddBlob(getToken(print, format, quality), file, () -> {
            IBitmap printBitmap = getPrintProductionBitmap(graphics, resources, pool, print);
            try (OutputStream stream = new FileOutputStream(file)) {
                Result<None, EncErr> encodeResult = UtilBitmap.encodeBitmap(printBitmap, stream, format, quality);
                if (!encodeResult.isOk()) {

                    throw new IOException(encodeResult.getErr().asException());
                }
            } finally {
                // The bitmap is destroyed even when encoding fails, before the IOException
                // propagates.
                printBitmap.destroy();
            }

            // Metadata is transferred only on the render path, after the stream is closed, so
            // cache hits return whatever was stored.
            UtilWdgBitmap.transferMetaData(pool, print.resource().get(), file);
        });
    }

    @DotsPerTenthsOfAMillimeter
    public static float getPrintArticleProductionDensity(CWResources resources, Print print) {
        // Dividing by 10 turns dots per millimetre into dots per tenth of a millimetre.
        return UtilPrint.getArticle(resources, print).getSize().getDotsPermm() / 10f;
    }

    @DotsPerTenthsOfAMillimeter
    public static float getPrintArticleYellowDensity(CWResources resources, Print print) {
        return UtilPrint.getArticle(resources, print).getSize().getDpmmYellow() / 10f;
    }

    @DotsPerTenthsOfAMillimeter
    public static float getPrintResourceProductionDensity(IGraphics graphics, CWResources resources, DataSourcePool pool, Print print) throws IOException {
        Vec2f resourceSize = getPrintResourceSize(graphics, pool, print);
        IMatrix printProductionMatrix = getPrintProductionMatrix(graphics, resources, print, resourceSize, getPrintProductionSize(resources, print, resourceSize));
        float a = printProductionMatrix.mapRadius(1);
        float b = getPrintArticleProductionDensity(resources, print);
        // a is the production matrix's scale from resource pixels to output pixels, so b divided
        // by a gives resource pixels per tenth of a millimetre on the print; for example, a
        // density of 1.2 with a scale of 2 gives 0.6.
        return b / a;
    }

    public static boolean isPrintResourceDensityOkay(IGraphics graphics, CWResources resources, DataSourcePool pool, Print print) throws IOException {
        // The comparison is strict, so a resource density exactly equal to the yellow density
        // fails.
        return getPrintResourceProductionDensity(graphics, resources, pool, print) > getPrintArticleYellowDensity(resources, print);
    }
}
