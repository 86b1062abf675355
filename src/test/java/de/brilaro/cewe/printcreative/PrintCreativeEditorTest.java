/*
 * Tests PrintCreativeEditor on a single-page creative print document with a hand-made
 * ArticleProvider. The editor picks an article per page, takes the page height from it and the
 * width from a ratio, and clamps the width to a range while stretching the page's areas with it.
 * It keeps a print quantity per page, sums quantities by size category, and copies, adds, moves
 * and removes pages. Article and quantity also survive writing and reading the document.
 */
package de.brilaro.cewe.printcreative;

import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class PrintCreativeEditorTest {
    private static final int ART_13 = 13;
    private static final int ART_10 = 10;
    /**
     * Shares the 13 cm category but not PrintCreative, so getArticles never offers it.
     */
    private static final int ART_OTHER_QUALITY_13 = 99;

    /** Creative print articles of 13 and 10 cm; article 99 is a 13 cm print that is no creative print. */
    private static ArticleProvider articles() {
        Map<Integer, List<ArticleCategory>> cats = new HashMap<>();
        cats.put(ART_13, Arrays.asList(ArticleCategory.PrintCreative, ArticleCategory.P13er));
        cats.put(ART_10, Arrays.asList(ArticleCategory.PrintCreative, ArticleCategory.P10er));
        cats.put(ART_OTHER_QUALITY_13, Arrays.asList(ArticleCategory.Photoprint, ArticleCategory.P13er));
        // A dynamic proxy answers only the two provider calls the editor is expected to make; any
        // other method throws UnsupportedOperationException, so the tests fail if the editor
        // starts using more of the provider.
        return (ArticleProvider) Proxy.newProxyInstance(ArticleProvider.class.getClassLoader(),
                new Class[]{ArticleProvider.class}, (proxy, m, args) -> {
                    // getArticles receives its categories as an array in its first argument; the
                    // 13 cm article is returned first, so picking the 10 cm one is not just taking
                    // the first entry.
                    if (m.getName().equals("getArticles") && Arrays.asList((Object[]) args[0]).contains(ArticleCategory.PrintCreative)) {
                        return Arrays.asList(ART_13, ART_10);
                    }
                    if (m.getName().equals("getArticleCategories") && args.length == 1) {
                        List<ArticleCategory> c = cats.get(args[0]);
                        // Unknown ids get an empty list rather than null.
                        return c == null ? Collections.emptyList() : c;
                    }
                    throw new UnsupportedOperationException(m.getName());
                });
    }

    /**
     * Only Page0 exists at the start; further pages come from the editor.
     */
    private static ProjectDocumentCreativePrint newDoc() {
        ProjectDocumentCreativePrint doc = new ProjectDocumentCreativePrint();
        doc.addGroup(GroupId.Page0);
        return doc;
    }

    @Test
    public void newPrintGetsLowestHeightAndTheDefaultRatio() {
        // With 10 and 13 offered, the new print gets the 10 cm article: bottom 1000 and right 1500
        // give a width-to-height ratio of 1.5, and the quantity is 1.
        PrintCreativeEditor editor = PrintCreativeEditor.edit(articles(), newDoc());
        assertEquals(ART_10, editor.getArticleId(GroupId.Page0));
        assertEquals(1000f, editor.getBottom(GroupId.Page0), 0.01f);
        assertEquals(1500f, editor.getRight(GroupId.Page0), 0.01f);
        assertEquals(1, editor.getPrintQuantity(GroupId.Page0));
    }

    @Test
    public void widthStaysWithinTheFractionsAndStretchesTheAreas() {
        ProjectDocumentCreativePrint doc = newDoc();
        PrintCreativeEditor editor = PrintCreativeEditor.edit(articles(), doc);
        // The area is added after edit has run, so the stretch below applies to areas present when
        // the width changes.
        doc.addSubGroup(GroupId.Page0, SubGroupId.USER());
        Area a = doc.addArea(GroupId.Page0, SubGroupId.USER(), "img", AreaType.Image);
        a.setLeft(150);
        a.setWidth(1200);

        // 5000 exceeds the allowed width and is clamped to 3000, three times the 1000 height; the
        // width doubles from 1500, so the area's left of 150 becomes 300 and its width of 1200
        // becomes 2400.
        editor.setWidth(GroupId.Page0, 5000);
        assertEquals(3000f, editor.getRight(GroupId.Page0), 0.01f);
        assertEquals(300f, a.getLeft(), 0.01f);
        assertEquals(2400f, a.getWidth(), 0.01f);

        // 10 is clamped up to 1000, the page height.
        editor.setWidth(GroupId.Page0, 10);
        assertEquals(1000f, editor.getRight(GroupId.Page0), 0.01f);
    }

    @Test
    public void otherHeightKeepsTheRatio() {
        PrintCreativeEditor editor = PrintCreativeEditor.edit(articles(), newDoc());
        // The 13 cm article gives bottom 1300, and the default 1.5 ratio puts right at 1950.
        editor.setArticleId(GroupId.Page0, ART_13);
        assertEquals(1300f, editor.getBottom(GroupId.Page0), 0.01f);
        assertEquals(1950f, editor.getRight(GroupId.Page0), 0.01f);
    }

    @Test
    public void quantitiesAreSummedPerHeightAndCopiesKeepTheirPrint() {
        PrintCreativeEditor editor = PrintCreativeEditor.edit(articles(), newDoc());
        editor.changePrintQuantity(GroupId.Page0, 3);
        // The copy keeps quantity 3 and becomes Page1; the added page starts as a new print.
        GroupId copy = editor.copyPage(GroupId.Page0);
        GroupId other = editor.addPage(GroupId.Page0);
        editor.setArticleId(other, ART_13);

        assertEquals(GroupId.Page1, copy);
        // Two 10 cm pages with 3 each give 6, and the added page counts once under the 13 cm
        // category after its article changes.
        assertEquals(Integer.valueOf(6), editor.getArticleQuantites().get(ArticleCategory.P10er));
        assertEquals(Integer.valueOf(1), editor.getArticleQuantites().get(ArticleCategory.P13er));

        // Removing the copy takes its 3 away again.
        editor.removePage(copy);
        assertEquals(Integer.valueOf(3), editor.getArticleQuantites().get(ArticleCategory.P10er));
    }

    @Test
    public void movedPrintTakesThePlaceOfTheTarget() {
        PrintCreativeEditor editor = PrintCreativeEditor.edit(articles(), newDoc());
        editor.addPage(GroupId.Page0);
        GroupId third = editor.addPage(GroupId.Page0);
        editor.changePrintQuantity(third, 7);

        // The third page, with quantity 7, is moved to Page0's position.
        editor.movePage(third, GroupId.Page0);

        assertEquals(3, editor.getGroups().size());
        // Page0 now holds the moved print, and the former first page shifts to Page1 with quantity
        // 1.
        assertEquals(7, editor.getPrintQuantity(GroupId.Page0));
        assertEquals(1, editor.getPrintQuantity(GroupId.Page1));
        // Three groups remain, with their ids renumbered by position.
        assertEquals(GroupId.getPage(2), editor.getGroups().get(2).getId());
    }

    @Test
    public void printsKeepArticleAndQuantityWhenSavedAndRead() throws Exception {
        PrintCreativeEditor editor = PrintCreativeEditor.edit(articles(), newDoc());
        editor.setArticleId(editor.addPage(GroupId.Page0), ART_13);
        editor.changePrintQuantity(GroupId.Page0, 4);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // The document is written to memory and read back as a fresh instance, so nothing comes
        // from the editor's state.
        editor.getDocument().write(out);

        ProjectDocumentCreativePrint read = ProjectDocumentCreativePrint.read(
                new java.io.ByteArrayInputStream(out.toByteArray()), ProjectDocumentCreativePrint.class);

        assertEquals(ART_10, read.getPageArticleId(GroupId.Page0));
        assertEquals(4, read.getPageQuantity(GroupId.Page0));
        assertEquals(ART_13, read.getPageArticleId(GroupId.Page1));
        assertEquals(1, read.getPageQuantity(GroupId.Page1));
    }

    @Test(expected = IllegalArgumentException.class)
    public void quantityBelowOneIsRefused() {
        // Zero is below the minimum quantity of one.
        PrintCreativeEditor.edit(articles(), newDoc()).changePrintQuantity(GroupId.Page0, 0);
    }
}
