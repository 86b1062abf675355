/*
 * Checks that a LazyComposedSvgDocument built from a master's extracted metadata answers questions
 * about slots and the template id without loading content, and loads itself once content is asked
 * for. Two documents are written to a temporary folder: a master with one render slot, and a page
 * holding one image.
 */
package de.torviria.xsvg.lazy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.factory.DocumentFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LazyComposedSvgDocumentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a 400 by 300 SVG with the given template id and body into the temporary folder and
     * loads it through DocumentFactory.
     */
    private CeWeSVGDocument load(String name, String templateId, String body) throws Exception {
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\""
                + " xmlns:xsvg=\"http://www.torviria.de/xsvg/1.0\" width=\"400\" height=\"300\"><metadata>"
                + "<xsvg:template xsvg:svgresolution=\"72\"><xsvg:templateid>" + templateId + "</xsvg:templateid>"
                + "<xsvg:refcontentid>r</xsvg:refcontentid><xsvg:refsubclass1>a</xsvg:refsubclass1>"
                + "<xsvg:refsubclass2>b</xsvg:refsubclass2></xsvg:template></metadata>" + body + "</svg>";
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), svg.getBytes(StandardCharsets.UTF_8));
        return DocumentFactory.createCeWeSVGDocument(file);
    }

    @Test
    public void answersFromMetadataUntilContentIsNeededThenReplaysTheSlots() throws Exception {
        CeWeSVGDocument master = load("master.svg", "M", "<g xsvg:layertype=\"render\" xsvg:embedid=\"s1\"/>");
        CeWeSVGDocument page = load("page.svg", "P", "<g xsvg:layertype=\"transfer\"><image xsvg:contentid=\"img\""
                + " xlink:href=\"photo.jpg\" width=\"10\" height=\"10\"/></g>");
        // The access key comes straight from the supplied function, which here always returns
        // "cached".
        LazyComposedSvgDocument lazy = new LazyComposedSvgDocument(master.extractMetadata(), key -> "cached");

        assertEquals("cached", lazy.getAccessKey());
        lazy.setSlotDocument("s1", page, true);
        // After slot s1 is filled, the reported template id is the page's P, not the master's M.
        assertEquals("P", lazy.getTemplateID());
        assertSame(page, lazy.getEmbeddedDocuments().get("s1"));
        assertFalse(lazy.isInitialized());

        // Image content ids are addressed as slot id, dot, content id. This lookup moves the
        // document into the initialized state, after which the page's one image counts as an image
        // area.
        assertNotNull(lazy.getImageByContentId("s1.img"));
        assertTrue(lazy.isInitialized());
        assertEquals(1, lazy.getNumberOfImageAreas());
    }
}
