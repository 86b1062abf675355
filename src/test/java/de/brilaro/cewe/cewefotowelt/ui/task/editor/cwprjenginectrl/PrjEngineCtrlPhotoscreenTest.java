/*
 * Builds a minimal ProjectDocument with one page group, a 1000x800 bleed plane and a cut plane
 * inset by 30 on each side. It creates the Photoscreen artwork drawer from it and checks two
 * things. The target size equals the bleed, and the folding strips at indexes 1 and 3 each run
 * from the cut edge out to the bleed edge.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.photoscreen.render.ArtworkDrawerPhotoscreen;
import de.brilaro.cewe.photoscreen.render.FoldingRectPosition;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import org.junit.Test;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;

public class PrjEngineCtrlPhotoscreenTest {

    @Test
    public void foldingStripsAreTheBleedOutsideTheCut() {
        ProjectDocument doc = new ProjectDocument();
        doc.addGroup(GroupId.Page0);
        doc.putPlane(null, PlaneType.SinglePageBleed, new Plane(new RectF(0, 0, 1000, 800)));
        doc.putPlane(null, PlaneType.SinglePageCut, new Plane(new RectF(30, 30, 970, 770)));
        // the drawer's artwork images are not needed here
        IGraphics graphics = (IGraphics) Proxy.newProxyInstance(IGraphics.class.getClassLoader(),
                new Class[]{IGraphics.class}, (proxy, method, args) -> null);

        ArtworkDrawerPhotoscreen drawer = PrjEngineCtrlPhotoscreen.createArtworkDrawer(graphics, null, 1f, doc);

        // A delta of 0f makes these exact comparisons.
        assertEquals(1000f, drawer.getTargetWidth(), 0f);
        assertEquals(800f, drawer.getTargetHeight(), 0f);
        // The strip at index 1 covers x from the cut's right edge, 970, to the bleed's right edge,
        // 1000. That is a width of 30, the same as the inset.
        FoldingRectPosition right = drawer.getFoldingRectPositions().get(1);
        assertEquals(970f, right.left, 0f);
        assertEquals(1000f, right.right, 0f);
        // The strip at index 3 covers y from the cut's bottom edge, 770, to the bleed's bottom
        // edge, 800. Only these two of the strips are checked.
        FoldingRectPosition bottom = drawer.getFoldingRectPositions().get(3);
        assertEquals(770f, bottom.top, 0f);
        assertEquals(800f, bottom.bottom, 0f);
    }
}
