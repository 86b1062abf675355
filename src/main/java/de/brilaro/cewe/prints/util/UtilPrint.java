/*
 * Resolves a print's article and construction manual, computes its physical size, and converts the
 * print's stored transform to and from a graphics matrix. The article id is tried first as a
 * number, then as an instant-print format, and then as a category whose first article is taken.
 * Every article and construction manual lookup goes through that resolution. Sizes come from the
 * article or construction manual dimensions, oriented by the print's orientation and optionally
 * stretched to the resource's aspect ratio.
 */
package de.brilaro.cewe.prints.util;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintAspectRatio;
import de.brilaro.cewe.prints.model.PrintOrientation;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print.ConstructionManualPrint;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.ArticleSize;
import de.brilaro.core.annotation.TenthsOfAMillimeter;
import de.brilaro.core.math.Vec2f;

import java.util.List;

import std.ArrayFloat;

public class UtilPrint {
    public static int getXtciArticleId(CWResources resources, Print print) throws EntityNotFoundException {
        String articleIdCategory = print.articleId().get();
        try {
            return Integer.parseInt(articleIdCategory);
        } catch (NumberFormatException e) {
            // Ids that are not numeric are tried as instant-print formats before the category
            // fallback, so a matching instant-print article wins over the category.
            Integer instantPrint = getInstantPrintArticleId(resources.getArticleProvider(), articleIdCategory);
            if (instantPrint != null) {
                return instantPrint;
            }
            // not a numeric id, so treat it as a category and take its first article
            List<Integer> articles = resources.getArticleProvider().getArticles(ArticleCategory.fromStringId(articleIdCategory));
            if (articles.isEmpty()) {
                throw new EntityNotFoundException("Could not find article by category: " + articleIdCategory);
            }
            return articles.get(0);
        }
    }

    /**
     * @param format an instant print format: a prefix, ':' and the article type (e.g.
     *               "DFM_InstantPrint:10x15ip")
     * @return the instant print article of that type, or null if the format is none or no article
     * has its type
     */
    public static Integer getInstantPrintArticleId(ArticleProvider provider, String format) throws EntityNotFoundException {
        // Only the text after the first ':' is compared with each instant-print article's type; a
        // format with no ':' returns null without consulting the provider.
        int type = format.indexOf(':');
        if (type >= 0) {
            for (Integer instantPrint : provider.getArticles(ArticleCategory.InstantPrint)) {
                if (format.substring(type + 1).equals(provider.getArticleById(instantPrint).getType())) {
                    return instantPrint;
                }
            }
        }
        return null;
    }

    public static Article getArticle(CWResources resources, Print print) {
        try {
            return resources.getArticleProvider().getArticleById(getXtciArticleId(resources, print));
        } catch (EntityNotFoundException e) {
            // Lookup failures become unchecked here, so the size and density methods built on this
            // need no checked handling.
            throw new IllegalStateException(e);
        }
    }

    public static ConstructionManualPrint getConstructionManual(CWResources resources, Print print) throws EntityNotFoundException {
        return resources.getConstructionManualsProvider().getConstructionManualPrint(
                getXtciArticleId(resources, print));
    }

    public static boolean isValidArticle(CWResources resources, Print print) {
        if (print == null) {
            return false;
        }
        try {
            // A print counts as valid only when its article id resolves and the provider returns a
            // non-null construction manual for it.
            return getConstructionManual(resources, print) != null;
        } catch (EntityNotFoundException e) {
            return false;
        }
    }

    public static boolean isLandscape(Print print, Vec2f resourceSize) {
        // set AUTO per default
        if (!print.orientation().isPresent()) {
            // This mutates the print, so even a plain size query writes AUTO into a print that has
            // no orientation.
            print.orientation().set(PrintOrientation.AUTO);
        }

        switch (print.orientation().get()) {
            case PORTRAIT:
                return false;
            case LANDSCAPE:
                return true;
            default:
            case AUTO:
                // A square resource, where x equals y, counts as landscape.
                return resourceSize.getX() >= resourceSize.getY();
        }
    }

    private static float clamp(float x, float min, float max) {
        return Math.min(Math.max(min, x), max);
    }

    /**
     * maxSize is read as width by height for landscape and swapped for portrait. With ORIGINAL
     * aspect, the long side is recomputed from the short side using the resource ratio clamped to
     * [1, 16/9]. For example, a landscape max of 1500x1000 with a 4000x2000 resource gives a ratio
     * of 2, which is clamped to 1.778, so the result is about 1778x1000.
     */
    public static Vec2f getPrintSize(Print print, Vec2f maxSize, Vec2f resourceSize) {
        float x, y;
        if (isLandscape(print, resourceSize)) {
            x = maxSize.getX();
            y = maxSize.getY();
            if (print.aspectRatio().get() == PrintAspectRatio.ORIGINAL) {
                x = y * clamp(resourceSize.getX() / resourceSize.getY(), 1, 16f / 9f);
            }
        } else {
            x = maxSize.getY();
            y = maxSize.getX();
            if (print.aspectRatio().get() == PrintAspectRatio.ORIGINAL) {
                y = x * clamp(resourceSize.getY() / resourceSize.getX(), 1, 16f / 9f);
            }
        }
        return new Vec2f(x, y);
    }

    @TenthsOfAMillimeter
    @Deprecated
    public static Vec2f getPrintSizeByArticle(CWResources resources, Print print, Vec2f resourceSize) {
        ArticleSize articleSize = getArticle(resources, print).getSize();
        // The article width and height are multiplied by 10 to give the tenths-of-a-millimetre
        // result that the annotation declares.
        return getPrintSize(print, new Vec2f(articleSize.getWidth() * 10, articleSize.getHeight() * 10), resourceSize);
    }

    @TenthsOfAMillimeter
    public static Vec2f getPrintSizeByConstructionManual(CWResources resources, Print print, Vec2f resourceSize) {
        try {
            ConstructionManualPrint constructionManual = getConstructionManual(resources, print);
            // Both dimensions are converted to tenths of a millimetre before sizing, so they match
            // the unit of the stored print matrix.
            float width = constructionManual.getWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).floatValue();
            float height = constructionManual.getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).floatValue();
            return getPrintSize(print, new Vec2f(width, height), resourceSize);
        } catch (EntityNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @TenthsOfAMillimeter
    public static IMatrix getPrintMatrix(IGraphics graphics, Print print) {
        IMatrix matrix = graphics.createMatrix();
        if (print.matrix().isPresent()) {

            // The matrix is exchanged as its nine float values; when the print has no stored
            // matrix, the fresh matrix from createMatrix is returned unchanged.
            float[] tmp = new float[9];
            print.matrix().get().getValues(tmp);
            matrix.setValues(tmp);
        }
        return matrix;
    }

    public static void setPrintMatrix(Print print, @TenthsOfAMillimeter  IMatrix matrix) {
        // Stores the same nine-value layout that getPrintMatrix reads back.
        float[] tmp = new float[9];
        matrix.getValues(tmp);
        print.matrix().set(ArrayFloat.fromValues(tmp));
    }

    public static String getPrintImageDescriptor(Print print) {
        // The leading empty string forces string concatenation, joining the resource property's
        // hash code with the string forms of the other four properties. Print production uses the
        // result as the prefix of its cache token.
        return "" + print.resource().hashCode()
                + print.articleId()
                + print.aspectRatio()
                + print.orientation()
                + print.matrix();
    }

}
