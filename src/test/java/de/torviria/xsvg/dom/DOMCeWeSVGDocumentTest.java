/*
 * Loads CeWe SVG templates from temporary files through DocumentFactory and checks what the
 * document model derives from them. This covers stylesheet instructions and switching between
 * them, template properties and supported operations, default content and image replacement,
 * rejection of bad layer setups, merging of click-area video data, and splitting a layout image
 * into areas. write wraps each body in the same svg root and metadata and adds an optional prolog
 * and extra template attributes, so each test states only what differs.
 */
package de.torviria.xsvg.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.ContentOperation;
import de.torviria.xsvg.Dimension;
import de.torviria.xsvg.Layout;
import de.torviria.xsvg.LayoutArea;
import de.torviria.xsvg.Point;
import de.torviria.xsvg.SVGImage;
import de.torviria.xsvg.geometry.DefaultDimension;
import de.torviria.xsvg.geometry.DefaultPoint;
import de.torviria.xsvg.factory.DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DOMCeWeSVGDocumentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * tmp.newFile() picks a fresh name on each call, so the loop in the rejection test never
     * overwrites an earlier file.
     */
    private File write(String prolog, String templateAttributes, String body) throws Exception {
        String svg = prolog + "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\""
                + " xmlns:xsvg=\"http://www.torviria.de/xsvg/1.0\" width=\"400\" height=\"300\"><metadata>"
                + "<xsvg:template xsvg:svgresolution=\"72\" " + templateAttributes + "><xsvg:refcontentid>r</xsvg:refcontentid>"
                + "<xsvg:refsubclass1>a</xsvg:refsubclass1><xsvg:refsubclass2>b</xsvg:refsubclass2></xsvg:template></metadata>"
                + body + "</svg>";
        File file = tmp.newFile();
        Files.write(file.toPath(), svg.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Builds one transfer layer holding a single placeholder image with the given content id.
     */
    private static String transferLayer(String contentId) {
        return "<g xsvg:layertype=\"transfer\"><image xsvg:contentid=\"" + contentId
                + "\" xlink:href=\"placeholder.jpg\" width=\"10\" height=\"10\"/></g>";
    }

    @Test
    public void readsStyleSheetsPropertiesOperationsAndExchangesImages() throws Exception {
        // Blue has no alternate flag, so it is the default, and Red is declared alternate. The
        // properties string mixes spacing with two malformed entries.
        File file = write("<?xml-stylesheet href=\"blue.css\" title=\"Blue\"?><?xml-stylesheet href=\"red.css\" title=\"Red\" alternate=\"yes\"?>",
                "xsvg:locked=\"true\" xsvg:newtext=\"false\" xsvg:properties=\"a:1; b : 2;bad;:x\"", transferLayer("img"));
        CeWeSVGDocument doc = DocumentFactory.createCeWeSVGDocument(file);

        assertEquals("Blue", doc.getDefaultCSSTitle());
        assertEquals(Arrays.asList("Blue", "Red"), doc.getCSSTitles());
        // After switching to Red, Blue is written as the alternate sheet.
        doc.setCSSByTitle("Red");
        assertEquals("Red", doc.getCurrentCSSTitle());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.writeSVGDocument(out);
        String written = out.toString("UTF-8");
        assertTrue(written, written.contains("href=\"blue.css\" title=\"Blue\" alternate=\"yes\""));
        // The active sheet's relative href is written resolved against the folder URI of the
        // template, while Blue keeps its relative href.
        assertTrue(written, written.contains("href=\"" + file.getParentFile().toURI().resolve("red.css") + "\" title=\"Red\"?>"));

        assertEquals("1", doc.getTemplateProperties().get("a"));
        assertEquals("2", doc.getTemplateProperties().get("b"));
        // "bad" has no colon and ":x" has no key, so only a and b remain, with their spaces
        // trimmed.
        assertEquals(2, doc.getTemplateProperties().size());
        // With locked true and newtext false, the operation set is expected to be empty.
        assertTrue(doc.getSupportedOperations().isEmpty());

        File photo = tmp.newFile("photo.jpg");
        // The placeholder counts as default content. The copy, taken after setDefaultToAllImages,
        // no longer reports any.
        assertTrue(doc.hasDefaultContent());
        doc.setDefaultToAllImages(photo);
        CeWeSVGDocument copy = doc.deepCopy();
        assertTrue(copy.containsImage(photo));
        assertFalse(copy.hasDefaultContent());
        assertEquals(1, copy.getNumberOfImageAreas());
    }

    @Test
    public void rejectsDocumentsThatBreakTheTemplateRules() throws Exception {
        // Rejected in turn: two transfer layers with the same content id, a transfer layer without
        // an image, and an unknown layer type.
        String[] bodies = {
            transferLayer("img") + transferLayer("img"),
            "<g xsvg:layertype=\"transfer\"/>",
            "<g xsvg:layertype=\"other\"/>",
        };
        for (String body : bodies) {
            try {
                DocumentFactory.createCeWeSVGDocument(write("", "", body));
                fail(body);
            } catch (CeWeSVGDocumentException expected) {
                // expected
            }
        }
        // With newimage set and no body, the only operation reported is CREATE_TEXT.
        CeWeSVGDocument open = DocumentFactory.createCeWeSVGDocument(write("", "xsvg:newimage=\"yes\"", ""));
        assertEquals(Arrays.asList(ContentOperation.CREATE_TEXT), Arrays.asList(open.getSupportedOperations().toArray()));
    }

    @Test
    public void mergesTheVideosOfClickAreasWithTheSameId() throws Exception {
        // Two click areas share the id "v": one gives frames and the other a QR code, and a lookup
        // by "v" sees both.
        CeWeSVGDocument doc = DocumentFactory.createCeWeSVGDocument(write("", "",
                "<rect xsvg:click=\"v\" xsvg:videoframes=\"f1\"/><rect xsvg:click=\"v\" xsvg:videoqrcode=\"q1\"/>"));

        assertEquals(Arrays.asList("f1"), doc.getVideoByClickId("v").getFrames());
        assertEquals(Arrays.asList("q1"), doc.getVideoByClickId("v").getQRCodes());
    }

    /**
     * Builds an unrotated image area as fractions of the page: centred at centerX and 0.5, with
     * the given width and full height.
     */
    private static LayoutArea imageArea(final float centerX, final float width) {
        return new LayoutArea() {
            @Override
            public AreaType getType() {
                return AreaType.IMAGE;
            }

            @Override
            public Point getCenter() {
                return new DefaultPoint(centerX, 0.5f);
            }

            @Override
            public Dimension getSize() {
                return new DefaultDimension(width, 1f);
            }

            @Override
            public float getRotation() {
                return 0f;
            }
        };
    }

    @Test
    public void dividesALayoutImageIntoTheAreasOfALayoutOnACopy() throws Exception {
        CeWeSVGDocument doc = DocumentFactory.createCeWeSVGDocument(write("", "",
                "<g xsvg:layertype=\"transfer\"><image xsvg:contentid=\"img\" xsvg:layoutsupport=\"true\""
                + " xlink:href=\"placeholder.jpg\" x=\"0\" y=\"0\" width=\"400\" height=\"300\"/></g>"));
        assertTrue(doc.hasLayoutSupport());
        // Two halves: centres at 0.25 and 0.75, each 0.5 wide.
        final List<LayoutArea> areas = Arrays.asList(imageArea(0.25f, 0.5f), imageArea(0.75f, 0.5f));
        CeWeSVGDocument divided = doc.applyLayout(new Layout() {
            @Override
            public List<LayoutArea> getLayoutAreas() {
                return areas;
            }
        });

        List<SVGImage> images = divided.getImages(EnumSet.allOf(SVGImage.ImageType.class));
        assertEquals(2, images.size());
        // applyLayout returns a new document and leaves the original with its single image.
        assertEquals(1, doc.getImages(EnumSet.allOf(SVGImage.ImageType.class)).size());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        divided.writeSVGDocument(out);
        // The right area starts at 0.75 - 0.25 = 0.5 of the 400-unit width, which gives x = 200.0.
        assertTrue(out.toString("UTF-8").contains("x=\"200.0\""));
    }
}
