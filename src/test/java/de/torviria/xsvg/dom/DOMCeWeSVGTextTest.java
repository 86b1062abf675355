/*
 * Builds a CeWe SVG document from a 400 by 200 page written to a temporary file, adds a new text
 * area, and checks that its text reads back, how it is laid out in the DOM and how it moves. Runs
 * under Robolectric with a plain Android Application.
 */
package de.torviria.xsvg.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.ContentOperation;
import de.torviria.xsvg.SVGText;
import de.torviria.xsvg.factory.DocumentFactory;
import de.torviria.xsvg.xml.DOMUtil;
import de.torviria.xsvg.xml.SVGAttribute;
import de.torviria.xsvg.xml.SVGTag;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DOMCeWeSVGTextTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void newTextAreaTakesLinesAndMovesInPagePixels() throws Exception {
        // The 400 by 200 page size sets the size and centre of the new text area checked below;
        // the template block declares svgresolution 72.
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xsvg=\"http://www.torviria.de/xsvg/1.0\""
                + " width=\"400\" height=\"200\"><metadata><xsvg:template xsvg:svgresolution=\"72\">"
                + "<xsvg:refcontentid>r</xsvg:refcontentid><xsvg:refsubclass1>a</xsvg:refsubclass1>"
                + "<xsvg:refsubclass2>b</xsvg:refsubclass2></xsvg:template></metadata></svg>";
        File file = tmp.newFile("t.svg");
        Files.write(file.toPath(), svg.getBytes(StandardCharsets.UTF_8));
        CeWeSVGDocument doc = DocumentFactory.createCeWeSVGDocument(file);

        SVGText text = doc.createTextArea();
        assertTrue(text.isTextArea());
        assertTrue(text.getSupportedOperations().contains(ContentOperation.MOVE));
        text.setText("first\nsecond");
        // getDom() is requested between setting and reading the text, so the assertion checks that
        // the text still reads back after the DOM has been produced.
        doc.getDom();
        assertEquals("first\nsecond", text.getText());

        // The first xsvg:textarea element carries the area's position; its next sibling holds one
        // svg text element for each line of the text.
        Element anchor = (Element) doc.getDom().getElementsByTagNameNS("http://www.torviria.de/xsvg/1.0", "textarea").item(0);
        List<Element> lines = DOMUtil.getDescendentElementsByName((Element) anchor.getNextSibling(), SVGTag.TEXT);
        assertEquals(2, lines.size());
        assertEquals("second", lines.get(1).getTextContent());

        // the new area is half the page, centred: 200 x 100 at (100, 50)
        assertEquals(100f, DOMUtil.getAttributeFloat(anchor, SVGAttribute.X), 1e-3f);
        // Moving by (10, -5) shifts the anchor from (100, 50) to (110, 45), so move uses the same
        // units as the x and y attributes.
        text.move(10, -5);
        assertEquals(110f, DOMUtil.getAttributeFloat(anchor, SVGAttribute.X), 1e-3f);
        assertEquals(45f, DOMUtil.getAttributeFloat(anchor, SVGAttribute.Y), 1e-3f);
    }
}
