package de.brilaro.cewe.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.TextStyle;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.StyleProvider;
import de.brilaro.cewe.resources.designstyle.calendar.DS_MetaData;
import de.brilaro.cewe.resources.designstyle.DesignStyle;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarV1;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.List;

public class CalendarEditorTest {

    private static final String DESIGN = "<DS_Calendar id=\"d1\" path=\"p\"><styles>"
            + "<style name=\"plain\" color_bg=\"#ffffff\" font_family_page=\"PageFont\" font_family_cover=\"CoverFont\" default=\"true\"/>"
            + "<style name=\"red\" color_bg=\"#000000\" color_text1=\"#ff0000\"/>"
            + "</styles><default_settings font_size_page=\"12\" font_size_cover=\"40\"/></DS_Calendar>";

    private static CWResources resources(final DS_CalendarV1 design) {
        StyleProvider styles = new StyleProvider() {
            public List<String> getDesignLayout(ArticleCategory articleCategory) { return null; }
            public DS_MetaData[] getDesignStylesForArticle(int article) { return null; }
            public DS_MetaData getDesignStyleMeta(String styleId) { return null; }
            public DesignStyle getDesignStylePhotobook(String idStyle) { return null; }
            public DS_CalendarV1 getDesignStyleCalendar(String idStyle) throws EntityNotFoundException {
                if (!"d1".equals(idStyle)) throw new EntityNotFoundException(idStyle);
                return design;
            }
        };
        return (CWResources) Proxy.newProxyInstance(CWResources.class.getClassLoader(), new Class<?>[]{CWResources.class},
                (proxy, method, args) -> "getStyleProvider".equals(method.getName()) ? styles : null);
    }

    private static CalendarEditor editor() throws Exception {
        DS_CalendarV1 design = new XMLUnmarshaller().unmarshal(XMLHelper.load(DESIGN).getDocumentElement(), DS_CalendarV1.class);
        ProjectDocumentCalendar doc = new ProjectDocumentCalendar();
        doc.getSettings().setDesignId("d1");
        return new CalendarEditor(doc, resources(design));
    }

    /** A colour scheme chosen for one month gives that month's texts the scheme's colour; other months and the cover keep the default style. */
    @Test
    public void colourSchemeOfAMonthGivesItsTextStyle() throws Exception {
        CalendarEditor editor = editor();
        CalendariumSettings settings = CalendariumSettings.copy(editor.getDocument().getSettings());
        settings.setDesignStyle(GroupId.getMonth(3), "red");
        editor.getDocument().setSettings(CalendariumSettings.copy(settings));
        settings.setDesignStyle(GroupId.getMonth(4), "red"); // the document holds its own copy

        TextStyle march = editor.createFontConfig(SkiaGraphics.getInstance(), GroupId.getMonth(3));
        assertEquals(0xffff0000, march.getColor());
        assertEquals(12.0, march.getSize().getValue(), 1e-6);
        assertEquals(Scalar.UnitLength.Point, march.getSize().getUnit());
        assertNull(march.getTypeface()); // the design's page font is not imported here

        assertEquals(0xff000000, editor.createFontConfig(SkiaGraphics.getInstance(), GroupId.getMonth(4)).getColor());
        assertEquals(40.0, editor.createFontConfig(SkiaGraphics.getInstance(), GroupId.Cover).getSize().getValue(), 1e-6);
    }

    @Test(expected = EntityNotFoundException.class)
    public void unknownDesignIsNotFound() throws Exception {
        CalendarEditor editor = editor();
        editor.getDocument().getSettings().setDesignId("other");
        editor.createFontConfig(SkiaGraphics.getInstance(), GroupId.getMonth(1));
    }

    @Test(expected = EntityNotFoundException.class)
    public void editorWithoutStylesFindsNone() throws Exception {
        new CalendarEditor(new ProjectDocumentCalendar()).createFontConfig(SkiaGraphics.getInstance(), GroupId.Cover);
    }
}
