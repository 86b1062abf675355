/*
 * Turns the pages of the open project into layout templates for the layout bar. Each call of
 * getMetas or getTemplate rebuilds every template from the current project document, so results
 * follow the latest edits and nothing is kept between calls. A page yields a template only with
 * positive-width page bounds and at least one image area.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.resources.internal.LayoutRefs;
import de.brilaro.cewe.resources.layout.Layout;
import de.brilaro.cewe.resources.layout.LayoutMeta;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import com.brilaro.wdg.RectF;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The layouts of the project's own pages, offered in the layout bar as a collection of their
 * own: each page with photos gives one layout of its photo and text areas.
 */
public class UserDefinedLayouts implements LayoutRefs.ILayouts {

    /**
     * Serves as the template id prefix here, and LayoutFilterLayoutFilterDataProviderBase uses it
     * as name and collection of its third filter option.
     */
    public static final String USER_DEFINED_LAYOUTS_COLLECTION_ID = "user_defined";

    private final AbsBarController mBarController;
    private final AtomicInteger mRefs = new AtomicInteger();

    public UserDefinedLayouts(AbsBarController barController) {
        mBarController = barController;
    }

    private Map<String, Template> buildTemplates() {
        // LinkedHashMap keeps the templates in the document's group order, which getMetas passes
        // on.
        Map<String, Template> result = new LinkedHashMap<>();
        ProjectDocument doc = mBarController.getEditor().getProject().getModel().get();
        for (Group g : doc.getGroups()) {
            RectF page = doc.getPlaneBounds(g.getId(), PlaneType.SinglePageCut);
            // Groups without a SinglePageCut plane, or with zero or negative width, give no
            // template.
            if (page == null || page.width() <= 0) {
                continue;
            }
            List<de.brilaro.cewe.resources.layout.Area> images = new ArrayList<>();
            List<de.brilaro.cewe.resources.layout.Area> texts = new ArrayList<>();
            for (Area a : g.getSortedAreas()) {
                de.brilaro.cewe.resources.layout.Area la = new de.brilaro.cewe.resources.layout.Area();
                // Coordinates become relative to the page and rounded: an area at left 150, width
                // 200, on a page starting at 100 gets left 50 and right 250.
                la.setLeft(Math.round(a.getLeft() - page.left));
                la.setTop(Math.round(a.getTop() - page.top));
                la.setRight(Math.round(a.getLeft() + a.getWidth() - page.left));
                la.setBottom(Math.round(a.getTop() + a.getHeight() - page.top));
                // Image and text areas share one numbering in page order, so image, text, image
                // get 0, 1, 2; areas of other types are dropped and take no number.
                la.setSequence((long) (images.size() + texts.size()));
                if (a.getType() == AreaType.Image) {
                    images.add(la);
                } else if (a.getType() == AreaType.Html) {
                    texts.add(la);
                }
            }
            if (images.isEmpty()) {
                continue;
            }
            Layout layout = new Layout();
            layout.setWidth(Math.round(page.width()));
            layout.setHeight(Math.round(page.height()));
            layout.setImageAreas(images);
            layout.setTextAreas(texts);
            layout.setFreeTextAreas(new ArrayList<>());
            Template t = new Template();
            // A group with id 7 gives the id user_defined_7, the key getTemplate looks up.
            t.setId(USER_DEFINED_LAYOUTS_COLLECTION_ID + "_" + g.getId());
            t.setLayout(layout);
            result.put(t.getId(), t);
        }
        return result;
    }

    @Override
    public LayoutMeta[] getMetas() {
        List<LayoutMeta> metas = new ArrayList<>();
        for (Template t : buildTemplates().values()) {
            metas.add(new LayoutMeta(t));
        }
        return metas.toArray(new LayoutMeta[0]);
    }

    @Override
    public Template getTemplate(String layoutId) {
        return buildTemplates().get(layoutId);
    }

    @Override
    public void addRef() {
        mRefs.incrementAndGet();
    }

    @Override
    public void release() {
        mRefs.decrementAndGet();
    }
}
