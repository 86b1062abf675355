package de.brilaro.cewe.book;

import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.xtci.model.Article;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import std.datasource.abstractions.dao.Id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The page steps of the book editor's add/remove pages buttons, and the page numbers of the
 * navigation.
 */
public class BookEditorPagesTest {

    private ProjectDocumentBook mDocument;
    private BookEditor mEditor;

    @Before
    public void setUp() throws Exception {
        // a book of 24 to 32 single pages in steps of 8, made with its minimum
        Article article = new Article();
        article.setPageStep(8);
        set(article, "minPages", 24);
        set(article, "maxPages", 32);
        ArticleProvider articles = (ArticleProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ArticleProvider.class},
                (proxy, method, args) -> method.getName().equals("getArticleById") ? article : null);
        CWResources resources = (CWResources) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CWResources.class},
                (proxy, method, args) -> method.getName().equals("getArticleProvider") ? articles : null);

        mDocument = new ProjectDocumentBook();
        mDocument.setArticleId("7");
        addGroup(GroupId.Cover);
        for (int i = 0; i < 13; i++) {
            addGroup(GroupId.getDoublePage(i));
        }
        mEditor = new BookEditor(resources, mDocument,
                new ConstructionManualPhotobook(2000, 3000, 30, 50, 1.0, 2f, 4f), null, null);
        // the planes of the cover and the double pages, as a new book gets them
        mEditor.updatePlanes(mEditor.getSinglePages(), mDocument.getGroup(GroupId.Cover), true);
    }

    private static void set(Article article, String field, int value) throws Exception {
        Field f = Article.class.getDeclaredField(field);
        f.setAccessible(true);
        f.setInt(article, value);
    }

    private void addGroup(GroupId id) {
        mDocument.addGroup(id);
        for (SubGroupId sub : SubGroupId.values()) {
            mDocument.addSubGroup(id, sub);
        }
    }

    @Test
    public void addsAndRemovesPageStepsAtTheEndWithinTheArticlesRange() {
        assertEquals(24, mEditor.getSinglePages());
        assertFalse(mEditor.canRemovePages());
        assertTrue(mEditor.canAddPages());

        assertEquals(Arrays.asList(GroupId.getDoublePage(13), GroupId.getDoublePage(14),
                GroupId.getDoublePage(15), GroupId.getDoublePage(16)), mEditor.addPages());
        assertEquals(32, mEditor.getSinglePages());
        assertEquals(GroupId.getDoublePage(16), mEditor.getLastDoublePage());
        assertFalse(mEditor.canAddPages());
        // the spine grows with the pages: 50 + 1.0 per single page
        assertEquals(82f, mDocument.getPlaneBounds(GroupId.Cover, PlaneType.CoverSpineCut).width(), 0.01f);

        // a photo on a page of the step goes with it
        String photo = mDocument.addArea(GroupId.getDoublePage(14), SubGroupId.USER(), AreaType.Image).getId();
        assertEquals(4, mEditor.removePages().size());
        assertEquals(24, mEditor.getSinglePages());
        assertFalse(mDocument.hasArea(photo));
        assertFalse(mDocument.hasGroup(GroupId.getDoublePage(13)));
        assertEquals(74f, mDocument.getPlaneBounds(GroupId.Cover, PlaneType.CoverSpineCut).width(), 0.01f);
    }

    @Test
    public void movedAndRemovedPagesTakeTheirPhotosAndBackgroundsAlong() {
        Id background2 = Id.create("cw", "backgrounds", "two");
        mEditor.setProductionBackgroundLeft(GroupId.getDoublePage(2), background2);
        String photo2 = mDocument.addArea(GroupId.getDoublePage(2), SubGroupId.USER(), AreaType.Image).getId();
        String photo3 = mDocument.addArea(GroupId.getDoublePage(3), SubGroupId.USER(), AreaType.Image).getId();

        // page 2 goes behind page 5: pages 3 to 5 move one place forward
        mEditor.movePage(GroupId.getDoublePage(2), GroupId.getDoublePage(5));
        assertEquals(GroupId.getDoublePage(5), mDocument.getArea(photo2).getParentGroup().getId());
        assertEquals(GroupId.getDoublePage(2), mDocument.getArea(photo3).getParentGroup().getId());
        assertEquals(background2, mEditor.getLeftBackgroundArea(GroupId.getDoublePage(5), false).getBackground());
        assertNull(mEditor.getLeftBackgroundArea(GroupId.getDoublePage(2), false));

        // removing a page keeps the page count: an empty double page is appended
        mEditor.removePage(GroupId.getDoublePage(2));
        assertFalse(mDocument.hasArea(photo3));
        assertEquals(GroupId.getDoublePage(4), mDocument.getArea(photo2).getParentGroup().getId());
        assertEquals(24, mEditor.getSinglePages());
        assertTrue(mDocument.getGroup(GroupId.getDoublePage(12)).getSortedAreas().isEmpty());
    }

    @Test
    public void numbersThePrintedPagesOfEachDoublePage() {
        GroupId last = mEditor.getLastDoublePage();
        assertNull(BookEditor.getPageNumbers(GroupId.Cover, last));
        // the left side of the first double page is the inside of the cover, the right side of
        // the last one the inside of the back cover
        assertEquals("1", BookEditor.getPageNumbers(GroupId.DoublePage0, last));
        assertEquals("6-7", BookEditor.getPageNumbers(GroupId.getDoublePage(3), last));
        assertEquals("24", BookEditor.getPageNumbers(last, last));
    }
}
