/*
 * Composes a master SVG that has two embed slots and checks that a page placed into one slot
 * exposes its images through the composed document under slot-prefixed content ids. It also reads
 * the slot content back as its own document, deep-copies the composition and removes the slot
 * again.
 */
package de.torviria.xsvg.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import de.torviria.xsvg.CeWeComposedSVG;
import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.SVGImage;
import de.torviria.xsvg.factory.DocumentFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DOMCeWeComposedSVGTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a minimal template with the metadata a document needs and loads it; body supplies the
     * layers.
     */
    private CeWeSVGDocument load(String name, String body) throws Exception {
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\""
                + " xmlns:xsvg=\"http://www.torviria.de/xsvg/1.0\" width=\"400\" height=\"300\"><metadata>"
                + "<xsvg:template xsvg:svgresolution=\"72\"><xsvg:refcontentid>r</xsvg:refcontentid>"
                + "<xsvg:refsubclass1>a</xsvg:refsubclass1><xsvg:refsubclass2>b</xsvg:refsubclass2></xsvg:template></metadata>"
                + body + "</svg>";
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), svg.getBytes(StandardCharsets.UTF_8));
        return DocumentFactory.createCeWeSVGDocument(file);
    }

    @Test
    public void slotDocumentsAreEmbeddedUnderTheirSlotAndCanBeTakenOutAgain() throws Exception {
        // The master has groups with embed ids s1 and s2, so the slot count is 2 even though only
        // s1 gets filled.
        CeWeComposedSVG composed = DocumentFactory.createCeWeComposedSVG(
                load("master.svg", "<g xsvg:layertype=\"render\" xsvg:embedid=\"s1\"/><g xsvg:embedid=\"s2\"/>"));
        CeWeSVGDocument page = load("page.svg", "<g xsvg:layertype=\"transfer\"><image xsvg:contentid=\"img\""
                + " xlink:href=\"photo.jpg\" width=\"10\" height=\"10\"/></g>");
        File photo = tmp.newFile("mine.jpg");
        // Assigns the photo to the page's image before embedding, so the embedded image is
        // expected to point at it.
        page.setDefaultToAllImages(photo);

        composed.setSlotDocument("s1", page, true);

        assertEquals(2, composed.getSlotCount());
        // Embedded content ids are prefixed with the slot id and a dot, so "img" in slot s1
        // becomes "s1.img".
        SVGImage embedded = composed.getImageByContentId("s1.img");
        assertNotNull(embedded);
        assertEquals(photo.getAbsoluteFile(), embedded.getImageFile());
        // An unfilled slot returns null, not an empty document.
        assertNull(composed.getSlotDocument("s2"));
        CeWeSVGDocument back = composed.getSlotDocument("s1");
        assertEquals(1, back.getImages(EnumSet.allOf(SVGImage.ImageType.class)).size());
        assertEquals(photo.getAbsoluteFile(), back.getImageByContentId("img").getImageFile());

        CeWeComposedSVG copy = composed.deepCopy();
        assertNotNull(copy.getImageByContentId("s1.img"));
        // After removal, the prefixed id no longer resolves in the original.
        composed.removeSlotDocument("s1");
        assertNull(composed.getImageByContentId("s1.img"));
    }
}
