/*
 * Converts areas of a one-page ProjectDocument into render objects with WDYPPM2Render.convert. An
 * image area becomes an image render object that keeps its source area and carries over position,
 * rotation, inner image matrix and image id. An SVG area with nothing set converts to an empty
 * object, and a production background area cannot be converted on its own.
 */
package de.brilaro.cewe.ppm;

import de.brilaro.cewe.render.model.RImage;
import de.brilaro.cewe.render.model.RObject;
import de.brilaro.cewe.render.model.RType;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;

import org.junit.Test;

import std.datasource.abstractions.dao.Id;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class WDYPPM2RenderTest
{
   @Test
   public void areasBecomeRenderObjects()
   {
      ProjectDocument doc = ProjectDocument.createEmpty();
      doc.addGroup(GroupId.Page0);
      doc.addSubGroup(GroupId.Page0, SubGroupId.USER());
      Area area = doc.addArea(GroupId.Page0, SubGroupId.USER(), "img", AreaType.Image);
      area.setLeft(5);
      area.setWidth(40);
      area.setRotation(90);
      AreaImage image = area.getAbstraction(AreaImage.class);
      image.setImage(Id.create("cwcloud", "Photo", "1"));
      image.setImageMatrix(new float[]{2, 0, 1, 0, 2, 1, 0, 0, 1});

      RObject ro = WDYPPM2Render.convert(area);

      assertTrue(ro instanceof PPMRImage);
      // assertSame requires the render object to refer to the very Area instance, not a copy.
      assertSame(area, ((PPMRObject) ro).getArea());
      assertEquals(RType.IMAGE, ro.getType());
      assertEquals(5, ro.getLeft(), 0);
      assertEquals(90, ro.getRotation(), 0);
      // The render image fills a nine-element array supplied by the caller instead of returning
      // one.
      float[] m = new float[9];
      ((RImage) ro).getInnerImageMatrix(m);
      // The nine values set on the area must come back unchanged.
      assertArrayEquals(new float[]{2, 0, 1, 0, 2, 1, 0, 0, 1}, m, 0);
      assertEquals(Id.create("cwcloud", "Photo", "1"), ((RImage) ro).getFile());

      Area empty = doc.addArea(GroupId.Page0, SubGroupId.USER(), "svg", AreaType.SVG);
      // The SVG area has no content set, so the result reports itself empty.
      assertTrue(WDYPPM2Render.convert(empty).isEmpty());
   }

   @Test(expected = IllegalArgumentException.class)
   public void productionBackgroundNeedsItsProject()
   {
      ProjectDocument doc = ProjectDocument.createEmpty();
      doc.addGroup(GroupId.Page0);
      doc.addSubGroup(GroupId.Page0, SubGroupId.BACKGROUND());
      // The one-argument convert gives the production background no project, which it must reject
      // with IllegalArgumentException.
      WDYPPM2Render.convert(doc.addArea(GroupId.Page0, SubGroupId.BACKGROUND(), "bg", AreaType.ProductionBackground));
   }
}
