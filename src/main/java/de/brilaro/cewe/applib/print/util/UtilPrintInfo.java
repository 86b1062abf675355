package de.brilaro.cewe.applib.print.util;

import android.content.Context;
import android.widget.FrameLayout;

import de.brilaro.android.views.IBitmapInfoProvider;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.view.ViewInfoButton;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintAspectRatio;
import de.brilaro.cewe.prints.model.PrintLowResolutionIssue;
import de.brilaro.cewe.prints.util.UtilPrint;
import de.brilaro.cewe.prints.util.UtilPrintProduction;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.core.math.Vec2f;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * Texts and checks about print formats and prints: names, sizes in cm or inch, side ratio and
 * whether the photo has enough pixels for the print.
 */
public final class UtilPrintInfo {

    private static final float MM_PER_INCH = 25.4f;

    /**
     * A photo may be enlarged up to this factor over the production density before the print
     * counts as too coarse.
     */
    private static final float MAX_UPSCALE = 2f;

    private UtilPrintInfo() {
    }

    public static boolean isPrintResolutionIssue(Issue issue) {
        return issue instanceof PrintLowResolutionIssue;
    }

    /**
     * @return the article's name, or its size when it has none
     */
    public static String getProductName(Context context, PrintType type) {
        if (type.getName() != null && !type.getName().isEmpty()) {
            return type.getName();
        }
        return getSizeText(context, type, type.getSize());
    }

    /**
     * Inches are used in countries that measure in inches and for formats that are whole inches
     * (but not whole centimetres).
     */
    public static boolean useImperialSystem(Context context, PrintType type) {
        String country = context.getResources().getConfiguration().locale.getCountry();
        if ("US".equals(country) || "LR".equals(country) || "MM".equals(country)) {
            return true;
        }
        Vec2f s = type.getSize();
        return isWholeInches(s.x) && isWholeInches(s.y) && !(isWholeCm(s.x) && isWholeCm(s.y));
    }

    private static boolean isWholeInches(float mm) {
        float inch = mm / MM_PER_INCH;
        return Math.abs(inch - Math.round(inch)) * MM_PER_INCH <= 1f;
    }

    private static boolean isWholeCm(float mm) {
        return Math.abs(mm / 10f - Math.round(mm / 10f)) * 10f < 0.5f;
    }

    /**
     * @param mm        a length in millimetres
     * @param precision the step to round to, in inch
     */
    public static String formatInInch(Context context, float mm, float precision) {
        return format(context, mm / MM_PER_INCH, precision);
    }

    /**
     * @param mm        a length in millimetres
     * @param precision the step to round to, in cm
     */
    public static String formatInCm(Context context, float mm, float precision) {
        return format(context, mm / 10f, precision);
    }

    private static String format(Context context, float value, float precision) {
        float rounded = Math.round(value / precision) * precision;
        NumberFormat f = NumberFormat.getNumberInstance(context.getResources().getConfiguration().locale);
        f.setMaximumFractionDigits(Math.max(0, (int) Math.ceil(-Math.log10(precision) - 1e-6)));
        return f.format(rounded);
    }

    public static boolean isQuadFormat(PrintType type) {
        return Math.abs(type.getSize().x - type.getSize().y) < 0.5f;
    }

    /**
     * @return the length of the shorter side (without unit), e.g. "10" for a 10 x 15 cm format
     */
    public static String getSmallSideSizeText(Context context, PrintType type) {
        float small = Math.min(type.getSize().x, type.getSize().y);
        return useImperialSystem(context, type) ? formatInInch(context, small, 0.1f) : formatInCm(context, small, 0.1f);
    }

    public static String getAspectRatioText(Context context, Print print) {
        return context.getString(print.aspectRatio().get() == PrintAspectRatio.ORIGINAL
                ? R.string.uis_editprint_aspect_ratio_original : R.string.uis_editprint_aspect_ratio_classic);
    }

    /**
     * The size the print will have, worked out from the pixel size of its photo (a photo side
     * ratio changes the long side); the format's size if the photo can't be read.
     */
    public static String getApproxDecodedPrintSizeText(Context context, DataSourcePool pool, Print print, PrintType type) {
        Vec2f size = type.getSize();
        try {
            Vec2f resourceSize = UtilPrintProduction.getPrintResourceSize(AndroidGraphics.getInstance(), pool, print);
            size = UtilPrint.getPrintSize(print, new Vec2f(Math.max(size.x, size.y), Math.min(size.x, size.y)), resourceSize);
        } catch (IOException e) {
            // keep the format's size
        }
        return "\u2248 " + getSizeText(context, type, size);
    }

    private static String getSizeText(Context context, PrintType type, Vec2f mm) {
        if (useImperialSystem(context, type)) {
            return String.format("%s \u00d7 %s\u2033", formatInInch(context, mm.x, 0.1f), formatInInch(context, mm.y, 0.1f));
        }
        return String.format("%s \u00d7 %s cm", formatInCm(context, mm.x, 0.1f), formatInCm(context, mm.y, 0.1f));
    }

    /**
     * @return whether the photo, covering the print, needs at most MAX_UPSCALE times enlargement
     * to reach the production density of the print's article
     * @throws IOException if the photo's size can't be read
     */
    public static boolean isPrintDensityOkay(Context context, DataSourcePool pool, Print print) throws IOException {
        Vec2f resourceSize = UtilPrintProduction.getPrintResourceSize(AndroidGraphics.getInstance(), pool, print);
        Vec2f productionSize = UtilPrintProduction.getPrintProductionSize(AbsApplicationCewe.getCeweResourcesInMain(context), print, resourceSize);
        float upscale = Math.max(productionSize.x / resourceSize.x, productionSize.y / resourceSize.y);
        return upscale <= MAX_UPSCALE;
    }

    /**
     * Puts the error overlay for a print that couldn't be shown on the parent; its refresh action
     * runs retry.
     */
    public static void addPrintErrorButtonToParent(FrameLayout parent, Throwable error, Print print, List<Print> allPrints,
                                                   List<IBitmapInfoProvider> infoProviders, Runnable retry) {
        ViewInfoButton.addErrorButtonToParent(parent, infoProviders, error, print.resource().get(), (Id id) -> retry.run());
    }
}
