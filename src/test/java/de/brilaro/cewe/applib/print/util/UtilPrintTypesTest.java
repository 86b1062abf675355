package de.brilaro.cewe.applib.print.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.core.math.Vec2f;
import de.brilaro.property.Properties;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UtilPrintTypesTest {

    private static Print print(String articleId) {
        Print p = Properties.create(Print.class);
        p.articleId().set(articleId);
        return p;
    }

    /**
     * The print list only enables ordering when every print has its format: photo machine prints
     * store "DFM_InstantPrint:<type>", upload prints the article id.
     */
    @Test
    public void matchesPhotoMachineAndUploadFormatsByTheIdPrintsStore() {
        PrintType dfm10x15 = new PrintType("DFM_InstantPrint:10x15ip", 4711, new Vec2f(100, 150), true, "10x15");
        PrintType dfm13x13 = new PrintType("DFM_InstantPrint:13x13ip", 4712, new Vec2f(130, 130), true, "13x13");
        PrintType upload = new PrintType(2001, new Vec2f(100, 150), false, "10x15");
        List<PrintType> types = Arrays.asList(dfm10x15, dfm13x13, upload);

        assertSame(dfm10x15, UtilPrintTypes.getMatchingPrintFormat(print("DFM_InstantPrint:10x15ip"), types));
        assertSame(upload, UtilPrintTypes.getMatchingPrintFormat(print("2001"), types));
        // the article id alone does not stand for a photo machine format
        assertNull(UtilPrintTypes.getMatchingPrintFormat(print("4711"), types));
        assertNull(UtilPrintTypes.getMatchingPrintFormat(print("DFM_InstantPrint:9x13ip"), types));
    }
}
