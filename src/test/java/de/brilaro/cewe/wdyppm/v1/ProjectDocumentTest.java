package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.RectF;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import std.datasource.abstractions.dao.Id;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ProjectDocumentTest
{
   private static ProjectDocument roundTrip(ProjectDocument doc) throws Exception
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      doc.write(out);
      return ProjectDocument.read(new ByteArrayInputStream(out.toByteArray()), ProjectDocument.class);
   }

   @Test
   public void documentIsWrittenAndReadBack() throws Exception
   {
      ProjectDocument doc = ProjectDocument.createEmpty();
      doc.setArticleId("6817");
      doc.putPlane(null, PlaneType.SinglePageCut, new Plane(new RectF(0, 0, 210, 297)));
      doc.addGroup(GroupId.Page1);
      doc.addSubGroup(GroupId.Page1, SubGroupId.USER());
      Area image = doc.addArea(GroupId.Page1, SubGroupId.USER(), "img1", AreaType.Image);
      image.setLeft(10);
      image.setWidth(100);
      image.setHeight(50);
      image.setRotation(90);
      image.getMarkerHelper().setFixedTopLeft(true);
      image.getMarkers().get(Markers.Namespace.AREA_SET_META).put("video1");
      Id photo = Id.create("cwcloud", "Photo", "p 1");
      image.getAbstraction(AreaImage.class).setImage(photo);
      image.getAbstraction(AreaImage.class).setImageMatrix(new float[]{0.5f, 0, -3, 0, 0.5f, 2, 0, 0, 1});
      Area text = doc.addArea(GroupId.Page1, SubGroupId.USER(), "txt1", AreaType.HtmlWithAddress);
      text.getAbstraction(AreaHtml.class).setMarkup("<p style=\"color:#ff0000\">Hi &amp; bye</p>");
      PropertiesVideo video = new PropertiesVideo("video1");
      video.setVideoURI(Id.create("cwcloud", "Video", "v1"));
      doc.addProperties(video);

      ProjectDocument back = roundTrip(doc);

      assertEquals(6817, back.getArticleIdAsInt());
      assertEquals(297, back.getPlaneBounds(GroupId.Page1, PlaneType.SinglePageCut).bottom, 0);
      List<Area> areas = back.getGroup(GroupId.Page1).getSortedAreas();
      assertEquals("img1", areas.get(0).getId());
      assertEquals("txt1", areas.get(1).getId());
      Area img = back.getArea("img1");
      assertEquals(100, img.getWidth(), 0);
      assertEquals(90, img.getRotation());
      assertTrue(img.getMarkerHelper().isFixedTopLeft());
      assertFalse(img.getMarkerHelper().isFixedZ());
      assertTrue(img.getMarkers().get(Markers.Namespace.AREA_SET_META).has("video1"));
      assertEquals(photo, img.getAbstraction(AreaImage.class).getImage());
      float[] m = new float[9];
      img.getAbstraction(AreaImage.class).getImageMatrix(m);
      assertArrayEquals(new float[]{0.5f, 0, -3, 0, 0.5f, 2, 0, 0, 1}, m, 0);
      AreaHtml html = back.getArea("txt1").getAbstraction(AreaHtml.class);
      assertTrue(html instanceof AreaHtmlWithAddress);
      assertEquals("Hi & bye", HtmlTextEditorPPM.editHTML(html).getText());
      assertEquals(0xffff0000, HtmlTextEditorPPM.editHTML(html).getFirstColor());
      assertSame(back, img.getParentDocument());
      assertEquals(Id.create("cwcloud", "Video", "v1"), back.getProperties(PropertiesVideo.class).get(0).getVideoURI());
   }

   @Test
   public void theSpaceBetweenTwoInlineElementsStaysInTheText()
   {
      ProjectDocument doc = ProjectDocument.createEmpty();
      doc.addGroup(GroupId.Page1);
      doc.addSubGroup(GroupId.Page1, SubGroupId.USER());
      AreaHtml html = doc.addArea(GroupId.Page1, SubGroupId.USER(), "txt1", AreaType.Html).getAbstraction(AreaHtml.class);
      html.setMarkup("<p><b>Hello</b> <i>world</i></p>");
      assertEquals("Hello world", HtmlTextEditorPPM.editHTML(html).getText());
   }

   @Test
   public void markersOfMigratedAreasAreRead() throws Exception
   {
      String xml = "<document><group id=\"Cover\"><subgroup id=\"USER\">"
                   + "<area id=\"a\" type=\"SVG\"><m>{\"r\":[\"FIXED_Z\",\"UNKNOWN\"]}</m><m>{\"r\":[\"KEEP_OUT_ZONE\"]}</m></area>"
                   + "</subgroup></group></document>";
      ProjectDocument doc = ProjectDocument.read(new ByteArrayInputStream(xml.getBytes("UTF-8")), ProjectDocument.class);
      Area.MarkerHelper markers = doc.getArea("a").getMarkerHelper();
      assertTrue(markers.isFixedZ());
      assertTrue(markers.isKeepOutZone());
      assertFalse(markers.isSolid());
      assertEquals(2, markers.getRestrictions().getSize());
   }

   @Test
   public void areasAreOrderedAndRemoved()
   {
      ProjectDocument doc = ProjectDocument.createEmpty();
      doc.addGroup(GroupId.getDoublePage(1));
      doc.addGroup(GroupId.Cover);
      doc.addSubGroup(GroupId.Cover, SubGroupId.ARTWORK_FOREGROUND());
      doc.addSubGroup(GroupId.Cover, SubGroupId.BACKGROUND());
      Area top = doc.addArea(GroupId.Cover, SubGroupId.ARTWORK_FOREGROUND(), "top", AreaType.Html);
      Area bottom = doc.addArea(GroupId.Cover, SubGroupId.BACKGROUND(), "bottom", AreaType.ProductionBackground);

      assertSame(GroupId.Cover, doc.getGroups().get(0).getId());
      assertSame(GroupId.DoublePage1, doc.getGroups().get(1).getId());
      List<Area> list = doc.getGroup(GroupId.Cover).getSortedAreas();
      assertSame(bottom, list.get(0));
      doc.sort(list);
      assertSame(top, list.get(0));

      assertTrue(doc.removeArea("top"));
      assertFalse(doc.hasArea("top"));
      assertFalse(doc.removeArea("top"));
      assertNull(top.getParentGroup());
      assertEquals(1, doc.getAreaCount());
   }

   @Test(expected = ProjectDocument.ValidationException.class)
   public void missingAreaIsAnError()
   {
      ProjectDocument.createEmpty().getArea("none");
   }

   @Test
   public void groupIdsHaveLogicalPageNumbers()
   {
      assertEquals(0, GroupId.Cover.getLogicalPageNumber());
      assertEquals(3, GroupId.getDoublePage(2).getLogicalPageNumber());
      assertEquals(7, GroupId.getCardGroup(1, true, true).getLogicalPageNumber());
      assertSame(GroupId.getDoublePage(1), GroupId.valueOf("DoublePage1"));
      assertTrue(GroupId.isDoublePage(GroupId.DoublePage0));
      assertFalse(GroupId.isDoublePage(GroupId.TemporaryDoublePage));
   }
}
